/*
 * Abstract base panel for editing the model object behind one diagram figure in the workflow
 * editor. The constructor loads the localizer, then calls the overridable initizlize, where
 * subclasses build their widgets. Registered components commit on focus loss through saveObject,
 * which asks the subclass to updateObject and redraws the figure, but only once setEditedFigure
 * and setEditionPanel have been called and the item is editable. The exception tab, its binding
 * button and the set and get helpers share one lazily created button whose text holds the bound
 * variable name.
 */
package ch.dunes.gui.workflow.editor;

import ch.dunes.diagram.Figure;
import ch.dunes.gui.ControllerHelper;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.plaf.VMOLightPanelUI;
import ch.dunes.gui.workflow.WorkflowItemFigure;
import ch.dunes.gui.workflow.WorkflowNoteFigure;
import ch.dunes.gui.workflow.validate.actions.BindExceptionAction;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.util.Localizator;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

/**
 * Editor item.
 * Virtual class where all the basic properties of an editor item are centralized.
 */

public abstract class EditorItem extends JPanel implements java.awt.event.ActionListener {
	/**
	 * Stays null until setEditionPanel; saveObject and refreshFigure check for that, while
	 * navigateTo, selectLinkedObject and the refresh helpers do not.
	 */
	private WorkflowEditorPanel editionPanel;
  	private Figure editedFigure;
  	private boolean editable;

	private JPopupMenu popupMenu;
  	private Localizator localizator;
	/**
	 * Created once by getExceptionBindingButton and null until createExceptionTab runs, so
	 * setExceptionBindName and getExceptionBindName need that tab.
	 */
	private JButton buttonThrowOutBinding;
	/**
	 * Fixed when the button is first created; createExceptionTab passes false, so the binding is
	 * an output binding.
	 */
	private boolean exceptionIsInput;

	private JPanel exceptionPane;

  	/** Fills the editor fields from the edited object.
  	    Virtual method.
  	*/
	public abstract void updateField();

  	/** Updates the object.
  	    Virtual method.
  	*/
  	protected abstract Object updateObject();

	/** Indicates if the node is enabled or not.
	    Can be overridden.
	*/
	protected boolean isNodeEnable(){
		return true;
	}

  	/**
  	 * Calls updateObject directly, without the editable and null checks and the redraw that
  	 * saveObject performs.
  	 */
  	protected ActionListener updaterListener = new ActionListener(){
    	public void actionPerformed(java.awt.event.ActionEvent e){
       	  updateObject();
		}
     };

  	public EditorItem() {
    	super(new BorderLayout());
    	// The localizer has to exist before initizlize, because subclass initializers read
    	// resource strings; getLocalizatorName runs during construction, so an override cannot
    	// rely on the subclass's own fields.
    	localizator = new Localizator(getClass().getClassLoader(), getLocalizatorName());
    	initizlize();
  	}

   	protected void initizlize() {
  		popupMenu = UIUtils.getContextualMenu();
    	setOpaque(false);
	}

	protected String getExceptionLinkTitle(){
		return  getResourceString("EXCEPTION_BINDING_OUT_NAME");
	}

	protected String getExceptionLinkDescription(){
		return  getResourceString("EXCEPTION_BINDING_OUT_DESCRIPTION");
	}

	protected JComponent createExceptionTab(){

    	exceptionPane = new JPanel();
    	exceptionPane.setOpaque(true);
 		exceptionPane.setUI(new VMOLightPanelUI());

 		GridBagConstraints c = new GridBagConstraints();
		GridBagLayout layout = new GridBagLayout();
		exceptionPane.setLayout(layout);
 		c.fill = GridBagConstraints.HORIZONTAL;
	    int pos = 0;
      	c.insets = new Insets(4,2,4,2);
      	c.weighty = 0.0;

      	JButton exceptionButton = getExceptionBindingButton(false);
		JPanel panel = new JPanel(new BorderLayout());
		panel.setOpaque(false);
		panel.add(exceptionButton, BorderLayout.WEST);

		// The button sits in a BorderLayout WEST slot so it keeps its preferred width instead of
		// stretching across the row.
		ControllerHelper.placeSpecialComponent(exceptionPane, pos++, getExceptionLinkTitle(),layout,c, panel);

		JTextArea lower = new JTextArea();
		lower.setText("");
		lower.setForeground(UIUtils.dunesGrayText);
		lower.setWrapStyleWord(true);
		lower.setLineWrap(true);
		lower.setEditable(false);
		lower.setEnabled(false);
		lower.setOpaque(false);
		lower.setBorder(new EmptyBorder(5, 5, 5, 5));
  		c.weightx = 1.0;
  	    c.gridx = 0;
  	   	c.gridwidth = 4;
  		c.fill = GridBagConstraints.HORIZONTAL;
  		// The empty, disabled text area takes the remaining vertical space so the binding row
  		// stays at the top.
  		c.weighty = 1.0;
  		c.gridy = pos++;
  		layout.setConstraints(lower,c);
  		exceptionPane.add(lower);


    	return exceptionPane;
   }

	protected String getLocalizatorName(){
      	return "ch/dunes/gui/workflow/editor/Editor";
  	}

  	public String getResourceString(String val) {
  	    return localizator.getResourceString(val);
  	}

  	public JComponent getEditedComponent(){
    	return this;
  	}

  	public boolean isTreeCellEditable(){
    	return false;
  	}

  	public void setEditedFigure(Figure f) {
    	editedFigure = f;
  	}

  	public Figure getEditedFigure() {
    	return editedFigure;
  	}

   	public Object getEditedObject(){
    	// Yields the workflow item for an item figure, the note for a note figure, and null for
    	// any other figure or none.
    	if( editedFigure instanceof WorkflowItemFigure )
      	  return ((WorkflowItemFigure) editedFigure).getWorkflowItem();
    	else if( editedFigure instanceof WorkflowNoteFigure)
	  	  return ((WorkflowNoteFigure)editedFigure).getWorkflowNote();

    	return null;
  	}

  	protected Workflow getRootWorkflow(){

  		if (editedFigure instanceof WorkflowItemFigure){
    	 	  WorkflowItem workflowItem = ((WorkflowItemFigure)editedFigure).getWorkflowItem();
		  	  return workflowItem.getWorkflow();
	  	}
    	else
   	  	  return null;
   	}



  	public boolean isEditable() {
    	return editable;
  	}

  	public void setEditable(boolean b) {
      // Only the exception button is toggled here; subclasses switch their own fields and call
      // this first.
      editable = b;
      if(buttonThrowOutBinding != null)
    	  UIUtils.setComponentState(buttonThrowOutBinding, b);
  	}

	protected JMenuItem addMenuItem(String title, String cmd, Icon i)
	{
		JMenuItem menuItem = UIUtils.getMenuItem(title, i);
		menuItem.setActionCommand(cmd);
		menuItem.addActionListener(this);
		popupMenu.add(menuItem);

		return menuItem;
	}

	protected void addMenuSeparation()
	{
		popupMenu.add(UIUtils.getMenuSeparator());
	}

  	public JPopupMenu getPopupMenu(){
    	return popupMenu;
  	}

  	public void actionPerformed(ActionEvent e) {
    	String cmd = e.getActionCommand();

    	if( cmd.equals("cmd.delete") ){

       		removeSelf();

       		return;
	   	}
  	}

	protected void registerComponentEdition(JComponent c){
   	  c.addFocusListener(new FocusAdapter() {
       		// Any registered component commits on focus loss; check boxes also commit on each
       		// click, and combo boxes get no extra listener.
       		public void focusLost(FocusEvent e) {
       		  saveObject();
        	}
     	 });

     	 if( c instanceof JCheckBox ){
      		((JCheckBox)c).addActionListener(getUpdateActionListener());
    	 } else if( c instanceof JComboBox ){
    	 }
  	}

  private ActionListener getUpdateActionListener(){
    	return new ActionListener() {
      		public void actionPerformed(java.awt.event.ActionEvent e) {
       			saveObject();
      		}
   	   	};
  }

  	public void saveObject() {
  		// endEdition runs first so a subclass can finish pending edits before the object is
  		// written.
  		endEdition();

    	if( editable && editedFigure != null && editionPanel != null ){
           	updateObject();

      		// The figure is redrawn after the update so the diagram shows the new values.
      		editionPanel.getWorkflowView().getView().getUI().refreshFigure(editedFigure);
      	}
  	}

  	protected void refreshFigure() {
    	if( editable && editedFigure != null && editionPanel != null )
      		editionPanel.getWorkflowView().getView().getUI().refreshFigure(editedFigure);
  	}

  	protected void removeSelf() {}


  	public void setEditionPanel(WorkflowEditorPanel panel) {
    	editionPanel = panel;
  	}

  	public WorkflowEditorPanel getEditionPanel() {
    	return editionPanel;
  	}

  	public void navigateTo( WorkflowItem wi )
  	{
   		// Scans the view model's figures in order, compares items with equals and selects the
   		// first match; with no match nothing is selected.
   		if( wi == null)
     		return;

 	    Iterator iter = editionPanel.getWorkflowView().getView().getModel().iterator();
    	while( iter.hasNext() ){
      		Figure fig = (Figure)iter.next();
      		if(  fig instanceof WorkflowItemFigure ){
	    		WorkflowItem item = ((WorkflowItemFigure)fig).getWorkflowItem();
	    		if( item.equals( wi) ){
	     	  		editionPanel.getWorkflowView().selectFigure(fig);
         	  		return;
				}
			}
		}
	}

  	public void selectLinkedObject(Object obj)
	{
  		editionPanel.askDelegateToSelectObject(obj);
	}

  public void endEdition(){

  }

  public abstract boolean selectViewer(String tabName);

  protected void reloadPresentationReferenceView(){
	   getEditionPanel().refreshParameterReferences();
  }

  public boolean isElementNameValid(BindingMapEditor editor,String name) {

	  // An empty name is rejected, while null reaches checkDuplicateParameterName; with no root
	  // workflow any name is accepted.
	  if( name != null && name.length() == 0 )
		  return false;


	  if( getRootWorkflow() != null )
		return getRootWorkflow().checkDuplicateParameterName(null,name);
	  else
	  	return true;
  }

  protected boolean bindExceptionName(java.awt.event.ActionEvent e, boolean isInput){

  	Object ed = getEditedObject();
	if( ed instanceof WorkflowItem)
	{
		try{
			WorkflowItem wi = (WorkflowItem)ed;
			BindExceptionAction action = new BindExceptionAction(editionPanel, (WorkflowItem) ed, isInput);

			// A result of 0 from the action counts as not bound; an exception is printed and also
			// returns false, as does a non-workflow-item object.
			int ret = action.execute(e);
			if( ret == 0 )
				return false;
		}
		catch(Exception e1){
			e1.printStackTrace();
			return false;
		}
		return true;
	}
	else
		return false;
	}

	protected boolean isBindingExists(String val, boolean isInput){
		Object ed = getEditedObject();
		if( ed instanceof WorkflowItem  && val != null){
			WorkflowItem  wi = (WorkflowItem)ed;

			 // Only string-typed binding variables are searched, matched by exact name.
			 Collection attribs =   WorkflowVariablesHelper.fillBindingVariables(wi.getWorkflow(), null, "string", isInput);
			 if(	attribs != null && attribs.size() > 0 )
			 {
				Iterator iter = attribs.iterator();
				while(iter.hasNext())
				{
					BindingVariable att = (BindingVariable)iter.next();
					if(		att.getName().equals(val) )
					{
						return true;
					}
				}
			}
		}
		return false;
	}

  protected void setExceptionBindName(String value){
	String bind = value;
	// A name that is null or not among the string variables is shown as "Not set".
	if( !isBindingExists(bind, exceptionIsInput))
			bind = null;

	buttonThrowOutBinding.setText(bind != null ? bind : "Not set");
  }

  protected String getExceptionBindName(){
	  // The button text doubles as storage: "Not set" reads back as null, any other text is
	  // returned as the binding name.
	  if(  buttonThrowOutBinding.getText().equals("Not set")  )
		  return null;
	  else
		   return buttonThrowOutBinding.getText();
	}

	private JButton getExceptionBindingButton(boolean isInput){

		 if(  buttonThrowOutBinding == null ) {
			 this.exceptionIsInput = isInput;

			 buttonThrowOutBinding = UIUtils.getActionButton(new AbstractAction("") {
					public void actionPerformed(java.awt.event.ActionEvent e) {

						// After a successful bind the label is reloaded from the name stored on
						// the item.
						if( EditorItem.this.bindExceptionName(e, exceptionIsInput))
							setExceptionBindName(((WorkflowItem)  getEditedObject()).getExceptionBindingName());
					}
				} );
				  buttonThrowOutBinding.setBorder(new EmptyBorder(0, 0, 0, 0));


		}
		 return  buttonThrowOutBinding;
	}

  /** Allows to add some menu items to the contextual popupmenu associated with this object
   */
  public void fillPopupMenu(JPopupMenu menu){


  }
}
