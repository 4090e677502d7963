/*
 * Lets the user add workflow attributes, either from an action event or by dropping a binding
 * element dragged from the out-binding table onto this scroll pane. Both paths propose a free name
 * and open InOutElementCreator. They reject a chosen name already used by a workflow attribute,
 * parameter or out-parameter, and otherwise go through addNewAttribute. That method appends the
 * attribute to the vector shared by the out- and in-attribute table models, registers it with the
 * workflow, and then either relinks the dropped binding element or adds a new binding element to
 * the task. setWorkflow, and setTask for the action path, must be called first, because these
 * paths dereference both without null checks.
 */
package ch.dunes.gui.visualbinding.attribute;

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

public class OutAttributeVisualDropScrollPane  extends JScrollPane implements DropTargetListener, ActionListener,
															InOutElementCreatorDelegate
{
    private OutAttributeTableModel outAttributeModel;
    private InAttributeTableModel inAttributeModel;
    private OutBindingTableModel bModel;
    /**
     * Passed to chooseElement by actionPerformed; the drop path passes false directly instead.
     */
    private boolean m_isInputBinding = false;

    private Workflow workflow;
    private WorkflowItem task;

    private boolean editable;

    private Border focusSelectionBorder;
    private Border noSelectionBorder;

    /**
     * Listener registration for drag events; the pane is both the component and the listener of
     * this target.
     */
    public DropTarget target;

    private static Localizator _localizator = new Localizator(OutAttributeVisualDropScrollPane.class.getClassLoader(),
                    "ch/dunes/gui/visualbinding/editor/VisualBinding");

    public OutAttributeVisualDropScrollPane(InAttributeTableModel inAttributeModel, OutAttributeTableModel outAttributeModel, OutBindingTableModel bModel,
    		Component view) {
        super(view);
        this.outAttributeModel = outAttributeModel;
        this.inAttributeModel = inAttributeModel;

        this.bModel = bModel;
        // Active from construction, accepting copy and move, so drag events can arrive before
        // setWorkflow has been called.
        this.target = new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE, this, true, SystemFlavorMap.getDefaultFlavorMap());
        initialize();
    }

    public void initialize()
    {
        // Both borders are two pixels wide on every side, so swapping them during a drag changes
        // only the look, not the insets or the viewport size.
        focusSelectionBorder = new LineBorder(UIUtils.dunesBlueSelectionBorder, 2);
        noSelectionBorder = new EmptyBorder(2,2,2,2);
        this.setBorder(noSelectionBorder);
    }

    /**
     * Returns init when no workflow attribute, parameter or out-parameter has that name ignoring
     * case; otherwise appends a counter starting at 1, e.g. with "att" and "att1" taken the loop
     * tries "att1" then returns "att2".
     */
    public String getNextParameter(String init)
    {
        String base = init;
        String arg = init;

        // Locks the out-attribute model's vector, although the names checked come from the
        // workflow's collections.
        synchronized (this.outAttributeModel.getParameter()) {
            int i = 0;
            boolean ok = true;
            do
            {
                ok = true;

                Iterator iter = workflow.getAttributes().iterator();
                while (iter.hasNext()) {
                	Attribute p = (Attribute)iter.next();
                    // break leaves only this inner loop; the two later loops still run but cannot
                    // reset ok to true.
                    if (arg.equalsIgnoreCase(p.getName())) {
                        ok = false;
                        break;
                    }
                }
                for (Iterator paramIter = workflow.getParameters().iterator(); paramIter.hasNext();) {
                    ScriptModuleParameter p = (ScriptModuleParameter)paramIter.next();
                    if (arg.equalsIgnoreCase(p.getName())) {
                        ok = false;
                        break;
                    }
                }
                for (Iterator outParamIter = workflow.getOutParameters().iterator(); outParamIter.hasNext();) {
                    ScriptModuleParameter p = (ScriptModuleParameter)outParamIter.next();
                    if (arg.equalsIgnoreCase(p.getName())) {
                        ok = false;
                        break;
                    }
                }
                // i is incremented before the suffix is applied, so the first retry is base + 1,
                // never base + 0.
                i++;
                if (!ok)
                {
                    arg = base + i;
                }
            } while (!ok);
            return arg;
        }
    }

    /**
     * Same counter scheme as getNextParameter, but checked only against the names of elements in
     * the binding model's vector.
     */
    private String getNextBinding(String init)
    {
        String base = init;
        String arg = init;
        synchronized(this.bModel.getParameter()) {
            int i = 0;
            boolean ok = true;
            do
            {
                ok = true;
                Iterator iter = this.bModel.getParameter().iterator();
                while (iter.hasNext())
                {
                    BindingElement param = (BindingElement)iter.next();
                    if (arg.equalsIgnoreCase(param.getName()))
                    {
                        ok = false;
                        break;
                    }
                }
                i++;
                if (!ok)
                {
                    arg = base + i;
                }
            } while (!ok);
            return arg;
        }
    }

    /* (non-Javadoc)
    * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
    */
    public void actionPerformed(ActionEvent e)
    {
    	// The currently focused window becomes the dialog parent; the proposal is seeded from
    	// "att" and the title is left null.
    	Window win = FocusManager.getCurrentManager().getFocusedWindow();
    	String name = "att";
    	String title = null;
    	InOutElementCreator.Result result = InOutElementCreator.chooseElement(
    												win, this, getNextParameter(name), null, title,
							4, m_isInputBinding, (IVSOFactoryClient) workflow.getFactory());
        // When chooseElement returns null nothing is added and no feedback is shown.
        if (result != null) {
			// The name that comes back from the dialog is checked again, since the result may
			// carry a name other than the proposed one.
			if (!checkDuplicateName(result.name)) {
	            addNewAttribute(null, result.type, result.name, result.description, result.value, false);
		    } else {
                // A duplicate only makes the in-table blink with the localized message; nothing is
                // added.
                ComponentBlinker.doBlinking(this.outAttributeModel.getInTable(), _localizator.getResourceString("DUPLICATE_NAME"));
		    }
        }
    }


    /**
      * adds a new Attribute optional also a new BindingElement
     */
    public Attribute addNewAttribute(BindingElement newOne, String type, String name, String description, String value, boolean createBinding) {
        Attribute param = null;

        // The value is set from its string form, so parsing for the given type is left to
        // Attribute.
        param = new Attribute(name, type);
        param.setDescription(description);
        param.setValueAsString(value);

        // The vector returned by the out model is appended to and then set on both models, so both
        // attribute tables list the same elements.
        Vector paramV = outAttributeModel.getParameter();
        paramV.add(param);
        outAttributeModel.setParameter(paramV);
        outAttributeModel.fireTableDataChanged();

        inAttributeModel.setParameter(paramV);
        inAttributeModel.fireTableDataChanged();

        // Registering the attribute in the workflow makes later getNextParameter and
        // checkDuplicateName calls see the new name.
        WorkflowVariablesHelper.addAttributeToWorkflow(workflow, param);
        outAttributeModel.fireAttributeAdded(param);

        // When no binding variable is created for the attribute, neither branch below adds or
        // relinks a binding.
        BindingVariable bv = BindingVariable.createPAttributeBinding(param);

        // Drop path: newOne must be non-null, since it is dereferenced; it is taken out of the
        // binding vector before bv is tested, and put back at the model's getRowBE position only
        // when bv exists.
        if (createBinding)
        {
            Vector v = bModel.getParameter();
            v.remove(newOne);

            if (bv != null) {
                // An explicitly unbound variable clears the export name; otherwise the export name
                // is the attribute binding's name and the flag is cleared, so the two stay
                // consistent.
                if (bv.isExplicitlyNotBound()) {
                    newOne.setExportName(null);
                	newOne.setExplicitlyNotBound(true);
                } else {
                	newOne.setExplicitlyNotBound(false);
                    newOne.setExportName(bv.getName());
                }
                newOne.setType(bv.getType());
                v.insertElementAt(newOne, bModel.getRowBE());
                bModel.setParameter(v);
            }
            bModel.fireTableDataChanged();
        }
        else
        {
            // Action path: a new binding element is created whose first name is made unique
            // against existing binding names, e.g. a second "x" becomes "x1".
            if (bv != null) {
                addNewBindingElement(bv.getType(), getNextBinding(bv.getName()), bv.getName(), bv.getDescription());

            }
        }

        return param;
    }

    /**
     * Keeps the table model and the task in step: the element is appended to the model vector and
     * added as an out binding of the task, so task must be set.
     */
    private void addNewBindingElement(String type, String lName, String name, String description)
    {
        Vector v = bModel.getParameter();
        BindingElement newOne = new BindingElement(lName, name, type);
        newOne.setDescription(description);
        v.add(newOne);

        task.addOutBinding(newOne);

        bModel.setParameter(v);
        bModel.fireTableDataChanged();

        // Binding listeners are notified only after the table has been refreshed.
        bModel.fireBindingAdded(newOne);
    }

    /**
     * Returns true on the first case-insensitive match among workflow attributes, parameters and
     * out-parameters, the same three collections getNextParameter avoids.
     */
    public boolean checkDuplicateName(String name)
    {
        for (Iterator iter = workflow.getAttributes().iterator(); iter.hasNext();) {
        	Attribute p = (Attribute)iter.next();
            if (p.getName().equalsIgnoreCase(name)) {
                return true;
            }
        }
        for (Iterator paramIter = workflow.getParameters().iterator(); paramIter.hasNext();) {
            ScriptModuleParameter p = (ScriptModuleParameter)paramIter.next();
            if (p.getName().equalsIgnoreCase(name)) {
                return true;
            }
        }
        for (Iterator outParamIter = workflow.getOutParameters().iterator(); outParamIter.hasNext();) {
            ScriptModuleParameter p = (ScriptModuleParameter)outParamIter.next();
            if (p.getName().equalsIgnoreCase(name)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns null when the transfer data cannot be read in the workflow visual flavor; callers
     * treat null like any non-binding payload and reject.
     */
    private Object getDragged(DropTargetDragEvent dtde)
    {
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
     * @see java.awt.dnd.DropTargetListener#dragEnter(java.awt.dnd.DropTargetDragEvent)
     */
    public void dragEnter(DropTargetDragEvent dtde)
    {
        // Accepts only a BindingElement and only while the binding model's table-type flag is set;
        // acceptance also highlights the border.
        Object dragged = getDragged(dtde);
        if (dragged instanceof BindingElement)
        {
            if (bModel.isTableType()) {
                dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
                setBorder(focusSelectionBorder);
                this.repaint();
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
    public void dragOver(DropTargetDragEvent dtde)
    {
        // Repeats the dragEnter test on each move without touching the border, so a flag cleared
        // mid-drag turns the drag into a rejection.
        Object dragged = getDragged(dtde);
        if (dragged instanceof BindingElement)
        {
            if (bModel.isTableType()) {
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
    public void dropActionChanged(DropTargetDragEvent dtde)
    {
        // Any change of drop action clears the table-type flag, so the following dragOver and
        // dragEnter calls reject.
        bModel.setTableType(false);
    }

    /**
     * @see java.awt.dnd.DropTargetListener#dragExit(java.awt.dnd.DropTargetEvent)
     */
    public void dragExit(DropTargetEvent dte)
    {
        // Also called by drop on rejection to undo the dragEnter highlight.
        this.setBorder(noSelectionBorder);
        this.repaint();
    }

    /**
     * @see java.awt.dnd.DropTargetListener#drop(java.awt.dnd.DropTargetDropEvent)
     */
    public void drop(DropTargetDropEvent dtde)
    {
        DataFlavor dunesFlavor = VisualDNDHelper.workflowVisualDataFlavor;
        DataFlavor [] flavors = dtde.getCurrentDataFlavors();
        Transferable tr = dtde.getTransferable();
        Object dragged = null;
        try
        {
            dragged = tr.getTransferData(VisualDNDHelper.workflowVisualDataFlavor);
        }
        catch (UnsupportedFlavorException e1)
        {
            // Unsupported flavor: rejects, clears the flag, restores the border and returns early,
            // skipping the row selection below.
            e1.printStackTrace();
            dtde.rejectDrop();
            bModel.setTableType(false);
            this.dragExit(dtde);
            return;
        }
        catch (IOException e1)
        {
            // On an IOException dragged stays null, so control falls through to the reject branch.
            e1.printStackTrace();
        }
        if (dragged instanceof BindingElement)
        {
            // The drop is accepted before the dialog opens, and dropComplete(true) follows even
            // when the dialog is cancelled or the name is a duplicate.
            dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
            BindingElement newOne = (BindingElement)dragged;
        	Frame frame = UIUtils.getParentFrame(this);
        	// The proposed name is derived from the dragged element's local name, made unique
        	// against workflow names.
        	InOutElementCreator.Result result = InOutElementCreator.chooseElement(
        								frame, this, getNextParameter(newOne.getLocalName()), newOne, "Attribute Name",
										4, false, (IVSOFactoryClient) workflow.getFactory(), true);
            if (result != null) {
				if (!checkDuplicateName(result.name)) {
		            // Type and description come from the dragged element, while name and value
		            // come from the dialog; createBinding true relinks newOne instead of creating
		            // another element.
		            addNewAttribute(newOne, newOne.getType(), result.name, newOne.getDescription(), result.value, true);
			    } else {
	                ComponentBlinker.doBlinking(this.outAttributeModel.getInTable(), _localizator.getResourceString("DUPLICATE_NAME"));
			    }
            }
            dtde.dropComplete(true);
        } else {
            dtde.rejectDrop();
            this.dragExit(dtde);
        }
        // select the binding row once the table has been updated
        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                bModel.getTable().requestFocus();
                bModel.getTable().getSelectionModel().clearSelection();
                bModel.getTable().getSelectionModel().addSelectionInterval(bModel.getRowBE(), bModel.getRowBE());
            }
        });
        // Every path that did not return early clears the flag and the highlight.
        bModel.setTableType(false);
        this.setBorder(noSelectionBorder);
        this.repaint();
    }

    /**
     * @return Returns the workflow.
     */
    public Workflow getWorkflow()
    {
        return workflow;
    }

    /**
     * @param workflow The workflow to set.
     */
    public void setWorkflow(Workflow workflow)
    {
        // Must be set before names are proposed or checked, because those methods dereference it.
        this.workflow = workflow;
    }

    /**
     * @return Returns the task.
     */
    public WorkflowItem getTask()
    {
        return task;
    }

    /**
     * @param task The task to set.
     */
    public void setTask(WorkflowItem task)
    {
        // Needed by addNewBindingElement on the action path.
        this.task = task;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean e) {
        // Only the enabled state of the pane follows the flag.
        this.editable = e;
        if (e) {
            this.setEnabled(true);
        } else {
            this.setEnabled(false);
        }
    }


	/**
	 * Delegate callback for InOutElementCreator: defers to the workflow's
	 * checkDuplicateParameterName with a null first argument, and returns true when no workflow is
	 * set.
	 */
	public boolean isElementNameValid(InOutElementCreator creator, String name) {
	    if (getWorkflow() != null) {
	    	return getWorkflow().checkDuplicateParameterName(null, name);
	    }	
	    return true; // if there is no model, there is no reason to warn
	}

	
}
