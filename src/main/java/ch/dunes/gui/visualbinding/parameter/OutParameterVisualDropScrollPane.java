/*
 * Swing scroll pane that adds output parameters to a workflow, either from a button action or by
 * dropping a binding element from the binding table onto it. Both paths ask InOutElementCreator
 * for a name and check it against the workflow's attributes, in-parameters and out-parameters. On
 * success, addNewParameter appends the parameter to the parameter table model and to the workflow,
 * then adds or rewrites the matching row in the binding table model. setWorkflow, and for new
 * bindings setTask, must be called before any of this runs, since those methods dereference both
 * fields.
 */
package ch.dunes.gui.visualbinding.parameter;

import ch.dunes.gui.ComponentBlinker;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.visualbinding.bindings.OutBindingTableModel;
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

import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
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
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class OutParameterVisualDropScrollPane extends JScrollPane  implements DropTargetListener, ActionListener, InOutElementCreatorDelegate {
    
	private OutParameterTableModel pModel;
	private OutBindingTableModel bModel;
	private boolean m_isInputBinding=false;
	private Workflow workflow;
	private WorkflowItem task;
        private boolean editable;
        private Border focusSelectionBorder;
	private Border noSelectionBorder;
	public DropTarget target;
        
        /**
         * Supplies the localized "DUPLICATE_NAME" message shown when a chosen name clashes.
         */
        private static Localizator _localizator = new Localizator(OutParameterVisualDropScrollPane.class.getClassLoader(), "ch/dunes/gui/visualbinding/editor/VisualBinding");

	public OutParameterVisualDropScrollPane(OutParameterTableModel pModel, OutBindingTableModel bModel, Component view){
		super(view);
		this.pModel=pModel;
		this.bModel=bModel;
		// Registers this pane as its own active drop target for copy or move, so the drag
		// callbacks below receive every drag over it.
		target= new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE ,this,true,SystemFlavorMap.getDefaultFlavorMap() );
		initialize();
	}
	
	/**
	 * Prepares a 2-pixel highlight border for drag feedback and an empty border of the same
	 * insets, so switching between them does not shift the view.
	 */
	public void initialize(){
		focusSelectionBorder = new LineBorder( UIUtils.dunesBlueSelectionBorder, 2);
		noSelectionBorder = new EmptyBorder( 2, 2, 2, 2);
		setBorder(noSelectionBorder);	
	}
	
	/**
	 * Starts from init and, while the candidate matches any attribute, in-parameter or
	 * out-parameter name (ignoring case), tries init followed by a counter. For example, init
	 * "param" with existing "param" and "Param1" gives "param1" on the second pass, which clashes
	 * too, so "param2" is returned.
	 */
	public String getNextParameter(String init) {
            String base = init;
            String arg = init;
            synchronized (pModel.getParameter()) {
                int i = 0;;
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

                    Iterator paramIter = workflow.getParameters().iterator();
                    while (paramIter.hasNext()) {
                        ScriptModuleParameter p = (ScriptModuleParameter)paramIter.next();
                        if (arg.equalsIgnoreCase(p.getName())) {
                            ok = false;
                            break;
                        }
                    }

                    Iterator outParamIter = workflow.getOutParameters().iterator();
                    while (outParamIter.hasNext()) {
                        ScriptModuleParameter p = (ScriptModuleParameter)outParamIter.next();
                        if (arg.equalsIgnoreCase(p.getName())) {
                            ok = false;
                            break;
                        }
                    }

                    // The counter is bumped before a rename, so the first suffix tried is 1.
                    i++;

                    if (!ok) {
                        arg = base + Integer.toString(i);
                    }
                    
                } while (!ok);
                
                return arg;
            }
	}

	
	/**
	 * The first candidate is s, but every retry uses the fixed base "param", so s = "result" that
	 * is already taken returns "param1" (or higher), not "result1". Only names in the binding
	 * table model are checked.
	 */
	private String getNextBinding(String s){
		String base = "param";
		String arg = s;
		synchronized(bModel.getParameter()){
			Iterator iter;
	    	BindingElement param;
			int i = 0;
			boolean ok = true;
	    	do{
	    		ok = true;
				iter = bModel.getParameter().iterator();
				while (iter.hasNext())
				{
					param = (BindingElement)iter.next();
					if (arg.equalsIgnoreCase(param.getName()))
					{
						ok = false;
						break;
					}
				}
				i ++;
				if(!ok)
					arg = base + Integer.toString(i);
			}while(!ok);
		}
		return arg;
    }
	
	
	/**
	 * Proposes a free name based on "param" in a chooser over the focused window; a cancelled
	 * chooser returns null and nothing changes.
	 */
	public void actionPerformed(ActionEvent e) {
		
		Window win = FocusManager.getCurrentManager().getFocusedWindow();
		String name = "param";
		String title=null;
		
		InOutElementCreator.Result r = InOutElementCreator.chooseElement(
                win, this, getNextParameter(name), null, title, 2, m_isInputBinding, (IVSOFactoryClient)workflow.getFactory());
		if (r != null) {
                    // The chooser result is checked again here; a clash blinks the parameter table
                    // with the localized message instead of adding.
                    if (!checkDuplicateName(r.name)) {
                        addNewParameter(null, r.type, r.name, r.description, false);
                    } else {
                        ComponentBlinker.doBlinking(pModel.getTable(), _localizator.getResourceString("DUPLICATE_NAME"));
                    }
		}
		
	}
	
	
	/**
	 * Returns the new parameter after it is in the table model and the workflow. With newBinding
	 * true, oldBE is taken out of the binding list and reinserted at the model's current row,
	 * either marked explicitly not bound or exported under the new parameter's name. Otherwise a
	 * fresh binding element is added to the task.
	 */
	public ScriptModuleParameter addNewParameter(BindingElement oldBE, String type, String name, String desc,boolean newBinding){
		
	    ScriptModuleParameter param = new ScriptModuleParameter(0, name, type);
            param.setDescription(desc);
            
            Vector paramV = pModel.getParameter();
            paramV.add(param);
            pModel.setParameter(paramV);
            // The table is refreshed before the workflow is updated and listeners hear of the new
            // parameter.
            pModel.fireTableDataChanged();
            WorkflowVariablesHelper.addOutputParameterToWrofklow(workflow, param);
            pModel.fireParameterAdded(param);
	    
	    BindingVariable bv = BindingVariable.createOutputParameterBinding(param);
	    if (newBinding) {
			Vector v = bModel.getParameter();
			v.remove(oldBE);
			if(bv!=null){
				if (bv.isExplicitlyNotBound()) {
						oldBE.setExportName(null);
						oldBE.setExplicitlyNotBound(true);
					}
				else {
					oldBE.setExplicitlyNotBound(false);
					oldBE.setExportName(bv.getName());
				}
				oldBE.setType(bv.getType());
				// Reinserting at getRowBE keeps the dropped binding in the row the model reports
				// as current.
				v.insertElementAt(oldBE, bModel.getRowBE());
				bModel.setParameter(v);
			}
			bModel.fireTableDataChanged();
	    } else {
	    	if(bv!=null){
	    		addNewBindingElement(bv.getType(),getNextBinding(bv.getName()),bv.getName(), bv.getDescription());
	    	}
	    }
            
            return param;
	}
	
	
	/**
	 * Adds the element both to the binding table's list and to the task's out-bindings, so task
	 * must be set; then notifies table and binding listeners.
	 */
	private void addNewBindingElement(String type, String lName, String name, String desc){
    	Vector v = bModel.getParameter();
    	BindingElement newOne = new BindingElement(lName,name,type);
    	newOne.setDescription(desc);
    	v.add(newOne);
    	task.addOutBinding(newOne);
		bModel.setParameter(v);
    	bModel.fireTableDataChanged();
    	bModel.fireBindingAdded(newOne);
	}
        
        /**
         * Returns true when name equals, ignoring case, any attribute, in-parameter or
         * out-parameter of the workflow; these are the same three lists getNextParameter avoids.
         */
        public boolean checkDuplicateName(String name){
            Iterator iter;
            Attribute p;
            iter = workflow.getAttributes().iterator();
            while (iter.hasNext()) {
                p = (Attribute)iter.next();
                if (p.getName().equalsIgnoreCase(name)){
                    return true;
                }
            }

            ScriptModuleParameter param;
            iter = workflow.getParameters().iterator();
            while (iter.hasNext()) {
                param = (ScriptModuleParameter)iter.next();
                if (param.getName().equalsIgnoreCase(name)){
                    return true;
                }
            }

            Iterator paramIter = workflow.getOutParameters().iterator();
            while (paramIter.hasNext()) {
                param = (ScriptModuleParameter)paramIter.next();
                if (param.getName().equalsIgnoreCase(name)){
                    return true;
                }
            }
            return false;
        }

	/**
	 * Returns the dragged object in the workflow visual flavor, or null when that flavor is
	 * unavailable or reading fails, which the callers treat as a rejected drag.
	 */
	private Object getDragged(DropTargetDragEvent dtde){
		DataFlavor dunesFlavor = VisualDNDHelper.workflowVisualDataFlavor;
		dtde.getCurrentDataFlavors();
		//Find out the expected object ..
		Transferable tr = dtde.getTransferable();
		Object dragged = null;
		try {
			dragged = tr.getTransferData(VisualDNDHelper.workflowVisualDataFlavor);
		} catch (UnsupportedFlavorException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return dragged;
	}
	
	
	/**
	 * Only binding elements are accepted, and only while the binding model reports table type;
	 * acceptance also switches on the highlight border.
	 */
	public void dragEnter(DropTargetDragEvent dtde) {
		Object dragged = getDragged(dtde);
		if(dragged instanceof BindingElement){
			if(bModel.isTableType()){
				dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
				setBorder(focusSelectionBorder);
				repaint();
			}else
				dtde.rejectDrag();
		}else
			dtde.rejectDrag();
	}

	
	/**
	 * Repeats the acceptance test of dragEnter on each move, without touching the border.
	 */
	public void dragOver(DropTargetDragEvent dtde) {
		Object dragged = getDragged(dtde);
		if(dragged instanceof BindingElement){
			if(bModel.isTableType()){
				dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
			}else
				dtde.rejectDrag();
		}else
			dtde.rejectDrag();
	}


	/**
	 * Any change of drop action clears the table-type flag, so later dragOver calls reject until
	 * the flag is set again.
	 */
	public void dropActionChanged(DropTargetDragEvent dtde) {
		this.bModel.setTableType(false);
		
	}

	/**
	 * Drops the highlight border; drop calls this directly on its reject paths, too.
	 */
	public void dragExit(DropTargetEvent dte) {
			setBorder(noSelectionBorder);
			repaint();
		
	}
	
	
	/**
	 * Accepts a dropped binding element, asks for a parameter name starting from the element's
	 * local name, and on a unique name creates the parameter and rewrites that binding row. Any
	 * other payload, including null after an IOException, is rejected.
	 */
	public void drop(DropTargetDropEvent dtde) {
		DataFlavor dunesFlavor = VisualDNDHelper.workflowVisualDataFlavor;
		dtde.getCurrentDataFlavors();
		
		//Find out the expected object ..
		Transferable tr = dtde.getTransferable();
		
		Object dragged = null;
		try {
			dragged = tr.getTransferData(VisualDNDHelper.workflowVisualDataFlavor);
		} catch (UnsupportedFlavorException ex) {
			ex.printStackTrace();
			dtde.rejectDrop();
			this.bModel.setTableType(false);
			dragExit(dtde);
			return;
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		if(dragged instanceof BindingElement){
			dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
			
			BindingElement newOne = (BindingElement)dragged;
			Frame frame = UIUtils.getParentFrame(this);
			
                        InOutElementCreator.Result r = InOutElementCreator.chooseElement(
                                frame, this, getNextParameter(newOne.getLocalName()),
                                newOne, "Parameter Name", 
                                2, m_isInputBinding, (IVSOFactoryClient)workflow.getFactory(), true);
                        
			if (r != null) {
                            if (!checkDuplicateName(r.name)) {
                                addNewParameter(newOne, newOne.getType(), r.name, newOne.getDescription(), true);
                            } else {
                                ComponentBlinker.doBlinking(pModel.getTable(), _localizator.getResourceString("DUPLICATE_NAME"));
                            }
			}
			// The drop is reported complete even when the chooser was cancelled or the name
			// clashed.
			dtde.dropComplete(true);
		}
		else{
			dtde.rejectDrop();
			dragExit(dtde);
		}
		
		// Deferred to the event queue so focus and row selection are set after drop handling and
		// table refreshes finish; the row reselected is the binding model's current row.
		SwingUtilities.invokeLater(new Runnable(){
            public void run() {
            	bModel.getTable().requestFocus();
            	bModel.getTable().getSelectionModel().clearSelection();
            	bModel.getTable().getSelectionModel().addSelectionInterval(bModel.getRowBE(),bModel.getRowBE());
            }
        });
		
		// Reset on every path that gets past the flavor check, so the next drag starts with table
		// type cleared and no highlight.
		this.bModel.setTableType(false);
		setBorder(noSelectionBorder);
		repaint();
		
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
	 * Editability also toggles the component's enabled state.
	 */
	public void setEditable(boolean e) {
		editable = e;
		if( e == true)
			setEnabled( true);
		else
			setEnabled( false);
	}

    @Override
    public boolean isElementNameValid(InOutElementCreator creator, String name) {
        if (getWorkflow() != null) {
            return getWorkflow().checkDuplicateParameterName(null, name);
        } else {
            return true;
        }
    }
}
