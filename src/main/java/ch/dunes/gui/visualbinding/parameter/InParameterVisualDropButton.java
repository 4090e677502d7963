/*
 * Lets the user add a workflow input parameter, either by clicking this button or by dropping a
 * binding element onto it, and keeps the parameter table, the workflow and the input-binding table
 * in step. A click opens the element-creator dialog and, when the chosen name is free, adds the
 * parameter plus a fresh binding element registered on the task. A drop only asks for a name and
 * rewires the dropped binding element to the new parameter at the binding model's current row.
 * Both paths propose a name with getNextParameter and recheck it with checkDuplicateName before
 * calling addNewParameter. setWorkflow must be called before either path, and setTask before a
 * click, because both fields are dereferenced without null checks.
 */
package ch.dunes.gui.visualbinding.parameter;

import ch.dunes.gui.ComponentBlinker;
import ch.dunes.gui.StringChooser;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.visualbinding.bindings.InBindingTableModel;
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
 * Drag events arrive through the listener methods below, and dropped data is accepted only as a
 * BindingElement, only while the binding model reports isTableType.
 */
public class InParameterVisualDropButton extends AbstractDropButton implements ActionListener, InOutElementCreatorDelegate
{
    /**
     * Parameter table model: each new parameter is appended to its vector, and getNextParameter
     * locks that same vector.
     */
    private InParameterTableModel pModel;

    /**
     * Binding table model: supplies the binding vector, the insertion row getRowBE and the
     * isTableType flag that gates dragging.
     */
    private InBindingTableModel bModel;

    /**
     * Never reassigned in this class, so the element creator is always opened with true.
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
     * Resource bundle used only for the DUPLICATE_NAME message shown when a chosen name clashes.
     */
    private static Localizator _localizator = new Localizator(
            InParameterVisualDropButton.class.getClassLoader(), "ch/dunes/gui/visualbinding/editor/VisualBinding");

    public InParameterVisualDropButton(InParameterTableModel pModel, InBindingTableModel bModel)
    {
        this.pModel = pModel;
        this.bModel = bModel;
        initialize();
    }

    /**
     * Empty in this class, although the constructor still calls it after storing both models.
     */
    public void initialize()
    {
    }

    /**
     * Returns a name, derived from init, not yet used by any attribute, input
     * or output parameter of the workflow.
     */
    private String getNextParameter(String init)
    {
        // Retries append the counter to the unchanged init, so each candidate is init followed by
        // a number starting at 1.
        String base = init;
        String arg = init;
        //we must be nice to the vector.. but is it enough?
        synchronized (pModel.getParameter())
        {
            // The counter is incremented before it is used, so the first retry is init + 1.
            // Example: init "param" with an attribute "Param" and a parameter "param1" tries
            // "param" (clash), then "param1" (clash), and returns "param2".
            int i = 0;
            boolean ok = true;
            do // search until a unique name is found
            {
                ok = true;
                // Comparison is case-insensitive, so "Param" blocks "param". A clash in the
                // attributes, input parameters or output parameters forces another pass.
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
        // Retries use the fixed prefix "param", not init: if init "vm" is taken and "param1" is
        // free, the result is "param1".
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
                // Only names already in the binding table count here; workflow attributes and
                // parameters are not checked.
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
        // The dialog is owned by whichever window currently has focus.
        Window win = FocusManager.getCurrentManager().getFocusedWindow();
        String name = "param";
        String title = null;
        // The suggestion is unique when offered, but the user can type any name in the dialog,
        // hence the recheck below.
        InOutElementCreator.Result result = InOutElementCreator.chooseElement(win, this, getNextParameter(name), null,
                title, 2, m_isInputBinding, (IVSOFactoryClient) workflow.getFactory());

        if (result != null)
        {
            // On a clash nothing is added; the parameter table blinks with the localized
            // DUPLICATE_NAME message instead.
            if (!checkDuplicateName(result.name))
            {
                // null and false: there is no dropped element, so a new binding element is created
                // instead of an existing one being updated.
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
    private ScriptModuleParameter addNewParameter(BindingElement newOne, String type, String name, String description,
            boolean createBinding)
    {
        ScriptModuleParameter param = new ScriptModuleParameter(0, name, type);
        param.setDescription(description);

        // The model's own vector is changed in place and set back, followed by a full table
        // refresh.
        Vector paramV = pModel.getParameter();
        paramV.add(param);
        pModel.setParameter(paramV);
        pModel.fireTableDataChanged();
        // Registers the parameter on the workflow, so later getNextParameter and
        // checkDuplicateName calls see its name.
        WorkflowVariablesHelper.addInputParameterToWrofklow(workflow, param);
        pModel.fireParameterAdded(param);

        // transform the parameter to a binding variable
        BindingVariable bv = BindingVariable.createInputParameterBinding(param);

        // Drop path, where newOne must be non-null. The element is taken out of the binding vector
        // and, when bv exists, put back at row getRowBE with its export settings pointing at the
        // new parameter, which moves it to that row.
        if (createBinding)
        {
            Vector v = bModel.getParameter();
            v.remove(newOne); // remove the dropped element

            if (bv != null)
            {
                // An explicitly unbound variable clears the export name; otherwise the export name
                // becomes the variable's name. In both cases the type follows the variable.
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
                v.insertElementAt(newOne, bModel.getRowBE());
                bModel.setParameter(v);
            }
            bModel.fireTableDataChanged();
        }
        else
        {
            // Click path: a new binding element is exported under the variable's name, with its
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
        // Adds the element both to the binding model's vector and to the task's input bindings.
        // task is dereferenced directly, so setTask must have been called.
        Vector v = bModel.getParameter();
        BindingElement newOne = new BindingElement(lName, name, type);
        newOne.setDescription(description);
        v.add(newOne);
        task.addInBinding(newOne);
        bModel.setParameter(v);
        bModel.fireTableDataChanged();
        // Binding listeners are notified only after the table refresh.
        bModel.fireBindingAdded(newOne);
    }

    /**
     * Returns true on the first case-insensitive match among attributes, input parameters and
     * output parameters. A null argument never matches, because equalsIgnoreCase returns false for
     * null.
     */
    private boolean checkDuplicateName(String string)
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
        //parameter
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
     * Returns null, after printing the stack trace, when the transferable lacks the workflow
     * visual flavor or reading it fails; callers then reject the drag.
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
     * Accepts only a BindingElement while bModel.isTableType() holds, and passes the outcome to
     * setStatut. Any other payload is rejected without calling setStatut.
     */
    public void dragEnter(DropTargetDragEvent dtde)
    {
        Object dragged = getDragged(dtde);
        if (dragged instanceof BindingElement)
        {
            if (bModel.isTableType())
            {
                dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
                setStatut(true);
            }
            else
            {
                dtde.rejectDrag();
                setStatut(false);
            }
        }
        else
        {
            dtde.rejectDrag();
        }
    }

    /**
     * Repeats the same test on every motion event, so if the table-type flag is cleared mid-drag,
     * later events are rejected.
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
     * Any change of drop action clears the flag, so later dragOver calls reject unless something
     * sets it again.
     */
    public void dropActionChanged(DropTargetDragEvent dtde)
    {
        bModel.setTableType(false);
    }

    /**
     * Also called from drop to reset the state when a drop is refused.
     */
    public void dragExit(DropTargetEvent dte)
    {
        setStatut(false);
    }

    /**
     * getDragged accepts only drag events, so the payload of a drop is read here directly.
     */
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
            // Unsupported flavor: refuse the drop, clear the flag and reset the highlight, then
            // return early. The early return also skips the deferred row selection below.
            dtde.rejectDrop();
            bModel.setTableType(false);
            dragExit(dtde);
            return;
        }
        catch (IOException e1)
        {
            // After an IOException, dragged stays null, so the drop falls through to the reject
            // branch.
            e1.printStackTrace();
        }

        if (dragged instanceof BindingElement)
        {
            dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);

            BindingElement newOne = (BindingElement) dragged;
            boolean completed = false;

            java.awt.Frame frame = UIUtils.getParentFrame(this);
            // The suggestion starts from the dropped element's local name, made unique. A null
            // answer means the prompt was cancelled, and the drop is reported incomplete.
            String paramName = StringChooser.chooseString(frame, "Choose the parameter name", "Name",
                    getNextParameter(newOne.getLocalName()));

            if (paramName != null)
            {
                if (!checkDuplicateName(paramName))
                {
                    // Passes the dropped element itself with createBinding true, so it is rewired
                    // rather than duplicated. Its type and description are reused for the
                    // parameter.
                    addNewParameter(newOne, newOne.getType(), paramName, newOne.getDescription(), true);
                    completed = true;

                }
                else
                {
                    ComponentBlinker.doBlinking(pModel.getTable(), _localizator.getResourceString("DUPLICATE_NAME"));
                }
            }
            // completed is true only when a parameter was actually added.
            dtde.dropComplete(completed);
        }
        else
        {
            dtde.rejectDrop();
            // reset the drop highlight
            dragExit(dtde);
        }
        // Deferred to the event queue, so row getRowBE in the binding table is selected and
        // focused after this drop handler returns.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                bModel.getTable().requestFocus();
                bModel.getTable().getSelectionModel().clearSelection();
                bModel.getTable().getSelectionModel().addSelectionInterval(bModel.getRowBE(), bModel.getRowBE());
            }
        });
        // Runs for every drop, so the next drag starts with the flag cleared.
        bModel.setTableType(false);
        setStatut(false);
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
     * The enabled state follows the flag; editable itself is only stored and returned.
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
        // Any name passes while no workflow is set; otherwise the result of the workflow's
        // checkDuplicateParameterName is returned as it is.
        if (getWorkflow() != null)
            return getWorkflow().checkDuplicateParameterName(null /* no ScriptModuleParameter */, name);
        return true;
    }

}
