/*
 * Feeds a ViewerViewTree with a tree of script module categories and script modules, rooted at one
 * server object. The single factory method builds the tree, sets its icons, registers one
 * controller per node type bound to the pane's action map, and installs an adaptor that matches
 * model objects by id. Children are walked from null, which yields the server object, then the
 * server's root module categories, then each category's modules. Leaf status for a category comes
 * from the server's factory, reached through the stored server object.
 */
package ch.dunes.vso.app.views;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.gui.viewer.ViewerComparisonAdaptor;
import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.gui.viewer.tree.ViewerViewTree;
import ch.dunes.gui.viewer.tree.ViewerViewTreeAdapter;
import ch.dunes.gui.viewer.tree.ViewerViewTreePath;
import ch.dunes.model.IModelObject;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.ModelObjectInfo;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.model.dunes.VersionableHelper;
import ch.dunes.util.Localizator;
import ch.dunes.util.ObjectCompare;
import ch.dunes.vso.app.controller.Controller_Root_Modules;
import ch.dunes.vso.app.controller.Controller_ScriptModule;
import ch.dunes.vso.app.controller.Controller_ScriptModuleCategory;
import ch.dunes.vso.app.finder.FinderListPanel;
import ch.dunes.vso.state.ScriptModuleStateHelper;

import java.util.List;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;

public class ScriptModuleView implements ViewerViewTreeAdapter {

    private static Localizator _localizator = new Localizator(PackageViewerView.class.getClassLoader(),
            "ch/dunes/vso/app/resources/VSO");

    private final static Icon _viewIconBig = UIUtils.getIconImage(FinderListPanel.class, VCOIcons.ACTIONS.L_32x32);

    private final static Icon _viewIconSmall = UIUtils.getIconImage(FinderListPanel.class, VCOIcons.ACTIONS.M_24x24);

    private final static Icon _serverIcon = UIUtils.getIconImage(FinderListPanel.class, VCOIcons.TREEROOT);

    private final static Icon icon_scriptModuleGroup = UIUtils.getIconImage(FinderListPanel.class,
            VCOIcons.ACTIONS.MODULE);

    /**
     * Root of the tree, set once by the constructor; returned for the null source in getChildren
     * and used by isLeaf to reach the factory.
     */
    private ServerDunesObject serverObject;

    private ViewerPane viewerPane;

    /**
     * Takes the pane's action map for every controller, so viewerPane must be non-null; a root
     * that is not a ServerDunesObject makes the constructor throw IllegalArgumentException.
     */
    public static ViewerViewTree createViewerView(ViewerPane viewerPane, Object root) {
        ViewerViewTree view = new ViewerViewTree("action", _localizator, new ScriptModuleView(viewerPane, root));
        view.setIcon(_viewIconBig);
        view.setSmallIcon(_viewIconSmall);
        view.registerController(ScriptModule.class, new Controller_ScriptModule(_localizator, viewerPane.getActionMap()));
        view.registerController(ScriptModuleCategory.class, new Controller_ScriptModuleCategory(_localizator, viewerPane
                .getActionMap()));
        view.registerController(ServerDunesObject.class, new Controller_Root_Modules(_localizator, viewerPane
                .getActionMap()));
        
        view.setViewerComparisonAdaptor(new ViewerComparisonAdaptor(){
        
            // Returns 1 for two model objects whose ids ObjectCompare reports equal, -1 for two
            // model objects with different ids, and 0 when either argument is not a model object.
            public int isSameObject(Object first, Object second) {
               if ((first instanceof IModelObject)&&(second instanceof IModelObject))
               {
                 IModelObject frA=(IModelObject)first;
                 IModelObject frB=(IModelObject)second;
                 return ObjectCompare.equals(frA.getId(),frB.getId())?1:-1;
               }
               else
                 return 0;
            }
            
        });

        return view;
    }

    /**
     * Accepts only a ServerDunesObject root, so serverObject is set for every later call.
     */
    private ScriptModuleView(ViewerPane viewerPane, Object rootObject) {
        this.viewerPane = viewerPane;

        if (rootObject instanceof ServerDunesObject)
            serverObject = (ServerDunesObject) rootObject;
        else
            throw new IllegalArgumentException("root object must be of class : " + ServerDunesObject.class);
    }

    /**
     * Each call returns a new Vector; script modules and unrecognised types return null.
     */
    public List getChildren(Object source) {
        if (source instanceof ServerDunesObject)
            return new Vector<Object>(((ServerDunesObject) source).getRootScriptModuleCategorys());
        else if (source instanceof ScriptModuleCategory) {
            // Only the category's modules are added here; a category's child categories are not
            // listed.
            Vector result = new Vector();
            result.addAll(((ScriptModuleCategory) source).getScriptModules());
            return result;
        } else if (source == null) {
            // A null source stands for the hidden top level, whose single child is the server
            // object.
            Vector v = new Vector<Object>(1);
            v.add(serverObject);
            return v;
        }
        return null;
    }

    /**
     * A locally modified script module gets a trailing " *", e.g. a module displayed as "utils"
     * shows "utils *".
     */
    public String getTitle(Object source) {
        if (source instanceof ServerDunesObject)
            return ((ServerDunesObject) source).getDisplayName();
        else
        if ((source instanceof ScriptModule)&&(VersionableHelper.isLocallyModified((ScriptModule) source)))
            return ModelObjectInfo.getSharedInfo().getDisplayableName(source)+" *";
        else
            return ModelObjectInfo.getSharedInfo().getDisplayableName(source);
    }

    public Icon getIcon(Object source) {
        if (source instanceof ScriptModule)
            return ScriptModuleStateHelper.getIcon(((ScriptModule) source), false);
        else if (source instanceof ScriptModuleCategory)
            return icon_scriptModuleGroup;
        else if (source instanceof ServerDunesObject)
            return _serverIcon;
        return null;
    }

    /**
     * A category is a leaf only when the factory reports zero children; any exception from the
     * cast or the count makes it expandable instead.
     */
    public boolean isLeaf(Object source) {
        if (source instanceof ScriptModule)
            return true;
        else if (source instanceof ScriptModuleCategory) {
            try {
                IVSOFactory factory = (IVSOFactory) serverObject.getFactory();
                return (factory.getChildsCountForScriptModueCategory((ScriptModuleCategory) source) == 0) ? true : false;
            } catch (Exception e) {
                return false;
            }
        } else
            return false;
    }

    /**
     * Menus come from the pane given at construction, built per clicked object.
     */
    public JPopupMenu getContextualMenu(Object source) {
        return viewerPane.getContextualMenuForObject(source);
    }

    /**
     * Path lookup is delegated to DataPathHelper; a null result is returned as null.
     */
    public ViewerViewTreePath dataPathForObject(Object object) {
        ViewerViewTreePath path = DataPathHelper.dataPathForObject(object);
        return (path != null) ? (path) : null;
    }

    /**
     * This view adds no extra menu items and, below, no toolbar.
     */
    public JComponent[] getViewerMenuItems() {
        return null;
    }

    public JComponent getViewerToolBar() {
        return null;
    }
}
