/*
 * Makes a scroll pane around the parameter table a drop target for binding elements, and lets an
 * action event add an input parameter, keeping the parameter table, the workflow and the
 * input-binding table consistent. The constructor registers the pane as the listener of its own
 * DropTarget. While an acceptable drag is over the pane, its border switches to a line border, and
 * it switches back on exit or drop. A drop opens the element-creator dialog with the dropped
 * element and rewires that element to the new parameter. An action creates a parameter together
 * with a new binding element added to the task. setWorkflow must precede both paths, and setTask
 * the action path.
 */
package ch.dunes.gui.visualbinding.parameter;

import ch.dunes.gui.ComponentBlinker;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.visualbinding.bindings.InBindingTableModel;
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

/**
 * Drops are accepted only for a BindingElement payload while the binding model's isTableType flag
 * is set; the two Border fields carry the visual feedback.
 */
public class InParameterVisualDropScrollPane extends JScrollPane implements DropTargetListener, ActionListener,
        InOutElementCreatorDelegate
{
    /**
     * Parameter table model: new parameters are appended to its vector, which getNextParameter
     * also locks.
     */
    private InParameterTableModel pModel;

    /**
     * Binding table model: source of the binding vector, the target row getRowBE and the
     * table-type flag.
     */
    private InBindingTableModel bModel;

    /**
     * Not changed anywhere in this class; the action path always passes true to the element
     * creator, and drop passes a literal true instead.
     */
    private boolean m_isInputBinding = true;

    /**
     * workflow contenant les parametres.
     */
    private Workflow workflow;

    /**
     * tache à partir de laquelle le workflow est ouvert ou vide si le workflow
     * principal est ouvert.
     */
    private WorkflowItem task;

    /**
     * booleen indiquant si c'est éditable.
     */
    private boolean editable;

    /**
     * Shown only while an acceptable drag is over the pane.
     */
    private Border focusSelectionBorder;

    /**
     * Default border with the same 2-pixel insets as the 2-pixel line border, so swapping them
     * does not shift the view.
     */
    private Border noSelectionBorder;

    /**
     * Public handle on the drop target created in the constructor; the pane is both its component
     * and its listener.
     */
    public DropTarget target;

    private static Localizator _localizator = new Localizator(InParameterVisualDropScrollPane.class.getClassLoader(),
            "ch/dunes/gui/visualbinding/editor/VisualBinding");

    public InParameterVisualDropScrollPane(InParameterTableModel pModel, InBindingTableModel bModel, Component view)
    {
        super(view);
        this.pModel = pModel;
        this.bModel = bModel;
        // Active from creation, allowing copy or move, with the system default flavor map.
        target = new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE, this, true, SystemFlavorMap.getDefaultFlavorMap());
        initialize();
    }

    public void initialize()
    {
        // Both borders are built once, so drag events only swap these two instances.
        focusSelectionBorder = new LineBorder(UIUtils.dunesBlueSelectionBorder, 2);
        noSelectionBorder = new EmptyBorder(2, 2, 2, 2);
        setBorder(noSelectionBorder);
    }

    /**
     * Returns a name, derived from init, not yet used by any attribute, input
     * or output parameter of the workflow.
     */
    public String getNextParameter(String init)
    {
        // Each retry appends the counter to the unchanged init.
        String base = init;
        String arg = init;
        //we must be nice to the vector.. but is it enough?
        synchronized (pModel.getParameter())
        {
            // Example: init "task" with an output parameter "TASK" and no "task1". The first pass
            // clashes, i becomes 1 and arg "task1"; the second pass is free, so "task1" is
            // returned.
            int i = 0;
            boolean ok = true;
            do // search until a unique name is found
            {
                ok = true;
                // All three checks are case-insensitive, and one clash among attributes, input
                // parameters or output parameters forces another pass.
                Iterator iter = workflow.getAttributes().iterator();
                while (iter.hasNext())
                {
                    Attribute p = (Attribute) iter.next();
                    if (arg.equalsIgnoreCase(p.getName()))
                    {
                        ok = false;
                        break;
                    }
                }
                
                Iterator iter1 = workflow.getParameters().iterator();
                
                while (iter1.hasNext())
                {
                	ScriptModuleParameter p = (ScriptModuleParameter) iter1.next();
                    if (arg.equalsIgnoreCase(p.getName()))
                    {
                        ok = false;
                        break;
                    }
                }
                
                Iterator iter2 = workflow.getOutParameters().iterator();
                
                while (iter2.hasNext())
                {
                	ScriptModuleParameter p = (ScriptModuleParameter) iter2.next();
                    if (arg.equalsIgnoreCase(p.getName()))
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
            }
            while (!ok);
            return arg;
        }
    }

    /**
     * Returns a binding name not yet used in the binding table.
     */
    private String getNextBinding(String init)
    {
        // The first candidate is init unchanged, but every retry is "param" plus the counter,
        // whatever init was.
        String base = "param";
        String arg = init;
        //we must be nice to the vector.. but is it enough?
        synchronized (bModel.getParameter())
        {
            int i = 0;
            boolean ok = true;
            do // search until a unique name is found
            {
                ok = true;
                // Only the names of the binding table's own elements are compared.
                Iterator iter = bModel.getParameter().iterator();
                while (iter.hasNext())
                {
                    BindingElement param = (BindingElement) iter.next();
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
            }
            while (!ok);
            return arg;
        }
    }

    public void actionPerformed(ActionEvent e)
    {
        // The focused window owns the dialog, and the default name is built from "param" and made
        // unique.
        Window win = FocusManager.getCurrentManager().getFocusedWindow();
        String name = "param";
        String title = null;
        InOutElementCreator.Result result = InOutElementCreator.chooseElement(win, this, getNextParameter(name), null,
                title, 2, m_isInputBinding, (IVSOFactoryClient) workflow.getFactory());

        if (result != null)
        {
            // Rechecked because the name typed in the dialog may differ from the suggestion; on a
            // clash only the parameter table blinks.
            if (!checkDuplicateName(result.name))
            {
                // There is no dropped element, so createBinding is false and a new binding element
                // is created.
                addNewParameter(null, result.type, result.name, result.description, false);
            }
            else
            {
                ComponentBlinker.doBlinking(pModel.getTable(), _localizator.getResourceString("DUPLICATE_NAME"));
            }
        }
    }

    /**
     * Ajoute un nouveau parametre.
     * 
     * @param newOne binding element depose, mis a jour si createBinding.
     * @param type classe Java du parametre.
     * @param name nom du parametre.
     * @param description description du parametre.
     * @param createBinding la methode doit mettre a jour le binding depose au
     *            lieu d'en creer un nouveau.
     */
    public ScriptModuleParameter addNewParameter(BindingElement newOne, String type, String name, String description,
            boolean createBinding)
    {
        ScriptModuleParameter param = new ScriptModuleParameter(0, name, type);
        param.setDescription(description);

        // Changes the model's vector in place and hands it back, refreshes the table, registers
        // the parameter on the workflow, then notifies parameter listeners.
        Vector paramV = pModel.getParameter();
        paramV.add(param);
        pModel.setParameter(paramV);
        pModel.fireTableDataChanged();
        WorkflowVariablesHelper.addInputParameterToWrofklow(workflow, param);
        pModel.fireParameterAdded(param);

        // transform the parameter to a binding variable
        BindingVariable bv = BindingVariable.createInputParameterBinding(param);

        // The drop path needs a non-null newOne. It leaves the binding vector and is reinserted
        // only when bv is non-null, after taking its export name, not-bound flag and type from bv.
        if (createBinding)
        {
            Vector v = bModel.getParameter();
            v.remove(newOne); // remove the dropped element

            if (bv != null)
            {
                // Unbound variables get a null export name and the not-bound flag; bound ones are
                // exported under the variable's name.
                if (bv.isExplicitlyNotBound())
                {
                    newOne.setExportName(null);
                    newOne.setExplicitlyNotBound(true);
                }
                else
                {
                    newOne.setExplicitlyNotBound(false);
                    newOne.setExportName(bv.getName());
                }
                newOne.setType(bv.getType());
                // insertElementAt places the element at the model's current row and shifts later
                // rows down.
                v.insertElementAt(newOne, bModel.getRowBE());
                bModel.setParameter(v);
            }
            bModel.fireTableDataChanged();
        }
        else
        {
            // Action path: a new binding element is exported under the variable's name, with its
            // other name made unique by getNextBinding.
            if (bv != null)
            {
                addNewBindingElement(bv.getType(), getNextBinding(bv.getName()), bv.getName(), bv.getDescription());
            }
        }

        return param;
    }

    /**
     * ajout du binding element.
     */
    private void addNewBindingElement(String type, String lName, String name, String description)
    {
        // Appended both to the table vector and to the task's input bindings; task is dereferenced
        // directly, so setTask must have been called.
        Vector v = bModel.getParameter();
        BindingElement newOne = new BindingElement(lName, name, type);
        newOne.setDescription(description);
        v.add(newOne);
        task.addInBinding(newOne);
        bModel.setParameter(v);
        bModel.fireTableDataChanged();
        bModel.fireBindingAdded(newOne);
    }

    /**
     * Returns true on the first case-insensitive hit, scanning attributes, then input parameters,
     * then output parameters. A null argument yields false.
     */
    public boolean checkDuplicateName(String string)
    {
        //input
        Iterator iter = workflow.getAttributes().iterator();
        while (iter.hasNext())
        {
            Attribute p = (Attribute) iter.next();
            if (p.getName().equalsIgnoreCase(string))
            {
                return true;
            }
        }
        
        //parameters
        Iterator iter1 = workflow.getParameters().iterator();
        
        while (iter1.hasNext())
        {
        	ScriptModuleParameter p = (ScriptModuleParameter) iter1.next();
            if (p.getName().equalsIgnoreCase(string))
            {
                return true;
            }
        }
        
        //output
        Iterator iter2 = workflow.getOutParameters().iterator();
        
        while (iter2.hasNext())
        {
        	ScriptModuleParameter p = (ScriptModuleParameter) iter2.next();
            if (p.getName().equalsIgnoreCase(string))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when the flavor is missing or reading fails; the stack trace is printed and
     * callers reject the drag.
     */
    private Object getDragged(DropTargetDragEvent dtde)
    {
        DataFlavor dunesFlavor = VisualDNDHelper.workflowVisualDataFlavor;
        dtde.getCurrentDataFlavors();
        Transferable tr = dtde.getTransferable();
        Object dragged = null;
        try
        {
            dragged = tr.getTransferData(VisualDNDHelper.workflowVisualDataFlavor);
        }
        catch (UnsupportedFlavorException e1)
        {
            // this can happen here
            e1.printStackTrace();
        }
        catch (IOException e1)
        {
            e1.printStackTrace();
        }
        return dragged;
    }

    /**
     * Highlights only when accepting; a rejected drag leaves the border as it was.
     */
    public void dragEnter(DropTargetDragEvent dtde)
    {
        Object dragged = getDragged(dtde);
        if (dragged instanceof BindingElement)
        {
            if (bModel.isTableType())
            {
                dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
                setBorder(focusSelectionBorder);
                repaint();
            }
            else
            {
                dtde.rejectDrag();
            }
        }
        else
        {
            dtde.rejectDrag();
        }
    }

    /**
     * Re-evaluated on every motion event, so a table-type flag cleared mid-drag leads to rejection
     * here.
     */
    public void dragOver(DropTargetDragEvent dtde)
    {
        Object dragged = getDragged(dtde);
        if (dragged instanceof BindingElement)
        {
            if (bModel.isTableType())
            {
                dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
            }
            else
            {
                dtde.rejectDrag();
            }
        }
        else
        {
            dtde.rejectDrag();
        }
    }

    /**
     * Clearing the flag makes later dragOver calls of this gesture reject unless it is set again.
     */
    public void dropActionChanged(DropTargetDragEvent dtde)
    {
        bModel.setTableType(false);
    }

    /**
     * Restores the plain border; drop also calls this when it refuses the payload.
     */
    public void dragExit(DropTargetEvent dte)
    {
        setBorder(noSelectionBorder);
        repaint();
    }

    public void drop(DropTargetDropEvent dtde)
    {
        DataFlavor dunesFlavor = VisualDNDHelper.workflowVisualDataFlavor;
        dtde.getCurrentDataFlavors();
        Transferable tr = dtde.getTransferable();
        Object dragged = null;
        try
        {
            dragged = tr.getTransferData(VisualDNDHelper.workflowVisualDataFlavor);

        }
        catch (UnsupportedFlavorException e1)
        {
            // Can happen here as the drop could have appeared even when
            // not over the table !
            e1.printStackTrace();
            // Rejects the drop and resets the table-type flag and border before returning.
            dtde.rejectDrop();
            bModel.setTableType(false);
            dragExit(dtde);
            return;
        }
        catch (IOException e1)
        {
            // dragged stays null after an IOException, so control reaches the reject branch.
            e1.printStackTrace();
        }

        if (dragged instanceof BindingElement)
        {
            dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);

            BindingElement newOne = (BindingElement) dragged;

            java.awt.Frame frame = UIUtils.getParentFrame(this);
            // Unlike the action path, the dialog receives the dropped element, the title
            // "Parameter Name" and a trailing true. The suggested name derives from the element's
            // local name.
            InOutElementCreator.Result result = InOutElementCreator.chooseElement(frame, this,
                    getNextParameter(newOne.getLocalName()), newOne, "Parameter Name", 2, true,
                    (IVSOFactoryClient) workflow.getFactory(), true);

            // done is true only if a parameter was added; a cancelled dialog (null result) or a
            // clash reports the drop incomplete.
            boolean done = false;
            if (result != null)
            {
                if (!checkDuplicateName(result.name))
                {
                    // Only the name comes from the dialog result; type and description are taken
                    // from the dropped element.
                    addNewParameter(newOne, newOne.getType(), result.name, newOne.getDescription(), true);
                    done = true;
                }
                else
                {
                    ComponentBlinker.doBlinking(pModel.getTable(), _localizator.getResourceString("DUPLICATE_NAME"));
                }
            }
            dtde.dropComplete(done);
        }
        else
        {
            dtde.rejectDrop();
            // reset the drop highlight
            dragExit(dtde);
        }
        // Queued on the event thread to run after this handler, selecting row getRowBE in the
        // binding table. The early return above skips it.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                bModel.getTable().requestFocus();
                bModel.getTable().getSelectionModel().clearSelection();
                bModel.getTable().getSelectionModel().addSelectionInterval(bModel.getRowBE(), bModel.getRowBE());
            }
        });
        // Cleared after every drop that gets this far, accepted or not, and the border is reset as
        // well.
        bModel.setTableType(false);

        setBorder(noSelectionBorder);
        repaint();
    }

    public Workflow getWorkflow()
    {
        return workflow;
    }

    public void setWorkflow(Workflow workflow)
    {
        this.workflow = workflow;
    }

    public WorkflowItem getTask()
    {
        return task;
    }

    public void setTask(WorkflowItem task)
    {
        this.task = task;
    }

    public boolean isEditable()
    {
        return editable;
    }

    /**
     * Only toggles the enabled state; editable is otherwise just stored.
     */
    public void setEditable(boolean e)
    {
        editable = e;
        if (e)
        {
            setEnabled(true);
        }
        else
        {
            setEnabled(false);
        }
    }

    /* (non-Javadoc)
     * @see ch.dunes.gui.workflow.editor.InOutElementCreatorDelegate#isElementNameValid(ch.dunes.gui.workflow.editor.InOutElementCreator, java.lang.String)
     */
    public boolean isElementNameValid(InOutElementCreator creator, String name)
    {
        // Any name is valid while no workflow is set; otherwise the result of the workflow's
        // checkDuplicateParameterName is returned directly.
        if (getWorkflow() != null)
            return getWorkflow().checkDuplicateParameterName(null /* no ScriptModuleParameter */, name);
        return true;
    }
}
