/*
 * Adds output parameters to a workflow and binds them in the task's output binding table. A click
 * opens a chooser dialog; a BindingElement dropped on the button prompts for a name instead. Both
 * paths reject a name already used, ignoring case, by a workflow attribute, input parameter or
 * output parameter; on a clash they blink the parameter table with a duplicate-name message.
 * Otherwise addNewParameter updates the parameter model, the workflow and the binding model
 * together. setWorkflow, and setTask for the click path, must be called first, since these paths
 * dereference both.
 */
package ch.dunes.gui.visualbinding.parameter;

import ch.dunes.gui.ComponentBlinker;
import ch.dunes.gui.StringChooser;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.visualbinding.bindings.OutBindingTableModel;
import ch.dunes.gui.visualbinding.editor.AbstractDropButton;
import ch.dunes.gui.visualbinding.editor.VisualDNDHelper;
import ch.dunes.gui.workflow.editor.BindingVariable;
import ch.dunes.gui.workflow.editor.InOutElementCreator;
import ch.dunes.gui.workflow.editor.InOutElementCreatorDelegate;
import ch.dunes.gui.workflow.editor.WorkflowVariablesHelper;
import ch.dunes.model.Attribute;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.workflow.BindingElement;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.util.Localizator;

import java.awt.Frame;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.FocusManager;
import javax.swing.SwingUtilities;

/** 
 * Button used to add a new parameter
 * 
 */
public class OutParameterVisualDropButton extends AbstractDropButton implements ActionListener,InOutElementCreatorDelegate {
	private OutParameterTableModel pModel;
	private OutBindingTableModel bModel;
	private boolean m_isInputBinding = false;
	private Workflow workflow;
	private WorkflowItem task;
	private boolean editable;
	
	private static Localizator _localizator = new Localizator(OutParameterVisualDropButton.class.getClassLoader(), 
			"ch/dunes/gui/visualbinding/editor/VisualBinding");

	public OutParameterVisualDropButton(OutParameterTableModel pModel,
										OutBindingTableModel bModel) {
						
		this.pModel = pModel;
		this.bModel = bModel;

		initialize();
	}
    
    public void initialize() {
    	
    }
    
    /**
     * Tries init, then init1, init2 and so on until no workflow attribute, parameter or output
     * parameter has that name, ignoring case. Example: with "param" and "Param1" taken, the first
     * pass fails and sets "param1", the second fails and sets "param2", and the third returns it.
     */
    private String getNextParameter(String init){
    	String base = init;
    	String arg = init;
    	synchronized(pModel.getParameter()){
			int i = 0;
			boolean ok = true;
	    	do {
	    		ok = true; 
		    	Iterator iter = workflow.getAttributes().iterator();
				while (iter.hasNext()) {
					Attribute p = (Attribute)iter.next(); 
					if (arg.equalsIgnoreCase(p.getName())) {
						ok = false;
						break;
					}
				}
				iter = workflow.getParameters().iterator();
				while (iter.hasNext()) {
					ScriptModuleParameter p = (ScriptModuleParameter)iter.next(); 
					if (arg.equalsIgnoreCase(p.getName())) {
						ok = false;
						break;
					}
				}
				iter = workflow.getOutParameters().iterator();
				while (iter.hasNext()) {
					ScriptModuleParameter p = (ScriptModuleParameter)iter.next(); 
					if (arg.equalsIgnoreCase(p.getName())) {
						ok = false;
						break;
					}
				}
				i++;
				if (!ok) arg = base+i;
			} while (!ok);
			return arg;
	    }
 	}
    
    /**
     * Only binding local names are checked, and after a clash the candidate is built from "param",
     * not from init. Example: if "result" is taken, it tries "param1" next and returns that if it
     * is free.
     */
    private String getNextBinding(String init){
    	String base = "param";
    	String arg = init;
    	synchronized(bModel.getParameter()){
    		int i = 0;
    		boolean ok = true;
    		do{
    			ok = true;
    			Iterator iter = bModel.getParameter().iterator();
    			while (iter.hasNext()) {
    				BindingElement param = (BindingElement)iter.next(); 
    				if (arg.equalsIgnoreCase(param.getName())) {
    					ok = false;
    					break;
    				}
    			}
    			i++;
    			if (!ok) arg = base+i;
    		} while(!ok);
    		return arg;
    	}
    }
    
    /**
     * The dialog is seeded with the first free name after "param"; a null result means it was
     * cancelled.
     */
    public void actionPerformed(ActionEvent e) {
		Window win = FocusManager.getCurrentManager().getFocusedWindow();
		String name = "param";
		String title = null;
		
		InOutElementCreator.Result result = InOutElementCreator.chooseElement(win, 
																		this,
																	  getNextParameter(name),
																	  null,
																	  title,
																	  2,
																	  m_isInputBinding,
																	  (IVSOFactoryClient)workflow.getFactory());
		if (result != null)
		{
			// Checked again because the user can change the suggested name in the dialog.
			if(!checkDuplicateName(result.name)){
				addNewParameter(null,result.type,result.name,result.description,false);
			}else{
				ComponentBlinker.doBlinking(pModel.getTable(),_localizator.getResourceString("DUPLICATE_NAME"));
			}
		}
	}

	/**
	 * When createBinding is true, newOne is the dropped binding element and is reused; otherwise a
	 * new binding element is made. The parameter is added to the model and the workflow before
	 * visual listeners are told.
	 */
	private ScriptModuleParameter addNewParameter(BindingElement newOne,String type,String name,String description,boolean createBinding){
		ScriptModuleParameter param = new ScriptModuleParameter(0, name, type);
		param.setDescription(description);
		//Add parameter to parameter model.
		Vector paramV = pModel.getParameter();
		paramV.add(param);
		pModel.setParameter(paramV);
		pModel.fireTableDataChanged();	  
		WorkflowVariablesHelper.addOutputParameterToWrofklow(workflow, param);
		//fire change
		pModel.fireParameterAdded(param);
		// If no binding variable comes back, neither branch touches binding rows.
		BindingVariable bv = BindingVariable.createOutputParameterBinding(param);
		if(createBinding){
			Vector v = bModel.getParameter();
			// The dropped element is removed and reinserted at the binding model's getRowBE
			// position, taking its type and export name from the new parameter's binding. If that
			// binding is explicitly not bound, its export name is cleared.
			v.remove(newOne);
			if (bv != null) {
				if (bv.isExplicitlyNotBound()) {
					newOne.setExportName(null);
					newOne.setExplicitlyNotBound(true);
				}
				else {
	        	newOne.setExplicitlyNotBound(false);
	        	newOne.setExportName(bv.getName());
				}
				newOne.setType(bv.getType());
				v.insertElementAt(newOne,bModel.getRowBE());
				bModel.setParameter(v);
			}
			bModel.fireTableDataChanged();
		}else{
			if (bv != null){
		  		//Add binding table
		  		addNewBindingElement(bv.getType(),getNextBinding(bv.getName()),bv.getName(),bv.getDescription());
		  	}
		}	 
		return param;	
	}

	/**
	 * The element goes into both the binding table model and the task's output bindings before
	 * listeners are told it was added.
	 */
	private void addNewBindingElement(String type,String lName,String name,String description){
		Vector v = bModel.getParameter();
		BindingElement newOne = new BindingElement(lName, name, type);
		newOne.setDescription(description);
		v.add(newOne);
		task.addOutBinding(newOne);
		bModel.setParameter(v);
		bModel.fireTableDataChanged();
		bModel.fireBindingAdded(newOne);
	}
	/**
	 * Returns true on a clash, searching the same three collections as getNextParameter, ignoring
	 * case.
	 */
	private boolean checkDuplicateName(String string) {
		Iterator iter = workflow.getAttributes().iterator();
		while (iter.hasNext()) 
		{
			Attribute p = (Attribute)iter.next();
			if (p.getName().equalsIgnoreCase(string)) return true;
		}
		iter = workflow.getParameters().iterator();
		while (iter.hasNext()) 
		{
			ScriptModuleParameter p = (ScriptModuleParameter)iter.next();
			if (p.getName().equalsIgnoreCase(string)) return true;
		}
		iter = workflow.getOutParameters().iterator();
		while (iter.hasNext()) 
		{
			ScriptModuleParameter p = (ScriptModuleParameter)iter.next();
			if (p.getName().equalsIgnoreCase(string)) return true;
		}
		return false;
	}
	
	/**
	 * On an unsupported flavor or an I/O error the stack trace is printed and null is returned,
	 * which the drag handlers treat as a rejection.
	 */
	private Object getDragged(DropTargetDragEvent dtde){
		DataFlavor dunesFlavor = VisualDNDHelper.workflowVisualDataFlavor;
		DataFlavor [] flavors = dtde.getCurrentDataFlavors();
		Transferable tr = dtde.getTransferable();
		Object dragged = null;
		try {
			dragged = tr.getTransferData(VisualDNDHelper.workflowVisualDataFlavor);
		} catch (UnsupportedFlavorException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return dragged;
	}

	/**
	 * Only a BindingElement is accepted, and only while the binding model reports isTableType;
	 * setStatut follows the accept or reject.
	 */
	public void dragEnter(DropTargetDragEvent dtde) {
		Object dragged = getDragged(dtde);
		if(dragged instanceof BindingElement){
			if(bModel.isTableType()){
	     		dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
	     		setStatut(true);
				}else{
		     		dtde.rejectDrag();
		     		setStatut(false);
		     	}
			}else{
	     		dtde.rejectDrag();
		}
	 }

	public void dragOver(DropTargetDragEvent dtde) {
		Object dragged = getDragged(dtde);
     	if(dragged instanceof BindingElement){
     		if(bModel.isTableType()){
     			dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
     		}else{
     			dtde.rejectDrag();
     		}
     	}else{
     		dtde.rejectDrag();
     	}
     }


	/**
	 * Clearing the table-type flag makes later dragOver calls reject until the flag is set again.
	 */
	public void dropActionChanged(DropTargetDragEvent dtde) {
		bModel.setTableType(false);
	}
	
	public void dragExit(DropTargetEvent dte) {
		setStatut(false);
	}
	
	/**
	 * An unsupported flavor ends the drop at once; an IOException leaves dragged null, so it
	 * reaches the reject branch below.
	 */
	public void drop(DropTargetDropEvent dtde) {
		DataFlavor dunesFlavor = VisualDNDHelper.workflowVisualDataFlavor;
		DataFlavor [] flavors = dtde.getCurrentDataFlavors();
		Transferable tr = dtde.getTransferable();
		Object dragged = null;
		try {
			dragged = tr.getTransferData(VisualDNDHelper.workflowVisualDataFlavor);
		} catch (UnsupportedFlavorException e1) {
			e1.printStackTrace();
			dtde.rejectDrop();
			bModel.setTableType(false);
			dragExit(dtde);
			return;
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		 if(dragged instanceof BindingElement){
		  	dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
		  	BindingElement newOne = (BindingElement)dragged;
		  	Frame frame = UIUtils.getParentFrame(this);
		  	// The suggested name starts from the dragged element's local name.
		  	String paramName = StringChooser.chooseString(frame,"Choose the parameter name","Name",getNextParameter(newOne.getLocalName()));
		  	if(paramName!=null){
		  		if(!checkDuplicateName(paramName)){
		  			addNewParameter(newOne,newOne.getType(),paramName,newOne.getDescription(),true);
		  		}else{
		  			ComponentBlinker.doBlinking(pModel.getTable(),_localizator.getResourceString("DUPLICATE_NAME"));
		  		}
		  	}
		  	// Reported complete even when the name dialog is cancelled or the name clashes.
		  	dtde.dropComplete(true);
		 } else {
		  	dtde.rejectDrop();
		  	dragExit(dtde);
		 }
		 // Run after the drop event finishes: it focuses the binding table and selects the single
		 // row at getRowBE.
		 SwingUtilities.invokeLater(new Runnable(){
		     	public void run(){
		     		bModel.getTable().requestFocus();
		     		bModel.getTable().getSelectionModel().clearSelection();
		     		bModel.getTable().getSelectionModel().addSelectionInterval(bModel.getRowBE(),bModel.getRowBE());
		     	}
		 });
		 // Every drop that gets past the flavor check resets the table-type flag and the status.
		 bModel.setTableType(false);
		 setStatut(false);
	}


	public Workflow getWorkflow() {
		return workflow;
	}

	public void setWorkflow(Workflow workflow) {
		this.workflow = workflow;
	}

	public WorkflowItem getTask() {
		return task;
	}

	public void setTask(WorkflowItem task) {
		this.task = task;
	}

	public boolean isEditable() {
		return editable;
	}

	/**
	 * The enabled state simply follows the editable flag.
	 */
	public void setEditable(boolean e) {
		this.editable = e;
		if(e){
			setEnabled(true);
		}else{
			setEnabled(false);
		}
	}

	/**
	 * Returns the workflow's checkDuplicateParameterName result, with null as its first argument;
	 * when no workflow is set, any name is accepted.
	 */
	public boolean isElementNameValid(InOutElementCreator creator, String name)
	{
		if (getWorkflow() != null) {
			return getWorkflow().checkDuplicateParameterName(null, name);
		}
    else {
    	return true;
    }
	}
}
