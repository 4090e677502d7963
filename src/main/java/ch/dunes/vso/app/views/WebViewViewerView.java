/*
 * Shows the web views of one server object as a sortable table inside a viewer pane.
 * createViewerView builds a ViewerViewTable around a private instance of this adapter, then stores
 * that table back into the adapter so the sort menu can reach it. The table asks the adapter for
 * columns, rows, cell values, menus and a toolbar. The active comparator is the state shared
 * between the sort menu and getRowValues: choosing a sort entry replaces it, and the next row
 * fetch applies it. Three Action fields start web view creation, and validateActions turns them on
 * or off from the user's edit rights.
 */
package ch.dunes.vso.app.views;

import ch.dunes.gui.ArrowDownIcon;
import ch.dunes.gui.RolloverButton;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOBorders;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.gui.viewer.MenuHelper;
import ch.dunes.gui.viewer.ViewerComparisonAdaptor;
import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.gui.viewer.ViewerView;
import ch.dunes.gui.viewer.table.ViewerViewTable;
import ch.dunes.gui.viewer.table.ViewerViewTableAdapter;
import ch.dunes.gui.viewer.table.ViewerViewTableColumnInfo;
import ch.dunes.model.IModelObject;
import ch.dunes.model.ModelObjectInfo;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.ar.AccessRightsHelper;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.dunes.VersionableHelper;
import ch.dunes.model.webview.WebView;
import ch.dunes.util.DynamicComparator;
import ch.dunes.util.Localizator;
import ch.dunes.util.ObjectCompare;
import ch.dunes.vso.app.controller.Action_NewWebView;
import ch.dunes.vso.app.controller.Controller_Root_WebView;
import ch.dunes.vso.app.controller.Controller_WebView;
import ch.dunes.vso.state.WebViewStateHelper;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * Viewer view (ViewerViewTable) for a WebView. 
 *
 */
public class WebViewViewerView implements ViewerViewTableAdapter {

	/**
	 * Resource bundle used for the view name, column headers, menu labels and action labels.
	 */
	private static Localizator _localizator = new Localizator(WebViewViewerView.class.getClassLoader(), "ch/dunes/vso/app/resources/VSO");

	private static Icon _viewIconBig = UIUtils.getIconImage(WebViewViewerView.class, VCOIcons.WEBVIEWS.L_32x32);
	private static Icon _viewIconSmall = UIUtils.getIconImage(WebViewViewerView.class, VCOIcons.WEBVIEWS.M_24x24);

	/**
	 * The root whose getAllWebViews() feeds the rows; the constructor ensures it is never null.
	 */
	private ServerDunesObject serverObject;
	private ViewerPane viewerPane;
	/**
	 * Set by createViewerView right after the table is built; the sort listeners call
	 * invalidateAll on it.
	 */
	private ViewerView webViewView;
	private ViewerViewTableColumnInfo[] columns;
	private JPopupMenu popupMenu;
	/**
	 * Cached result of getViewerMenuItems, built on first call.
	 */
	private JComponent menuItems[];
	private JToolBar toolBar;
	/**
	 * Null until the user picks a sort entry; while null, rows keep the order getAllWebViews
	 * returns.
	 */
	private DynamicComparator currentComparator;

	/**
	 * Static and final, so every instance shares these three comparators; each is built from a
	 * getter expression string.
	 */
	private static final DynamicComparator nameComparator = new DynamicComparator("getName()");
	private static final DynamicComparator stateComparator = new DynamicComparator("getState()");
	private static final DynamicComparator urlFolderComparator = new DynamicComparator("getUrlFolder()");

	/**
	 * Method for a view factory to create a WebView viewer view. 
	 * @param viewerPane the ViewerPane that will host this view. 
	 * @param root the object that should be displayed by this view. This parameter MUST be of class
	 * ServerDunesObject, or an IllegalArgumentException will be thrown.
	 * @return a ViewerViewTable configured to display the given object as a WebView.
	 */
	public static ViewerView createViewerView(ViewerPane viewerPane, Object root) {
		// The adapter is created before the table because the table constructor needs it; the
		// cross reference on the next lines is completed afterwards.
		WebViewViewerView adaptor = new WebViewViewerView(viewerPane, root);
		ViewerViewTable view = new ViewerViewTable("webview", _localizator, adaptor, root);
		view.setIcon(_viewIconBig);
		view.setSmallIcon(_viewIconSmall);
		adaptor.webViewView = view;
		view.registerController(WebView.class, new Controller_WebView(_localizator, viewerPane.getActionMap()));
		view.registerController(ServerDunesObject.class, new Controller_Root_WebView(_localizator, viewerPane.getActionMap()));
		// Model objects count as the same when their ids are equal (1), and as different otherwise
		// (-1); if either argument is not an IModelObject the result is 0.
		view.setViewerComparisonAdaptor(new ViewerComparisonAdaptor() {
			public int isSameObject(Object a, Object b) {
				if ((a instanceof IModelObject) && (b instanceof IModelObject)) {
					IModelObject frA = ((IModelObject)a);
					IModelObject frB = ((IModelObject)b);
					return (ObjectCompare.equals(frA.getId(), frB.getId()))?1:-1;
				} else {
					return 0;
				}
			}
		});
		return view;
	}

	/**
	 * A null root also fails the instanceof test, so it gets the same IllegalArgumentException as
	 * a root of the wrong type.
	 */
	private WebViewViewerView(ViewerPane viewerPane, Object rootObject) {
		this.viewerPane = viewerPane;
		if (rootObject instanceof ServerDunesObject) {
			this.serverObject = ((ServerDunesObject)rootObject);
		} else {
			throw new IllegalArgumentException("root object must be of class : "+ServerDunesObject.class);
		}
	}

	public JPopupMenu getContextualMenu(Object source) {		
		// A click on empty space (null source) gets the view's own sort/create menu; a row object
		// gets the pane's per-object menu.
		if (source == null) {
			return this.getEmptyContextualMenu();
		} else {
			return viewerPane.getContextualMenuForObject(source);
		}
	}

	public ViewerViewTableColumnInfo[] getColumnInfo() {
		if (this.columns == null) {
			// Built once and cached. The order must match the indexes in getColumnValue: 0 is the
			// untitled state icon column, created with 24, 24; 1 is the name; 2 is the URL folder.
			columns = new ViewerViewTableColumnInfo[] {
					new ViewerViewTableColumnInfo("", 24, 24),
					new ViewerViewTableColumnInfo(_localizator.getResourceString("NAME_FIELD")),
					new ViewerViewTableColumnInfo(_localizator.getResourceString("URL_FOLDER_FIELD")),
			};
		}
		return this.columns;
	}

	public List getRowValues() {
		// Sorting a new Vector copy leaves the server object's own collection order unchanged.
		Vector sortedViews = new Vector(serverObject.getAllWebViews());		
		if (currentComparator != null) {
			Collections.sort(sortedViews, this.currentComparator);
		}
		return sortedViews;
	}

	public Object getColumnValue(Object rowObject, int column) {
		switch (column) {
		case 0:
			return WebViewStateHelper.getIcon((WebView)rowObject, true);
		case 1:
			// Locally modified web views get a trailing " *", so a modified view named Portal is
			// shown as "Portal *".
			if (VersionableHelper.isLocallyModified(((WebView)rowObject))) {
				return ModelObjectInfo.getSharedInfo().getDisplayableName(rowObject)+" *";
			} else {
				return ModelObjectInfo.getSharedInfo().getDisplayableName(rowObject);
			}
		case 2:
			return ((WebView)rowObject).getUrlFolder();
		}
		// Any column index other than 0, 1 or 2 yields an empty cell.
		return null;
	}

	public JComponent getAccessroyComponent() {
		JPanel panel = new JPanel(new GridLayout());
		panel.setBorder(new EmptyBorder(1, 1, 1, 1));
		panel.setOpaque(false);
		// A small arrow button that opens the same popup as a click on empty table space.
		RolloverButton mb = new RolloverButton(null, new ArrowDownIcon(8));
		mb.setForeground(VCOColors.VIEWERVIEW.POPUPBUTTON.PICTO);
		mb.setUpBorder(VCOBorders.VIEWERVIEWBUTTON_UP);
		mb.setDownBorder(VCOBorders.VIEWERVIEWBUTTON_DOWN);
		mb.setBackground(VCOColors.VIEWERVIEW.POPUPBUTTON.BACKGROUND);
		mb.setOpaque(false);
		mb.setHorizontalTextPosition(SwingConstants.LEFT);
		mb.setPreferredSize(new Dimension(18, 18));		
		mb.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JComponent cmp = (JComponent)e.getSource();
				// The popup opens at x = -1 and y = height - 1, so it sits right under the button,
				// overlapping it by one pixel.
				getEmptyContextualMenu().show(cmp, -1, 0+cmp.getHeight()-1);
			}
		});
		panel.add(mb);
		return panel;
	}

	public JPopupMenu getEmptyContextualMenu() {
		// Built once and then reused. Both its NEW_FROM submenu and the one in getViewerMenuItems
		// hold the same Action objects, so enabling done by validateActions shows up in both
		// places.
		if (this.popupMenu == null) {
			this.popupMenu = UIUtils.getContextualMenu();
			JMenu sortMenu = UIUtils.getMenu(_localizator.getResourceString("SORT_BY"), null);
			this.populateSortMenu(sortMenu);
			this.popupMenu.add(sortMenu);
			this.popupMenu.add(UIUtils.getMenuSeparator());
			this.popupMenu.add(UIUtils.getMenuItem(action_createWebView, null));
			JMenu newFrom = UIUtils.getMenu(_localizator.getResourceString("NEW_FROM"), null);
			newFrom.add(UIUtils.getMenuItem(action_createWebViewFromFile, null));
			newFrom.add(UIUtils.getMenuItem(action_createWebViewFromResource, null));
			this.popupMenu.add(newFrom);
		}
		return this.popupMenu;
	}

	private void populateSortMenu(JMenu sortMenu) {
		// A ButtonGroup keeps only one sort entry checked at a time; none is checked until the
		// user picks one.
		ButtonGroup sortGroup = new ButtonGroup();		
		// Despite the variable name, this entry sorts by state.
		JCheckBoxMenuItem sortByDateButton = UIUtils.getCheckMenuItem(_localizator.getResourceString("SORT_BY_STATE"), UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/sortByState_16x16.png"));
		sortByDateButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The comparator is assigned before invalidateAll, so the refreshed rows already
				// use the new order.
				currentComparator = stateComparator;
				webViewView.invalidateAll();
			}
		});
		sortMenu.add(sortByDateButton);		
		sortGroup.add(sortByDateButton);
		JCheckBoxMenuItem sortByNameMenuItem = UIUtils.getCheckMenuItem(_localizator.getResourceString("SORT_BY_NAME"), UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/sortByName_16x16.png"));
		sortByNameMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				currentComparator = nameComparator;
				webViewView.invalidateAll();
			}
		});
		sortMenu.add(sortByNameMenuItem);	
		sortGroup.add(sortByNameMenuItem);
		JCheckBoxMenuItem sortByUrlFolderMenuItem = UIUtils.getCheckMenuItem(_localizator.getResourceString("SORT_BY_URL_FOLDER"), UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/sortByUrlFolder_16x16.png"));
		sortByUrlFolderMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				currentComparator = urlFolderComparator;
				webViewView.invalidateAll();
			}
		});
		sortMenu.add(sortByUrlFolderMenuItem);	
		sortGroup.add(sortByUrlFolderMenuItem);		
	}

	public JComponent[] getViewerMenuItems() {
		if (menuItems == null) {
			// A separate NEW_FROM menu is built here because a Swing component can have only one
			// parent, and the popup already owns its own.
			JMenu newFrom = UIUtils.getMenu(_localizator.getResourceString("NEW_FROM"), null);
			newFrom.add(UIUtils.getMenuItem(action_createWebViewFromFile, null));
			newFrom.add(UIUtils.getMenuItem(action_createWebViewFromResource, null));
			menuItems = MenuHelper.createMenuItems(new Object[] {
					action_createWebView,
					newFrom,
			});
		}
		return menuItems;
	}

	public JComponent getViewerToolBar() {
		if (toolBar == null) {
			toolBar = UIUtils.createToolBar();
			toolBar.add(ViewerView.createToolBarButton(action_createWebViewFromFile));
		}
		return toolBar;
	}

	public void validateActions() {
		// isEditionAllowed is evaluated once for each action, so each one repeats the rights and
		// server check.
		this.action_createWebView.setEnabled(this.isEditionAllowed());
		this.action_createWebViewFromFile.setEnabled(this.isEditionAllowed());
		this.action_createWebViewFromResource.setEnabled(this.isEditionAllowed());
	}

	private boolean isEditionAllowed() {
		// Edition needs both the edit right on the server object and the factory's permission for
		// "updateWebViewOnly".
		boolean ok = AccessRightsHelper.canEdit(this.serverObject);
		if (ok) {
			// The cast assumes the server object's factory is a VSOFactoryClient.
			VSOFactoryClient factory = (VSOFactoryClient)this.serverObject.getFactory();
			try {
				factory.checkIfMethodAllowed("updateWebViewOnly");
			} catch (Exception ex) {
				// Any exception from the permission check is read as "not allowed".
				ok = false;
			}
		}
		return ok;
	}

	// ============================================
	// Actions
	// ============================================

	private Action action_createWebView = new AbstractAction(
			_localizator.getResourceString("ADD_WEB_VIEW"),
			UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/addWebview_16x16.png")) {

		public void actionPerformed(ActionEvent e) {
			// Reads viewerPane and serverObject when the action fires, not when the field is
			// initialized.
			Action_NewWebView.createWebView(viewerPane, serverObject);
		}
	};
	
	private Action action_createWebViewFromFile = new AbstractAction(
			_localizator.getResourceString("ADD_WEB_VIEW_FROM_TEMPLATE"),
			UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/addWebview_16x16.png")) {
		
		public void actionPerformed(ActionEvent e) {
			try {
				Action_NewWebView.createWebViewFromFile(viewerPane, serverObject);
			} catch (Exception e1) {
				// Creation failures are passed to the pane's error handler instead of propagating
				// out of the Swing event thread.
				viewerPane.errorHandler(e1);
			}
		}
	};
	
	private Action action_createWebViewFromResource = new AbstractAction(
			_localizator.getResourceString("ADD_WEB_VIEW_FROM_RESOURCE"),
			UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/addWebview_16x16.png")) {
		
		public void actionPerformed(ActionEvent e) {
			try {
				Action_NewWebView.createWebViewFromResource(viewerPane, serverObject);
			} catch (Exception e1) {
				viewerPane.errorHandler(e1);
			}
		}
	};

}
