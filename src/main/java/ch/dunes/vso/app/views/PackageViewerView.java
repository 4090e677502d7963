/*
 * Shows the packages of a ServerDunesObject as a two-column table, with one shared package icon
 * and the display name, in server order until name sorting is chosen. The constructor builds the
 * package actions, which call static helpers with the captured pane and server object, and
 * validateActions enables them from the user's access rights. The popup for empty space, the
 * toolbar, the menu items and the column layout are each built on first request and then reused.
 * createViewerView must store the table in packageView, because choosing a sort order refreshes
 * the table through that field.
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
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.util.DynamicComparator;
import ch.dunes.util.Localizator;
import ch.dunes.util.ObjectCompare;
import ch.dunes.vso.app.controller.Action_ImportPackage;
import ch.dunes.vso.app.controller.Action_NewPackage;
import ch.dunes.vso.app.controller.Action_importOldPackages;
import ch.dunes.vso.app.controller.Controller_DunesPackage;
import ch.dunes.vso.app.controller.Controller_Root_Packages;
import ch.dunes.vso.app.finder.FinderListPanel;
import ch.dunes.vso.app.synch.SynchronizerHelper;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.border.EmptyBorder;

public class PackageViewerView implements ViewerViewTableAdapter {

	private static Localizator _localizator =
		new Localizator(
				PackageViewerView.class.getClassLoader(),
				"ch/dunes/vso/app/resources/VSO"
			);

	private static Icon _viewIconBig = UIUtils.getIconImage(FinderListPanel.class, VCOIcons.PACKAGES.L_32x32);
	private static Icon _viewIconSmall = UIUtils.getIconImage(FinderListPanel.class, VCOIcons.PACKAGES.M_24x24);
	private static Icon _packageIcon = UIUtils.getIconImage(FinderListPanel.class, VCOIcons.PACKAGES.PACKAGE);
	private ServerDunesObject serverObject;
	private ViewerPane viewerPane;
	/**
	 * Built on first use by getColumnInfo and reused afterwards.
	 */
	private ViewerViewTableColumnInfo[] columns;
	/**
	 * Cached by getEmptyContextualMenu, so the sort menu and its check state are created once.
	 */
	private JPopupMenu popupMenu;
	/**
	 * Assigned by createViewerView right after construction; the sort listener needs it to refresh
	 * the table.
	 */
	private ViewerView packageView;
	private JToolBar toolBar;
	/**
	 * Null means rows keep the order returned by getAllPackages.
	 */
	private DynamicComparator currentComparator;
	/**
	 * Shared by every instance; sorts rows by the result of getName().
	 */
	private final static DynamicComparator nameComparator = new DynamicComparator("getName()");
	private JComponent[] menuItems;
	
	private Action action_importPackage;
	private Action action_importOldPackage;
	private Action action_createPackage;
	private Action action_getRemotePackage;
	private Action action_svn_checkout;
	
	public static ViewerView createViewerView(ViewerPane viewerPane, Object root) {
		PackageViewerView adapter = new PackageViewerView(viewerPane, root);
		ViewerViewTable view = new ViewerViewTable("package", _localizator, adapter, root);
		// The back-reference has to be in place before the user can pick a sort order, since the
		// sort listener calls packageView.invalidateAll.
		adapter.packageView = view;
		view.setIcon(_viewIconBig);
		view.setSmallIcon(_viewIconSmall);
		view.
			registerController(
					ch.dunes.model.pkg.Package.class,
					new Controller_DunesPackage(_localizator, viewerPane.getActionMap())
				);
		view.
			registerController(
					ServerDunesObject.class,
					new Controller_Root_Packages(_localizator, viewerPane.getActionMap())
				);
		// 1: same object, -1: different object, 0: not handled here
		view.setViewerComparisonAdaptor(new ViewerComparisonAdaptor() {

			// Any two model objects, packages included, count as the same when their ids are
			// equal; other pairs return 0.
			public int isSameObject(Object a, Object b) {
				if(a instanceof IModelObject &&
					b instanceof IModelObject) {
					IModelObject frA = (IModelObject)a;
					IModelObject frB = (IModelObject)b;
					return ObjectCompare.equals(frA.getId(), frB.getId()) ? 1 : -1;
				} else {
					return 0;
				}
			}

		});
		return view;
	}
	
	/**
	 * A non-ServerDunesObject root, or null, is rejected before any action is built.
	 */
	private PackageViewerView(ViewerPane viewerPane, Object rootObject) {
		this.viewerPane = viewerPane;
		if(rootObject instanceof ServerDunesObject) {
			this.serverObject = (ServerDunesObject)rootObject;
		} else {
			throw new IllegalArgumentException("root object must be of class : " + ServerDunesObject.class);
		}

		action_importPackage = new AbstractAction(
				_localizator.getResourceString("IMPORT_PACKAGE"),
				UIUtils.getIconImage(
						this,
						"/ch/dunes/gui/graphics/buttons/import_16x16.png")) {

            
            public void actionPerformed(ActionEvent e) {
            	Action_ImportPackage.importPackage(viewerPane, serverObject);
            }
		
        };

        action_importOldPackage = new AbstractAction(
				_localizator.getResourceString("IMPORT_OLD_PACKAGE"),
				UIUtils.getIconImage(
						this,
						"/ch/dunes/gui/graphics/buttons/import_16x16.png")) {

            
            public void actionPerformed(ActionEvent e) {
            	Action_importOldPackages.importPackage(viewerPane, serverObject);
            }
		
        };
        
        action_createPackage = new AbstractAction(
				_localizator.getResourceString("ADD_PACKAGE"),
				UIUtils.getIconImage(
						this,
						"/ch/dunes/gui/graphics/buttons/addPackage_16x16.png")) {

            
            public void actionPerformed(ActionEvent e) {
            	Action_NewPackage.addPackage(viewerPane, serverObject);
            }
		
        };

        action_getRemotePackage = new AbstractAction(
				_localizator.getResourceString("GET_REMOTE_PACKAGE"),
				UIUtils.getIconImage(
						this,
						"/ch/dunes/gui/graphics/buttons/synchronize_16x16.png")) {

            
            public void actionPerformed(ActionEvent e) {
            	SynchronizerHelper.getRemotePackage(viewerPane, (IVSOFactoryClient)serverObject.getFactory());
            }
		
        };

        action_svn_checkout = new AbstractAction(
				_localizator.getResourceString("SVN_CHECKOUT"),
				UIUtils.getIconImage(
						this,
						"/ch/dunes/gui/graphics/buttons/svnCheckout_16x16.png")) {

            
            public void actionPerformed(ActionEvent e) {
            }
		
        };

		
	}
	
	/**
	 * A null source means a click on empty table space, which gets the cached sort and package
	 * menu instead of a per-object menu.
	 */
	public JPopupMenu getContextualMenu(Object source) {
		if(source == null) {
			return getEmptyContextualMenu();
		}
		return viewerPane.getContextualMenuForObject(source);
	}

	/**
	 * The first column has an empty header and both size arguments set to 24, for the icon; the
	 * second carries the localized name header.
	 */
	public ViewerViewTableColumnInfo[] getColumnInfo() {
		if(columns == null) {
			columns = new ViewerViewTableColumnInfo[] {
					new ViewerViewTableColumnInfo("", Integer.valueOf(24), Integer.valueOf(24)),
					new ViewerViewTableColumnInfo(_localizator.getResourceString("NAME_FIELD"))	
				};
		}
		return columns;
	}

	public List getRowValues() {
        // Copying into a new Vector means sorting reorders only the copy, not the collection
        // returned by the server object.
        Vector sortedTasks = new Vector<>(serverObject.getAllPackages());
        
        if (currentComparator != null) {
        	Collections.sort(sortedTasks, currentComparator);
        }
        return sortedTasks;
	}

	/**
	 * Column 0 is the same package icon for every row; any column other than 0 or 1 yields null.
	 */
	public Object getColumnValue(Object rowObject, int column) {
		switch(column) {
			case 0 :
				return _packageIcon;
			case 1 :
				return ModelObjectInfo.getSharedInfo().getDisplayableName(rowObject);
		}
		return null;
	}

	public JComponent getAccessroyComponent() {

		JPanel panel = new JPanel(new GridLayout());
		panel.setOpaque(false);
		panel.setBorder(new EmptyBorder(1, 1, 1, 1));
		RolloverButton mb = new RolloverButton(null, new ArrowDownIcon(8));
			mb.setForeground(VCOColors.VIEWERVIEW.POPUPBUTTON.PICTO);
			mb.setUpBorder(VCOBorders.VIEWERVIEWBUTTON_UP);
			mb.setDownBorder(VCOBorders.VIEWERVIEWBUTTON_DOWN);
			mb.setBackground(VCOColors.VIEWERVIEW.POPUPBUTTON.BACKGROUND);
			mb.setOpaque(false);
			mb.setHorizontalTextPosition(AbstractButton.LEFT);
			mb.setPreferredSize(new Dimension(18, 18));

			mb.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {

					JComponent cmp = (JComponent)e.getSource();
					// Opens the same cached empty-space menu, placed one pixel left of the button
					// and just above its bottom edge.
					getEmptyContextualMenu().show(cmp, -1, 0+ cmp.getHeight() - 1);

				}
			});

		panel.add(mb);

		return panel;
	
	}

	public JPopupMenu getEmptyContextualMenu() {

        // Built once, so later calls return the same instance with whatever sort choice is already
        // checked.
        if (popupMenu == null) {
			popupMenu = UIUtils.getContextualMenu();
	        JMenu sortMenu = UIUtils.getMenu(_localizator.getResourceString("SORT_BY"), null);
	
	        populateSortMenu(sortMenu);
	        
	        popupMenu.add(sortMenu);
			popupMenu.add(UIUtils.getMenuSeparator());
			popupMenu.add(UIUtils.getMenuItem(action_importPackage, null));
			popupMenu.add(UIUtils.getMenuItem(action_getRemotePackage, null));
			popupMenu.add(UIUtils.getMenuSeparator());
			popupMenu.add(UIUtils.getMenuItem(action_createPackage, null));
        }
        
        return popupMenu;
    }
	
	/**
	 * Choosing the name item switches the comparator and invalidates the whole view; getRowValues
	 * applies the comparator each time it runs. The button group holds only this one item.
	 */
	private void populateSortMenu(final JMenu sortMenu) {
        ButtonGroup sortGroup = new ButtonGroup();

        final JCheckBoxMenuItem sortByNameMenuItem = UIUtils.getCheckMenuItem(_localizator.getResourceString("SORT_BY_NAME"), UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/sortByName_16x16.png"));
        
        sortByNameMenuItem.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent e) {
        	    currentComparator = nameComparator;
        	    packageView.invalidateAll();
           }
        });
        sortMenu.add(sortByNameMenuItem);
        
        sortGroup.add(sortByNameMenuItem);
	}

	public JComponent[] getViewerMenuItems() {
		// Created on first request and cached, like the toolbar below.
		if(menuItems == null) {
			menuItems = MenuHelper.createMenuItems(new Object[]{
					action_createPackage,
					"sep",
					action_importPackage,
					action_getRemotePackage,
			});
		}
		return menuItems;
	}

	public JComponent getViewerToolBar() {
		if(toolBar == null) {
	        toolBar = UIUtils.createToolBar();
	        
	        toolBar.add(ViewerView.createToolBarButton(action_importPackage));
	        toolBar.add(ViewerView.createToolBarButton(action_createPackage));
		}
		return toolBar;
	}

	/**
	 * Import needs edit rights, importing old packages and fetching a remote package need admin
	 * rights, and creating a package needs isEditionAllowed.
	 */
	public void validateActions() {
		action_importPackage.setEnabled(AccessRightsHelper.canEdit(serverObject));
		action_importOldPackage.setEnabled(AccessRightsHelper.canAdmin(serverObject));
		action_createPackage.setEnabled(isEditionAllowed());
		action_getRemotePackage.setEnabled(AccessRightsHelper.canAdmin(serverObject));
	}

	// Editing needs edit rights and a server that allows "updatePackageOnly"
	private boolean isEditionAllowed() {
		// The server is asked only when edit rights are present; any exception from
		// checkIfMethodAllowed counts as not allowed.
		boolean ok = AccessRightsHelper.canEdit(serverObject);
		if(ok) {
			VSOFactoryClient factory = (VSOFactoryClient)serverObject.getFactory();
			try {
				factory.checkIfMethodAllowed("updatePackageOnly");
			} catch(Exception ex) {
				ok = false;
			}
		}
		return ok;
	}
	
	
}
