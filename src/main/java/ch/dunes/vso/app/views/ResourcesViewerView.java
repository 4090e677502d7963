/*
 * Feeds a ViewerViewTree with a tree of resource categories and resource elements, rooted at one
 * server object. The static factories build the tree and set its icons. The full viewer also
 * registers one controller per node type, bound to the pane's action map. Both factories install
 * an adaptor that matches model objects by id. The tree walks children starting from null, which
 * yields the server object, then the server's root categories, then each category's subcategories
 * and elements. The stored server object is shared state: isLeaf reaches the factory through it to
 * count a category's children.
 */
package ch.dunes.vso.app.views;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.gui.viewer.ViewerComparisonAdaptor;
import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.gui.viewer.ViewerView;
import ch.dunes.gui.viewer.tree.ViewerViewTree;
import ch.dunes.gui.viewer.tree.ViewerViewTreeAdapter;
import ch.dunes.gui.viewer.tree.ViewerViewTreePath;
import ch.dunes.model.IModelObject;
import ch.dunes.model.ModelObjectInfo;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.dunes.VersionableHelper;
import ch.dunes.model.resource.IResourceElementFactory;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.resource.ResourceElementCategory;
import ch.dunes.util.Localizator;
import ch.dunes.util.ObjectCompare;
import ch.dunes.vso.app.controller.Controller_ResourceElement;
import ch.dunes.vso.app.controller.Controller_ResourceElementCategory;
import ch.dunes.vso.app.controller.Controller_Root_ResourceElement;
import ch.dunes.vso.app.finder.FinderListPanel;
import ch.dunes.vso.state.ResourceElementStateHelper;

import java.util.List;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;

public class ResourcesViewerView implements ViewerViewTreeAdapter {

    /**
     * Shared by both factories and handed to every controller; the bundle is located through
     * PackageViewerView's class loader.
     */
    private static Localizator _localizator = new Localizator(PackageViewerView.class.getClassLoader(),
            "ch/dunes/vso/app/resources/VSO");

    private final static Icon _viewIconBig = UIUtils.getIconImage(FinderListPanel.class, VCOIcons.RESOURCES.L_32x32);

    private final static Icon _viewIconSmall = UIUtils.getIconImage(FinderListPanel.class, VCOIcons.RESOURCES.M_24x24);

    private final static Icon _serverIcon = UIUtils.getIconImage(FinderListPanel.class, VCOIcons.TREEROOT);

    private final static Icon icon_resourceElementGroup = UIUtils.getIconImage(FinderListPanel.class,
            VCOIcons.RESOURCES.CATEGORY);

    /**
     * Root of the tree, set once by the constructor and never null afterwards; returned for the
     * null source in getChildren and used by isLeaf to reach the factory.
     */
    private ServerDunesObject serverObject;

    /**
     * Null when built through createChooserView, which is why getContextualMenu checks it before
     * use.
     */
    private ViewerPane viewerPane;

    /**
     * Builds the interactive viewer; viewerPane is dereferenced for its action map, and a root
     * that is not a ServerDunesObject makes the constructor throw IllegalArgumentException.
     */
    public static ViewerViewTree createViewerView(ViewerPane viewerPane, Object root) {
        ViewerViewTree view = new ViewerViewTree("resource", _localizator, new ResourcesViewerView(viewerPane, root));
        view.setIcon(_viewIconBig);
        view.setSmallIcon(_viewIconSmall);
        view.registerController(ResourceElement.class, new Controller_ResourceElement(_localizator, viewerPane
                .getActionMap()));
        view.registerController(ResourceElementCategory.class, new Controller_ResourceElementCategory(_localizator,
                viewerPane.getActionMap()));
        view.registerController(ServerDunesObject.class, new Controller_Root_ResourceElement(_localizator, viewerPane
                .getActionMap()));

        view.setViewerComparisonAdaptor(new ViewerComparisonAdaptor() {

            // Returns 1 when both are model objects whose ids ObjectCompare reports equal, -1 when
            // both are model objects with different ids, and 0 when either one is not a model
            // object, e.g. a model object compared with a String gives 0.
            public int isSameObject(Object first, Object second) {
                if ((first instanceof IModelObject) && (second instanceof IModelObject)) {
                    IModelObject frA = (IModelObject) first;
                    IModelObject frB = (IModelObject) second;
                    return ObjectCompare.equals(frA.getId(), frB.getId()) ? 1 : -1;
                }
                else
                    return 0;
            }

        });

        return view;
    }

    /**
     * Builds a chooser tree with no pane and no controllers, so its nodes get no contextual menu.
     */
    public static ViewerView createChooserView(Object root) {
        ViewerViewTree view = new ViewerViewTree("resource", _localizator, new ResourcesViewerView(root));
        view.setIcon(_viewIconBig);
        view.setSmallIcon(_viewIconSmall);
        view.setViewerComparisonAdaptor(new ViewerComparisonAdaptor() {

            public int isSameObject(Object first, Object second) {
                if ((first instanceof IModelObject) && (second instanceof IModelObject)) {
                    IModelObject frA = (IModelObject) first;
                    IModelObject frB = (IModelObject) second;
                    return ObjectCompare.equals(frA.getId(), frB.getId()) ? 1 : -1;
                }
                else
                    return 0;
            }

        });
        return view;
    }

    /**
     * Accepts only a ServerDunesObject root, so every later use of serverObject can assume it is
     * set.
     */
    private ResourcesViewerView(ViewerPane viewerPane, Object rootObject) {
        this.viewerPane = viewerPane;

        if (rootObject instanceof ServerDunesObject)
            serverObject = (ServerDunesObject) rootObject;
        else
            throw new IllegalArgumentException("root object must be of class : " + ServerDunesObject.class);
    }

    private ResourcesViewerView(Object rootObject) {
        this(null, rootObject);
    }

    /**
     * Each call returns a new Vector; resource elements and unrecognised types return null, which
     * also marks them as having no children here.
     */
    public List getChildren(Object source) {
        if (source instanceof ServerDunesObject)
            return new Vector<Object>(((ServerDunesObject) source).getRootResourceElementCategorys());
        else if (source instanceof ResourceElement)
            return null;
        else if (source instanceof ResourceElementCategory) {
            // Subcategories are added before elements, so a category with 2 subcategories and 3
            // elements lists the 2 subcategories first, then the 3 elements.
            Vector result = new Vector();
            result.addAll(((ResourceElementCategory) source).getResourceElementCategorys());
            result.addAll(((ResourceElementCategory) source).getResourceElements());
            return result;
        }
        else if (source == null) {
            // A null source stands for the hidden top level, whose single child is the server
            // object.
            Vector v = new Vector<Object>(1);
            v.add(serverObject);
            return v;
        }
        return null;
    }

    /**
     * A locally modified resource element gets a trailing " *", e.g. an element displayed as
     * "Config" shows "Config *"; other nodes use the shared displayable name.
     */
    public String getTitle(Object source) {
        if (source instanceof ServerDunesObject)
            return ((ServerDunesObject) source).getDisplayName();
        else
        if ((source instanceof ResourceElement)&&(VersionableHelper.isLocallyModified((ResourceElement) source)))
            return ModelObjectInfo.getSharedInfo().getDisplayableName(source)+" *";
        else
            return ModelObjectInfo.getSharedInfo().getDisplayableName(source);
    }

    public Icon getIcon(Object source) {
        if (source instanceof ResourceElement)
            return ResourceElementStateHelper.getIcon(((ResourceElement) source), false);
        else if (source instanceof ResourceElementCategory)
            return icon_resourceElementGroup;
        else if (source instanceof ServerDunesObject)
            return _serverIcon;
        return null;
    }

    /**
     * Categories count as leaves only when the factory reports zero children; any exception from
     * the cast or the count makes the category expandable rather than hiding children that may
     * exist.
     */
    public boolean isLeaf(Object source) {
        if (source instanceof ResourceElement)
            return true;
        else if (source instanceof ResourceElementCategory) {
            try {
                IResourceElementFactory factory = (IResourceElementFactory) serverObject.getFactory();
                return (factory.getChildsCountForResourceElementCategory((ResourceElementCategory) source) == 0) ? true
                        : false;
            }
            catch (Exception e) {
                return false;
            }
        }
        else
            return false;
    }

    public JPopupMenu getContextualMenu(Object source) {
        if (viewerPane != null)
            return viewerPane.getContextualMenuForObject(source);
        return null;
    }

    /**
     * Path lookup is delegated to DataPathHelper, and a null result is passed through unchanged.
     */
    public ViewerViewTreePath dataPathForObject(Object object) {
        ViewerViewTreePath path = DataPathHelper.dataPathForObject(object);
        return (path != null) ? (path) : null;
    }

    /**
     * This view contributes no extra menu items and, below, no toolbar.
     */
    public JComponent[] getViewerMenuItems() {
        return null;
    }

    public JComponent getViewerToolBar() {
        return null;
    }
}
