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
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.PolicyTemplateCategory;
import ch.dunes.model.dunes.VersionableHelper;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.util.Localizator;
import ch.dunes.util.ObjectCompare;
import ch.dunes.vso.app.controller.Controller_PolicyTemplate;
import ch.dunes.vso.app.controller.Controller_PolicyTemplateCategory;
import ch.dunes.vso.app.controller.Controller_Root_PolicyTemplate;
import ch.dunes.vso.app.finder.FinderListPanel;
import ch.dunes.vso.state.WorkflowStateHelper;

import java.util.List;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;

/**
 * Tree adapter for the policy template view: an invisible root holds the single server node, which
 * holds the root categories, and each category holds subcategories and then templates.
 */
public class PolicyTemplateView implements ViewerViewTreeAdapter
{
	private static Localizator _localizator =
		new Localizator(PackageViewerView.class.getClassLoader(),
						"ch/dunes/vso/app/resources/VSO");
	private static Icon _viewIconBig   = UIUtils.getIconImage(FinderListPanel.class,
															  VCOIcons.POLICYTEMPLATES.L_32x32);
	private static Icon _viewIconSmall = UIUtils.getIconImage(FinderListPanel.class,
															  VCOIcons.POLICYTEMPLATES.M_24x24);
	private static Icon _serverIcon    = UIUtils.getIconImage(FinderListPanel.class,
															  VCOIcons.TREEROOT);
	private static Icon icon_policyTemplateGroup = UIUtils.getIconImage(FinderListPanel.class,
										 								VCOIcons.POLICYTEMPLATES.CATEGORY);
	private static Icon icon_policyTemplate      = UIUtils.getIconImage(FinderListPanel.class,
										 								VCOIcons.POLICYTEMPLATES.POLICYTEMPLATE);

	private ServerDunesObject serverObject;
	private ViewerPane        viewerPane;

/*--------------------------------------------------------------------*/
//Constructor

	public static ViewerViewTree createViewerView(ViewerPane viewerPane, Object root)
	{
		// Only this view gets a viewer pane and per-class controllers; the chooser view below has
		// neither, so it offers no contextual menus.
		ViewerViewTree view = new ViewerViewTree("policytemplate",
												 _localizator,
												 new PolicyTemplateView(viewerPane, root));
		view.setIcon(_viewIconBig);
		view.setSmallIcon(_viewIconSmall);

		view.registerController(PolicyTemplateCategory.class,
								new Controller_PolicyTemplateCategory(_localizator,
																	  viewerPane.getActionMap()));
		view.registerController(PolicyTemplate.class,
								new Controller_PolicyTemplate(_localizator,
															   viewerPane.getActionMap()));
		view.registerController(ServerDunesObject.class,
								new Controller_Root_PolicyTemplate(_localizator,
												 					viewerPane.getActionMap()));
		view.setViewerComparisonAdaptor
		(
			new ViewerComparisonAdaptor()
			{
				// Two model objects count as the same when their ids match, so a reloaded instance
				// still matches the node it replaces. Answers 1 for equal ids, -1 for different
				// ids, and 0 when either side is not a model object.
				public int isSameObject(Object a, Object b)
				{
					if ((a instanceof IModelObject) &&
						(b instanceof IModelObject))
					{
						IModelObject frA = (IModelObject)a,
						             frB = (IModelObject)b;
						return ObjectCompare.equals(frA.getId(),
													frB.getId()) ? 1 : -1;
					}
					return 0;
				}
			}
		);
		return view;
	}

	/**
	 * Chooser variant with no viewer pane and no controllers; the same id-based matching is still
	 * needed to find and select nodes.
	 */
	public static ViewerView createChooserView(ServerDunesObject root)
	{
		ViewerViewTree view = new ViewerViewTree("policytemplate",
												 _localizator,
												 new PolicyTemplateView(root));
		view.setIcon(_viewIconBig);
		view.setSmallIcon(_viewIconSmall);
		view.setViewerComparisonAdaptor
		(
			new ViewerComparisonAdaptor()
			{
				public int isSameObject(Object a, Object b)
				{
					if ((a instanceof IModelObject) &&
						(b instanceof IModelObject))
					{
						IModelObject frA = (IModelObject)a,
						             frB = (IModelObject)b;
						return ObjectCompare.equals(frA.getId(),
													frB.getId()) ? 1 : -1;
					}
					return 0;
				}
			}
		);
		return view;
	}

	/**
	 * The root must be a ServerDunesObject, or construction fails with IllegalArgumentException.
	 * viewerPane may be null (chooser view), so every use of it must check.
	 */
	private PolicyTemplateView(ViewerPane viewerPane, Object rootObject)
	{
		this.viewerPane = viewerPane;
		if (rootObject instanceof ServerDunesObject)
			serverObject = (ServerDunesObject)rootObject;
		else throw new IllegalArgumentException("root object must be of class : " +
												ServerDunesObject.class);
	}

	private PolicyTemplateView(Object rootObject)
	{
		this(null, rootObject);
	}

/*--------------------------------------------------------------------*/
/*-- ViewerViewTreeAdapter interface -----------------------------------*/

	/**
	 * returns the children for the object specified
	 * @param source the parent (tree node) object in or page in the tree
	 * @return List: a list of the children for the source object
	 */
	public List getChildren(Object source)
	{
		// A null source is the tree's hidden root and yields a one-element list holding the server
		// object. Types not handled here yield null, not an empty list.
		if (source instanceof ServerDunesObject)
		{
			return new Vector(((ServerDunesObject)source).getRootPolicyTemplateCategorys());
		}
		else if (source instanceof PolicyTemplateCategory)
		{
			// Subcategories are added before templates, so folders always list above the templates
			// beside them.
			Vector result = new Vector();
			result.addAll(((PolicyTemplateCategory)source).getPolicyTemplateCategorys());
			result.addAll(((PolicyTemplateCategory)source).getPolicyTemplates());
			return result;
		}
		else if (source == null)
		{
			Vector v = new Vector(1);
			v.add(serverObject);
			return v;
		}
		return null;
	}

	/**
	 * returns the title for the object specified
	 * @param source the (tree node) object to render
	 * @return String : the title used to display the object
	 */
	public String getTitle(Object source)
	{
		// A template with local changes gets a trailing " *", for example "Backup" shown as
		// "Backup *". Categories and other objects never get the marker.
		if (source instanceof ServerDunesObject)
			return ((ServerDunesObject)source).getDisplayName();
		else if (source instanceof PolicyTemplate &&
		         VersionableHelper.isLocallyModified((PolicyTemplate)source))
			return ModelObjectInfo.getSharedInfo().getDisplayableName(source) + " *";
		else
			return ModelObjectInfo.getSharedInfo().getDisplayableName(source);
	}

	/**
	 * returns the Icon for the object specified
	 * @param source the (tree node) object to render
	 * @return Icon : the icon used to display the object
	 */
	public Icon getIcon(Object source)
	{
		if (source instanceof Workflow)
			return WorkflowStateHelper.getIcon((Workflow)source,
											   false);
		else if (source instanceof PolicyTemplateCategory)
			return icon_policyTemplateGroup;
 		else if (source instanceof PolicyTemplate)
			return icon_policyTemplate;
		else if (source instanceof ServerDunesObject)
			return _serverIcon;
		// Types not matched above get no icon.
		return null;
	}

	public boolean isLeaf(Object source)
	{
		if (source instanceof PolicyTemplate)
			return true;
		else if (source instanceof PolicyTemplateCategory)
		{
			// A category's leaf state comes from a server-side child count, so its expand arrow
			// shows without loading its children.
			try
			{
				return (((IVSOFactory)serverObject.getFactory()).
							getChildsCountForPolicyTemplateCategory((PolicyTemplateCategory)source)
						 == 0);
			}
			catch (Exception e)
			{
				// Any failure of the count makes the node a non-leaf, so it stays expandable
				// rather than hiding children that may exist.
				return false;
			}
		}
		return false;
	}

	public JPopupMenu getContextualMenu(Object source)
	{
		// Null in the chooser view, which was built without a viewer pane.
		if (viewerPane != null)
			return viewerPane.getContextualMenuForObject(source);
		else
			return null;
	}

	/**
	 * returns the internal path of the object in orther to select it in its view:
	 * @param object the object to render
	 * @return ViewerViewTreePath : the tree path
	 */
	public ViewerViewTreePath dataPathForObject(Object object)
	{
		// The helper's path is returned unchanged, including null.
		ViewerViewTreePath path = DataPathHelper.dataPathForObject(object);
		return path != null ? path : null;
	}

	/**
	 * returns the specific jcomponents representing the content for the viewer view menu
	 * (must not be enclosed in any menu).
	 * @return JComponent[] : the menu items, null for none
	 */
	public JComponent[] getViewerMenuItems()
	{
		return null;
	}

	/**
	 * returns the specific jcomponent representing the toolbar of the viewer view
	 * @return JComponent : the toolbar, null for none
	 */
	public JComponent getViewerToolBar()
	{
		return null;
	}

}
