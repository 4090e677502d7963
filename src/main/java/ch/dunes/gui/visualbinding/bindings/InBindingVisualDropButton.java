/*
 * Provides the button beside the input-binding table that adds input bindings to a workflow item
 * in two ways: a click opens the InOutElementCreator dialog, and dropping a dragged
 * ScriptModuleParameter or Attribute turns it into a binding. Both paths take a copy of the
 * model's list with getParameter, append a new BindingElement, register it on the task, write the
 * list back with setParameter and notify visual listeners with fireBindingAdded. setWorkflow and
 * setTask must be called first, because the click path reads the workflow's factory and both paths
 * call the task. New local names are made unique by getNextBinding.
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
import javax.swing.JButton;

/**
 * 
 * DnD - Drop area for the ImlicitInout-BindingsTable
 *
 */
public class InBindingVisualDropButton extends JButton implements
		ActionListener, DropTargetListener, InOutElementCreatorDelegate {

	 /**
	 * table model
	 */
	 private InBindingTableModel model;
	 
	 /**
	 * input binding 
	 */
	 private boolean m_isInputBinding = true;

	 /**
	 * selected workflow 
	 */
	 private Workflow workflow; 

	 /**
	 * selected workflow item 
	 */
	private WorkflowItem task; 
	 
	
	/**
	 * Mirrors the button's enabled state, kept in step by setEditable.
	 */
	private boolean editable;
	
	/**
	 * Shared resource bundle that supplies the button label.
	 */
	private static Localizator _localizator = new Localizator(
			InBindingVisualDropButton.class.getClassLoader(),
			"ch/dunes/gui/visualbinding/editor/VisualBinding");

	/**
	 * @param model
	 *            the model for the added binding
	 */
	public InBindingVisualDropButton(InBindingTableModel model) {
		super(_localizator.getResourceString("ADD_BINDINGS"));
		this.model = model;
		initialize();
		// The DropTarget attaches itself to this button and routes drag events to the listener
		// methods below, accepting copy or move actions.
		new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE, this, true, SystemFlavorMap
				.getDefaultFlavorMap());
	}

	/**
	 * Initializes the button.
	 */
	public void initialize() {
		addActionListener(this);
	}

	/**
	 * Returns a local name, based on the given one, that no binding of the
	 * model uses yet (compared ignoring case); a counter is appended if needed.
	 * 
	 * @param init the base name
	 * @return the unused name
	 */
	private String getNextBinding(String init) {
		String base = init;
		String arg = init;
		boolean ok;
		int i = 0;
		// Each pass re-reads a fresh copy of the model's bindings.
		synchronized (model.getParameter()) {
			do {
				ok = true;
				for (Iterator iter = model.getParameter().iterator(); iter
						.hasNext();) {
					BindingElement param = (BindingElement) iter.next();
					// Names are compared ignoring case, so "Att" blocks "att".
					if (arg.equalsIgnoreCase(param.getLocalName())) {
						ok = false;
						break;
					}
				}
				i++;
				if (!ok) {
					// The counter is appended to the original base, not to the last attempt: with
					// "att" and "att1" taken, the first pass tries "att", the second "att1", and
					// the third returns "att2".
					arg = base + i;
				}
			} while (!ok);
		}
		return arg;

	}

	/**
	 * When the button is clicked, the InOutElementCreator dialog pops up to
	 * create a new input binding, which is then added to the table.
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent e) {
		// The dialog is parented to whichever window currently has focus.
		Window win = FocusManager.getCurrentManager().getFocusedWindow();
		String name = "att";
		String title = null;
		// The suggested name is "att" or the first free numbered variant; this button also serves
		// as the dialog's delegate for name checks.
		InOutElementCreator.Result result = InOutElementCreator.chooseElement(
				win, this, getNextBinding(name), null, title,
				1, m_isInputBinding,
				(IVSOFactoryClient) workflow.getFactory()); 
		// A null result means the dialog produced no element, and nothing is added.
		if (result != null) {
			addNewBindingElement(result.type, result.name, null,
					result.description);
		}
	}

	private void addNewBindingElement(String type, String lName, String name,
			String description) {
		Vector v = model.getParameter();
		// The export name passed in is null, so a dialog-created binding has only a local name and
		// a type.
		BindingElement newOne = new BindingElement(lName, name, type);
		newOne.setDescription(description);
		v.add(newOne);
		// The element is registered on the task before the table is updated, so listeners notified
		// afterwards see it on the task.
		task.addInBinding(newOne);
		// setParameter already fires a table change; the explicit fire below sends a second one
		// before the visual listeners get fireBindingAdded.
		model.setParameter(v);
		model.fireTableDataChanged();
		model.fireBindingAdded(newOne);
	}

	private Object getDragged(java.awt.dnd.DropTargetDragEvent dtde) {
		DataFlavor dunesFlavor = VisualDNDHelper.workflowVisualDataFlavor;
		dtde.getCurrentDataFlavors();

		Transferable tr = dtde.getTransferable();
		Object dragged = null;
		// On a flavor or I/O failure the stack trace is printed and null is returned, which the
		// drag handlers then reject.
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
	 * @see java.awt.dnd.DropTargetListener#dragEnter(java.awt.dnd.DropTargetDragEvent)
	 */
	public void dragEnter(DropTargetDragEvent dtde) {
		Object dragged = getDragged(dtde);
		if (dragged instanceof ScriptModuleParameter
				&& this.model instanceof InBindingTableModel) {
			// Parameters are accepted only when the model is flagged as a table type; otherwise
			// the drag is refused.
			if (model.isTableType()) {
				dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE); 
			} else {
				dtde.rejectDrag();
			}
		} else if (dragged instanceof Attribute
				&& this.model instanceof InBindingTableModel) {
			if (model.isTableType()) {
				dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE); 
			} else {
				dtde.rejectDrag();
			}
		} else {
			dtde.rejectDrag(); 
		}

	}

	/**
	 * @see java.awt.dnd.DropTargetListener#dragOver(java.awt.dnd.DropTargetDragEvent)
	 */
	public void dragOver(DropTargetDragEvent dtde) {
		// Same checks as dragEnter, repeated on each move so the cursor feedback stays correct.
		Object dragged = getDragged(dtde);
		if (dragged instanceof ScriptModuleParameter
				&& this.model instanceof InBindingTableModel) {
			if (model.isTableType()) {
				dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE); 
			} else {
				dtde.rejectDrag();
			}
		} else if (dragged instanceof Attribute
				&& this.model instanceof InBindingTableModel) {
			if (model.isTableType()) {
				dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE); 
			} else {
				dtde.rejectDrag();
			}
		} else {
			dtde.rejectDrag(); 
		}

	}

	/**
	 * @see java.awt.dnd.DropTargetListener#dropActionChanged(java.awt.dnd.DropTargetDragEvent)
	 */
	public void dropActionChanged(DropTargetDragEvent dtde) {

	}

	/**
	 * @see java.awt.dnd.DropTargetListener#dragExit(java.awt.dnd.DropTargetEvent)
	 */
	public void dragExit(DropTargetEvent dte) {

	}

	/**
	 * @see java.awt.dnd.DropTargetListener#drop(java.awt.dnd.DropTargetDropEvent)
	 */
	public void drop(DropTargetDropEvent dtde) {
		DataFlavor dunesFlavor = VisualDNDHelper.workflowVisualDataFlavor;
		dtde.getCurrentDataFlavors();

		Transferable tr = dtde.getTransferable();
		Object dragged = null;
		try {
			// An UnsupportedFlavorException ends the drop at once; an IOException leaves the
			// dragged object null, so it falls through to the reject branch.
			dragged = tr.getTransferData(VisualDNDHelper.workflowVisualDataFlavor);
		} catch (UnsupportedFlavorException e1) {
			e1.printStackTrace();
			return;
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if (dragged instanceof ScriptModuleParameter) {
			// The drop must be accepted before the transferred object is turned into a binding.
			dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE); 
			BindingVariable bv = null;
			bv = BindingVariable
					.createInputParameterBinding((ScriptModuleParameter) dragged);
			addBinding(bv);
		} else if (dragged instanceof Attribute) {
			dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE); 
			BindingVariable bv = null;
			bv = BindingVariable.createPAttributeBinding((Attribute) dragged);
			addBinding(bv);
		} else {
			dtde.rejectDrop(); 
			dragExit(dtde);
			return;
		}
		// The drag source is told the transfer succeeded only after the binding has been added.
		dtde.dropComplete(true);
	}

	/**
	 * @param bv
	 */
	public void addBinding(BindingVariable bv) {
		Vector v = model.getParameter();
		BindingElement newOne = new BindingElement(null);
		if (bv != null) {
			// The local name comes from the variable's name, with a counter added if that name is
			// already used in the table.
			newOne.setLocalName(getNextBinding(bv.getName()));
			// An explicitly unbound variable gets no export name; otherwise the export name is the
			// variable's own name.
			if (bv.isExplicitlyNotBound()) {
				newOne.setExportName(null);
				newOne.setExplicitlyNotBound(true);
			} else {
				newOne.setExplicitlyNotBound(false);
				newOne.setExportName(bv.getName());
			}
			newOne.setType(bv.getType()); 
			v.add(newOne);
			model.setParameter(v);
			task.addInBinding(newOne);
		}
		// These events are fired even when bv is null, in which case they carry the blank element
		// that was never added to the table or the task.
		model.fireTableDataChanged();
		model.fireBindingAdded(newOne);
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

	/**
	 * @return the editable
	 */
	public boolean isEditable() {
		return editable;
	}

	/**
	 * @param editable the editable to set
	 */
	public void setEditable(boolean editable) {
		this.editable = editable;
		// Enabling the button turns on both clicking and the visual state, so a non-editable table
		// cannot gain bindings by click.
		if (this.editable) {
			setEnabled(true);
		} else {
			setEnabled(false);
		}
	}

	/**
	 * @see ch.dunes.gui.workflow.editor.InOutElementCreatorDelegate#isElementNameValid(ch.dunes.gui.workflow.editor.InOutElementCreator, java.lang.String)
	 */
	public boolean isElementNameValid(InOutElementCreator creator,
			String name) {
		// Validity is decided by the workflow's duplicate-name check; with no workflow set, every
		// name is accepted.
		if (getWorkflow() != null) {
			return getWorkflow().checkDuplicateParameterName(null, name);
		} else
			return true;
	}

}
