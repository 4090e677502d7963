/*
 * Edits one workflow item that holds linked sub-elements, as three tabs: name, target and
 * description fields, a links table run by SubElementsEditor, and the exception binding tab built
 * by EditorItem. updateField copies the edited WorkflowItemSubElements into the widgets and
 * updateObject writes them back, which the base class triggers through saveObject when a
 * registered field loses focus. The class also serves as delegate for BindingMapEditor and
 * SubElementsEditor, answering their queries from the edited item's workflow,
 * WorkflowVariablesHelper and the client factory. Tables are refreshed through the edition panel
 * after every change to workflow variables.
 */
package ch.dunes.gui.workflow.editor;

import ch.dunes.gui.ControllerHelper;
import ch.dunes.gui.HyperTextArea;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.plaf.VMOLightPanelUI;
import ch.dunes.gui.workflow.editor.plugin.LinkedCreationPlugin;
import ch.dunes.model.Attribute;
import ch.dunes.model.IParameter;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItemEnd;
import ch.dunes.model.workflow.WorkflowItemSubElement;
import ch.dunes.model.workflow.WorkflowItemSubElements;
import ch.dunes.model.workflow.WorkflowItemTask;
import ch.dunes.util.StringUtil;
import ch.dunes.vso.plaf.VSOUIUtils;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class EIWorkflowItemSubElementsFigure extends EditorItem implements BindingMapEditorDelegate, SubElementsEditorDelegate {

	private JTabbedPane tabbedPane;
	private JTextField tfName;
    private JTextArea taDescription;
	private HyperTextArea  signatureArea;
	private JButton targetButon;

	private SubElementsEditor subElementsEditor;

    /**
     * Runs from the EditorItem constructor. The fields of this class have no initializers, so the
     * values set here survive the end of construction; adding an initializer such as "= null"
     * would erase them.
     */
    protected void initizlize(){

    	// The base call must come first because it creates the popup menu used by addMenuItem.
    	super.initizlize();

 		tabbedPane = VSOUIUtils.getTabbedPane();
		tabbedPane.add(getResourceString("TASK_GENERAL_TAB"), createGeneralTab());
		tabbedPane.add(getResourceString("TASK_LINKS_TAB"), createLinksTab());
		// createExceptionTab also creates the exception binding button; setExceptionBindName and
		// getExceptionBindName in updateField and updateObject depend on it existing.
		tabbedPane.add(getResourceString("TAB_EXCEPTION"), createExceptionTab());
		add(tabbedPane);
    }

    public Dimension getMinimumSize(){

    	super.getMinimumSize();

    	tabbedPane.getTabCount();

    	// The minimum size is computed by the tabbed pane's layout, so it follows the largest tab
    	// rather than this panel's own layout.
    	return tabbedPane.getLayout().minimumLayoutSize(tabbedPane);
    }

     private JComponent createGeneralTab(){

    	JPanel centerPanel = new JPanel();
    	centerPanel.setOpaque(true);
 		centerPanel.setUI(new VMOLightPanelUI());

 		GridBagConstraints c = new GridBagConstraints();
		GridBagLayout layout = new GridBagLayout();
		centerPanel.setLayout(layout);
 		c.fill = GridBagConstraints.HORIZONTAL;
	    int pos = 0;
      	c.insets = new Insets(4,2,4,2);
      	c.weighty = 0.0;
      	// pos gives each row its gridy: name 0, target 1, description 2, separator 3.
      	tfName = ControllerHelper.createTextField(centerPanel, pos++, getResourceString("NAME_FIELD"), layout,c, null);

      	registerComponentEdition(tfName);

       	targetButon = ControllerHelper.createActionButton(centerPanel, pos++, getResourceString("TARGET_FIELD"),layout,c, null);
       	targetButon.addActionListener(this);
       	// The command string is the one actionPerformed checks to navigate to the outgoing item.
       	targetButon.setActionCommand("cmd.navigate.outName");

       	taDescription =  ControllerHelper.createTextArea(centerPanel, pos++, getResourceString("DESCRIPTION"), layout,c, null);
       	registerComponentEdition(taDescription);

       	JSeparator lower = new JSeparator();
  		c.weightx = 1.0;
  	    c.gridx = 0;
  	   	c.gridwidth = 4;
  		c.fill = GridBagConstraints.NONE;
  		// With weighty 1.0 the separator row takes all extra vertical space, keeping the fields
  		// packed at the top.
  		c.weighty = 1.0;
  		c.gridy = pos++;
  		layout.setConstraints(lower,c);
  		centerPanel.add(lower);

    	return centerPanel;
    }

     private JPanel createLinksTab(){

    	// Links panel containing the table
 		subElementsEditor = new SubElementsEditor();
		// Registering this object as delegate routes chooseWorkflow, findWorkflow,
		// navigateWorkflow and refresh back here.
		subElementsEditor.setDelegate(this);

    	return subElementsEditor;
    };

    public void setEditable(boolean b){

    	super.setEditable(b);

 		UIUtils.setComponentState(tfName, b);
 		UIUtils.setComponentState(taDescription,  b);
		// The target button is not toggled here; updateField enables it only when an outgoing item
		// exists.
		subElementsEditor.setEditable(b);
     }

	public void updateField() {

		WorkflowItemSubElements wises = (WorkflowItemSubElements)getEditedObject();

 	    if(wises != null ){

	 	    tfName.setText(wises.getDisplayName());

	  	    taDescription.setText(wises.getDescription());

   	    	// Button label depends on the outgoing item: an end item with end mode 0 shows
   	    	// END_WORKFLOW, any other end mode shows END_WORKFLOW_EXCEPTION, another item shows
   	    	// its display name; with no outgoing item the button reads END_WORKFLOW and is
   	    	// disabled.
   	    	if( wises.getOutItem() != null )
    	   	{
    	   		if(wises.getOutItem() instanceof WorkflowItemEnd)
    	   		{
    	   			if(((WorkflowItemEnd)wises.getOutItem()).getEndMode() == 0 )
    	   				targetButon.setText(getResourceString("END_WORKFLOW"));
    	   			else
    	   				targetButon.setText(getResourceString("END_WORKFLOW_EXCEPTION"));
    	   		}
    	   		else
	    	   		targetButon.setText(wises.getOutItem().getDisplayName());
    	   		targetButon.setEnabled(true );
    	   	}
    	   	else
    	   	{
    	   		targetButon.setText(getResourceString("END_WORKFLOW"));
    	   		targetButon.setEnabled(false );
    	   	}
    	   	subElementsEditor.setWorkflowItemSubElements(wises);

    	   	setExceptionBindName(wises.getExceptionBindingName());

    	   }else{
 	    	// With no edited object the text fields and links table are cleared; the target button
 	    	// and exception binding keep their previous text.
 	    	tfName.setText("");
  	    	taDescription.setText("");
  	    	subElementsEditor.setWorkflowItemSubElements(null);
	    }

    }

    public Object updateObject(){

    	// Unlike updateField this assumes a non-null edited object; saveObject only calls it once
    	// a figure is set.
    	WorkflowItemSubElements wises = (WorkflowItemSubElements)getEditedObject();
     	wises.setDisplayName(tfName.getText());
     	wises.setDescription(taDescription.getText());
        subElementsEditor.fillWorkflowItemSubElements(wises);
        wises.setExceptionBindingName(getExceptionBindName());

	    return getEditedObject();
    }

	public void actionPerformed(ActionEvent e){

     	String action = e.getActionCommand();

     	if( action.equals("cmd.navigate.outName") )
     	{
     		// The outgoing item is read from the edited object and handed to navigateTo, which
     		// selects its figure in the view.
     		WorkflowItemTask task = (WorkflowItemTask)getEditedObject();
	        navigateTo(task.getOutItem());

     	}
	   	else
	   		super.actionPerformed(e);
 	}

   public Workflow getWorkflow(){
	   WorkflowItemSubElements wises = (WorkflowItemSubElements)getEditedObject();
	   if(wises!=null)
		   return wises.getWorkflow();
	   else
		   return null;
    }

   public Collection getBindingVariables(BindingMapEditor editor,String type){

    	// The input or output direction comes from the asking editor, so the same delegate serves
    	// both binding tables.
    	return WorkflowVariablesHelper.fillBindingVariables(getWorkflow(), null, type, editor.isInputBinding());
    }

	public void doAddAttribute(BindingMapEditor editor,Attribute att){
    	WorkflowVariablesHelper.addAttributeToWorkflow(getWorkflow(), att);
    	// Each add method changes the workflow first, then refreshes the tables so the new
    	// variable shows up at once.
    	getEditionPanel().refreshTables();
	}


	public void doAddInputParameter(BindingMapEditor editor,ScriptModuleParameter param){
    	WorkflowVariablesHelper.addInputParameterToWrofklow(getWorkflow(), param);
    	getEditionPanel().refreshTables();
	}

	public void doAddOutputParameter(BindingMapEditor editor,ScriptModuleParameter param){
    	WorkflowVariablesHelper.addOutputParameterToWrofklow(getWorkflow(), param);
    	getEditionPanel().refreshTables();
	}

    public void didModifyBindings(BindingMapEditor editor){
    }

    public IVSOFactoryClient getFactory(BindingMapEditor editor){
    	return (IVSOFactoryClient)getWorkflow().getFactory();
    }

	public String getNextVariableName(BindingMapEditor editor,String base){
		return WorkflowVariablesHelper.getNextVariable(getWorkflow(), base);
	}

	public String[] getInteractions(){
		String list = getResourceString("POSSIBLE_INTERACTION_LIST");
		// The localized list is split on ";"; its order must match the indices used by
		// getInteractionForIndex.
		Vector vector = StringUtil.stringSeparateByString(list, ";");

		String[] ret = new String[vector.size()];
		vector.toArray(ret);

		return ret;
	}


	public String getInteractionForIndex(int index){
		// Index 0 means no interaction and yields null; any index outside 0 to 3 also yields null.
		switch(index){
			case 0 : return null;
			case 1 : return "i";
			case 2 : return "o";
			case 3 : return "io";
		}

		return null;
	}


	public int getIndexForInteraction(String value){
		// Inverse of getInteractionForIndex: null, "" and unknown values give 0, so "io" gives 3
		// and index 3 maps back to "io".
		int  index = 0;

		if(value != null)
		{
			if( value.equals("") )
				index =0;
			else if( value.equals("i") )
				index =1;
			else if(value.equals("o"))
				index =2;
			else if(value.equals("io"))
				index =3;
		}

		return index;
	}

	public boolean selectViewer(String tabName){
		// "in", "out" and "links" all select tab 1, the links tab; an unknown name leaves the
		// selection unchanged and returns false.
		if( tabName.equals("general") )
			tabbedPane.setSelectedIndex(0);
		else if( tabName.equals("in") )
			tabbedPane.setSelectedIndex(1);
		else if( tabName.equals("out") )
			tabbedPane.setSelectedIndex(1);
		else if( tabName.equals("links") )
			tabbedPane.setSelectedIndex(1);
		else
			return false;

		return true;
	}

    public Object chooseWorkflow(SubElementsEditor editor)
	{

    	WorkflowItemSubElements wises = (WorkflowItemSubElements)getEditedObject();
    	Workflow root = wises.getWorkflow();
		return LinkedCreationPlugin.chooseSubWorkflow((VSOFactoryClient)root.getFactory());
    }

    public Workflow findWorkflow(SubElementsEditor editor, WorkflowItemSubElement wise)
    {
    	WorkflowItemSubElements wises = (WorkflowItemSubElements)getEditedObject();
    	Workflow root = wises.getWorkflow();

    	Workflow result = null;
    	if(root!=null)
    	{
    		try{
    			// The linked workflow is looked up by its id through the root workflow's factory;
    			// any exception is printed and yields null.
    			result = ((VSOFactoryClient)root.getFactory()).getWorkflowForId(wise.getLinkedWorkflowId());
    		}
    		catch(Exception e)
    		{
    			result = null;
    			e.printStackTrace();
    		}
    	}
    	return result;
	}

    /**
     * Collects the names of root workflow attributes whose type is "any" or equals the given type,
     * ignoring case. With mode 0, input parameters are included too, otherwise output parameters.
     * Elements that are not IParameter are skipped.
     */
    public String[] getMatchingBindings(int mode, String type)
	{
		String[] ret = null;

		Collection result = new Vector();
    	Vector elements = new Vector();
    	// Needs a root workflow, which getRootWorkflow gives only when the edited figure is a
    	// WorkflowItemFigure.
    	elements.addAll(getRootWorkflow().getAttributes());
		if(mode==0)
			elements.addAll(getRootWorkflow().getParameters());
		else
			elements.addAll(getRootWorkflow().getOutParameters());


    	Iterator iter = elements.iterator();
    	while(iter.hasNext())
    	{
			Object obj = iter.next();
			if(obj instanceof IParameter)
			{
				String name = ((IParameter)obj).getName();
	            String pType = ((IParameter)obj).getType();
	            // For example, with type "string" a parameter typed "String" or "ANY" is kept and
	            // one typed "number" is not.
	            if(pType.equalsIgnoreCase("any") || pType.equalsIgnoreCase(type)) 
				   result.add(name);
			}
    	}

		ret = new String[result.size()];
		result.toArray(ret);

		return ret;
	}

    public Workflow getRootWorkflow(SubElementsEditor editor)
	{
		return getRootWorkflow();
	}

    public void refresh(SubElementsEditor editor)
	{
		getEditionPanel().refreshTables();
	}

    public void navigateWorkflow(SubElementsEditor editor, WorkflowItemSubElement wise)
    {
    	// Nothing happens when the linked workflow cannot be found.
    	Workflow wf = findWorkflow(editor, wise);
    	if(wf!=null)
    		selectLinkedObject(wf);
	}
}
