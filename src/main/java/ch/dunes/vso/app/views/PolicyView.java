/*
 * Shows every policy on the server as a table row with a state icon, a name and an autostart
 * check, read afresh from the server's factory in getRowValues. createViewerView builds the
 * ViewerViewTable around a new adapter and then stores the table back in the adapter, because the
 * sort menu listeners need it to refresh the table. A right-click on empty space, or the arrow
 * button from getAccessroyComponent, opens one cached popup holding a sort submenu and three
 * policy-creation actions. Choosing a sort stores a comparator that getRowValues applies, and
 * validateActions enables the creation actions from the user's edit rights and a server permission
 * check.
 */
package ch.dunes.vso.app.views;

import ch.dunes.gui.ArrowDownIcon;
import ch.dunes.gui.RolloverButton;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.Application;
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
import ch.dunes.model.dunes.Policy;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.DynamicComparator;
import ch.dunes.util.Localizator;
import ch.dunes.util.ObjectCompare;
import ch.dunes.vso.app.VSOApplicationFrame;
import ch.dunes.vso.app.controller.Action_ApplyPolicyTemplate;
import ch.dunes.vso.app.controller.Action_NewEmptyPolicy;
import ch.dunes.vso.app.controller.Controller_Policy;
import ch.dunes.vso.app.finder.FinderListPanel;
import ch.dunes.vso.state.PolicyStateHelper;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.util.Collection;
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
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class PolicyView implements ViewerViewTableAdapter
{
	private static Localizator _localizator =
		new Localizator(PackageViewerView.class.getClassLoader(),
						"ch/dunes/vso/app/resources/VSO");
	private static Icon _viewIconBig = UIUtils.getIconImage
										   (FinderListPanel.class,
											VCOIcons.POLICIES.L_32x32);
	private static Icon _viewIconSmall = UIUtils.getIconImage
										   (FinderListPanel.class,
											VCOIcons.POLICIES.M_24x24);
	private static Icon _policyIcon    = UIUtils.getIconImage
			   							   (FinderListPanel.class,
											VCOIcons.POLICIES.POLICY);
	/**
	 * Checked and unchecked icons fill the third column, where they show whether a policy starts
	 * automatically.
	 */
	private static Icon _checkIcon     = UIUtils.getIconImage(WebViewViewerView.class,
										                      VCOIcons.CHECKED);
	private static Icon _uncheckIcon   = UIUtils.getIconImage(WebViewViewerView.class,
										                      VCOIcons.UNCHECKED);

	private ServerDunesObject      serverObject;
	private ViewerPane             viewerPane;
	/**
	 * Filled on the first getColumnInfo call and then reused.
	 */
	private ViewerViewTableColumnInfo[] columns;
    private JPopupMenu             popupMenu;
	private ViewerView             policyView;
	private JComponent[]           menuItems;
	/**
	 * Stays null until the user picks a sort entry, and while null the rows keep the order the
	 * factory returns.
	 */
	private DynamicComparator      currentComparator;

	private static final DynamicComparator nameComparator = new DynamicComparator("getName()");

	private static final DynamicComparator stateComparator = new DynamicComparator("getState()");

	private static final DynamicComparator startModeComparator = new DynamicComparator("getStartMode()");

	/**
	 * The focus frame is looked up when the action runs, not when it is built, so the dialog opens
	 * in whichever frame has focus at that moment. This action and action_createPolicyAs make the
	 * same call and differ only in the final flag, false here and true there.
	 */
	protected Action   action_createPolicy      = new AbstractAction(_localizator.getResourceString("CREATE_POLICY"),
                                                                     UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/createPolicy_16x16.png"))
    {
    	public void actionPerformed(ActionEvent e)
    	{
			VSOApplicationFrame af = (VSOApplicationFrame)Application.getDefaultApplication().getFocusFrame();
			Action_ApplyPolicyTemplate.applyPolicyTemplate(af,
                    									   null,
    													   (VSOFactoryClient)serverObject.getFactory(),
                                                           false);
    	}
    };

	protected Action   action_createPolicyAs      = new AbstractAction(_localizator.getResourceString("CREATE_POLICY_AS"),
                                     						  		   UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/createPolicy_16x16.png"))
    {
    	public void actionPerformed(ActionEvent e)
    	{
			VSOApplicationFrame af = (VSOApplicationFrame)Application.getDefaultApplication().getFocusFrame();
			Action_ApplyPolicyTemplate.applyPolicyTemplate(af,
                    									   null,
                									       (VSOFactoryClient)serverObject.getFactory(),
                                                           true);
    	}
    };

	/**
	 * Builds the new empty policy through the focus frame's viewer pane for this view's server.
	 */
	protected Action   action_createEmptyPolicy = new AbstractAction(_localizator.getResourceString("CREATE_EMPTY_POLICY"),
                                                                     UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/createPolicy_16x16.png"))
    {
    	public void actionPerformed(ActionEvent e)
    	{
			VSOApplicationFrame af = (VSOApplicationFrame)Application.getDefaultApplication().getFocusFrame();
			Action_NewEmptyPolicy.createPolicy(af.getViewerPane(),
											   serverObject);
    	}
    };

/*--------------------------------------------------------------------*/
//Constructor

	public static ViewerView createViewerView(ViewerPane viewerPane, Object root)
	{
		// The adapter has to exist before the table, which takes it as a constructor argument. So
		// the back-reference is only set afterwards, before the table is returned.
		PolicyView adapter = new PolicyView(viewerPane, root);
		ViewerViewTable view = new ViewerViewTable("policy",
												   _localizator,
												   adapter,
                                                   root);
		// The sort listeners call policyView.invalidateAll, so this must be set before any sort
		// entry can be chosen.
		adapter.policyView = view;
		view.setIcon(_viewIconBig);
		view.setSmallIcon(_viewIconSmall);

		view.registerController(Policy.class,
								new Controller_Policy(_localizator,
													  viewerPane.getActionMap()));
		// Two model objects count as the same row when their ids are equal, giving 1, and -1 when
		// they differ. A pair where either side is not a model object gives 0.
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
	 * Any root other than a ServerDunesObject is rejected, so serverObject is set whenever
	 * construction succeeds.
	 */
	private PolicyView(ViewerPane viewerPane, Object rootObject)
	{
		this.viewerPane = viewerPane;
		if (rootObject instanceof ServerDunesObject)
		{
			serverObject = (ServerDunesObject)rootObject;
		}
		else throw new IllegalArgumentException("root object must be of class : " +
												ServerDunesObject.class);
	}

/*--------------------------------------------------------------------*/
/*-- ViewerViewTableAdapter interface ----------------------------------*/

	public JPopupMenu getContextualMenu(Object source)
	{
		// A null source means the click landed on no row, which gets the sort and create menu. A
		// click on a row gets the pane's menu for that object.
		if (source == null)
			return getEmptyContextualMenu();
		return viewerPane.getContextualMenuForObject(source);
	}

	public ViewerViewTableColumnInfo[] getColumnInfo()
	{
		if (columns == null)
		{
			// Three columns, in the order getColumnValue uses: a state icon column, the localized
			// name column, and an autostart icon column. The icon columns pass 24 for both size
			// arguments.
			columns =
				new ViewerViewTableColumnInfo[]
				{
					new ViewerViewTableColumnInfo("", Integer.valueOf(24), Integer.valueOf(24)),
					new ViewerViewTableColumnInfo(_localizator.getResourceString("NAME_FIELD"),
												  Integer.valueOf(50)),
					new ViewerViewTableColumnInfo("", Integer.valueOf(24), Integer.valueOf(24))
				};
		}
		return columns;
	}

	public List getRowValues()
	{
		// A fresh list is built on every call, so sorting never reorders the factory's own
		// collection.
		Vector sorted = new Vector();

		try
		{
			Collection policies = ((IVSOFactoryClient)serverObject.getFactory()).getAllPolicies();
			// A null result from the factory leaves the list empty.
			if (policies != null)
				sorted.addAll(policies);

			if (currentComparator != null)
				Collections.sort(sorted, currentComparator);
		}
		catch (RemoteException e)
		{
			// On a remote or server failure the trace is printed and the rows gathered so far are
			// returned, which may be an empty table.
			e.printStackTrace();
		}
		catch (DunesServerException e)
		{
			e.printStackTrace();
		}
		return sorted;
	}

	public Object getColumnValue(Object rowObject, int column)
	{
		switch (column)
		{
			// Row objects are cast to Policy for the two icon columns. Any column number other
			// than 0, 1 or 2 yields null.
			case 0 : return PolicyStateHelper.getPolicyIcon((Policy)rowObject,
				    										false);
			case 1 : return ModelObjectInfo.getSharedInfo().getDisplayableName(rowObject);
			// The check icon appears only when the start mode equals START_MODE_AUTOSTART; every
			// other mode shows the unchecked icon.
			case 2 : return ((Policy)rowObject).getStartMode() == Policy.START_MODE_AUTOSTART ? _checkIcon : _uncheckIcon;
			default: return null;
		}
	}

	/**
	 * Builds an 18 by 18 arrow button that opens the same popup as a right-click on empty space.
	 */
	public JComponent getAccessroyComponent()
	{
		JPanel panel = new JPanel(new GridLayout());
		panel.setBorder(new EmptyBorder(1, 1, 1, 1));
		panel.setOpaque(false);

		RolloverButton mb = new RolloverButton(null,
											   new ArrowDownIcon(8));
		mb.setForeground(VCOColors.VIEWERVIEW.POPUPBUTTON.PICTO);
		mb.setUpBorder(VCOBorders.VIEWERVIEWBUTTON_UP);
		mb.setDownBorder(VCOBorders.VIEWERVIEWBUTTON_DOWN);
		mb.setBackground(VCOColors.VIEWERVIEW.POPUPBUTTON.BACKGROUND);
		mb.setOpaque(false);
		mb.setHorizontalTextPosition(SwingConstants.LEFT);
		mb.setPreferredSize(new Dimension(18, 18));
		mb.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				JComponent cmp = (JComponent)e.getSource();
				// The menu opens just under the button's lower edge. For an 18 pixel high button
				// it shows at x -1, y 17, measured from the button's own corner.
				getEmptyContextualMenu().show(cmp,
							 				  -1,
							                  0 + cmp.getHeight() - 1);
			}
		});
		panel.add(mb);
		return panel;
	}

	public JPopupMenu getEmptyContextualMenu()
	{
		// Built once and cached, so the sort group and its selection persist between openings, and
		// the arrow button and empty-area clicks share one instance.
		if (popupMenu == null)
		{
			popupMenu = UIUtils.getContextualMenu();

			JMenu sortMenu = UIUtils.getMenu(_localizator.getResourceString("SORT_BY"),
											   null);
			populateSortMenu(sortMenu);
			popupMenu.add(sortMenu);
			popupMenu.add(UIUtils.getMenuItem(action_createEmptyPolicy,
											  null));

			popupMenu.add(UIUtils.getMenuSeparator());
			popupMenu.add(UIUtils.getMenuItem(action_createPolicy,
											  null));
			popupMenu.add(UIUtils.getMenuItem(action_createPolicyAs,
											  null));
		}
		return popupMenu;
	}

	private void populateSortMenu(JMenu sortMenu)
	{
		final ButtonGroup sortGroup;
		// The group lets only one of the three sort entries be selected at a time.
		sortGroup = new ButtonGroup();

		JCheckBoxMenuItem sortByStateButton =
			UIUtils.getCheckMenuItem(_localizator.getResourceString("SORT_BY_STATE"),
									 UIUtils.getIconImage(this,
														  "/ch/dunes/gui/graphics/buttons/sortByState_16x16.png"));
		sortByStateButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Setting the comparator alone changes nothing on screen. invalidateAll makes the
				// table refresh, so the rows are read and sorted again with the new order.
				currentComparator = stateComparator;
				policyView.invalidateAll();
			}
		});
		sortMenu.add(sortByStateButton);
		sortGroup.add(sortByStateButton);

		JCheckBoxMenuItem sortByNameMenuItem =
			UIUtils.getCheckMenuItem(_localizator.getResourceString("SORT_BY_NAME"),
									 UIUtils.getIconImage(this,
														  "/ch/dunes/gui/graphics/buttons/sortByName_16x16.png"));
		sortByNameMenuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				currentComparator = nameComparator;
				policyView.invalidateAll();
			}
		});
		sortMenu.add(sortByNameMenuItem);
		sortGroup.add(sortByNameMenuItem);

		JCheckBoxMenuItem sortByStartModeButton =
			UIUtils.getCheckMenuItem(_localizator.getResourceString("SORT_BY_START_MODE"),
									 UIUtils.getIconImage(this,
														  "/ch/dunes/gui/graphics/buttons/sortByStartMode_16x16.png"));
		sortByStartModeButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				currentComparator = startModeComparator;
				policyView.invalidateAll();
			}
		});
		sortMenu.add(sortByStartModeButton);
		sortGroup.add(sortByStartModeButton);
	}

	/**
	 * Returns null only when no server object is set.
	 */
	protected VSOFactoryClient getFactory()
	{
		if (serverObject != null)
			return (VSOFactoryClient)serverObject.getFactory();
		return null;
	}

	public JComponent[] getViewerMenuItems()
	{
		if (menuItems == null)
		{
			// Built once from the same Action objects the popup uses, so enabling or disabling an
			// action in validateActions applies to both menus. The "sep" entry marks where the
			// separator goes.
			menuItems = MenuHelper.createMenuItems
							(
								new Object[] {
													action_createEmptyPolicy,
													"sep",
													action_createPolicy,
													action_createPolicyAs
												}
							);

		}
		return menuItems;
    }

	public JComponent getViewerToolBar()
	{
		return null;
	}

	public void validateActions()
	{
		// The two template-based actions need only edit rights on the server object. The
		// empty-policy action also needs the server-side permission check in isEditionAllowed.
		action_createEmptyPolicy.setEnabled(isEditionAllowed());
		action_createPolicy.setEnabled(AccessRightsHelper.canEdit(serverObject));
		action_createPolicyAs.setEnabled(AccessRightsHelper.canEdit(serverObject));
	}

	private boolean isEditionAllowed()
	{
		boolean ok = AccessRightsHelper.canEdit(serverObject);
		if (ok)
		{
            VSOFactoryClient factory = getFactory();
            try
            {
                // The factory check runs only after edit rights pass. Any exception it throws,
                // whether a refusal or a communication failure, disables the action.
                factory.checkIfMethodAllowed("updatePolicyOnly");
            }
            catch (Exception ex)
            {
                ok = false;
            }
		}
		return ok;
	}
}
