/*
 * Builds a summary dashboard for a server root object: a header with an icon, a title and the
 * logged user's name, above a vertical column of clickable count buttons for tasks, workflow
 * inputs, started policies, running workflow tokens, configuration elements still needing setup,
 * and packages. The Swing tree is built once in the constructor, but the button texts and warning
 * icons are only filled in when refreshView queries the root object and its factory, which happens
 * on activation, on either invalidate call, or when the root object itself is modified. The root
 * object must be set through setRootObject before any refresh. Each button click hands a
 * ViewerSelection to the shared ViewerPane to navigate to another view.
 */
package ch.dunes.vso.app.today;

import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.gui.plaf.VMOLabelUI;
import ch.dunes.gui.plaf.VMOLightPanelUI;
import ch.dunes.gui.viewer.ViewIconLabel;
import ch.dunes.gui.viewer.ViewerControllerContext;
import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.gui.viewer.ViewerSelection;
import ch.dunes.gui.viewer.ViewerView;
import ch.dunes.gui.viewer.ViewerViewHelper;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.dunes.Policy;
import ch.dunes.net.NetworkPort;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.query.QueryExpression;
import ch.dunes.query.QueryExpressionEqual;
import ch.dunes.query.QueryExpressionLike;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.Localizator;
import ch.dunes.util.ObjectCompare;
import ch.dunes.util.UserToken;
import ch.dunes.vso.app.controller.Controller_Root_Today;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/**
 * This class is a viewer for display information about installation of the server.
 * It gives also different entries points.
 *
 */
@SuppressWarnings("unchecked")
public class TodayViewer extends ViewerView implements ActionListener {

    
    /**
     * _localizator supplies the view title and every summary message through formatInformation;
     * _localizatorVSO is only handed to the registered controller.
     */
    private static Localizator _localizator = new Localizator(TodayViewer.class.getClassLoader(),"ch/dunes/vso/app/today/TodayPanel");
    private static Localizator _localizatorVSO = new Localizator(TodayViewer.class.getClassLoader(),"ch/dunes/vso/app/resources/VSO");

    /**
     * Icons are loaded once and shared by every instance: the big and small ones identify the
     * view, the diamond is the neutral marker, the warning marks pending workflow inputs and the
     * error marks unconfigured elements.
     */
    private static Icon _iconTodayBig = UIUtils.getIconImage(TodayViewer.class, VCOIcons.MYVMO.L_32x32);
    private static Icon _iconTodaySmall = UIUtils.getIconImage(TodayViewer.class, VCOIcons.MYVMO.M_24x24);
    private static Icon _iconDiamond = UIUtils.getIconImage(TodayViewer.class, VCOIcons.MYVMO.DIAMOND);
    private static Icon _iconWarning = UIUtils.getIconImage(TodayViewer.class, VCOIcons.MYVMO.WARNING);    
    private static Icon _iconError = UIUtils.getIconImage(TodayViewer.class, VCOIcons.MYVMO.ERROR);

    /**
     * Built once in initialize and returned unchanged by getComponent.
     */
    private JComponent viewComponent;

    // Counter labels
    private JButton taskCountLabel;
    /**
     * Created in createSummaryComponent with only the diamond icon; refreshView later sets their
     * text and, for inputs and configuration, swaps the icon.
     */
    private JButton inputCountLabel;
    private JButton runningPolicyCountLabel;
    private JButton runningWorkflowCountLabel;
    private JButton configurationToDoCountLabel;
    private JButton packagesCountLabel;

    private ViewerPane viewerPane;
    /**
     * Set after construction by setRootObject; it is the source of the task, package, input and
     * user data, its factory runs the queries, and it is reported as the selected object.
     */
    private ServerDunesObject rootObject;
    /**
     * Header label for the logged user's display name, empty until the first refresh.
     */
    private JLabel nameLabel;


    private JMenuItem[] menuItems;
    /**
     * Created lazily and reused by getViewToolBar.
     */
    private JComponent toolBarComponent;
    
    /**
     * rootObject is still null while initialize runs, so building the component makes no server
     * calls; the counts wait for refreshView.
     */
    public TodayViewer(ViewerPane viewerPane) {
        super("today",_localizator);
        this.viewerPane = viewerPane;
        setIcon(_iconTodayBig);
        setSmallIcon(_iconTodaySmall);
        // setIcon must run before initialize, because the header reads this.getIcon() while the
        // component is being built.
        initialize();
    }

    /**
     * Registers the controller for ServerDunesObject selections, then builds the whole component
     * once.
     */
    private void initialize() {
        //adds controller
        this.registerController(ServerDunesObject.class, new Controller_Root_Today(_localizatorVSO,viewerPane));
        
        viewComponent = createSummaryComponent();
        
    }

    /**
     * The button actions call this at click time, so they use whatever root was set after the
     * component was built.
     */
    protected ServerDunesObject getServerDunesObject() {
        return rootObject;
    }

    /**
     * Create the component that will display informations about today, ie
     * all the today panel.
     */
    private JComponent createSummaryComponent() {

        
        // The outer panel holds the header in NORTH and the column of summary buttons in CENTER.
        JPanel topPanel = new JPanel(new BorderLayout());
        topPanel.setOpaque(true);
        topPanel.setBackground(VCOColors.LIGHTGRADIENTBACKGROUND_COLOR1);
        topPanel.setUI(new VMOLightPanelUI());
        
        JPanel panel = new JPanel();
        BoxLayout layout = new BoxLayout(panel, BoxLayout.Y_AXIS);
        panel.setLayout(layout);
        panel.setOpaque(false);
        panel.setBorder(new CompoundBorder(new SoloLineBorder(5,UIUtils.dunesGray50), new EmptyBorder(6,6,6,6)));

        // The task button selects the "task" view with no object and no context.
        taskCountLabel = this.getSummaryButton(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                ViewerSelection sel = new ViewerSelection("task");
                viewerPane.setSelection(sel);
            }});
        panel.add(taskCountLabel);
        
        inputCountLabel = this.getSummaryButton(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // Selects no view name and no object, only a context asking for the "inputs" tab.
                ViewerControllerContext context = new ViewerControllerContext("tab","inputs");
                ViewerSelection sel = new ViewerSelection(null,null,context);
                viewerPane.setSelection(sel);
            }});
        panel.add(inputCountLabel);

        Component sep1 = Box.createVerticalStrut(8);
        panel.add(sep1);

        runningPolicyCountLabel = this.getSummaryButton(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // Opens the policy view on the root object with the tab context set to the index
                // 1.
                ViewerControllerContext context = new ViewerControllerContext("tab",Integer.valueOf(1));
                ViewerSelection sel = new ViewerSelection("policy",getServerDunesObject(),context);
                viewerPane.setSelection(sel);
            }});
        panel.add(runningPolicyCountLabel);

        runningWorkflowCountLabel = this.getSummaryButton(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // Asks for the "token" tab with the extra context value fetchTokenWithStatus set
                // to "running", the same state the workflow count is built from.
                ViewerControllerContext context = new ViewerControllerContext("tab","token");
                context.putValue("fetchTokenWithStatus", "running");
                ViewerSelection sel = new ViewerSelection(null,null,context);
                viewerPane.setSelection(sel);
                viewerPane.getCurrentViewerController();
            }});
        panel.add(runningWorkflowCountLabel);

        sep1 = Box.createVerticalStrut(8);
        panel.add(sep1);

        configurationToDoCountLabel= this.getSummaryButton(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // Queries the server again at click time instead of reusing the last refresh; it
                // selects the first element in the configuration view and does nothing if none
                // remain.
                List<ConfigurationElement> elements = getNonConfiguredElements();
                if (elements.size()>0) {
                    Object toSelect = elements.get(0);
                    ViewerSelection sel = new ViewerSelection("configuration", toSelect,null);
                    viewerPane.setSelection(sel);
                }
            }});
        panel.add(configurationToDoCountLabel);

        packagesCountLabel = this.getSummaryButton(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // Opens the package view on the root object.
                ViewerSelection sel = new ViewerSelection("package",rootObject);
                viewerPane.setSelection(sel);
            }});
        panel.add(packagesCountLabel);

        // Dummy panel
        JPanel sep = new JPanel();
        // A transparent empty panel at the end of the Y-axis box takes the leftover height, so the
        // buttons stay packed at the top.
        sep.setOpaque(false);
        panel.add(sep);
        
        panel.setBorder(ViewerViewHelper.createViewerBorder());
        
        topPanel.add(panel,BorderLayout.CENTER);
        
        //and now create the header with the label			
        JPanel titlePanel = ViewerViewHelper.createHeaderPanel(); 
        
        // The header reuses the big view icon set in the constructor.
        ViewIconLabel iconLabel = new ViewIconLabel(this.getIcon());
        iconLabel.setFont(VCOFonts.VIEWERVIEW_SELECTED);
        iconLabel.setBorder(new EmptyBorder(4,6,4,4));
        titlePanel.add(iconLabel,BorderLayout.WEST);
        
        //creates the title label of the view
        JLabel viewLabel = new JLabel();
        // The title text comes from the key VIEWER_TITLE_today through the view's localizator.
        viewLabel.setText(getResourceString("VIEWER_TITLE_today"));
        viewLabel.setHorizontalAlignment(SwingConstants.LEFT);
        viewLabel.setFont(VCOFonts.VIEWERVIEW_SELECTED);
        viewLabel.setBorder(new EmptyBorder(2,2,2,2));
        viewLabel.setUI(new VMOLabelUI());
        titlePanel.add(viewLabel);
        
        
        // Holds only nameLabel, docked to the east of the title.
        JPanel buttonPanel = new JPanel(new GridLayout());
        Border border = new CompoundBorder(new SoloLineBorder(3,UIUtils.dunesBlueSelection), new EmptyBorder(8,8,8,8));
        buttonPanel.setBorder(border);
        buttonPanel.setOpaque(false);

        nameLabel = new JLabel("");
        nameLabel.setForeground(VCOColors.LEFTAREATEXT_SELECTED);
        nameLabel.setFont(VCOFonts.GLOBALFONT);
        nameLabel.setUI(new VMOLabelUI());
        buttonPanel.add(nameLabel);
                
        
        titlePanel.add(buttonPanel,BorderLayout.EAST);
        
        topPanel.add(titlePanel,BorderLayout.NORTH);
        
        return topPanel;
    }
    
    /**
     * Asks the server for ConfigurationElement objects whose configStatus equals 0, then keeps
     * only those whose status also equals CONFIG_STATUS_NEED_CONFIG. If the query throws, the
     * stack trace is printed and the empty list is returned, which callers show as the
     * all-configured state.
     */
    private List<ConfigurationElement> getNonConfiguredElements() {
        Vector<ConfigurationElement> result = new Vector<ConfigurationElement>();
        DunesQuery query = new DunesQuery(new QueryExpressionEqual("configStatus", Integer.valueOf(0)), -1l);
        DunesQueryResult qRet;
        try {
            qRet = ((IVSOFactory) getServerDunesObject().getFactory()).findForQuery("ConfigurationElement", query);
            // A null result or a total count of 0 skips the loop and leaves the list empty.
            if(qRet != null && qRet.getTotalCount() > 0l ) {
                for (Object element : qRet.getElements()) {
                    if(((ConfigurationElement) element).getConfigStatus() == ConfigurationElement.CONFIG_STATUS_NEED_CONFIG)
                        result.add((ConfigurationElement) element);
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (DunesServerException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Rebuilds every label from live server calls. An exception stops the method at the failing
     * call, so labels further down keep their previous text and icon. The task label uses the
     * singular key only for exactly one task; 0 and 2 or more both use TASK_COUNT_SUMMARY.
     */
    protected void refreshView() {
        try {
            if (this.rootObject.getAllTasks().size()==1) {
                this.taskCountLabel.setText(formatInformation("ONE_TASK_COUNT_SUMMARY",new Object[] {Integer.valueOf(this.rootObject.getAllTasks().size())}));
            } else {
                this.taskCountLabel.setText(formatInformation("TASK_COUNT_SUMMARY",new Object[] {Integer.valueOf(this.rootObject.getAllTasks().size())}));
            }
            this.runningPolicyCountLabel.setText(formatInformation("POLICY_COUNT_SUMMARY",new Object[] {Integer.valueOf(getRunningPolicies())}));
            this.runningWorkflowCountLabel.setText(formatInformation("WORKFLOW_COUNT_SUMMARY",new Object[] {Integer.valueOf(getRunningWorkflows())}));
            this.packagesCountLabel.setText(formatInformation("PACKAGE_COUNT_SUMMARY",new Object[] {Integer.valueOf(this.rootObject.getAllPackages().size())}));
            
            // Example: 3 elements give the error icon and NON_CONFIGURED_CONFIGURATION_SUMMARY
            // with 3, 1 gives the error icon and the ONE_ key, and 0 gives the diamond and
            // ALL_CONFIGURED_CONFIGURATION_SUMMARY with 0.
            List elements = getNonConfiguredElements();
            
            String nonConfigurationText = "";
            if (elements.size()>1) {
                this.configurationToDoCountLabel.setIcon(_iconError);
                nonConfigurationText = formatInformation("NON_CONFIGURED_CONFIGURATION_SUMMARY",new Object[] {Integer.valueOf(elements.size())});
            } else if (elements.size()==1) {
                this.configurationToDoCountLabel.setIcon(_iconError);
                nonConfigurationText = formatInformation("ONE_CONFIGURED_CONFIGURATION_SUMMARY",new Object[] {Integer.valueOf(elements.size())});
            }else {
                this.configurationToDoCountLabel.setIcon(_iconDiamond);
                nonConfigurationText = formatInformation("ALL_CONFIGURED_CONFIGURATION_SUMMARY",new Object[] {Integer.valueOf(0)});
            }
            this.configurationToDoCountLabel.setText(nonConfigurationText);

            // Same three-way choice as above, with the warning icon for one or more pending
            // workflow inputs and the diamond for none.
            Collection workflowInputs = this.rootObject.getAllWorkflowInputs();
            String text = null;
            if (workflowInputs.size()>1) {
                this.inputCountLabel.setIcon(_iconWarning);
                text = formatInformation("WORKFLOW_INPUT_COUNT_SUMMARY",new Object[] {Integer.valueOf(workflowInputs.size())});
            } else if (workflowInputs.size() == 1) {
                this.inputCountLabel.setIcon(_iconWarning);
                text = formatInformation("ONE_WORKFLOW_INPUT_COUNT_SUMMARY",new Object[] {Integer.valueOf(workflowInputs.size())});                
            }else {
                this.inputCountLabel.setIcon(_iconDiamond);
                text = formatInformation("NO_WORKFLOW_INPUT_COUNT_SUMMARY",new Object[] {Integer.valueOf(0)});                
            }
            this.inputCountLabel.setText(text);
            this.nameLabel.setText(this.rootObject.getLoggedUser().getDisplayName());
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (DunesServerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches every Policy object and counts those whose state is exactly "started". A null
     * collection counts as 0, and a null state is not counted because equals is called on the
     * literal.
     */
    private int getRunningPolicies() throws RemoteException, DunesServerException {
        int count = 0;
        Collection all = ((IVSOFactoryClient) this.rootObject.getFactory()).findAll("Policy");
        if (all != null) {
            for (Policy policy : (Collection<Policy>)all) {
                if ("started".equals(policy.getState())){
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Counts WorkflowToken objects whose globalState matches "running" with a like expression. The
     * count is the number of elements actually returned, not getTotalCount, and a null result or
     * element list gives 0.
     */
    private int getRunningWorkflows() throws RemoteException, DunesServerException {
        int count = 0;
        QueryExpression exp = new QueryExpressionLike("globalState", "running");
        DunesQuery query = new DunesQuery(exp, 1000L);
        DunesQueryResult result = ((IVSOFactoryClient) this.rootObject.getFactory()).findForQuery("WorkflowToken", query);
        if (result != null && result.getElements()!= null) {
            count = result.getElements().size();
        }
        return count;
    }

    /**
     * Uses the localized string as a MessageFormat pattern. For example, a pattern "{0} tasks"
     * with argument 4 yields "4 tasks", and a number such as 1234 is formatted with the locale's
     * grouping, as in "1,234".
     */
    private String formatInformation(String key,Object[] args) {
        MessageFormat mf = new MessageFormat(_localizator.getResourceString(key));
        return mf.format(args);
        
    }
    
    /**
     * Wraps the action in a button, gives it the neutral diamond icon and a 2-pixel empty border;
     * refreshView supplies the text later.
     */
    private JButton getSummaryButton(Action action) {
        JButton button = UIUtils.getActionButton(action);
        button.setIcon(_iconDiamond);
        button.setBorder(new EmptyBorder(2,2,2,2));
        return button;
        
    }

    /**
     * Overridden as empty, so focus requests on this view do nothing.
     */
    public void requestFocus() {
    }
    
    // Standalone test launcher connecting to a local server
    public static void main(String args[]) {
        UIUtils.setDunesLookAndFeel();
    	final IVSOFactoryClient client = new VSOFactoryClient(true);
    	final JFrame frame = new JFrame("TEST");
    	frame.setSize(800,600);
    	frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        try {
            InetAddress address = InetAddress.getLocalHost();
            // The address has the form host name, ":", then the server port from NetworkPort.
            client.connect(address.getHostName()+":"+NetworkPort.getJbossServerPort(), new UserToken("vsoadmin", "<password>"));
        } catch(Exception e) {
        	e.printStackTrace();
        }

        final JPanel inside = new JPanel(new BorderLayout());
        inside.setBackground(UIUtils.dunesControlBackground);
        
    	final JButton reload = new JButton("RELOAD");
    	reload.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
		            TodayViewer panel = new TodayViewer(null);
		            panel.setRootObject(client.getServerObject());

		            // Clears the old view and re-adds the reload button so it stays at the bottom;
		            // revalidate makes the layout take the new children into account.
		            inside.removeAll();
		            inside.add(panel.getComponent(), BorderLayout.CENTER);
		            inside.add(reload, BorderLayout.SOUTH);
		            inside.revalidate();
				}catch (RemoteException e1) {
		    		e1.printStackTrace();
		    	} catch (DunesServerException e1) {
		    		e1.printStackTrace();
		        }
                
			}
    	});

        
        frame.getContentPane().add(inside);
        
        frame.setVisible(true);
        
        // Fires the listener once, so the first view appears without a click.
        reload.doClick();
        
        
    }

    public JComponent getComponent() {
        return viewComponent;
    }

    public Object getSelectedObject() {
        return rootObject;
    }

    /**
     * Returns true for any ServerDunesObject and false otherwise, without changing rootObject.
     */
    public boolean setSelectedObject(Object object, boolean loadNonLoaded) {
        if (object instanceof ServerDunesObject){
            return true;
        }
       return false;
    }

    /**
     * Refreshes only once a root object has been set.
     */
    public void activated() {
        if (this.rootObject != null) {
            refreshView();
        }
    }

    /**
     * Only a modification of the root object itself triggers a refresh.
     */
    public void didModifyObject(Object object) {
        if (ObjectCompare.equals(object,this.getServerDunesObject())) {
            refreshView();
        }
    }
    
    public void didDeleteObject(Object object) {
    }

    public void didUpdateObject(Object object) {
    }
    
    public void insertObjectInSelection(Object newObject, boolean selectIt) {
    }

    /**
     * Only repaints the existing labels; unlike the invalidate methods, it makes no server
     * queries.
     */
    public void refreshSelection() {
        this.viewComponent.repaint();
    }

    public void deleteSelection() {
    }
    
    /**
     * Both invalidate methods do a full refresh with fresh server queries.
     */
    public void invalidateAll() {
    	refreshView();
    }
    
    public void invalidateSelection() {
    	refreshView();
    }


    /**
     * Returns a new view with its root set, or null when the root is not a ServerDunesObject.
     */
    public static ViewerView createViewerView(ViewerPane viewerPane, Object rootObject) {
        if (rootObject instanceof ServerDunesObject) {
            TodayViewer today = new TodayViewer(viewerPane);
            today.setRootObject((ServerDunesObject)rootObject);
            return today;
        }
        return null;
    }



    private void setRootObject(ServerDunesObject object) {
        this.rootObject = object;
    }


   public Collection<Action> getActions() {
   
       return null;
   }

   public void actionPerformed(ActionEvent e) {
 
   }

    public JMenuItem[] getViewMenuItems() {
        return null;
    }
    
    /**
     * Returns the same empty label on every call after the first.
     */
    public JComponent getViewToolBar() {
        if (this.toolBarComponent == null) {
            this.toolBarComponent = new JLabel("");
        }
        return this.toolBarComponent;
    }
    
    
}
