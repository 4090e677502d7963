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
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.configuration.ConfigurationElementCategory;
import ch.dunes.model.configuration.IConfigurationElementFactory;
import ch.dunes.util.Localizator;
import ch.dunes.util.ObjectCompare;
import ch.dunes.vso.app.controller.Controller_ConfigurationElement;
import ch.dunes.vso.app.controller.Controller_ConfigurationElementCategory;
import ch.dunes.vso.app.controller.Controller_Root_ConfigurationElement;
import ch.dunes.vso.app.finder.FinderListPanel;
import ch.dunes.vso.state.ConfigurationElementStateHelper;

import java.util.List;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;

/**
 * Tree adapter for the configuration view: one server root, then nested configuration element
 * categories, with configuration elements as leaves.
 */
public class ConfigurationViewerView implements ViewerViewTreeAdapter {

    private static Localizator _localizator = new Localizator(PackageViewerView.class.getClassLoader(),
            "ch/dunes/vso/app/resources/VSO");

    private final static Icon _viewIconBig = UIUtils.getIconImage(FinderListPanel.class, VCOIcons.CONFIGURATION.L_32x32);

    private final static Icon _viewIconSmall = UIUtils.getIconImage(FinderListPanel.class, VCOIcons.CONFIGURATION.M_24x24);

    private final static Icon _serverIcon = UIUtils.getIconImage(FinderListPanel.class, VCOIcons.TREEROOT);

    private final static Icon icon_configurationElementGroup = UIUtils.getIconImage(FinderListPanel.class,
            VCOIcons.CONFIGURATION.CATEGORY);

    private ServerDunesObject serverObject;

    private ViewerPane viewerPane;

    /**
     * The pane must not be null here, because each controller is built from its action map.
     */
    public static ViewerViewTree createViewerView(ViewerPane viewerPane, Object root) {
        ViewerViewTree view = new ViewerViewTree("configuration", _localizator, new ConfigurationViewerView(viewerPane, root));
        view.setIcon(_viewIconBig);
        view.setSmallIcon(_viewIconSmall);
        view.registerController(ConfigurationElement.class, new Controller_ConfigurationElement(_localizator, viewerPane
                .getActionMap()));
        view.registerController(ConfigurationElementCategory.class, new Controller_ConfigurationElementCategory(_localizator,
                viewerPane.getActionMap()));
        view.registerController(ServerDunesObject.class, new Controller_Root_ConfigurationElement(_localizator, viewerPane
                .getActionMap()));

        view.setViewerComparisonAdaptor(new ViewerComparisonAdaptor() {

            // Returns 1 for model objects with equal ids, -1 for model objects with different ids,
            // and 0 when either side is not a model object.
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
     * Chooser variant: no pane and no controllers, so every node gets a null contextual menu.
     */
    public static ViewerView createChooserView(Object root) {
        ViewerViewTree view = new ViewerViewTree("configuration", _localizator, new ConfigurationViewerView(root));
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
     * The pane may be null, as in the chooser view. Any root other than a ServerDunesObject is
     * rejected here, so serverObject is never null after construction.
     */
    private ConfigurationViewerView(ViewerPane viewerPane, Object rootObject) {
        this.viewerPane = viewerPane;

        if (rootObject instanceof ServerDunesObject)
            serverObject = (ServerDunesObject) rootObject;
        else
            throw new IllegalArgumentException("root object must be of class : " + ServerDunesObject.class);
    }

    private ConfigurationViewerView(Object rootObject) {
        this(null, rootObject);
    }

    /**
     * A null source stands for the tree's hidden top, whose only child is the server object.
     * Element nodes and unknown types return null.
     */
    public List getChildren(Object source) {
        if (source instanceof ServerDunesObject)
            return new Vector<Object>(((ServerDunesObject) source).getRootConfigurationElementCategorys());
        else if (source instanceof ConfigurationElement)
            return null;
        else if (source instanceof ConfigurationElementCategory) {
            // Subcategories are listed before the elements of the same category.
            Vector result = new Vector();
            result.addAll(((ConfigurationElementCategory) source).getConfigurationElementCategorys());
            result.addAll(((ConfigurationElementCategory) source).getConfigurationElements());
            return result;
        }
        else if (source == null) {
            Vector v = new Vector<Object>(1);
            v.add(serverObject);
            return v;
        }
        return null;
    }

    public String getTitle(Object source) {
        if (source instanceof ServerDunesObject)
            return ((ServerDunesObject) source).getDisplayName();
        return ModelObjectInfo.getSharedInfo().getDisplayableName(source);
    }

    public Icon getIcon(Object source) {
        if (source instanceof ConfigurationElement)
            return ConfigurationElementStateHelper.getIcon(((ConfigurationElement) source), false);
        else if (source instanceof ConfigurationElementCategory)
            return icon_configurationElementGroup;
        else if (source instanceof ServerDunesObject)
            return _serverIcon;
        return null;
    }

    /**
     * A category counts as a leaf only when the factory reports zero children.
     */
    public boolean isLeaf(Object source) {
        if (source instanceof ConfigurationElement)
            return true;
        else if (source instanceof ConfigurationElementCategory) {
            try {
                IConfigurationElementFactory factory = (IConfigurationElementFactory) serverObject.getFactory();
                return (factory.getChildsCountForConfigurationElementCategory((ConfigurationElementCategory) source) == 0) ? true
                        : false;
            }
            catch (Exception e) {
                // Any failure, including a cast failure, keeps the category expandable rather than
                // hiding its children.
                return false;
            }
        }
        else
            return false;
    }

    public JPopupMenu getContextualMenu(Object source) {
        // The chooser view has no pane.
        if (viewerPane != null)
            return viewerPane.getContextualMenuForObject(source);
        return null;
    }

    public ViewerViewTreePath dataPathForObject(Object object) {
        ViewerViewTreePath path = DataPathHelper.dataPathForObject(object);
        return (path != null) ? (path) : null;
    }

    public JComponent[] getViewerMenuItems() {
        return null;
    }

    public JComponent getViewerToolBar() {
        return null;
    }
}
