/*
 * Shows a server's workflows as a lazily expanded tree: categories under the server, then
 * subcategories and workflows, then each workflow's tokens and their child tokens. Two factories
 * wrap an instance of this adapter in a ViewerViewTree. createViewerView also registers a
 * controller for each node type. createChooserView leaves out controllers and the viewer pane, so
 * its nodes offer no contextual menu. The tree calls getChildren, getTitle, getIcon and isLeaf for
 * each node. Child lists come from the model objects, while leaf tests ask the server's factory
 * for child counts.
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
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.ModelObjectInfo;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.dunes.VersionableHelper;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.util.Localizator;
import ch.dunes.util.ObjectCompare;
import ch.dunes.util.TimeHelper;
import ch.dunes.vso.app.controller.Controller_Root_Workflow;
import ch.dunes.vso.app.controller.Controller_Workflow;
import ch.dunes.vso.app.controller.Controller_WorkflowCategory;
import ch.dunes.vso.app.controller.Controller_WorkflowToken;
import ch.dunes.vso.app.finder.FinderListPanel;
import ch.dunes.vso.state.WorkflowStateHelper;
import ch.dunes.vso.state.WorkflowTokenStateHelper;

import java.util.List;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;

/**
 * Viewer view (ViewerViewTree) of Workflows, their categories and tokens.
 *  
 */
public class WorkflowViewerView implements ViewerViewTreeAdapter {

	/**
	 * Loaded through PackageViewerView's class loader from the same VSO resource path.
	 */
	private static Localizator _localizator = new Localizator(PackageViewerView.class.getClassLoader(), "ch/dunes/vso/app/resources/VSO");

	private static Icon _viewIconBig = UIUtils.getIconImage(FinderListPanel.class, VCOIcons.WORKFLOWS.L_32x32);
	private static Icon _viewIconSmall = UIUtils.getIconImage(FinderListPanel.class, VCOIcons.WORKFLOWS.M_24x24);

	private static Icon _serverIcon = UIUtils.getIconImage(FinderListPanel.class, VCOIcons.TREEROOT);
	private static Icon icon_workflowGroup = UIUtils.getIconImage(FinderListPanel.class, VCOIcons.WORKFLOWS.CATEGORY);

	private ServerDunesObject serverObject;
	/**
	 * Null for instances made by createChooserView.
	 */
	private ViewerPane viewerPane;

	public static ViewerViewTree createViewerView(ViewerPane viewerPane, Object root) {
		ViewerViewTree view = new ViewerViewTree("workflow", _localizator, new WorkflowViewerView(viewerPane, root));
		view.setIcon(_viewIconBig);
		view.setSmallIcon(_viewIconSmall);
		view.registerController(Workflow.class, new Controller_Workflow(_localizator, viewerPane.getActionMap()));
		view.registerController(WorkflowCategory.class, new Controller_WorkflowCategory(_localizator, viewerPane.getActionMap()));
		view.registerController(WorkflowToken.class, new Controller_WorkflowToken(_localizator, viewerPane.getActionMap()));
		view.registerController(ServerDunesObject.class, new Controller_Root_Workflow(_localizator, viewerPane.getActionMap()));
		// Nodes count as the same when both are IModelObjects with equal ids (1), as different
		// when the ids differ (-1), and 0 when either is not a model object.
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

	public static ViewerView createChooserView(Object root) {
		// No controllers are registered here, and the adapter gets a null viewer pane.
		ViewerViewTree view = new ViewerViewTree("workflow", _localizator, new WorkflowViewerView(root));
		view.setIcon(_viewIconBig);
		view.setSmallIcon(_viewIconSmall);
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

	private WorkflowViewerView(ViewerPane viewerPane, Object rootObject) {
		this.viewerPane = viewerPane;
		if (rootObject instanceof ServerDunesObject) {
			this.serverObject = ((ServerDunesObject)rootObject);
		} else {
			// A null root fails the instanceof test too, so both factories reject it.
			throw new IllegalArgumentException("root object must be of class : "+ServerDunesObject.class);
		}
	}

	private WorkflowViewerView(Object rootObject) {
		this(null, rootObject);
	}

	public List getChildren(Object source) {
		if (source instanceof ServerDunesObject) {
			// Each branch returns a new Vector, so the tree never holds the model's own
			// collections.
			return new Vector(((ServerDunesObject)source).getRootWorkflowCategorys());
		} else if (source instanceof Workflow) {
			try {
				return new Vector(((Workflow)source).getWorkflowTokens());
			} catch (Exception e) {
				// A failed token fetch becomes whatever list VSOViewerHelper builds from the
				// exception, so expansion still yields a child list.
				return VSOViewerHelper.childrenWithException(e);
			}
		} else if (source instanceof WorkflowCategory) {
			// Subcategories are added before workflows, so they are listed first under a category.
			Vector result = new Vector();
			result.addAll(((WorkflowCategory)source).getWorkflowCategorys());
			result.addAll(((WorkflowCategory)source).getWorkflows());
			return result;
		} else if (source instanceof WorkflowToken) {
			try {
				Vector result = new Vector();
				result.addAll(((WorkflowToken)source).getChildWorkflowTokens());
				return result;
			} catch (Exception e) {
				return VSOViewerHelper.childrenWithException(e);
			}
		} else if (source == null) {
			// A null source means the invisible top of the tree; its only child is the server
			// object.
			Vector v = new Vector(1);
			v.add(serverObject);
			return v;
		} else {
			// Types not handled above have no children list.
			return null;
		}
	}

	public String getTitle(Object source) {
		if (source instanceof ServerDunesObject) {
			return ((ServerDunesObject)source).getDisplayName();
		} else if (source instanceof Workflow) {
			// An unmodified workflow falls through to the plain displayable name at the end.
			if (VersionableHelper.isLocallyModified(((Workflow)source))) {
				return ModelObjectInfo.getSharedInfo().getDisplayableName(source)+" *";
			}
		} else if (source instanceof WorkflowToken) {
			// A token's title adds its start date, for example "name [formatted date]", using
			// TimeHelper's format.
			return ModelObjectInfo.getSharedInfo().getDisplayableName(source)+" ["+TimeHelper.formatDate(((WorkflowToken)source).getStartDate())+"]";
		}
		return ModelObjectInfo.getSharedInfo().getDisplayableName(source);
	}

	public Icon getIcon(Object source) {
		if (source instanceof Workflow) {
			return WorkflowStateHelper.getIcon((Workflow)source, false);
		} else if (source instanceof WorkflowCategory) {
			return icon_workflowGroup;
		} else if (source instanceof WorkflowToken) {
			return WorkflowTokenStateHelper.getWorkflowTokenIcon((WorkflowToken)source);
		} else if (source instanceof ServerDunesObject) {
			return _serverIcon;
		} else {
			return null;
		}
	}

	public boolean isLeaf(Object source) {
		if (source instanceof WorkflowToken) {
			try {
				// Leaf status comes from a factory child count rather than loading the children.
				// If the count fails, a token counts as a leaf, while a workflow or category below
				// counts as expandable.
				return ((IVSOFactory)serverObject.getFactory()).getChildsCountForWorkflowToken(((WorkflowToken)source)) == 0;
			} catch (Exception e) {
				return true;
			}
		} else if (source instanceof Workflow) {
			try {
				return ((IVSOFactory)serverObject.getFactory()).getChildsCountForWorkflow(((Workflow)source)) == 0;
			} catch (Exception e) {
				return false;
			}
		} else if (source instanceof WorkflowCategory) {
			try {
				return ((IVSOFactory)serverObject.getFactory()).getChildsCountForWorkflowCategory(((WorkflowCategory)source)) == 0;
			} catch (Exception e) {
				return false;
			}
		} else {
			// The server object and any other type are never leaves.
			return false;
		}
	}

	public JPopupMenu getContextualMenu(Object source) {	
		// Chooser instances have no pane, so they return no menu.
		if (viewerPane != null) {
			return viewerPane.getContextualMenuForObject(source);
		} else {
			return null;
		}
	}

	public ViewerViewTreePath dataPathForObject(Object object) {
		// The lookup goes to DataPathHelper; null means no path is known for the object.
		ViewerViewTreePath path = DataPathHelper.dataPathForObject(object);
        return (path!=null)?path:null;
	}

	public JComponent[] getViewerMenuItems() {
		// This tree adds no items to the viewer menu and has no toolbar.
		return null;
	}

	public JComponent getViewerToolBar() {
		return null;
	}

}
