/*
 * Wraps a private adapter in a tree view named "authorization", then sets its icons, registers a
 * controller for authorization elements and adds a comparison adaptor that matches nodes by model
 * id. The tree then asks the adapter for each node's children, title, icon, leaf state, menu and
 * path, and the adapter answers from the single server object it was built with. A single create
 * action, built in the constructor, is shared by the server node's popup menu, the viewer menu
 * items and the tool bar. The menu items and the tool bar are built on their first request and
 * then reused.
 */
package ch.dunes.vso.app.views;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.gui.viewer.MenuHelper;
import ch.dunes.gui.viewer.ViewerComparisonAdaptor;
import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.gui.viewer.ViewerView;
import ch.dunes.gui.viewer.tree.ViewerViewTree;
import ch.dunes.gui.viewer.tree.ViewerViewTreeAdapter;
import ch.dunes.gui.viewer.tree.ViewerViewTreePath;
import ch.dunes.model.IModelObject;
import ch.dunes.model.ModelObjectInfo;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.authorization.AuthorizationElement;
import ch.dunes.util.Localizator;
import ch.dunes.util.ObjectCompare;
import ch.dunes.vso.app.controller.Action_NewAuthorizationElement;
import ch.dunes.vso.app.controller.Controller_AuthorizationElement;
import ch.dunes.vso.app.finder.FinderListPanel;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

/**
 * Tree adapter for the authorization view: one server root with its authorization elements as
 * leaves. Its tool bar and menu create a new authorization element.
 */
public class AuthorizationViewerView implements ViewerViewTreeAdapter {

    /**
     * Supplies the view's label strings and the ADD_AUTHORIZATION text of the create action; one
     * instance is shared by every view.
     */
    private static Localizator _localizator = new Localizator(PackageViewerView.class.getClassLoader(),
            "ch/dunes/vso/app/resources/VSO");

    private final static Icon _viewIconBig = UIUtils.getIconImage(FinderListPanel.class, VCOIcons.AUTHORIZATIONS.L_32x32);

    private final static Icon _viewIconSmall = UIUtils.getIconImage(FinderListPanel.class, VCOIcons.AUTHORIZATIONS.M_24x24);

    /**
     * Icon of the server root node; the authorization icon below is used for element nodes and for
     * the create action.
     */
    private final static Icon _serverIcon = UIUtils.getIconImage(FinderListPanel.class, VCOIcons.TREEROOT);

    private final static Icon icon_authorization = UIUtils.getIconImage(FinderListPanel.class, VCOIcons.AUTHORIZATIONS.AUTHORIZATION);

    /**
     * Set once in the constructor, and never null afterwards because any other root throws.
     */
    private ServerDunesObject serverObject;

    /**
     * Runs the create action and supplies the contextual menu of every node except the server.
     */
    private ViewerPane viewerPane;

    private Action action_createAuthorization;

    /**
     * The tool bar and the menu items stay null until they are first requested.
     */
    private JToolBar toolBar;

    private JComponent[] menuItems;

    /**
     * The pane must not be null, because its action map is read to build the controller; a root
     * that is not a ServerDunesObject makes the constructor throw IllegalArgumentException.
     */
    public static ViewerViewTree createViewerView(ViewerPane viewerPane, Object root) {
        ViewerViewTree view = new ViewerViewTree("authorization", _localizator, new AuthorizationViewerView(viewerPane, root));
        view.setIcon(_viewIconBig);
        view.setSmallIcon(_viewIconSmall);
        view.registerController(AuthorizationElement.class, new Controller_AuthorizationElement(_localizator, viewerPane
                .getActionMap()));

        view.setViewerComparisonAdaptor(new ViewerComparisonAdaptor() {

            // 1 for model objects with equal ids, -1 for different ids, 0 when either is no model object.
            public int isSameObject(Object first, Object second) {
                if ((first instanceof IModelObject) && (second instanceof IModelObject)) {
                    return ObjectCompare.equals(((IModelObject) first).getId(), ((IModelObject) second).getId()) ? 1 : -1;
                }
                else
                    return 0;
            }

        });

        return view;
    }

    /**
     * Reached only through createViewerView.
     */
    private AuthorizationViewerView(final ViewerPane viewerPane, Object rootObject) {
        this.viewerPane = viewerPane;

        if (rootObject instanceof ServerDunesObject)
            serverObject = (ServerDunesObject) rootObject;
        else
            throw new IllegalArgumentException("root object must be of class : " + ServerDunesObject.class);

        // The action captures the pane and reads serverObject at click time, so each click adds an
        // element to this view's server.
        action_createAuthorization = new AbstractAction(_localizator.getResourceString("ADD_AUTHORIZATION"), icon_authorization) {
            public void actionPerformed(ActionEvent e) {
                Action_NewAuthorizationElement.addAuthorizationElement(viewerPane, serverObject);
            }
        };
    }

    /**
     * A null source is the hidden top, whose only child is the server; the server's children are
     * all its authorization elements.
     */
    public List getChildren(Object source) {
        if (source instanceof ServerDunesObject)
            return new Vector<Object>(((ServerDunesObject) source).getAllAuthorizationElements());
        else if (source == null) {
            Vector v = new Vector<Object>(1);
            v.add(serverObject);
            return v;
        }
        // Any other source gets null, including an authorization element.
        return null;
    }

    public String getTitle(Object source) {
        if (source instanceof ServerDunesObject)
            return ((ServerDunesObject) source).getDisplayName();
        // Every node other than the server is named through the shared model info.
        return ModelObjectInfo.getSharedInfo().getDisplayableName(source);
    }

    public Icon getIcon(Object source) {
        if (source instanceof AuthorizationElement)
            return icon_authorization;
        else if (source instanceof ServerDunesObject)
            return _serverIcon;
        // Every node other than an element or the server gets no icon.
        return null;
    }

    public boolean isLeaf(Object source) {
        // The server stays expandable even when it has no authorization elements.
        return source instanceof AuthorizationElement;
    }

    public JPopupMenu getContextualMenu(Object source) {
        // The server node gets its own one-item popup with the create action; every other node
        // takes the pane's menu for that object.
        if (source instanceof ServerDunesObject) {
            JPopupMenu popupMenu = new JPopupMenu();
            popupMenu.add(UIUtils.getMenuItem(action_createAuthorization, null));
            return popupMenu;
        }
        return viewerPane.getContextualMenuForObject(source);
    }

    public ViewerViewTreePath dataPathForObject(Object object) {
        // An element's path is always server then element, the same shape that getChildren builds;
        // other objects are resolved by DataPathHelper.
        if (object instanceof AuthorizationElement)
            return new ViewerViewTreePath(new Object[] { serverObject, object });
        return DataPathHelper.dataPathForObject(object);
    }

    public JComponent[] getViewerMenuItems() {
        if (menuItems == null)
            menuItems = MenuHelper.createMenuItems(new Object[] { action_createAuthorization });
        return menuItems;
    }

    public JComponent getViewerToolBar() {
        if (toolBar == null) {
            toolBar = UIUtils.createToolBar();
            toolBar.add(ViewerView.createToolBarButton(action_createAuthorization));
        }
        return toolBar;
    }
}
