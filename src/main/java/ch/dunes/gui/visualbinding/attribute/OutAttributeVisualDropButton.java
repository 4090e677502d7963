/*
 * A button that adds workflow attributes in two ways: a creation dialog when it is clicked, or a
 * dialog for a binding element dropped on it. Each new Attribute is appended to the list shared by
 * the out and in attribute table models, registered with the workflow, and announced to the visual
 * listeners. It then gets an out binding. On a drop, the dropped element is rebound and moved to
 * the binding model's current row. On a click, a new binding element is added to the task.
 * Candidate names are made unique, ignoring case, against the workflow's attributes, parameters
 * and out parameters by appending a counter. setWorkflow must be called before the click and drop
 * paths, and setTask before the click path, because those paths use the fields without null
 * checks.
 */
package ch.dunes.gui.visualbinding.attribute;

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

public class OutAttributeVisualDropButton extends AbstractDropButton implements ActionListener, InOutElementCreatorDelegate {

    private OutAttributeTableModel outAttributeModel;

    private InAttributeTableModel inAttributeModel;

    private OutBindingTableModel bModel;

    private boolean m_isInputBinding = false;

    private Workflow workflow;

    private WorkflowItem task;

    private boolean editable;

    private static Localizator _localizator = new Localizator(OutAttributeVisualDropButton.class.getClassLoader(), "ch/dunes/gui/visualbinding/editor/VisualBinding");

    public OutAttributeVisualDropButton(InAttributeTableModel inAttributeModel, OutAttributeTableModel outAttributeModel, OutBindingTableModel bModel) {
        this.outAttributeModel = outAttributeModel;
        this.inAttributeModel = inAttributeModel;
        this.bModel = bModel;
        this.initialize();
    }

    public void initialize() {

    }

    /**
     * Tries init, then init1, init2 and so on until no workflow attribute, parameter or out
     * parameter matches, ignoring case. For example, with "att" and "ATT1" taken, "att" clashes,
     * "att1" clashes, and "att2" is returned.
     */
    private String getNextParameter(String init) {
        String base = init;
        String arg = init;
        synchronized (outAttributeModel.getParameter()) {
            int i = 0;
            boolean ok = true;
            do {
                ok = true;
                Iterator iter = workflow.getAttributes().iterator();
                while (iter.hasNext()) {
                    Attribute p = (Attribute) iter.next();
                    if (arg.equalsIgnoreCase(p.getName())) {
                        ok = false;
                        break;
                    }
                }
                iter = workflow.getParameters().iterator();
                while (iter.hasNext()) {
                    ScriptModuleParameter p = (ScriptModuleParameter) iter.next();
                    if (arg.equalsIgnoreCase(p.getName())) {
                        ok = false;
                        break;
                    }
                }
                iter = workflow.getOutParameters().iterator();
                while (iter.hasNext()) {
                    ScriptModuleParameter p = (ScriptModuleParameter) iter.next();
                    if (arg.equalsIgnoreCase(p.getName())) {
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
     * Uses the same counter scheme as getNextParameter, but checks only the names of the binding
     * elements in the out binding model.
     */
    private String getNextBinding(String init) {
        String base = init;
        String arg = init;
        synchronized (bModel.getParameter()) {
            int i = 0;
            boolean ok = true;
            do {
                ok = true;
                Iterator iter = bModel.getParameter().iterator();
                while (iter.hasNext()) {
                    BindingElement param = (BindingElement) iter.next();
                    if (arg.equalsIgnoreCase(param.getName())) {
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

    public void actionPerformed(ActionEvent e) {

        // The focused window owns the dialog; a name is proposed from "att", and the other
        // arguments are passed as they stand.
        Window win = FocusManager.getCurrentManager().getFocusedWindow();
        String name = "att";
        String title = null;

        InOutElementCreator.Result result = InOutElementCreator.chooseElement(win, this, getNextParameter(name), null, title, 4, m_isInputBinding, (IVSOFactoryClient) workflow.getFactory());

        // A null result adds nothing; a name the workflow already holds adds nothing and blinks
        // the attribute table with a localized message.
        if (result != null) {
            if (!checkDuplicateName(result.name)) {
                addNewAttribute(null, result.type, result.name, result.description, result.value, false);
            } else {
                ComponentBlinker.doBlinking(outAttributeModel.getInTable(), _localizator.getResourceString("DUPLICATE_NAME"));

            }
        }
    }

    /**
     * createBinding is true only on the drop path, where newOne is the dropped element; the click
     * path passes null and false.
     */
    private Attribute addNewAttribute(BindingElement newOne, String type, String name, String description, String value, boolean createBinding) {
        Attribute param = null;

        param = new Attribute(name, type);
        param.setDescription(description);
        param.setValueAsString(value);

        // The out and in models get the same vector, so both tables show one list that contains
        // the new attribute.
        Vector paramV = outAttributeModel.getParameter();
        paramV.add(param);
        outAttributeModel.setParameter(paramV);
        outAttributeModel.fireTableDataChanged();

        inAttributeModel.setParameter(paramV);
        inAttributeModel.fireTableDataChanged();

        WorkflowVariablesHelper.addAttributeToWorkflow(workflow, param);

        //add binding for others
        outAttributeModel.fireAttributeAdded(param);
        // bv describes the binding derived from the new attribute; when it is null, the click path
        // adds no binding element.
        BindingVariable bv = BindingVariable.createPAttributeBinding(param);

        if (createBinding) {
            Vector v = bModel.getParameter();
            // The dropped element is taken out of its old position and reinserted at
            // bModel.getRowBE(), the row later selected after the drop.
            v.remove(newOne);
            if (bv != null) {
                // An attribute binding marked explicitly not bound clears the export name;
                // otherwise the element exports under bv's name.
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
        } else if (bv != null) {
            // The new element's local name is made unique among existing bindings, while its
            // export name stays bv's name.
            addNewBindingElement(bv.getType(), getNextBinding(bv.getName()), bv.getName(), bv.getDescription());
        }
        return param;
    }

    private void addNewBindingElement(String type, String lName, String name, String description) {
        //add for others too.
        Vector v = bModel.getParameter();
        // The element is added both to the table's list and to the task's out bindings, and then
        // the binding-added event is fired.
        BindingElement newOne = new BindingElement(lName, name, type);
        newOne.setDescription(description);
        v.add(newOne);
        task.addOutBinding(newOne);
        bModel.setParameter(v);
        bModel.fireTableDataChanged();
        bModel.fireBindingAdded(newOne);
    }

    /**
     * Returns true on the first match, ignoring case, against the same three name sets that
     * getNextParameter avoids. A name proposed there passes unless the user changes it.
     */
    private boolean checkDuplicateName(String string) {
        Iterator iter = workflow.getAttributes().iterator();
        while (iter.hasNext()) {
            Attribute p = (Attribute) iter.next();
            if (p.getName().equalsIgnoreCase(string))
                return true;
        }
        iter = workflow.getParameters().iterator();
        while (iter.hasNext()) {
            ScriptModuleParameter p = (ScriptModuleParameter) iter.next();
            if (p.getName().equalsIgnoreCase(string))
                return true;
        }
        iter = workflow.getOutParameters().iterator();
        while (iter.hasNext()) {
            ScriptModuleParameter p = (ScriptModuleParameter) iter.next();
            if (p.getName().equalsIgnoreCase(string))
                return true;
        }

        return false;
    }

    /**
     * Reads the transferable in the workflow visual flavor; a failure leaves null, and the drag
     * handlers reject a null.
     */
    private Object getDragged(DropTargetDragEvent dtde) {
        DataFlavor dunesFlavor = VisualDNDHelper.workflowVisualDataFlavor;

        DataFlavor[] flavors = dtde.getCurrentDataFlavors();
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
     * Only a BindingElement is accepted, and only while the binding model reports table type; the
     * status flag is set to match the outcome.
     */
    public void dragEnter(DropTargetDragEvent dtde) {

        Object dragged = getDragged(dtde);

        if (dragged instanceof BindingElement) {
            if (bModel.isTableType()) {
                dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
                setStatut(true);
            } else {
                dtde.rejectDrag();
                setStatut(false);
            }
        } else {
            dtde.rejectDrag();
        }
    }

    public void dragOver(DropTargetDragEvent dtde) {

        Object dragged = getDragged(dtde);

        if (dragged instanceof BindingElement) {
            if (bModel.isTableType())
                dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
            else
                dtde.rejectDrag();
        } else {
            dtde.rejectDrag();
        }
    }

    public void dropActionChanged(DropTargetDragEvent dtde) {
        // Clearing table type means later dragOver calls reject BindingElements until the flag is
        // set again.
        bModel.setTableType(false);
    }

    public void dragExit(DropTargetEvent dte) {
        setStatut(false);
    }

    public void drop(DropTargetDropEvent dtde) {
        DataFlavor dunesFlavor = VisualDNDHelper.workflowVisualDataFlavor;

        DataFlavor[] flavors = dtde.getCurrentDataFlavors();
        Transferable tr = dtde.getTransferable();
        Object dragged = null;
        try {
            // An unsupported flavor rejects the drop at once. On
            // IOException, dragged stays null and the drop is rejected below.
            dragged = tr.getTransferData(VisualDNDHelper.workflowVisualDataFlavor);
        } catch (UnsupportedFlavorException e1) {
            e1.printStackTrace();
            dtde.rejectDrop();
            bModel.setTableType(false);
            this.dragExit(dtde);
            return;
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        // An accepted drop asks for an attribute name, prefilled with a unique name based on the
        // element's local name. Cancelling adds nothing, but the drop is still marked complete.
        if (dragged instanceof BindingElement) {
            dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
            BindingElement newOne = (BindingElement) dragged;
            Frame frame = UIUtils.getParentFrame(this);
            final String paramName = StringChooser.chooseString(frame, "Choose the attribute name", "Name", getNextParameter(newOne.getLocalName()));
            if (paramName != null) {
                if (!checkDuplicateName(paramName)) {
                    addNewAttribute(newOne, newOne.getType(), paramName, newOne.getDescription(), null, true);
                } else {
                    ComponentBlinker.doBlinking(outAttributeModel.getInTable(), _localizator.getResourceString("DUPLICATE_NAME"));
                }
            }
            dtde.dropComplete(true);
        } else {
            dtde.rejectDrop();
            this.dragExit(dtde);
        }

        // Deferred until after the current event, so the binding table gets focus and selects the
        // row at getRowBE() once the drop handling has finished.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                bModel.getTable().requestFocus();
                bModel.getTable().getSelectionModel().clearSelection();
                bModel.getTable().getSelectionModel().addSelectionInterval(bModel.getRowBE(), bModel.getRowBE());
            }
        });

        // Every drop that gets past the transfer read ends here, so table type and status are
        // reset whether the drop was accepted or rejected.
        bModel.setTableType(false);
        this.setStatut(false);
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

    public void setEditable(boolean e) {
        editable = e;
        // The button is enabled exactly when it is editable.
        if (e)
            this.setEnabled(true);
        else
            this.setEnabled(false);
    }

    public boolean isElementNameValid(InOutElementCreator creator, String name) {
        // Returns the workflow's checkDuplicateParameterName result for the name; with no workflow
        // set, any name is accepted.
        if (this.getWorkflow() != null) {
            return this.getWorkflow().checkDuplicateParameterName(null, name);
        }
        return true;
    }
}
