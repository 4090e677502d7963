/*
 * Adds output bindings to a workflow item, either through a creation dialog when the button is
 * clicked or by dropping a script-module parameter or an attribute onto it. Both paths build a
 * BindingElement whose local name is made unique against the table model's current parameters,
 * append it to the model's vector and to the task's out-bindings, then fire table-changed and
 * binding-added events. setWorkflow and setTask must be called before either path runs, because
 * clicking reads the workflow's factory and both paths call task.addOutBinding. Drag feedback
 * accepts only when the model reports a table type.
 */
package ch.dunes.gui.visualbinding.bindings;

import ch.dunes.gui.visualbinding.editor.VisualDNDHelper;
import ch.dunes.gui.workflow.editor.BindingVariable;
import ch.dunes.gui.workflow.editor.InOutElementCreator;
import ch.dunes.gui.workflow.editor.InOutElementCreatorDelegate;
import ch.dunes.model.Attribute;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.workflow.BindingElement;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.util.Localizator;

import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.FocusManager;
import javax.swing.JButton;
import javax.swing.TransferHandler;

public class OutBindingVisualDropButton extends JButton	implements ActionListener, DropTargetListener , InOutElementCreatorDelegate {

	/**
	 * Table model whose parameter vector is both searched for name clashes and extended with each
	 * new binding.
	 */
	private OutBindingTableModel model;
	/**
	 * Passed unchanged to InOutElementCreator.chooseElement; nothing in this class sets it.
	 */
	private boolean m_isInputBinding = false;
	private Workflow workflow;
	private WorkflowItem task;
	/**
	 * Mirrors the button's enabled state through setEditable.
	 */
	private boolean editable;
	
	public OutBindingVisualDropButton(OutBindingTableModel model){
		super(_localizator.getResourceString( "ADD_BINDINGS"));
		this.model = model;
		initialize();
		// The DropTarget constructor attaches itself to this component with this button as
		// listener, so no field needs to hold it.
		new DropTarget (this, TransferHandler.COPY_OR_MOVE, this, true, SystemFlavorMap.getDefaultFlavorMap ());
	}
	
	public void initialize(){
		addActionListener(this);			
	}	
	
	/**
	 * Returns init when no existing local name equals it ignoring case; otherwise it appends the
	 * first counter that clears. With "att" and "ATT1" taken, "att" clashes, "att1" clashes, and
	 * "att2" is returned.
	 */
	private String getNextBinding(String init) {
		String base = init;
		String arg = init;
		// Holding the vector's own monitor blocks other Vector method calls, such as add, while
		// the iterator walks it.
		synchronized (model.getParameter()) {
			int i=0;
			boolean ok = true;
			do {
				ok = true;
				Iterator iter = model.getParameter().iterator();
				while (iter.hasNext()) {
					BindingElement param = (BindingElement) iter.next();
					if (arg.equalsIgnoreCase(param.getLocalName())) {
						ok = false;
						break;
					}
				}
				i++;
				if (!ok)
					arg = base + i;
			} while (!ok);
			return arg;
		}
	}
	
	/**
	 * Suggests a name from getNextBinding("att") and passes this button as the
	 * InOutElementCreatorDelegate, so isElementNameValid is available to the dialog; a null result
	 * adds nothing.
	 */
	public void actionPerformed(ActionEvent e){
		Window win = FocusManager.getCurrentManager().getFocusedWindow();
		String name = "att";
		String title = null; 
		// workflow must already be set, and its factory must be an IVSOFactoryClient for this cast
		// to succeed.
		InOutElementCreator.Result result = InOutElementCreator.chooseElement(win, this, getNextBinding(name), null, title, 1, m_isInputBinding,(IVSOFactoryClient) workflow.getFactory());
		if(result != null){				
			addNewBindingElement(result.type, result.name,null,result.description);
		}		
	}
	
	/**
	 * The export name arrives as null from actionPerformed; the element goes into the model's
	 * vector and into the task before any events fire, so listeners see it in both places.
	 */
	private void addNewBindingElement(String type, String lName, String name,String description){
		Vector v = model.getParameter();
		BindingElement newOne = new BindingElement(lName, name, type);
		newOne.setDescription(description);
		v.add(newOne);
		task.addOutBinding(newOne);
		model.setParameter(v);
		model.fireTableDataChanged();
		model.fireBindingAdded(newOne);
	}
		
	/**
	 * Reads the data in the workflow visual flavor; on an unsupported flavor or I/O error it
	 * prints the trace and returns null, which leads dragEnter and dragOver to reject.
	 */
	private Object getDragged(DropTargetDragEvent dtde){
		Transferable transferable;
		DataFlavor dunesFlavor = VisualDNDHelper.workflowVisualDataFlavor;
		dtde.getCurrentDataFlavors();
		transferable = dtde.getTransferable();
		Object dragged = null;
		try{
			dragged = transferable.getTransferData(VisualDNDHelper.workflowVisualDataFlavor);
		}
		catch(UnsupportedFlavorException e1){
			e1.printStackTrace();
		}
		catch(IOException e1){
			e1.printStackTrace();
		}	
		return dragged;
	}
	
	public void dragEnter (DropTargetDragEvent dtde){
		Object dragged = getDragged(dtde);
		// Parameters and attributes are treated alike: accepted only when model.isTableType() is
		// true, rejected otherwise; any other payload is rejected.
		if (dragged instanceof ScriptModuleParameter && model instanceof OutBindingTableModel){
			if(model.isTableType()){
				dtde.acceptDrag(TransferHandler.COPY_OR_MOVE);
			}
			else{
				dtde.rejectDrag();
			}
		}
		else if (dragged instanceof Attribute && model instanceof OutBindingTableModel){
			if(model.isTableType()){
				dtde.acceptDrag(TransferHandler.COPY_OR_MOVE);
			}
			else{
				dtde.rejectDrag();
			}
		}
		else{
			dtde.rejectDrag();
		}
	}

	/**
	 * Repeats the dragEnter test on each move, so the accept or reject feedback is recomputed
	 * continuously.
	 */
	public void dragOver (DropTargetDragEvent dtde){
		Object dragged = getDragged(dtde);
		if (dragged instanceof ScriptModuleParameter && model instanceof OutBindingTableModel){
			if(model.isTableType()){
				dtde.acceptDrag(TransferHandler.COPY_OR_MOVE);
			}
			else{
				dtde.rejectDrag();
			}
		}
		else if (dragged instanceof Attribute && model instanceof OutBindingTableModel){
			if(model.isTableType()){
				dtde.acceptDrag(TransferHandler.COPY_OR_MOVE);
			}
			else{
				dtde.rejectDrag();
			}
		}
		else{
			dtde.rejectDrag();
		}

	}	
		
	public void dropActionChanged (DropTargetDragEvent dtde){};
	public void dragExit (DropTargetEvent dte){};
	
		
	/**
	 * Unlike the drag callbacks, drop does not consult isTableType; an IOException leaves dragged
	 * null, which falls into the reject branch.
	 */
	public void drop (DropTargetDropEvent dtde){
		Transferable transferable;
		
		DataFlavor dunesFlavor = VisualDNDHelper.workflowVisualDataFlavor;
		dtde.getCurrentDataFlavors();
		transferable = dtde.getTransferable();
		Object dragged = null;
		try{
			dragged = transferable.getTransferData(VisualDNDHelper.workflowVisualDataFlavor);
		}
		catch(UnsupportedFlavorException e1){
			e1.printStackTrace();
			return;
		}
		catch(IOException e1){
			e1.printStackTrace();
		}
		if (dragged instanceof ScriptModuleParameter){
			dtde.acceptDrop(TransferHandler.COPY_OR_MOVE);
			BindingVariable bv = null;
			
			// The created BindingVariable's name seeds the local name in addBinding.
			bv = BindingVariable.createOutputParameterBinding((ScriptModuleParameter) dragged);
			
			addBinding(bv);
		}
		else if (dragged instanceof Attribute) {
			dtde.acceptDrop(TransferHandler.COPY_OR_MOVE);
			BindingVariable bv = null;
			bv = BindingVariable.createPAttributeBinding((Attribute) dragged);
			addBinding(bv);
		}
		else{
			dtde.rejectDrop();
			dragExit(dtde);
			return;
		}
		// Reached only after one of the two accept branches.
		dtde.dropComplete(true);
	}

	
	/**
	 * The local name is bv's name made unique, while the export name stays bv's own name. For
	 * example, bv named "vm" with "vm" taken gives local name "vm1" and export name "vm". A null
	 * bv adds nothing, yet both events still fire with an unnamed element.
	 */
	public void addBinding(BindingVariable bv){
		Vector v = model.getParameter();
		BindingElement newOne = new BindingElement(null);
		if (bv != null){
			newOne.setLocalName(getNextBinding(bv.getName()));
			
			if (bv.isExplicitlyNotBound()){
				newOne.setExportName(null);
				newOne.setExplicitlyNotBound(true);
			}
			else {
				newOne.setExplicitlyNotBound(false);
				newOne.setExportName(bv.getName());
			}
			newOne.setType(bv.getType());			
			v.add(newOne);
			task.addOutBinding(newOne);
			model.setParameter(v);
		}
		model.fireTableDataChanged();
		model.fireBindingAdded(newOne);
	}
	
	public Workflow getWorkflow(){
		return workflow;
	}
	
	public void setWorkflow(Workflow workflow){
		this.workflow = workflow;
	}
	
	public WorkflowItem getTask(){
		return task;
	}
	
	public void setTask(WorkflowItem task){
		this.task = task;
	}
	
	public boolean isEditable(){
		return editable;
	}
	
	/**
	 * The button's enabled state follows the flag, so a non-editable button ignores clicks.
	 */
	public void setEditable(boolean e){
		this.editable = e;
		if(e){
			setEnabled(true);
		}
		else{
			setEnabled(false);
		}
	}	
	/**
	 * Delegates to the workflow's duplicate-name check with a null first argument; without a
	 * workflow, any name is accepted.
	 */
	public boolean isElementNameValid(InOutElementCreator creator, String name) {
		if (getWorkflow() != null) {
			return getWorkflow().checkDuplicateParameterName(null, name);
		}
		else
			return true;
	}
	
    /**
     * Loads the button text bundle through this class's loader; being static, it is ready before
     * the constructor's super call reads it.
     */
    private static Localizator _localizator = new Localizator(OutBindingVisualDropButton.class
            .getClassLoader(), "ch/dunes/gui/visualbinding/editor/VisualBinding");
}
