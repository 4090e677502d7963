/*
 * Feeds a tree view that lets the user browse a server's plug-in inventory. At the top it lists
 * modules that have an inventory, or a single object set with setRootObject. A module expands into
 * finder results from the server's "CHILDREN" relation, followed by its declared SDK types. A
 * finder result expands into its type's relations, each wrapped with that finder result as parent,
 * followed by its own child finder results. Loading failures become error nodes whose child is the
 * exception's cause. getTitle, getIcon and isLeaf classify nodes with the same instanceof checks,
 * and every server call goes through serverObject's factory cast to IVSOFactoryClient.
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
import ch.dunes.model.sdk.SDKTypeRelation;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.Localizator;
import ch.dunes.util.ObjectCompare;
import ch.dunes.vso.app.finder.FinderListPanel;
import ch.dunes.vso.app.sdk.ModuleInfoHelper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.tree.TreeCellRenderer;

public class AuthorizationChooserViewerView implements
		ViewerViewTreeAdapter {
	private static Localizator _localizator = new Localizator(PackageViewerView.class.getClassLoader(), "ch/dunes/vso/app/resources/VSO");
	private static Icon _viewIcon = UIUtils.getIconImage(FinderListPanel.class, VCOIcons.INVENTORY.M_24x24);
	private static Icon icon_workflowGroup = UIUtils.getIconImage(FinderListPanel.class, VCOIcons.WORKFLOWS.CATEGORY);
	private static Icon _serverIcon = UIUtils.getIconImage(FinderListPanel.class, VCOIcons.VSOSERVER);
	private static Icon _errorIcon = UIUtils.getIconImage(FinderListPanel.class, VCOIcons.EVENTLOG.ERROR);

	/**
	 * Source of the factory for every server query; the constructor rejects a root that is not a
	 * ServerDunesObject.
	 */
	private ServerDunesObject serverObject;

	private ViewerPane viewerPane;
	/**
	 * When null the tree root lists inventory modules; otherwise the root shows only this object.
	 */
	private Object rootObject;
	/**
	 * When true, getContextualMenu returns no menu.
	 */
	private boolean browsingMode;
	
	public static ViewerView createChooserView(Object root) {
		// This path uses the root-only constructor, so viewerPane stays null and views built here
		// never offer a contextual menu.
		ViewerViewTree view = new ViewerViewTree("inventory",_localizator, new AuthorizationChooserViewerView(root));
		view.setIcon(_viewIcon);
		view.setTreeCellRenderer(SDKTypeRelation.class, new LocalRelationRenderer());

		view.setViewerComparisonAdaptor(new ViewerComparisonAdaptor(){
			// Returns 1 for two finder results with equal ids, -1 for two with different ids, and
			// 0 when either object is not a FinderResult.
			public int isSameObject(Object first, Object second) {
				if (first instanceof FinderResult && second instanceof FinderResult) {
					FinderResult frA = (FinderResult) first;
					FinderResult frB = (FinderResult) second;
					 return ObjectCompare.equals(frA.getId(), frB.getId()) ? 1 : -1;
				}
				return 0;
			}
		});
		return view;
	}
	
	/**
	 * The root argument is kept only as serverObject; the rootObject field stays null until
	 * setRootObject is called.
	 */
	private AuthorizationChooserViewerView(ViewerPane viewerPane, Object rootObject) {
		super();
		this.viewerPane = viewerPane;
		if (rootObject instanceof ServerDunesObject) 
			serverObject = (ServerDunesObject)rootObject;
		else
			throw new IllegalArgumentException("root object must be of class : "+ServerDunesObject.class);
	}

	private AuthorizationChooserViewerView( Object rootObject) {
		this(null,rootObject);
	}
	
	public List getChildren(Object source) {
		if (source instanceof ModuleInfo) {
			try {
				Vector children = new Vector();
				ModuleInfo info = (ModuleInfo)source;
				// The module name with a trailing colon, e.g. "mod:", plus a null id, queries the
				// module's top-level finder results.
				String type = info.getModuleName()+ ":";
				List result = ((IVSOFactoryClient)serverObject.getFactory()).findRelation(type, null, "CHILDREN",ConvertorContext.REMOTE_CONTEXT);
				if (result != null) {
					for (int i = 0; i<result.size(); ++i) {
						FinderResult finderResult = (FinderResult) result.get(i);
						children.add(finderResult);
					}
				}

				// Declared SDK types are appended after the finder results, so they appear below
				// them in the tree.
				SDKTypeDescription[] types = info.getDeclaredSDKTypes();
				if (types != null) {
					for(int i = 0; i<types.length; ++i) {
						SDKTypeDescription td = types[i];
						children.add(td);
					}
				}
				return children;
			}
			catch (Exception e) {
				// Any failure, including a ClassCastException from a non-FinderResult entry, turns
				// the children into error nodes.
				return VSOViewerHelper.childrenWithException(e);
			}
		} else if (source instanceof FinderResult) {
			try {
				Vector children = new Vector();
				FinderResult parent = (FinderResult) source;
				// A null type description would throw a NullPointerException here, which the catch
				// below turns into an error node.
				SDKTypeDescription typeDesc = ((IVSOFactoryClient)serverObject.getFactory()).getSDKTypeDescription(parent.getType());
				SDKTypeRelation[] relations = typeDesc.getTypeRelation();
				if (relations != null) {
					for(SDKTypeRelation relation : relations) {
						// on rajoute le lien comme fils. Au prealable on rajoute
						// le parent
						SDKTypeRelationWithParent withParent =  new SDKTypeRelationWithParent(relation);
						withParent.setParent(parent);
						children.add(withParent);
					}
				}
				List result = ((IVSOFactoryClient)serverObject.getFactory()).findRelation(parent.getType(), parent.getId(), "CHILDREN",ConvertorContext.REMOTE_CONTEXT);
				if (result != null) {
					for (int i = 0; i<result.size(); ++i) {
						FinderResult childResult = (FinderResult) result.get(i);
						children.add(childResult);
					}
				}
				return children;
			}
			catch (Exception e) {
				return VSOViewerHelper.childrenWithException(e);
			}
		} else if (source instanceof Exception) {
			Vector children = new Vector(1);

			// The cause may be null, giving one null child; isLeaf treats an exception without a
			// cause as a leaf, so it is not expanded.
			children.add(((Exception)source).getCause()); // la cause est le fils de l'exception.
			return children;
		} else if (source == null) {
			// root object cas
			Vector children = new Vector();
			// Only modules with an inventory are listed. Server errors are shown as an error node
			// under the root.
			if (rootObject== null) {
				try {
					ModuleInfo[] infos = ((IVSOFactoryClient)serverObject.getFactory()).getAllModuleInfo();
					if (infos != null) {
						for (int i = 0; i<infos.length; ++i) {
							ModuleInfo info = infos[i];
							// Modules without an inventory are left out of the root.
							if (info.hasInventory()) {
								children.add(info);
							}
						}
					}
				} catch (RemoteException e) {
					// Only these two checked exceptions become error nodes here; runtime
					// exceptions propagate to the caller.
					return VSOViewerHelper.childrenWithException(e);
				} catch (DunesServerException e) {
					return VSOViewerHelper.childrenWithException(e);
				}
			} else {
				children.add(rootObject);
			}
			return children;
		}
		// Relations, type descriptions and other objects have no children here; isLeaf reports
		// relations and type descriptions as leaves.
		return null;
	}

	public String getTitle(Object source) {
		if (source instanceof ModuleInfo) {
			return ((ModuleInfo)source).getModuleDisplayName();
		} else if (source instanceof SDKTypeDescription) {
			String title = ((SDKTypeDescription)source).getDisplayName();
			if (title == null) {
				title = ((SDKTypeDescription)source).getType();
			}
			return title;
		} else if (source instanceof FinderResult) {
			return ((FinderResult)source).getDisplayName();
		} else if (source instanceof Exception) {
			return "Error in plug-in";
		} else if (source instanceof SDKTypeRelation) {
			SDKTypeRelation typeRel = (SDKTypeRelation) source;
			String type = typeRel.getType();
			// A leading "[" is shown as an array: type "[mod:Host" with display name "Hosts" gives
			// "Hosts ( Array of mod:Host ) ".
			if (type.startsWith("[")) {
				type = "Array of "+type.substring(1);
			}
			return typeRel.getDisplayName()+" ( "+type+" ) ";
		}

		return ModelObjectInfo.getSharedInfo().getDisplayableName(source);
	}

	public Icon getIcon(Object source) {
		if (source instanceof ModuleInfo) {
			return ModuleInfoHelper.getModuleIcon((ModuleInfo)source);
		} else if (source instanceof FinderResult) {
			FinderResult fr = (FinderResult) source;
			// The base icon comes from the type's module, and a "state" attribute on the result
			// overlays it with a StateIcon.
			Icon baseIcon = getIconForType(((FinderResult)source).getType());
			String state = fr.get("state");
			if (state != null) {
				return new StateIcon(baseIcon, state);
			} 
			return baseIcon;
		} else if (source instanceof SDKTypeRelation) {
			return UIUtils.getIconImage(this, "/ch/dunes/vso/app/resources/images/Relation-16x16.png");
		} else if (source instanceof SDKTypeDescription) {
			return UIUtils.getIconImage(this, "/ch/dunes/vso/api/resources/images/Type_12.png");
		} else if (source instanceof Exception) {
			return _errorIcon;
		}
		return null;

	}

	/**
	 * For "mod:Host" it looks up module "mod" and asks for its icon under the key "type:mod:Host";
	 * a type without a colon, an unknown module or any exception gives null.
	 */
	private Icon getIconForType(String type) {
		try {
			// il me faut le nom du module de type xxx:
			int index = type.indexOf(':');
			if (index==-1) return null;
			String moduleName = type.substring(0,index);
			String key = "type:"+type;
			ModuleInfo mi = ((IVSOFactoryClient)serverObject.getFactory()).getModuleInfoForName(moduleName);
			if (mi == null) return null;
			return ModuleInfoHelper.getModulIconForName(mi,key);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public boolean isLeaf(Object source) {
		// Finder results and modules are always shown as expandable, even when the server returns
		// no children.
		if (source instanceof FinderResult)
			return false;
		else if (source instanceof ModuleInfo) {
			try {
				ModuleInfo info = (ModuleInfo)source;
				String type = info.getModuleName()+ ":";
				return false;
			}
			catch (Exception e) {
				return false;
			}
		} else if (source instanceof SDKTypeRelation) {
			return true;
		} else if (source instanceof SDKTypeDescription) {
			return true;
		} else if (source instanceof Exception) {
			return ((Exception)source).getCause() == null;
		}

		return false;
	}

	public JPopupMenu getContextualMenu(Object source) {
		// calcul d'un menu contextuel.
		if (isBrowsingMode()) return null;

		// si la vue n'est pas contenu dans un navigator, le menu est desactive.
		if (viewerPane == null)
			return null;

		return viewerPane.getContextualMenuForObject(source);
	}


	public ViewerViewTreePath dataPathForObject(Object object) {
		ViewerViewTreePath  path = DataPathHelper.dataPathForObject(object);
		// Returns whatever DataPathHelper found, null included.
		return (path != null) ? path: null;
	}

	protected IVSOFactoryClient getFactory() {
		return (IVSOFactoryClient) serverObject.getFactory();
	}

	/**
	 * Before clearing cached tree nodes, it asks the server to invalidate its own cached plug-in
	 * or object data. Its adapter must be an InventoryViewerView, or the cast in both methods
	 * throws.
	 */
	public static class InventoryViewerViewTree extends ViewerViewTree {

		public InventoryViewerViewTree(String name, Localizator localizator, ViewerViewTreeAdapter adapter) {
			super(name, localizator, adapter);
		}

		public void invalidateAll() {
			InventoryViewerView view = (InventoryViewerView) getAdapter();
			IVSOFactoryClient factory  = view.getFactory();
			try {
				ModuleInfo[] infos = factory.getAllModuleInfo();
				// A failure for one module is ignored so the rest are still invalidated; a failure
				// to list modules, such as a null array, is swallowed as well, and
				// super.invalidateAll still runs.
				for (int i=0; i<infos.length;++i) {
					ModuleInfo info = infos[i];
					if (info.hasInventory()) {
						try {
							factory.invalidateSDKPlugin(info.getModuleName());
						}
						catch (Exception e) {
						}
					}
				}
			}
			catch (Exception e) {
			}

			super.invalidateAll();
		}

		public void invalidateSelection() {
			InventoryViewerView view = (InventoryViewerView) getAdapter();
			IVSOFactoryClient factory  = view.getFactory();
			try {
				Object obj = getSelectedObject();
				if (obj instanceof FinderResult) {
					FinderResult fr = (FinderResult) obj;
					// Finder results are invalidated by type and id, and modules by name; other
					// selections only clear the tree's cache.
					factory.invalidateSDKObject(fr.getType(),fr.getId());
				} else if (obj instanceof ModuleInfo) {
					factory.invalidateSDKPlugin(((ModuleInfo)obj).getModuleName());
				}
			}
			catch (Exception e) {
			}
			super.invalidateSelection();
		}

		public LocalNode getFirstNodeForObject(Object object, boolean loadNonLoaded) {
			// Always passes false, so looking up a node never loads unloaded parts of the tree,
			// whatever the caller asks.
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

	public void setBrowsingMode(boolean browsingMode) {
		this.browsingMode = browsingMode;
	}

	public static class SDKTypeRelationWithParent extends SDKTypeRelation {
		public FinderResult parent;
		/**
		 * A relation built this way has no parent until setParent is called.
		 */
		public SDKTypeRelationWithParent(String name, String type, String display) {
			super(name,type,display);
		}

		public SDKTypeRelationWithParent(SDKTypeRelation relation) {
			super(relation.getRelationName(), relation.getType(), relation.getDisplayName());
		}

		public FinderResult getParent() {
			return parent;
		}

		public void setParent(FinderResult parent) {
			this.parent = parent;
		}

	}

	/**
	 * Draws relation nodes as a diamond icon, the display name in the center and the type in gray
	 * on the right; other values render with empty text.
	 */
	public static class LocalRelationRenderer extends JPanel implements TreeCellRenderer {
		private Border focusBorder, nonfocusBorder, noSelectionBorder;

		private JLabel iconLabel;

		private JLabel textLabel, descLabel;

		public LocalRelationRenderer() {
			super(new BorderLayout());
			setOpaque(false);
			iconLabel = new JLabel(UIUtils.getIconImage(this, VCOIcons.MYVMO.DIAMOND));
			iconLabel.setBorder(new EmptyBorder(0,0,0,4));
			textLabel = new JLabel();
			textLabel.setFont(UIUtils.getListTextFont());
			descLabel=new JLabel();
			descLabel.setBorder(new EmptyBorder(0,4,0,0));
			descLabel.setForeground(UIUtils.dunesGrayText);
			descLabel.setFont(UIUtils.getListTextFont());
			textLabel.setForeground(UIUtils.dunesGrayTextAction);
			textLabel.setBackground(UIUtils.dunesBlueSelection);

			add(textLabel);
			add(iconLabel, BorderLayout.WEST);
			add(descLabel, BorderLayout.EAST);

			init();
		}

		public void init() {
			// Both selection borders are a 1-pixel line plus 0/2 padding, giving the same 1/3
			// insets as this empty border, so text does not shift when selected.
			noSelectionBorder = new EmptyBorder(1, 3, 1, 3);
			Border out = new LineBorder(UIUtils.dunesBlueSelectionBorder);
			Border in = new EmptyBorder(0, 2, 0, 2);
			focusBorder = new CompoundBorder(out, in);

			Border out2 = new LineBorder(UIUtils.nonFocusSelectionBorderColor);
			Border in2 = new EmptyBorder(0, 2, 0, 2);
			nonfocusBorder = new CompoundBorder(out2, in2);
		}

		public Component getTreeCellRendererComponent(
				JTree tree,
				Object value,
				boolean selected,
				boolean expanded,
				boolean leaf,
				int row,
				boolean hasFocus) {
			if (value instanceof SDKTypeRelation) {
				SDKTypeRelation tRel = (SDKTypeRelation) value;
				textLabel.setText(tRel.getDisplayName());
				String type = tRel.getType();

				if (type.startsWith("[")) {
					// A leading "[" is shown as a list: "[mod:Host" becomes "List of (mod:Host)",
					// and "mod:Host" becomes "(mod:Host)".
					type = "List of (" + type.substring(1) + ")";
				} else {
					type = "(" + type + ")";
				}
				descLabel.setText(type);
			}
			else {
				textLabel.setText("");
				descLabel.setText("");
			}

			if (selected) {
				// The text label is opaque only while selected, so its selection background is
				// painted only then.
				textLabel.setOpaque(true);
				textLabel.setBorder(hasFocus ? focusBorder : nonfocusBorder);
			} else {
				textLabel.setBorder(noSelectionBorder);
				textLabel.setOpaque(false);
			}

			// The same panel is returned for every cell, so every field is reset on each call to
			// avoid leftover text from the previous row.
			return this;
		}

	}


}
