/*
 * Presents a server's plug-in inventory as a lazily expanded tree, in a full viewer with
 * controllers or in a chooser without a viewer pane. The invisible root (a null source) lists
 * every module that reports an inventory, or only the object given to setRootObject when one is
 * set. Below it, modules and finder results fetch their children and leaf state from the factory
 * of the ServerDunesObject given at construction, always through the "CHILDREN" relation. Remote
 * failures become error nodes, and the nested tree subclass asks the factory to invalidate
 * plug-ins or objects before running the base refresh.
 */
package ch.dunes.vso.app.views;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.gui.state.StateIcon;
import ch.dunes.gui.viewer.ViewerComparisonAdaptor;
import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.gui.viewer.ViewerView;
import ch.dunes.gui.viewer.tree.ViewerViewTree;
import ch.dunes.gui.viewer.tree.ViewerViewTreeAdapter;
import ch.dunes.gui.viewer.tree.ViewerViewTreePath;
import ch.dunes.model.ModelObjectInfo;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.sdk.ModuleInfo;
import ch.dunes.model.sdk.SDKTypeDescription;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.NotFoundObject;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.Localizator;
import ch.dunes.util.ObjectCompare;
import ch.dunes.vso.app.controller.Controller_FinderResult;
import ch.dunes.vso.app.controller.Controller_ModuleInfo;
import ch.dunes.vso.app.finder.FinderListPanel;
import ch.dunes.vso.app.sdk.ModuleInfoHelper;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;

public class InventoryViewerView implements ViewerViewTreeAdapter {

    private static Localizator _localizator =
		new Localizator(
				PackageViewerView.class.getClassLoader(),
				"ch/dunes/vso/app/resources/VSO"
			);

	private static Icon _viewIconBig = UIUtils.getIconImage(FinderListPanel.class, VCOIcons.INVENTORY.L_32x32);
	private static Icon _viewIconSmall = UIUtils.getIconImage(FinderListPanel.class, VCOIcons.INVENTORY.M_24x24);

	private static Icon icon_workflowGroup = UIUtils.getIconImage(FinderListPanel.class, VCOIcons.WORKFLOWS.CATEGORY);

	private static Icon _errorIcon = UIUtils.getIconImage(FinderListPanel.class, VCOIcons.STATES.ERROR);
	/**
	 * Set only by the constructor and used by getFactory for every remote lookup; a null root is
	 * rejected as well, because instanceof is false for null.
	 */
	private ServerDunesObject serverObject;
	private ViewerPane viewerPane;
	
	/**
	 * No constructor sets this, so it stays null until setRootObject is called; while null, the
	 * tree root lists all inventory modules instead of this single object.
	 */
	private Object rootObject;
	/**
	 * When true, getContextualMenu returns null for every node.
	 */
	private boolean browsingMode;


	/**
	 * Builds the full viewer, registering a controller for each node kind the adapter produces;
	 * the constructor call throws IllegalArgumentException before the root casts below can fail.
	 */
	public static ViewerViewTree createViewerView(ViewerPane viewerPane, Object root) {
		ViewerViewTree view = new InventoryViewerViewTree("inventory", _localizator, new InventoryViewerView(viewerPane, root));
		view.setIcon(_viewIconBig);
		view.setSmallIcon(_viewIconSmall);
		view.
			registerController(
					FinderResult.class,
					new Controller_FinderResult(_localizator,
							viewerPane.getActionMap(),
							(ServerDunesObject)root)
				);
		view.
			registerController(
					ModuleInfo.class,
					new Controller_ModuleInfo(_localizator, viewerPane.getActionMap(),(ServerDunesObject)root)
				);
		view.
			registerController(
					Exception.class,
					new Controller_Exception()
				);
		view.
			registerController(
					NotFoundObject.class,
					new Controller_NotFound()
				);

		// 1: same object, -1: different object, 0: not handled here
		view.setViewerComparisonAdaptor(new ViewerComparisonAdaptor() {

			// Finder results match on dunes id and modules on module name; any other pairing,
			// including one of each kind, returns 0 so the decision is left to the caller.
			public int isSameObject(Object a, Object b) {
				if(a instanceof FinderResult &&
					b instanceof FinderResult) {
					FinderResult frA = (FinderResult)a;
					FinderResult frB = (FinderResult)b;
					return ObjectCompare.equals(frA.getDunesId(), frB.getDunesId()) ? 1 : -1;
				} else if(a instanceof ModuleInfo &&
						b instanceof ModuleInfo) {
					ModuleInfo miA = (ModuleInfo)a;
					ModuleInfo miB = (ModuleInfo)b;
					return ObjectCompare.equals(miA.getModuleName(), miB.getModuleName()) ? 1 : -1;

				} else
					return 0;
			}

		});
		return view;
	}

	/**
	 * The chooser gets no viewer pane and no controllers, so its nodes have no context menu; its
	 * finder results match on getId rather than getDunesId.
	 */
	public static ViewerView createChooserView(Object root) {
		ViewerViewTree view = new ViewerViewTree("inventory", _localizator, new InventoryViewerView(root));
		view.setIcon(_viewIconBig);
		view.setSmallIcon(_viewIconSmall);
		view.setViewerComparisonAdaptor(new ViewerComparisonAdaptor() {

			public int isSameObject(Object a, Object b) {
				if(a instanceof FinderResult &&
					b instanceof FinderResult) {
					FinderResult frA = (FinderResult)a;
					FinderResult frB = (FinderResult)b;
					return ObjectCompare.equals(frA.getId(), frB.getId()) ? 1 : -1;
				} else {
					return 0;
				}
			}

		});
		return view;
	}

	private InventoryViewerView(ViewerPane viewerPane, Object rootObject) {
		this.viewerPane = viewerPane;
		if(rootObject instanceof ServerDunesObject) {
			this.serverObject = (ServerDunesObject)rootObject;
		} else {
			throw new IllegalArgumentException("root object must be of class : " + ServerDunesObject.class);
		}
	}

	private InventoryViewerView(Object rootObject) {
		this(null, rootObject);
	}

	/**
	 * Modules query with the type "name:" and a null id, so a module named X asks for the top
	 * level of type "X:", while finder results use their own type and id; any failure is returned
	 * as an error child instead of being thrown.
	 */
	public List getChildren(Object source) {
		if(source instanceof ModuleInfo) {
			try {
				ModuleInfo info = (ModuleInfo)source;
				String type = info.getModuleName() + ":";
				return getFactory()
					.findRelation(type, null, "CHILDREN",
							ConvertorContext.REMOTE_CONTEXT);
			} catch(Exception e) {
				return VSOViewerHelper.childrenWithException(e);
			} 
		} else if(source instanceof FinderResult) {
			try {
				FinderResult parent = (FinderResult)source;
				return getFactory()
					.findRelation(parent.getType(), parent.getId(), "CHILDREN",
							ConvertorContext.REMOTE_CONTEXT);
			} catch(Exception e) {
				return VSOViewerHelper.childrenWithException(e);
			}
		} else if(source instanceof Exception) {
			// An error node shows its cause as its only child; isLeaf treats it as a leaf when
			// there is no cause.
			Vector v = new Vector(1);
			v.add(((Exception)source).getCause());
			return v;
		} else if(source == null) {
			Vector v = new Vector();
			if(rootObject == null) {
				try {
					ModuleInfo[] infos = getFactory().getAllModuleInfo();
					if(infos != null) {
						for(int i = 0; i < infos.length; i++) {
							ModuleInfo info = infos[i];
							if(info.hasInventory())
								v.add(info);
						}
					}

				} catch (RemoteException e) {
					e.printStackTrace();
					return VSOViewerHelper.childrenWithException(e);
				} catch (DunesServerException e) {
					e.printStackTrace();
					return VSOViewerHelper.childrenWithException(e);
				}
			} else
				v.add(rootObject);
			return v;
		}
		// Any other kind of node gets a null child list.
		return null;
	}
	
	public String getTitle(Object source) {
		if(source instanceof ModuleInfo) {
			return ((ModuleInfo)source).getModuleDisplayName();
		} else if(source instanceof SDKTypeDescription) {
			// Type descriptions fall back to the raw type string when they have no display name.
			String title = ((SDKTypeDescription)source).getDisplayName();
			if(title == null)
				title = ((SDKTypeDescription)source).getType();
			return title;
		} else if(source instanceof FinderResult) {
			return ((FinderResult)source).getDisplayName();
		} else if(source instanceof Exception) {
			return "Error in plug-in";
		} else if(source instanceof TypeConverter.NullObject) {
			return "Nothing to display";
		}
		return ModelObjectInfo.getSharedInfo().getDisplayableName(source);
	}

	public Icon getIcon(Object source) {
		if(source instanceof ModuleInfo) {
			return ModuleInfoHelper.getModuleIcon((ModuleInfo)source);
		} else if(source instanceof FinderResult) {
			FinderResult fr = (FinderResult)source;
			Icon baseIcon = getIconForType(((FinderResult)source).getType());
			// A "state" attribute on the result wraps the type icon in a StateIcon; without one
			// the plain type icon is used.
			String state = fr.get("state");
			if(state != null) {
				return new StateIcon(baseIcon, state);
			} else {
				return baseIcon;
			}
		} else if(source instanceof Exception) {
			return _errorIcon;
		}
		return null;
	}

	/**
	 * For a type "M:T" the module name is "M" and the icon key is "type:M:T"; a type without a
	 * colon, an unknown module or any exception gives a null icon.
	 */
	private Icon getIconForType(String type) {
		try {
			int index = type.indexOf(':');
			String key;
			if(index == -1) return null;
			String moduleName = type.substring(0, index);
			key = "type:" + type;
			ModuleInfo mi = getFactory().getModuleInfoForName(moduleName);
			if(mi == null) {
				return null;
			}
			return ModuleInfoHelper.getModulIconForName(mi, key);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Any value from hasChildrenInRelation other than -1 makes the node expandable. On failure a
	 * finder result becomes a leaf, while a module stays expandable so that getChildren can show
	 * its error node.
	 */
	public boolean isLeaf(Object source) {
		if(source instanceof FinderResult) {
			FinderResult parent = (FinderResult)source;
			try {
				int ret = getFactory().hasChildrenInRelation(parent.getType(), parent.getId(), "CHILDREN");
				if(ret != -1) return false;
				return true;
			} catch (Exception e) {
				return true;
			}
		} else if(source instanceof ModuleInfo) {
			try {
				ModuleInfo info = (ModuleInfo)source;
				String type = info.getModuleName() + ":";
				int ret = getFactory()
				.hasChildrenInRelation(type, null, "CHILDREN");
				if(ret != -1) return false;
				return true;
			} catch(Exception e) {
				return false;
			}
		} else if(source instanceof Exception) {
			return ((Exception)source).getCause() == null;
		} else if(source instanceof TypeConverter.NullObject) {
			return true;
		} else
			return false;
	}
	
	public JPopupMenu getContextualMenu(Object source) {
		if(isBrowsingMode())
			return null;
		// Chooser views have no viewer pane, so they never show a menu.
		if(viewerPane == null)
			return null;
		return viewerPane.getContextualMenuForObject(source);
	}
	
	public ViewerViewTreePath dataPathForObject(Object object) {
		ViewerViewTreePath path = DataPathHelper.dataPathForObject(object);
		return path != null ? path : null;
	}	
	
	public static class InventoryViewerViewTree extends ViewerViewTree {
		
		public InventoryViewerViewTree(String name, Localizator localizator, ViewerViewTreeAdapter adapter) {
			super(name, localizator, adapter);
		}
		
		/**
		 * Each inventory module is invalidated separately and its failures are ignored, so one
		 * failing plug-in does not stop the rest; the base refresh runs even when listing the
		 * modules fails.
		 */
		public void invalidateAll() {
			InventoryViewerView view = (InventoryViewerView)getAdapter();
			IVSOFactoryClient factory = view.getFactory();
			try {
				ModuleInfo[] infos = factory.getAllModuleInfo();
				for(int i = 0; i < infos.length; i++) {
					ModuleInfo info = infos[i];
					if(info.hasInventory()) {
						try {
							factory.invalidateSDKPlugin(info.getModuleName());
						} catch(Exception e) {}
					}
				}
			} catch(Exception e) {}
			super.invalidateAll();
		}

		/**
		 * A selected finder result is invalidated and then fetched again by type and id, and the
		 * node's user object is replaced so the node holds the new instance. A module only has its
		 * plug-in invalidated, and any failure is swallowed before the base refresh.
		 */
		public void invalidateSelection() {
			InventoryViewerView view = (InventoryViewerView)getAdapter();
			IVSOFactoryClient factory = view.getFactory();
			try {
				Object obj = getSelectedObject();
				if(obj instanceof FinderResult) {
					FinderResult fr = (FinderResult)obj;
					factory.invalidateSDKObject(fr.getType(), fr.getId());
					FinderResult newObject = (FinderResult)factory.findForId(fr.getType(), fr.getId(), ConvertorContext.REMOTE_CONTEXT);
					getSelectedNode().setUserObject(newObject);
				} else if(obj instanceof ModuleInfo) {
					factory.invalidateSDKPlugin(((ModuleInfo)obj).getModuleName());
				}
			} catch(Exception e) {}
			super.invalidateSelection();
		}

		// Never loads nodes that are not loaded yet
		public LocalNode getFirstNodeForObject(Object object, boolean loadNonLoaded) {
			return super.getFirstNodeForObject(object, false);
		}


	}

	public Object getRootObject() {
		return rootObject;
	}
	
	public void setRootObject(Object rootObject) {
		this.rootObject = rootObject;
	}

	public JComponent[] getViewerMenuItems() {
		return null;
	}

	public JComponent getViewerToolBar() {
		return null;
	}

	public boolean isBrowsingMode() {
		return browsingMode;
	}

	public void setBrowsingMode(boolean b) {
		browsingMode = b;
	}


	/**
	 * The server object's factory is cast to the client interface every remote call here needs.
	 */
	protected IVSOFactoryClient getFactory() {
		return (IVSOFactoryClient)serverObject.getFactory();
	}
	
}
