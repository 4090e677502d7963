/*
 * Shows one workflow execution (a token) in a read-only inspector. It has a breadcrumb of the
 * nested workflow execution stack, the workflow diagram with the current item marked, the general
 * fields, the token attributes and exception text, the event and execution logs, and a debugger
 * location pane shown only while the run is suspended. setUp stores the viewer pane and data
 * object, and initialize builds the components. updateFields, also reached through refresh, fills
 * them from the token: it first rebuilds the breadcrumb, whose buttons set the shared wfStack and
 * call updateExecuteFields for a single level. Menu and toolbar actions delete, cancel, answer
 * input, change credentials or rerun the execution through the token's factory; validateActions
 * enables them by state and user rights, and the debugger and double-click callbacks become viewer
 * selections.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.diagram.Figure;
import ch.dunes.gui.ControllerHelper;
import ch.dunes.gui.DunesBevelBorder;
import ch.dunes.gui.DunesDialog2;
import ch.dunes.gui.PasswordChangerDialog;
import ch.dunes.gui.ProcessDialog;
import ch.dunes.gui.Processable;
import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.Application;
import ch.dunes.gui.debugger.DebugLocationPane;
import ch.dunes.gui.debugger.DebuggerAdaptor;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.gui.plaf.VMOLightPanelUI;
import ch.dunes.gui.viewer.MenuHelper;
import ch.dunes.gui.viewer.VetoableEditionException;
import ch.dunes.gui.viewer.ViewerControllerContext;
import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.gui.viewer.ViewerSelection;
import ch.dunes.gui.viewer.defaults.DefaultViewerController;
import ch.dunes.gui.workflow.WorkflowConstant;
import ch.dunes.gui.workflow.WorkflowItemFigure;
import ch.dunes.gui.workflow.WorkflowView;
import ch.dunes.gui.workflow.input.WorkflowExecuteDialog;
import ch.dunes.gui.workflow.input.WorkflowExecutionWaitingDialog;
import ch.dunes.gui.workflow.tool.DoubleClickToolListener;
import ch.dunes.gui.workflow.util.WorkflowDiagramGenerator;
import ch.dunes.gui.workflow.validate.WorkflowValidator;
import ch.dunes.model.Attribute;
import ch.dunes.model.IModelObject;
import ch.dunes.model.IParameter;
import ch.dunes.model.URIGenerator;
import ch.dunes.model.ar.AccessRightsHelper;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.debugger.Breakpoint;
import ch.dunes.model.debugger.DebugLocation;
import ch.dunes.model.debugger.IDebuggerFactory;
import ch.dunes.model.dunes.LogEvent;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.workflow.IWorkflowFactory;
import ch.dunes.model.workflow.IdStack;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowInput;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.model.workflow.WorkflowTokenAttributeStack;
import ch.dunes.model.workflow.WorkflowTokenHelper;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.Localizator;
import ch.dunes.util.ObjectCompare;
import ch.dunes.util.TimeHelper;
import ch.dunes.util.UserToken;
import ch.dunes.vso.app.DialogHelper;
import ch.dunes.vso.app.VSOHelper;
import ch.dunes.vso.app.execlog.ExecutionLogView;
import ch.dunes.vso.app.today.WorkflowLaunchHistory;
import ch.dunes.vso.app.views.VSOViewerHelper;
import ch.dunes.vso.attributes.editor.AttributesView;
import ch.dunes.vso.attributes.editor.AttributesViewDelegate;
import ch.dunes.vso.gui.VMASortableTableHeader;
import ch.dunes.vso.list.GenericListPanel;
import ch.dunes.vso.list.ListPanelEvent;
import ch.dunes.vso.list.ListPanelListener;
import ch.dunes.vso.log.UriLogListPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * The four implemented roles let one instance receive event-log list clicks, attribute-view
 * queries, diagram double clicks and debugger navigation requests, all of which are answered from
 * the token currently held as the data object.
 */
public class Controller_WorkflowToken extends DefaultViewerController
	implements ListPanelListener, AttributesViewDelegate, DoubleClickToolListener, DebuggerAdaptor {

	private static ImageIcon _workflowIcon =  UIUtils.getIconImage ( Controller_WorkflowToken.class, VCOIcons.WORKFLOWS.ELEMENT);
	/**
	 * Arrow image placed between consecutive breadcrumb buttons in computePathPanel; being static,
	 * it is loaded once and shared by every controller instance.
	 */
	private static ImageIcon _arrowIcon = UIUtils.getIconImage (  Controller_WorkflowToken.class,  "/ch/dunes/gui/graphics/buttons/right_16x16.png"  );
	
	
	/**
	 * Set only by setUp; every error report, selection change and navigation in this class goes
	 * through it, so setUp must run before any action or callback is used.
	 */
	private ViewerPane viewerPane;
	private JTextField tfName;
	private JTextField tfState;
	private JTextField tfStartDate;
	private JTextField tfEndDate;
	private JTextField tfDuration;
	private JTextField tfBusinessStatus;
	private JButton bNaviagte;
	/**
	 * Its view's data object records which workflow is currently drawn; updateFields and
	 * updateExecuteFields compare against it to avoid regenerating the diagram on each refresh.
	 */
	private WorkflowView workflowView;
	private JTabbedPane tabInspector;
	private ExecutionLogView  execLogView;
	/**
	 * Read-only attribute table; it pulls its rows from tokenAttributes through the getAttributes
	 * delegate method, so fillAttributes must run before reloadAll to show fresh values.
	 */
	private AttributesView wokrflowAttributeList;
	private JTextArea exceptionField;
	private UriLogListPanel logsView;
	
	
	private String oldPolicyContentXml;
	private JPanel pathPanel;
	/**
	 * Attribute stack of the breadcrumb level being shown. computePathPanel reassigns it for every
	 * level it adds and a breadcrumb click reassigns it again; updateFields and
	 * updateExecuteFields read its workflow attributes, so it must be set before either of them
	 * runs.
	 */
	private WorkflowTokenAttributeStack wfStack;
	/**
	 * Breadcrumb buttons from the latest computePathPanel run; the click handler walks this list
	 * to restyle every button, so it is cleared together with pathPanel.
	 */
	private Vector buttonVector = new Vector();
	private JPopupMenu popupMenu;
	private JToolBar toolBar;
	/**
	 * Built lazily on the first getSelectionMenuItems call and then reused.
	 */
	private JComponent[] menuItems;
	/**
	 * Converted attributes shown by the attribute table; fillAttributes rebuilds it while holding
	 * the list's own lock, and getAttributes hands out this same list object.
	 */
	private java.util.List<Attribute> tokenAttributes = new Vector<Attribute>();
	/**
	 * Item name last marked in the diagram by updateFields; set back to null whenever the diagram
	 * is regenerated so the mark is applied again on the new figures.
	 */
	private String oldMarkedName;
	private JSplitPane mainSplit;
	/**
	 * Bottom half of mainSplit; visible only while the token is suspended and carries a debug
	 * location.
	 */
	private DebugLocationPane debugPane;
   		
	  /**
	   * Actions are created per instance during construction; validateActions decides their
	   * enabled state, which the popup menu, toolbar and selection menu items all share.
	   */
	  Action action_deleteThis = new AbstractAction(getResourceString("DELETE_MENU"), 
			  UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/deleteSelected_16x16.png")){
		public void actionPerformed(ActionEvent event){
			deleteThis();
			
		}
		
		
	  };
	  
	  /**
	   * Enabled by validateActions for running or suspended tokens the current user may control.
	   */
	  Action action_cancelWorkflow = new AbstractAction(getResourceString("CANCEL_WORKFLOW"), 
			  UIUtils.getIconImage(this,"/ch/dunes/gui/graphics/buttons/cancelWorkflowExecution_16x16.png") ){
			public void actionPerformed(ActionEvent event){
				cancelWorkflow();
							
	  }
	  
  };
  /**
   * Enabled only while the token's global state is "waiting".
   */
  Action action_answerWorkflowInput = new AbstractAction(getResourceString("ANSWER_INPUT_ACTION"), 
		  UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/workflowExecutionAnswer_16x16.png") ){
			public void actionPerformed(ActionEvent event){
				answerWorkflowInput();
							
	  }
	  
};	
	  
    /**
     * Enabled for running tokens on which the user has admin rights.
     */
    Action action_changeCredential = new AbstractAction(getResourceString("CHANGE_CREDENTIAL"), 
   		 UIUtils.getIconImage(this,"/ch/dunes/gui/graphics/buttons/workflowExecutionChangeRunningCredential_16x16.png") ){
   			public void actionPerformed(ActionEvent event){
   				changeCredential();
   							
   	  }
   	  
     };	
     
     /**
      * Reruns the root workflow directly with the previous inputs, without showing the input
      * dialog.
      */
     Action action_relaunchWorkflow = new AbstractAction(getResourceString("RUN_AGAIN"), 
    		 UIUtils.getIconImage(this,"/ch/dunes/gui/graphics/buttons/executeWorkflow_16x16.png")){
  			public void actionPerformed(ActionEvent event){
  				relaunchWorkflow();
  	  }
  	  
    };	
    
    /**
     * Passing false keeps the current user's credentials instead of asking for another user in the
     * execution dialog.
     */
    Action action_relaunchWorkflowWithInputs = new AbstractAction(getResourceString("RUN_AGAIN_PRESENTATION"), 
   		 UIUtils.getIconImage(this,"/ch/dunes/gui/graphics/buttons/executeWorkflow_16x16.png")){
 			public void actionPerformed(ActionEvent event){
 				relaunchWorkflowWithPresentation(false);
 	  }
     };	    
	
	
	/**
	 * No components are created here; initialize must be called before updateFields, refresh or
	 * getEditorComponent touch any field.
	 */
	public Controller_WorkflowToken(Localizator local, ActionMap map) {
		super(local, map);
	}

	
	/**
	 * Builds a tab pane with the schema and events tabs and puts it above the debug pane in a
	 * vertical split; that split is what getEditorComponent returns.
	 */
	public void initialize(){
			
		tabInspector = UIUtils.getTabbedPane();
		tabInspector.setBackground(UIManager.getColor("title-background"));
		tabInspector.setOpaque(false);
		tabInspector.setBorder(null);
		
		tabInspector.add(getResourceString("SCHEMA_TAB"), createSchemaTab());
		
	
		logsView = new UriLogListPanel();
		// Registering this instance routes selections in the event list to listPanelDidSelect,
		// which navigates to the originating workflow or object.
		logsView.addListPanelListener(this);
		tabInspector.add(getResourceString("EVENTS_TAB"), logsView);
		
		
		// The call sets the debugPane field that setBottomComponent uses below, so it must run
		// before the split is assembled.
		createDebugComponent();
		this.mainSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		mainSplit.setBorder(new EmptyBorder(0,0,0,0));
		mainSplit.setOpaque(false);
		mainSplit.setTopComponent(tabInspector);
		mainSplit.setBottomComponent(debugPane);
		mainSplit.setDividerSize(8);
		
	}
	
	private JComponent createDebugComponent( ){
		debugPane = new DebugLocationPane(this);
		return debugPane;
		
	}
	
	
	/**
	 * Assembles the schema tab: the diagram on top, and below it sub-tabs for the general fields,
	 * the attributes with the exception text, and the execution log, plus the breadcrumb strip
	 * along the top edge. It also assigns workflowView, wokrflowAttributeList, exceptionField and
	 * pathPanel, which the update methods rely on.
	 */
	private JPanel createSchemaTab() {
		//
		// Center Panel, Let's USE a Split
		// Drawing Area
		// Attributes Delegate 
		//
		JPanel generalPanel = new JPanel( new BorderLayout()); // MASTER panel
        generalPanel.setUI(new VMOLightPanelUI());
        generalPanel.setOpaque(true);
        
        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		split.setBorder(new EmptyBorder(0,0,0,0));
		generalPanel.add(split, BorderLayout.CENTER);
		split.setDividerSize(8);
		
		split.setDividerLocation(0.5);
		//initial location at 50%
		
		
		//
		// Drawing Area
		//
        
        
        workflowView = new WorkflowView();
        workflowView.setMinimumSize(new Dimension(0, 200));
        workflowView.setBorder(null);
        workflowView.setDiagramBackground(new Color(223,223,223));
        workflowView.setSelectable(false);
        // Double clicks on figures reach doubleClickOnFigure, which opens the containing workflow
        // at that item.
        workflowView.getDoubleClickTool().addDoubleClickToolListener(this);
        split.setTopComponent(workflowView);
        
        

        
        //
        //  Bottom Panel
        //  Let's split between the attributes, and the exceptions + logs
        //
        //split bottom
        //Attributes
        //Exception
        
        JPanel attributePanel = new JPanel(new BorderLayout());
        attributePanel.setUI(new VMOLightPanelUI());
        
        
        wokrflowAttributeList = new AttributesView(false);
        wokrflowAttributeList.setEditable(false);
        wokrflowAttributeList.setDelegate(this);
        wokrflowAttributeList.setAllowAttributeLink(false);
        wokrflowAttributeList.setColumnSize(0,0);
        wokrflowAttributeList.setColumnSize(5,0);
		wokrflowAttributeList.setToolbarVisible(false);
		attributePanel.add(wokrflowAttributeList);
        
	    JPanel southPanel =new JPanel(new BorderLayout());
	    JLabel label = new VMASortableTableHeader(); 
	    label.setText( getResourceString("EXCEPTION") ); 
	    label.setPreferredSize(new Dimension(16, 16));
	    label.setOpaque(true);
	    label.setBackground(UIUtils.dunesGrayBorder);
	    // Two statements share this line: the header label gets a 2-pixel inner margin and so does
	    // the panel around the exception text.
	    label.setBorder( new EmptyBorder(2,2, 2, 2));	    southPanel.setBorder(new EmptyBorder(2,2, 2, 2));
	    southPanel.add( label, BorderLayout.NORTH );
	    exceptionField = new JTextArea();
	    // Exception text is shown in red and cannot be edited; line wrapping keeps long messages
	    // inside the panel width.
	    exceptionField.setForeground(Color.red);
	    exceptionField.setEditable(false);
	    exceptionField.setLineWrap(true);
	    southPanel.add(exceptionField);
	    attributePanel.add(southPanel, BorderLayout.SOUTH);
	    
        
        

        JTabbedPane subTabs = UIUtils.getTabbedPane();
        subTabs.setBackground( UIManager.getColor("title-background"));
        subTabs.setOpaque(true);
        subTabs.setBorder(null);
        
        
        
        // createGeneralPanel assigns tfName, tfState, the date fields and bNaviagte, so it must
        // run before any update method fills them.
        subTabs.addTab(getResourceString("GENERAL_TAB"), createGeneralPanel());
        
		subTabs.addTab(getResourceString("ATTRIBUTES_TAB"), attributePanel);
        subTabs.addTab(getResourceString("LOGS_TAB"), createExecutionLogTab());
        

        
        split.setBottomComponent(subTabs);
        
        
        //
        //  Workflow path panel
        //
		
        pathPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        // The minimum height keeps the breadcrumb strip from collapsing when it holds no buttons,
        // for example when no token is set.
        pathPanel.setMinimumSize(new Dimension(0, 24));
        pathPanel.setBorder(new SoloLineBorder(5, UIUtils.dunesGrayBorder));
        pathPanel.setOpaque(false);
        generalPanel.add(pathPanel, BorderLayout.NORTH);
        
        return generalPanel;
        
    }

	
	
    /**
     * Rebuilds the breadcrumb with one button per workflow id in the token's execution stack, in
     * stack order, separated by arrows. A 1-based index ties each button to the matching segment
     * of the item-stack display text and to the matching attribute stack. The button of the
     * token's current workflow is colored by the global state. As a side effect, wfStack ends up
     * holding the attribute stack of the last level added.
     */
    private void computePathPanel(){
		pathPanel.removeAll();
	
		// Both the panel and the button list are emptied so buttons from an earlier refresh
		// neither stay visible nor get restyled by a click.
		buttonVector.removeAllElements();
		
		WorkflowToken token = getWorkflowToken() ;
		
		// Incremented before each element is used, so the first stack entry gets index 1.
		int index = 0;
	
		if(token!=null){
			
			IdStack stack = new IdStack(token.getWfExecutionStack());
			
			java.util.List stackList = stack.getStackAsIdList();
			
		
	
			boolean first = true;
	
			Workflow wf ;
	
			for (Iterator iter = stackList.iterator(); iter.hasNext();) {
	
				index++;
				
				String wid = (String) iter.next();
				
				
				wf  = null;
	
			
				ExecuteWorkflowButton wfButton = new ExecuteWorkflowButton();
	
				try {
					// When the lookup fails, the error goes to the viewer pane and wf stays null.
					// The button is still added further down, without text, listeners or styling.
					wf =  ((VSOFactoryClient) token.getFactory())
							.getWorkflowForId(wid);
				
					wfButton.setText(wf.getName());
							
				} catch (Exception e) {
					getViewerPane().errorHandler(e);
				}
	
				if(wf!=null) {
	
					// The arrow is placed before every added button except the first, so three
					// levels render as button, arrow, button, arrow, button.
					if(!first) {
						JLabel sep = new JLabel(_arrowIcon);
						pathPanel.add(sep);
					}
					
					wfButton.setWorkflow(wf);
					wfButton.setToken(token);
					wfButton.setWorkflowID(wid);
					wfButton.setIndex(index);
					String text  =  token.getItemStackForDisplay();
					String item = null;
					String[] items = null;
				
					// The item-stack text is split on "/" and the segment at position index-1 is
					// taken. For "a/b/c" and index 1, item is "a"; if no segment has that
					// position, item stays null. Text without "/" is used whole.
					if(text.indexOf("/" ) != -1){
         
				     items = text.split("/");
				    for(int i=0 ; i < items.length; i++){
				    	if(i== index-1) item = items[i];
				    	
				    }
					}
					else item = text;
				    
				    //changing the stack base on the template breadcrumb index
				    if(index> token.getAttributeStacks().size()){
				    	System.err.println("CHECK THIS,atribute stack smaller than workflow stack");
				    	break;
				    }
					// Assigned on every pass, so after the loop wfStack is the deepest level
					// added, and updateFields reads it next.
					wfStack =    (WorkflowTokenAttributeStack) token.getAttributeStacks().get(index-1) ;
					
					wfButton.setCurrentName(item);
					buttonVector.add(wfButton);
					// On click, the button is flagged, its level's attribute stack becomes
					// wfStack, and updateExecuteFields redraws the diagram for that workflow and
					// item. Every button is then restyled: the flagged one gets the highlight
					// border and background, and all others get the grey look.
					wfButton.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							
							wfButton.setClicked(true);
							
							wfStack = (WorkflowTokenAttributeStack) wfButton.getToken().getAttributeStacks().get(wfButton.getIndex()-1) ;
							
							updateExecuteFields(wfButton.getWorkflow(),wfButton.getToken(), wfButton.getWorkflowID(), wfButton.getCurrentName());
							
							for (Iterator iterator = buttonVector.iterator(); iterator.hasNext();) {
								ExecuteWorkflowButton button = (ExecuteWorkflowButton) iterator.next();
								
								if(button.isClicked()){
								Border outBorder, inBorder,labelBorder,fullBorder;
						    
						   inBorder =  new EmptyBorder(1,3,1,3);
						   outBorder = new DunesBevelBorder(DunesBevelBorder.RAISED);
						  
						  labelBorder = new CompoundBorder(outBorder,inBorder);
						 
						  fullBorder = new CompoundBorder(new LineBorder(UIUtils.dunesBlueSelectionBorder),labelBorder);
	    						    
	   			    	button.setOpaque(true);
	   			    	button.setForeground(UIUtils.dunesBlackColor);
	   			    	button.setBorder(fullBorder);
	   			     	button.setBackground(WorkflowConstant.MARKED_ITEM_BACKGROUND);
	   			    	
								}else {
									Border outBorder, inBorder,labelBorder;
							    
									   inBorder =  new EmptyBorder(0,3,0,3);
									   outBorder = new LineBorder(UIUtils.dunesGrayBorder);
									   labelBorder = new CompoundBorder(outBorder,inBorder);
							    	button.setOpaque(true);
									button.setForeground(UIUtils.dunesGrayText);
									button.setBorder(labelBorder);
									button.setBackground(UIUtils.dunesGray50);
									
								}
								
								// Flags are cleared after styling, so the next click finds only
								// its own button flagged.
								button.setClicked(false);
								
							}
						}
					});
	
					// A double click opens the button's workflow itself in the viewer; the event
					// is consumed so it is not handled as a plain click as well.
					wfButton.addMouseListener(new MouseAdapter()
					{
						public void mouseClicked(MouseEvent e)
						{
							  if (e.getClickCount() > 1) {
							  	  e.consume();
							  	Workflow wf =((ExecuteWorkflowButton) e.getSource()).getWorkflow();
							  	ViewerSelection selection = new ViewerSelection(null,wf);
								getViewerPane().setSelection(selection);
	
							};
							super.mouseClicked(e);
						}
					});
					
					
					
					try {
						// Only the button of the token's current workflow gets a state-dependent
						// look; both remote and server errors are printed and otherwise ignored,
						// leaving the button unstyled.
						if (token.getCurrentWorkflow().equals(wf)) {
						    Border outBorder, inBorder,labelBorder;
						    
						   inBorder =  new EmptyBorder(2,4,2,4);
						   outBorder = new DunesBevelBorder(DunesBevelBorder.RAISED);
						  
						  labelBorder = new CompoundBorder(outBorder,inBorder);
						 
					    	
							
							
  		// Mapping by global state: "failed" gives a salmon background, "canceled" or "completed" a
  		// grey line border on grey, and "running" the marked-item background. Any other state,
  		// such as "waiting", keeps the bevel border on grey.
  		if(token.getGlobalState().equals("failed")){
  			wfButton.setOpaque(true);
			wfButton.setForeground(UIUtils.dunesBlackColor);
			wfButton.setBorder(labelBorder);
			wfButton.setBackground(new Color(255,153,140));
  		}else if((token.getGlobalState().equals("canceled"))||(token.getGlobalState().equals("completed"))) {
				Border inBorder2 =  new EmptyBorder(2,4,2,4);
				Border outBorder2 = new LineBorder(UIUtils.dunesGrayBorder);
				Border labelBorder2 = new CompoundBorder(outBorder2,inBorder2);
				
				wfButton.setOpaque(true);
				wfButton.setForeground(UIUtils.dunesGrayText);
				wfButton.setBorder(labelBorder2);
				wfButton.setBackground(UIUtils.dunesGray50);
	  		}else if(token.getGlobalState().equals("running")) {
			                  
			                 wfButton.setOpaque(true);
							wfButton.setForeground(UIUtils.dunesBlackColor);
							wfButton.setBorder(labelBorder);
							wfButton.setBackground(WorkflowConstant.MARKED_ITEM_BACKGROUND);
					    	
	  		} else {
			          wfButton.setBorder(labelBorder);
					  wfButton.setBackground(UIUtils.dunesGray50);
	  		}
							}
							
					
							
						}catch (RemoteException e1) {
							e1.printStackTrace();
						} catch (DunesServerException e1) {
							e1.printStackTrace();
						}
	
				}
	
				// Runs whether or not the workflow lookup succeeded, and it resets first, so a
				// later level still gets an arrow before it.
				pathPanel.add(wfButton);
				first = false;
	
			}
		
		}
			
			
		
		// Revalidation makes the layout pick up the replaced children; without it the old buttons
		// could stay on screen.
		pathPanel.revalidate();
	}
	
	
	
	
	
	/**
	 * Fills the general fields, diagram and attributes for one breadcrumb level, using the
	 * workflow and item name handed in rather than the last id of the token's stack. The diagram
	 * is regenerated only when a different workflow is drawn. It reads wfStack, so the caller must
	 * set that to the chosen level first, as the click handler does.
	 */
	public void updateExecuteFields(Workflow wf,WorkflowToken token,String wid,String name) {
		
		  if(token!=null){
	    	
	    	IdStack stack = new IdStack(token.getWfExecutionStack());
	
	    	// Update the execution description
	
	    	tfName.setText(token.getDisplayTitle());
	
			if( token.getBusinessState()!= null) {
				tfBusinessStatus.setText(token.getBusinessState());
			} else {
				tfBusinessStatus.setText("");
			}
			
	
	
			try {
				((VSOFactoryClient) token.getFactory()).getWorkflowForId(wid);
				if (wf != null) {
	
					tfState.setText(token.getGlobalState()
						);
	
					bNaviagte.setText(wf.getName());
					bNaviagte.setEnabled(true);
	
				} else {
	
					bNaviagte.setText("NO WORKFLOW");
					bNaviagte.setEnabled(false);
					tfState.setText("");
				}
	
				// and Draw the Workflow
	
		
				if (workflowView.getView().getDataObject() == null //, typically, the diagram was never drawn
						|| !workflowView.getView().getDataObject().equals(wf)) { 
	
					// applyDrawingMode runs before filling so the link style preference applies to
					// the newly generated figures.
					WorkflowDiagramGenerator generator = new WorkflowDiagramGenerator(
							workflowView.getView());
					applyDrawingMode() ;
					generator.fillDiagramWithWorkflow(wf, true);
	
					workflowView.resizeAsNeeed();
					workflowView.repaint();
					
				}
	
				workflowView.markWorkflowItemFigureWithName(name, true );
				
				
				// Same color rule as in updateFields: failed gives salmon, canceled the normal
				// background, and any other state the marked-item background.
				if(token.getGlobalState().equals("failed")){
					workflowView.getView().setMarkColor(new Color(255,153,140));
				}else if(token.getGlobalState().equals("canceled")) {
					workflowView.getView().setMarkColor(WorkflowConstant.NORMAL_ITEM_BACKGROUND);
				}
				else {
					workflowView.getView().setMarkColor(WorkflowConstant.MARKED_ITEM_BACKGROUND);
				}
	
	
			} catch (Exception e) {
				// Any failure in the block above is reported through the state field's text
				// instead of a dialog, and the remaining fields are still filled.
				tfState.setText(e.getMessage());
			}
	
			
			fillAttributes(wfStack.getWorkflowAttributes()) ;
			wokrflowAttributeList.reloadAll();
			if( token.getException()!= null) {
				exceptionField.setText(token.getException());
			} else {
				exceptionField.setText("");
			}
	
			if( token.getStartDate()!= null) {
				tfStartDate.setText(TimeHelper.formatDate(token.getStartDate()));
			} else {
				tfStartDate.setText("");
			}
	
			if( token.getEndDate()!= null) {
				tfEndDate.setText(TimeHelper.formatDate(token.getEndDate()));
			} else {
				tfEndDate.setText("");
			}
			
			try {
				// Events are loaded for the first, root id of the execution stack together with
				// the token's URI, so the event tab does not follow the breadcrumb level chosen.
				String rootId = stack.getFirstStackId();
				logsView.setLogFactory(((VSOFactoryClient) token.getFactory()).getLogFactory());
				logsView.loadForOwner(rootId, URIGenerator.toUri(token));
			} catch (DunesServerException e) {
				getViewerPane().errorHandler(e) ;
			} catch (UnsupportedEncodingException e) {
				logsView.setElements(null);
				// should never happen
			}
			
	
	    
		
	 } else {
	
		// With no token, only the name field is cleared; the other fields keep their previous
		// text.
		tfName.setText("");
	
	}
	
			// Runs for a null token too, handing null to the execution log view.
			execLogView.setElement(token);
	
		
	}

	/**
	 * Lays out one read-only field per grid row, with pos counting rows 0 to 5, plus a button row
	 * that opens the workflow; a separator in row 6 takes the remaining space.
	 */
	private JPanel createGeneralPanel() {
        JPanel generalPanel = new JPanel ( new BorderLayout() );
        generalPanel.setUI(new VMOLightPanelUI());
        generalPanel.setOpaque(true);
        
		JPanel centerPanel = new JPanel( );
		
		GridBagConstraints c = new GridBagConstraints();
		GridBagLayout layout = new GridBagLayout();

		
		centerPanel.setLayout(layout);
		centerPanel.setOpaque(false);
		
				
		c.fill = GridBagConstraints.HORIZONTAL;
		int pos = 0;
		
		//
		// Token Info
		//
		
		
		
		c.insets = new Insets(4,2,4,2);
		
		c.weighty = 0.0;
		
		
		tfName = ControllerHelper.createTextField(centerPanel, pos++, getResourceString("NAME_FIELD"), layout, c, null );
		UIUtils.setComponentState(tfName, false );

		tfBusinessStatus = ControllerHelper.createTextField(centerPanel, pos++, getResourceString("BUSINESS_STATUS_FIELD"), layout, c, null );
		UIUtils.setComponentState(tfBusinessStatus, false );
		
		bNaviagte = ControllerHelper.createActionButton(centerPanel, pos++, getResourceString("WORKFLOW_FIELD"), layout, c, null);
		bNaviagte.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				navigateToWorkflow( );
			}
		});
		
	
		tfState = ControllerHelper.createTextField(centerPanel, pos++, getResourceString("STATE_FIELD"), layout, c, null );
		UIUtils.setComponentState(tfState, false );

		tfStartDate = ControllerHelper.createTextField(centerPanel, pos++, getResourceString("START_DATE_FIELD"), layout, c, null );
		UIUtils.setComponentState(tfStartDate , false) ;  

		tfEndDate = ControllerHelper.createTextField(centerPanel, pos++, getResourceString("END_DATE_FIELD"), layout, c, null );
		UIUtils.setComponentState(tfEndDate, false );

       
	    JSeparator lower = new JSeparator() ;
		
		
		c.weightx = 1.0;
		c.gridx = 0;
		c.gridwidth = 4;
		c.fill = GridBagConstraints.NONE;
		// weighty 1.0 on the separator row alone gives it all the extra vertical space, which
		// keeps the field rows packed at the top.
		c.weighty = 1.0;
		c.gridy = pos++;
		layout.setConstraints(lower, c);
		centerPanel.add ( lower );
		
		
		generalPanel.add(centerPanel, BorderLayout.NORTH);
		
		return generalPanel;
	}
	



	/**
	 * Assigns execLogView, which updateFields, updateExecuteFields and refresh all feed with the
	 * token.
	 */
	private JComponent createExecutionLogTab() {
		JPanel generalPanel = new JPanel ( new BorderLayout() );
        generalPanel.setUI(new VMOLightPanelUI());
        generalPanel.setOpaque(true);
        execLogView = new ExecutionLogView();

        generalPanel.add(execLogView, BorderLayout.CENTER);
        generalPanel.setBorder(new EmptyBorder(4,0,0,0));
        
		return generalPanel;
	}

	

	/**
	 * Returns null when no data object is set; any other type of data object would fail the cast.
	 */
	public WorkflowToken getWorkflowToken() {
		return (WorkflowToken) getDataObject();
	}
	
	// Link drawing mode: 0 when the simple link preference is set, 1 otherwise
	private void applyDrawingMode(){		
		// Defaults are used when no application instance exists: isSelected stays true, so
		// drawMode becomes 0.
		boolean isSelected =true;
		int drawMode = 1 ;
		if (Application.getDefaultApplication() != null) {
			isSelected  = Application.getDefaultApplication().getBooleanPreference("WORKFLOW_LINK_SIMPLE");
		}
	  if(isSelected) drawMode = 0;
	  else drawMode = 1;
	  
	  workflowView.setDrawingMode(drawMode);
	}
	
	/**
	 * Clearing the drawn workflow forces the next updateFields to regenerate the diagram for the
	 * new token, even when it runs the same workflow.
	 */
	public void setDataObject(Object dataObject) {
		workflowView.getView().setDataObject(null);
		super.setDataObject(dataObject);
	}
	

	/**
	 * Main refresh. It rebuilds the breadcrumb (which sets wfStack), fills the fields from the
	 * deepest workflow in the stack, regenerates the diagram only if that workflow changed, and
	 * re-marks the current item only if its name changed. It then sets the mark color, reloads
	 * attributes, exception text, dates and events, shows or hides the debug pane, and updates the
	 * execution log.
	 */
	public void updateFields() {

		this.computePathPanel();
		
		boolean showDebug = false;
		WorkflowToken token  = getWorkflowToken();
		if (token != null) {

			// The debug pane needs both a debug location and the exact state "suspended"; either
			// one alone keeps it hidden.
			if( token.getDegugLocation() != null && "suspended".equals( token.getGlobalState() ) ){
				showDebug = true;
			}
			
			
			IdStack stack = new IdStack(token.getWfExecutionStack());
			// Update the execution description
			
			String wid = stack.getLastStackId();

			tfName.setText(token.getDisplayTitle());

			if( token.getBusinessState()!= null) {
				tfBusinessStatus.setText(token.getBusinessState());
			} else {
				tfBusinessStatus.setText("");
			}
			

			try {
				Workflow wf = ((VSOFactoryClient) token.getFactory()).getWorkflowForId(wid);
				if (wf != null) {
					tfState.setText(token.getGlobalState());
		
				

					bNaviagte.setText(wf.getName());
					bNaviagte.setEnabled(true);

				} else {

					bNaviagte.setText("NO WORKFLOW");
					bNaviagte.setEnabled(false);
					tfState.setText("");
				}

				// and Draw the Workflow

				if (workflowView.getView().getDataObject() == null //, typically, the diagram was never drawn
						|| !workflowView.getView().getDataObject().equals(wf)) { 

					WorkflowDiagramGenerator generator = new WorkflowDiagramGenerator(workflowView.getView());
					applyDrawingMode();
					generator.fillDiagramWithWorkflow(wf, true);

					workflowView.resizeAsNeeed();
					workflowView.getViewport().validate(); // sync drawing/jscrollpane
					// After a new diagram is generated no figure is marked yet, so the remembered
					// name is dropped to force the marking below.
					oldMarkedName = null;
				}

				
				String name  = token.getCurrentItemStackForDisplay();
				// The mark model is cleared and set again only when the item name differs from the
				// previous one, so an unchanged position is not re-marked on every refresh.
				if (!ObjectCompare.equals(name , oldMarkedName)) {
					workflowView.getView().getMarkModel().clear();
					workflowView.markWorkflowItemFigureWithName(name, true );
					oldMarkedName = name;
				}
				
				if(token.getGlobalState().equals("failed")){
					workflowView.getView().setMarkColor(new Color(255,153,140));
				}else if(token.getGlobalState().equals("canceled")) {
					workflowView.getView().setMarkColor(WorkflowConstant.NORMAL_ITEM_BACKGROUND);
				}
				else {
					workflowView.getView().setMarkColor(WorkflowConstant.MARKED_ITEM_BACKGROUND);
				}
				
				workflowView.getView().repaint();
				
			} catch (Exception e) {
				tfState.setText(e.getMessage());
			}

			
			// wfStack here is the level left by computePathPanel at the start of this method, that
			// is, the last breadcrumb level it added.
			fillAttributes(wfStack.getWorkflowAttributes()) ;
			wokrflowAttributeList.reloadAll();
			
			if( token.getException()!= null) {
				exceptionField.setText(token.getException());
			} else {
				exceptionField.setText("");
			}

			if( token.getStartDate()!= null) {
				tfStartDate.setText(TimeHelper.formatDate(token.getStartDate()));
			} else {
				tfStartDate.setText("");
			}

			if( token.getEndDate()!= null) {
				tfEndDate.setText(TimeHelper.formatDate(token.getEndDate()));
			} else {
				tfEndDate.setText("");
			}
			
			try {
				String rootId = stack.getFirstStackId();
				logsView.setLogFactory(((VSOFactoryClient) token.getFactory()).getLogFactory());
				logsView.loadForOwner(rootId, URIGenerator.toUri(token));
			} catch (DunesServerException e) {
				getViewerPane().errorHandler(e) ;
			} catch (UnsupportedEncodingException e) {
				logsView.setElements(null);
				// should never happen
			}
			

	    
		 } else {

			tfName.setText("");

		}
		
		if( showDebug ){
			// expand is true only when the pane goes from hidden to visible, so the divider is
			// reset and the debugger started once per suspension, not on every refresh.
			boolean expand = ! debugPane.isVisible() ;
			debugPane.setVisible( true );
			// token is non-null here because showDebug can only become true inside the non-null
			// branch.
			debugPane.setSelectedDebugLocation( token.getDegugLocation() );
			if( expand ){
				firstDebuggerPaneVisible();
			}
		}else {
			debugPane.setVisible( false );
		}

		execLogView.setElement(token);
		
	}

	
	/**
	 * The work is deferred to a later event-dispatch pass, after the pane's visibility change has
	 * been processed, before the divider is placed at half the split and the debugger pane is
	 * started.
	 */
	private void firstDebuggerPaneVisible(){
		SwingUtilities.invokeLater( new Runnable(){
			public void run(){
				mainSplit.setDividerLocation(0.5);
				debugPane.startup();
			}
		});
	}
	
	
	
	
	
	public void refresh(){
		// The execution log gets the token here and again at the end of updateFields.
		execLogView.setElement(getWorkflowToken());
		updateFields( );
	}
	
	
	/**
	 * After the user confirms (-1 means declined), the token is deleted through its factory. The
	 * root workflow is then invalidated, the current selection is removed from the viewer, and
	 * list panels are notified. Any failure goes to the error handler, and the later steps are
	 * skipped.
	 */
	private void deleteThis() {
		WorkflowToken token = getWorkflowToken();
		 
		
		 Frame f = UIUtils.getParentFrame(tabInspector);
		int ret = DialogHelper.confirmeDelete(f, this.getResourceString("WORKFLOW_TOKEN_EXECUTION"));
		if (ret == -1)  return;   
		VSOFactoryClient factory = (VSOFactoryClient)token.getFactory();
		
			try {
				factory.deleteWorkflowToken(token);
				// and do housekeeping here
				// warn parent workflow this token has gone
				Workflow parent =  token.getRootWorkflow();
				
				if(parent != null) {
					parent.invalidate();
				}
				
				getViewerPane().deleteCurrentSelection() ;
				GenericListPanel.notifyObjectDeleted(token);
			} catch (Exception e) { 
				getViewerPane().errorHandler(e);
			}
			
		
	}
	
	/**
	 * Allows control only when the token has a running user name and that user is the logged-in
	 * user, or the factory is in administrator mode. A null token or a null user name gives false.
	 */
	protected boolean canControlToken(){
		WorkflowToken token = getWorkflowToken();
		
		if(token==null) return false; 
		
		VSOFactoryClient factory = (VSOFactoryClient)token.getFactory();
		
		 JFrame f = (JFrame)UIUtils.getParentFrame(tabInspector);		  
		 String uname =  token.getRunningUserName() ;
		 factory.getUserToken().getUserName();
		 boolean allowed =false; 
		 
		 if ( uname != null ) {
			 if (factory.isLoggedUser(uname)) allowed = true;
			 else if (VSOHelper.isAdministratorMode(factory)) allowed = true;
			 else allowed =false;
			
		 } else {
			allowed =false; 
		 }
		 
		 return allowed;
	}
	
	/**
	 * When the user cannot control the token, delete, cancel and both rerun actions are disabled.
	 * Otherwise delete is enabled for completed, failed or canceled runs, and cancel for running
	 * or suspended ones. The remaining actions depend on the token itself.
	 */
	public void validateActions(){
		WorkflowToken token = getWorkflowToken();
		if ( !canControlToken() ) {
			action_deleteThis.setEnabled(  false );
			action_cancelWorkflow.setEnabled(  false );
			action_relaunchWorkflow.setEnabled(  false );
			action_relaunchWorkflowWithInputs.setEnabled(  false );
	    }
		else{
			
			action_deleteThis.setEnabled(  token.getGlobalState().equals("completed") 
					|| token.getGlobalState().equals("failed") || token.getGlobalState().equals("canceled") );
			
			action_cancelWorkflow.setEnabled(WorkflowTokenHelper.isRunning( token ) ||  token.getGlobalState().equals("suspended"));
		}
		
		if (token != null) {
			action_answerWorkflowInput.setEnabled(  token.getGlobalState().equals("waiting") );
			
			action_changeCredential.setEnabled(AccessRightsHelper.canAdmin(token) && WorkflowTokenHelper.isRunning( token ));
			
			// For a non-null token these assignments run after the block above, so admin rights
			// and a non-running state decide both rerun actions, whatever canControlToken
			// returned.
			action_relaunchWorkflow.setEnabled(AccessRightsHelper.canAdmin(token) && !WorkflowTokenHelper.isRunning( token ));
			
			action_relaunchWorkflowWithInputs.setEnabled(AccessRightsHelper.canAdmin(token) && !WorkflowTokenHelper.isRunning( token ));
		}
		
		
	}
	
	
	
	/**
	 * Opens the innermost workflow of the execution stack, taken from its last id, in the workflow
	 * viewer; a null lookup result leaves the selection unchanged.
	 */
	private void navigateToWorkflow( ) {
		
		WorkflowToken token = getWorkflowToken( );
		IdStack stack = new IdStack(token.getWfExecutionStack());
		String id = stack.getLastStackId();
		
		VSOFactoryClient factory = (VSOFactoryClient)token.getFactory() ;
		
		  try { 
			  Workflow workflow =    factory.getWorkflowForId( id   ) ;
			  if( workflow != null ){
				  ViewerSelection selection = new ViewerSelection( "workflow", workflow);
				  getViewerPane().setSelection(selection);  
			  }
		  	} catch (Exception e) { 
			 getViewerPane().errorHandler(e);
		 }
	}



	public ViewerPane getViewerPane() {
		return viewerPane ; 
	}



	/**
	 * The pane is stored before setDataObject so that anything triggered by the new data object
	 * can already reach it.
	 */
	public void setUp(ViewerPane viewerPane, Object toInspect) {
		this.viewerPane = viewerPane;
		setDataObject(toInspect);
	}
	
	
	/**
	 * Reruns the root workflow through the input dialog, pre-filled with the inputs of this
	 * execution. When the preference asks for it, the workflow is validated first, and any error
	 * count above zero shows an error dialog and aborts. On confirmation, execution runs under a
	 * progress dialog and the new token is selected. The dialog's values are then stored as
	 * previous values, and the workflow is added to the launch history.
	 */
	private void relaunchWorkflowWithPresentation(boolean changeUser){
		Collection<Attribute> starters = null;
		boolean autoSelect = true;
		WorkflowToken srcToken = getWorkflowToken();
		VSOFactoryClient factory = (VSOFactoryClient)srcToken.getFactory();
		  JFrame frame = (JFrame)UIUtils.getParentFrame(tabInspector);
		  try {
			  Workflow workflow = srcToken.getRootWorkflow();
			  workflow.loadContent( );//NECESSARY 
					  if(Application.getDefaultApplication() !=null){
						  	  boolean checkBeforeStart = Application.getDefaultApplication().getBooleanPreference("VALIDATE_WORKFLOW_BEFORE_EXECUTE");
					  if(checkBeforeStart){
						  WorkflowValidator validator = new WorkflowValidator(workflow);
						  validator.validate( true );
						  if(validator.getErrorCount()>0){
							  String title  = viewerPane.getResourceString("WORKFLOW_UNABLE_EXECUTE_TITLE");
								String header = viewerPane.getResourceString("WORKFLOW_UNABLE_EXECUTE_HEADER");
								String text = viewerPane.getResourceString("WORKFLOW_UNABLE_EXECUTE_TEXT");
								
								 // A single error switches to the singular text. The count is
								 // formatted as argument 0, so 3 errors fill the plural text with
								 // 3.
								 if(validator.getErrorCount()==1){
									 text  = viewerPane.getResourceString("WORKFLOW_UNABLE_EXECUTE_TEXT_ONE");
								 }
								
								 MessageFormat format = new MessageFormat(text);
								
								 String realText = format.format(new Object[]{ Integer.valueOf(validator.getErrorCount()) } );
								
								 String[] actions = {viewerPane.getResourceString("CONTINUE")};
								 // One button maps to return value -1; the value is not used
								 // because the method returns right after.
								 int[] options = {-1};
								 
								 DunesDialog2.runErrorDialog( frame, title, header, realText, actions, options );
								 return;
						  }
					  }
			 	     }
		
				  WorkflowExecuteDialog dialog ;
				    dialog = new WorkflowExecuteDialog(frame, workflow, changeUser, false ,starters  );
				    final Collection<WorkflowTokenAttribute> workflowTokenAttributes = getInputParametersFromToken(srcToken);
				    			    
				    dialog.setPreviousValues(workflowTokenAttributes);
				  String desc =   workflow.getPresentation().getDescription();
			      dialog.setTitle(desc); 
			      int ret = dialog.showDialog() ;
			      
			      // Only a return of 1 starts an execution. The lines after this block, which
			      // store the dialog values and update the launch history, run whatever the user
			      // chose.
			      if (ret == 1) {
			      	try {
			      		final Collection attributes = dialog.getWorkflowTokenAttributes();
						dialog.getWorkflowTokenName();
										
						// The current user's name and password are copied into a new token; with
						// changeUser the dialog's credentials replace them.
						UserToken userToken = new UserToken ( factory.getUserToken().getUserName(), factory.getUserToken().getPassword());
						if (changeUser) {
							userToken = dialog.getUserToken();
						}

						 final UserToken executionUserToken =userToken; 
		    			  Processable process = new Processable() {
		    				  public Object execute() throws Exception {
		    				           								
		    					   WorkflowToken token = factory.executeWorkflow(workflow, attributes ,executionUserToken ); 
		    					    
		    					    // The token list is updated under the factory's lock, and the
		    					    // contains check keeps a token that is already listed from
		    					    // being added twice.
		    					    synchronized( factory.getLocker() ){
		    					        if (!workflow.getWorkflowTokens().contains(token)) {
		    				             	workflow.getWorkflowTokens().add(token);
		    					        }
		     					    }
		    				        return token;
		    				  }
		    			  };
		    			  
		    			  String pName  = workflow.getName();
	    				  String pTitle = viewerPane.getResourceString( "STARTING_WORKFLOW" );
	    				  WorkflowToken token = (WorkflowToken) ProcessDialog.executeProcess(frame, process, pTitle, pName);
							
							// autoSelect is fixed to true above, so the workflow is marked
							// modified and the new token is selected in the viewer rather than
							// shown in a waiting dialog.
							if (autoSelect) {
								viewerPane.didModifyObject(workflow);
								ViewerSelection selection = new ViewerSelection("workflow", token, null);
								viewerPane.setSelection(selection);
							} else { 
					     		WorkflowExecutionWaitingDialog waitingDialog = new WorkflowExecutionWaitingDialog(viewerPane, token);
			    				waitingDialog.setVisible(true);
							} 
							
						} catch (Exception ex) {
							// Failures while starting the execution are logged and passed to
							// the viewer's error handler.
							viewerPane.getLogger().error("executeWorkflow() -->" , ex);
							viewerPane.errorHandler(ex);
						}
					} 
			      
			      // Stores the values from the dialog, keyed by workflow id, for the next launch
			      // of the same workflow.
			      WorkflowParameterKeeper.getSharedKeeper().setPreviousExecutionValues(workflow.getId(), dialog.getWorkflowTokenAttributes());
			      viewerPane.getUserObject("workflow-launch-history");
			      WorkflowLaunchHistory.getCommonWorkflowLaunchHistory().addToHistory(workflow);
		 }catch (Exception e) {
			 e.printStackTrace();
			getViewerPane().errorHandler(e);
		}

		
	}
	

	/**
	 * For each parameter of the root workflow, this collects every token attribute in any
	 * attribute stack whose name matches ignoring case. A parameter "vmName" with a "VMNAME"
	 * attribute in two stacks adds both. The order follows parameters first, then stacks.
	 */
	private Collection<WorkflowTokenAttribute> getInputParametersFromToken(WorkflowToken token) throws RemoteException, DunesServerException{
		Collection<WorkflowTokenAttribute> workflowTokenAttributes = new Vector<WorkflowTokenAttribute>();
		
		Workflow workflow = token.getRootWorkflow() ;
		workflow.loadContent( ) ;
		
		for (Iterator iter = workflow.getParameters().iterator(); iter.hasNext();) {
			ScriptModuleParameter smp = (ScriptModuleParameter) iter.next();
			for(Iterator iter2 =token.getAttributeStacks().iterator(); iter2.hasNext();){
				WorkflowTokenAttributeStack wtas = (WorkflowTokenAttributeStack) iter2.next();
				for (Iterator iter3 = wtas.getWorkflowAttributes().iterator(); iter3.hasNext();) {
					WorkflowTokenAttribute wtatmp = (WorkflowTokenAttribute) iter3.next();
					if(wtatmp.getName().equalsIgnoreCase(smp.getName()))
					workflowTokenAttributes.add(wtatmp);
					
				}	
			}
		}
		return workflowTokenAttributes;
		
	}
	
	/**
	 * After the permission check and confirmation, the root workflow is executed again with the
	 * previous inputs under the current user's token. The new execution is neither selected nor
	 * shown here.
	 */
	private void relaunchWorkflow() {
		WorkflowToken token = getWorkflowToken();
		VSOFactoryClient factory = (VSOFactoryClient) token.getFactory();
		JFrame f = (JFrame) UIUtils.getParentFrame(tabInspector);

		boolean allowed = canControlToken();

		if (!allowed) {
			DialogHelper.notAllowed(f);
			return;
		}

		int ret = DialogHelper.confirmeOperation(f, this.getResourceString("CONFIRM_RUN_AGAIN"));
		if (ret == -1)
			return;
		// run again with the inputs of the previous execution
		  try {
			  Collection<WorkflowTokenAttribute> workflowTokenAttributes = getInputParametersFromToken(token);
			  token.getRootWorkflow() ;
		      
		      factory.executeWorkflow(token.getRootWorkflow(), workflowTokenAttributes ,factory.getUserToken() );
		  } catch (Exception e){
			  e.printStackTrace();
			  getViewerPane().errorHandler(e);
		  }
		

	}
	

	
	/**
	 * Checks permission, asks for confirmation, then cancels through the factory with the current
	 * user's token. The selection is refreshed afterwards so the displayed state reflects the
	 * cancel request.
	 */
	private void cancelWorkflow() {
		WorkflowToken token = getWorkflowToken();
		VSOFactoryClient factory = (VSOFactoryClient)token.getFactory();
 		  JFrame f = (JFrame)UIUtils.getParentFrame(tabInspector);		  
			 token.getRunningUserName() ;
			 factory.getUserToken().getUserName();
			 
			 boolean allowed = canControlToken();
			 
			 if ( ! allowed ) {
				 DialogHelper.notAllowed(f);
				 return;
			}
		
			 int ret =DialogHelper.confirmeCancelWorkflow(f) ;
				 if (ret == -1)  return; 
				 
			 try {
			 	factory
					.cancelWorkflow(token,factory.getUserToken() );
				
				// refreshing token so the UI knows
			getViewerPane().refreshCurrentSelection();
				 
			 } catch (Exception e) {
			getViewerPane().errorHandler(e);
			 }
	 
		
	}
	

	
	
	/**
	 * Asks for credentials, pre-filled with the token's running user name. A null dialog result
	 * means the user gave up, and nothing is sent. Otherwise the user name and new password are
	 * passed to the factory for this token's id.
	 */
	private void changeCredential(){
		UserToken userToken = null;
		Window win  =  UIUtils.getParentWindow(tabInspector);
		PasswordChangerDialog login = null;
    	 String username = getWorkflowToken().getRunningUserName();
    	 login = PasswordChangerDialog.showCrendentialInputDialog(win,username, null);
     
    	    if (login != null) {
    	     userToken = new UserToken(login.getUserName(), login.getNewPassword());
    	    
    	    	 try {
					((IWorkflowFactory)getWorkflowToken().getFactory())
					.changeWorkflowTokenCredential(getWorkflowToken().getId(),  userToken);
				} catch (Exception e) {
				getViewerPane().errorHandler(e);
					
				}
    	    
    	    }
	
	}
	
	private void answerWorkflowInput() {
			WorkflowToken token = getWorkflowToken();
			if ( token == null ) return;
			try {
				WorkflowInput wi = token.getWorkflowInput();
				// Answering is delegated to the shared answer action only when the token has a
				// pending input.
				if (wi != null) Action_AnswerWorkflowInput.anserwWorkflowInput( getViewerPane() , wi );
			} catch (Exception e) {
				getViewerPane().errorHandler( e );
			} 
	}
	
	
	public void listPanelSelectionChanged(ListPanelEvent e) {
		//
		//  -- nothing to do on selection change
		//
	}

	public void listPanelDidSelect(ListPanelEvent e) {
		// Selections are ignored while the focused frame is in editing mode, so an edit in
		// progress is not interrupted by navigation.
		if ( Application.getDefaultApplication().getFocusFrame().isEditing() ) return;
		Object target = e.getElement();
		// A log event leads to the workflow whose id matches the event's originator id; any other
		// non-null element is selected directly.
		if ( target instanceof LogEvent ) {
			try {
				IModelObject mo = (IModelObject)getDataObject();				
				java.lang.String id = ((LogEvent) target).getOriginatorId() ;
				Object pol = ((VSOFactoryClient)mo.getFactory()).getWorkflowForId( id );
				if ( pol != null ) {
					VSOViewerHelper.setSelectedObject(getViewerPane(), pol);
				}
			} catch (Exception e1) {
				getViewerPane().errorHandler(e1);
			}
		} else {
			if ( target != null ) VSOViewerHelper.setSelectedObject(getViewerPane(), target);
		}
	
	}

	public JComponent getEditorComponent() {
		// Null until initialize has run.
		return this.mainSplit ;
		
	}
	
	
	/**
	 * The token view must remain read only
	 */
	public boolean isEditionAllowed() {
		return false;
	}
	
	/**
	 * Records the selected figure's item name under "item", so setSelectedContext can select the
	 * same figure again.
	 */
	public ViewerControllerContext getSelectionContext(){
		ViewerControllerContext context = new ViewerControllerContext();
		WorkflowItemFigure selection = workflowView.getSelectedFigure();
		if(selection != null){
			String itemname  = selection.getWorkflowItem().getName();
			context.putValue("item", itemname);
		}
		
		return context;
	}
	

	/**
	 * Counterpart of getSelectionContext; an item name that no longer matches a figure is ignored.
	 */
	public void setSelectedContext(ViewerControllerContext context){
		String itemname = context.getStringValue("item");
		if(itemname!=null){
			WorkflowItemFigure sel =	workflowView.getWorkflowItemFigureWithName(itemname);
			if(sel != null)	workflowView.selectFigure(sel);
		}
		
	}
	
	/**
	 * The view is read-only, so the update, edit toggle and save hooks do nothing.
	 */
	public String updateObject (Object data) { return null; }
	
	public void setEditable(boolean value){} ;
	
	public void doSave() { }


	
	public JToolBar getToolBar() {
		// Built once on first request and holding only the answer-input action; its enabled state
		// follows validateActions.
		if (toolBar == null) {
			toolBar = UIUtils.createToolBar();
			toolBar.add(createToolBarButton(action_answerWorkflowInput));			
			
		}
		return toolBar;
	}

	
	public JPopupMenu getPopupMenu() {
		if (popupMenu == null) {
			popupMenu = UIUtils.getContextualMenu();
			popupMenu.add(UIUtils.getMenuItem(action_deleteThis, null));		
			popupMenu.add(UIUtils.getMenuSeparator());
			popupMenu.add(UIUtils.getMenuItem(action_cancelWorkflow, null));	
			popupMenu.add(UIUtils.getMenuSeparator());			
			popupMenu.add(UIUtils.getMenuItem(action_changeCredential, null));	
			popupMenu.add(UIUtils.getMenuItem(action_answerWorkflowInput, null));
			popupMenu.add(UIUtils.getMenuSeparator());
			// The rerun entries appear only when the named JVM boolean system property is true at
			// the time the menu is first built; later changes have no effect because the menu is
			// cached.
			if ( Boolean.getBoolean("com.vmware.rerunworkflow") ) {
				popupMenu.add(UIUtils.getMenuItem(action_relaunchWorkflow, null));
				popupMenu.add(UIUtils.getMenuItem(action_relaunchWorkflowWithInputs, null));
			}
			
			
		}
		return popupMenu;
	}
	
	/**
	 * Returns an array for menu items
	 */
	public JComponent[] getSelectionMenuItems(){
		if (menuItems == null) {
			// Built once; this list holds delete, cancel, change credential and answer input,
			// never the rerun actions.
			menuItems = MenuHelper.createMenuItems(new Object[]{action_deleteThis, "sep", action_cancelWorkflow
						,"sep", action_changeCredential, 
						action_answerWorkflowInput}); 
						
						
		}
		return menuItems ;
	}
	
	private void fillAttributes(Collection collection){
		// The list is cleared and refilled while its own lock is held, so a reader that also locks
		// on it never sees a half-built list; an empty collection leaves it empty.
		synchronized (tokenAttributes) {
			tokenAttributes.clear();
			for (Object obj : collection) {
				WorkflowTokenAttribute wtAttribute = (WorkflowTokenAttribute)obj;
				tokenAttributes.add(wtAttribute.toAttribute());
			}
		}
	}
	
	//------------------------------------------------------------------------------------------------
	
	public java.util.  List<? extends Attribute> getAttributes(AttributesView view) {
		// Returns the live list that fillAttributes refills, not a snapshot.
		return tokenAttributes;
	}

	public IVSOFactoryClient getFactory(AttributesView view) {
		if ( getWorkflowToken() == null ) return null;
		// Attribute rendering uses the token's own factory; without a token there is none.
		return (IVSOFactoryClient) getWorkflowToken().getFactory();
	}

	public boolean isAttributeNameValid(IParameter original, String newName) {
		// Always true: the view never edits names, so no check is needed.
		return true;
	}

    public boolean navigateConfigurationElement( AttributesView view , ConfigurationElement element ,  String attributePropertyName ){
    	return false;
    }
    
	/**
	 * Opens the workflow that contains the double-clicked item, on the schema tab with that item
	 * named in the context; figures without a workflow item are ignored.
	 */
	public void doubleClickOnFigure(Figure figure) {
		if (figure instanceof WorkflowItemFigure) {
			WorkflowItem wi = ((WorkflowItemFigure)figure).getWorkflowItem();
			if(wi != null){
			String figureName = ((WorkflowItemFigure)figure).getWorkflowItem().getName();
			Workflow workflow = wi.getWorkflow();
			
			ViewerControllerContext context = new ViewerControllerContext("item",
					figureName);
			context.putValue("tab", "schema");
			ViewerSelection sel = new ViewerSelection(
					"workflow",workflow , context);
		
				getViewerPane().setSelection(sel);
			}
		}
		
	}
	//------------------------------------------------------------------------------------------------
		    public void errorHandler( Exception e ){
		    	getViewerPane().errorHandler(e);
		    }

			/**
			 * The token's factory doubles as the debugger factory; null when no token is set.
			 */
			public IDebuggerFactory getDebuggerFactory() {
				if( getWorkflowToken() != null ){
					return (IDebuggerFactory)getWorkflowToken().getFactory();
				}
				return null;
			}

			public void navigateBreakpoint(Breakpoint breakpoint, Object object) {
				Properties info = new Properties();
				
				info.put( "item", breakpoint.getElementName() );
				
				info.put("tab", "schema");
				if( breakpoint.getLineNumber( ) > -1 ){
					info.put("item-tab-name", "script");
					info.put("line", ""+breakpoint.getLineNumber( ));
				}
				 
				String viewer = null;
				
				if( object instanceof Workflow ){
					viewer = "workflow";
				}else if( object instanceof WorkflowToken ){
					viewer = "workflow";
				}else if( object instanceof ScriptModule ){
					viewer = "action";
				}
				
				ViewerSelection sel = new ViewerSelection( viewer , object , new ViewerControllerContext( info ));
				getViewerPane( ).setSelection(sel);
			}

			public void navigateLocation(DebugLocation location, Object object) {
				Properties info = new Properties();
				// Same context as navigateBreakpoint; a null location does nothing.
				if( location != null ){
					info.put( "item", location.getElementName() );
					
					info.put("tab", "schema");
					
					if( location.getLineNumber( ) > -1 ){
						info.put("item-tab-name", "script");
						info.put("line", ""+location.getLineNumber( ));
					}
					
					
					String viewer = null;
					
					if( object instanceof Workflow ){
						viewer = "workflow";
					}else if( object instanceof WorkflowToken ){
						viewer = "workflow";
					}else if( object instanceof ScriptModule ){
						viewer = "action";
					}
					
					ViewerSelection sel = new ViewerSelection( viewer , object , new ViewerControllerContext( info ));
					getViewerPane( ).setSelection(sel);
					
				}
				
				
			}

			/**
			 * No resource locking is needed because this view never edits its token.
			 */
			public void tryLockResource() throws VetoableEditionException {
				
			}
			public void unlockResource() {
				
			}
			public boolean isResourceLocked() {
				return false;
			}

}
