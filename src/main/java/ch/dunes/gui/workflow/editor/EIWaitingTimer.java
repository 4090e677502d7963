/*
 * Edits a waiting-timer workflow item in three tabs: general fields (name, target button,
 * description), an input binding editor, and the exception tab inherited from EditorItem.
 * updateField loads the edited WorkflowItemWaitingTimer into the widgets, and updateObject copies
 * the name, description, in-binding and exception binding name back, so the two methods change
 * together. The same object serves as delegate for its BindingMapEditor and for a presentation
 * view. It answers workflow, factory and variable questions through the edited item's workflow, so
 * those calls need an item to be under edit.
 */
package ch.dunes.gui.workflow.editor;

import ch.dunes.gui.ControllerHelper;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.plaf.VMOLightPanelUI;
import ch.dunes.gui.presentation.editor.PresentationView;
import ch.dunes.gui.presentation.editor.PresentationViewDelegate;
import ch.dunes.model.Attribute;
import ch.dunes.model.IParameter;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.workflow.BindingElement;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.model.workflow.WorkflowItemEnd;
import ch.dunes.model.workflow.WorkflowItemInput;
import ch.dunes.model.workflow.WorkflowItemWaitingTimer;
import ch.dunes.vso.plaf.VSOUIUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.JSeparator;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class EIWaitingTimer extends EditorItem implements BindingMapEditorDelegate, PresentationViewDelegate
{
    private static final long serialVersionUID = 1L;

    private javax.swing.JTabbedPane tabbedPane;

    private javax.swing.JTextField tfName;

    private javax.swing.JTextArea taDescription;

    /**
     * Displays and navigates to the item that follows the timer; its label and enabled state are
     * set only in updateField.
     */
    private javax.swing.JButton targetButon;
    
    /**
     * Assigned by createInputTab inside initizlize; the listener and every method below
     * dereference it.
     */
    private BindingMapEditor inBindingEditor;

    @Override
    protected void initizlize()
    {
        super.initizlize();
        tabbedPane = VSOUIUtils.getTabbedPane();
        tabbedPane.add(getResourceString("TASK_GENERAL_TAB"), createGeneralTab());
        tabbedPane.add(getResourceString("INPUT_SECURITY_TAB"), createInputTab());
        tabbedPane.add(getResourceString("TAB_EXCEPTION"), createExceptionTab());
        // Added only after createInputTab has assigned inBindingEditor, which this listener uses;
        // each tab switch ends editing in the binding editor.
        tabbedPane.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                inBindingEditor.endEdition();
            }

        });
        add(tabbedPane);
    }

    public Dimension getMinimumSize()
    {
        // The minimum comes from the tabbed pane's layout manager, so it tracks what the tabs
        // themselves need.
        return tabbedPane.getLayout().minimumLayoutSize(tabbedPane);
    }

    // ////////////////////////////////////////////////////////////////
    // ////////////////// GENERAL TAB FUNCTIONS //////////////////
    // ////////////////////////////////////////////////////////////////
    private JComponent createGeneralTab()
    {
        javax.swing.JPanel centerPanel = new javax.swing.JPanel();
        centerPanel.setOpaque(true);
        centerPanel.setUI(new VMOLightPanelUI());
        GridBagConstraints c = new GridBagConstraints();
        GridBagLayout layout = new GridBagLayout();
        centerPanel.setLayout(layout);
        c.fill = GridBagConstraints.HORIZONTAL;
        // Row counter for the GridBag: each helper call reads it and then increments it, placing
        // name, target and description in rows 0, 1 and 2.
        int pos = 0;

        c.insets = new Insets(4, 2, 4, 2);

        // Name
        c.weighty = 0;
        tfName = ControllerHelper.createTextField(centerPanel, pos++, getResourceString("NAME_FIELD"), layout, c, null);
        registerComponentEdition(tfName);

        // Target
        targetButon = ControllerHelper.createActionButton(centerPanel, pos++, getResourceString("TARGET_FIELD"), layout, c, null);
        // The command string set here must match the one checked in actionPerformed, which handles
        // the click.
        targetButon.addActionListener(this);
        targetButon.setActionCommand("cmd.navigate.outName");
        
        
        // Description
        taDescription = ControllerHelper.createTextArea(centerPanel, pos++, getResourceString("DESCRIPTION"), layout, c, null);
        registerComponentEdition(taDescription);

        // Separator
        JSeparator lower = new JSeparator();
        // Row 3 holds the separator with weighty 1 and a span of four columns; it takes up the
        // leftover height so the fields stay at the top, and fill NONE keeps it at its preferred
        // size.
        c.weightx = 1;
        c.gridx = 0;
        c.gridwidth = 4;
        c.fill = GridBagConstraints.NONE;
        c.weighty = 1;
        c.gridy = pos++;
        layout.setConstraints(lower, c);
        centerPanel.add(lower);

        return centerPanel;
    }

    private JComponent createInputTab()
    {
        javax.swing.JPanel panel = new javax.swing.JPanel(new BorderLayout());
        panel.setUI(new VMOLightPanelUI());
        // This editor is passed in as the delegate, so the binding editor calls back into the
        // delegate methods defined below.
        inBindingEditor = new BindingMapEditor(this, true);
        panel.add(inBindingEditor);
        return panel;
    }

    public void setEditable(boolean b)
    {
        super.setEditable(b);
        // Only the name and description follow the editable flag; the target button's state
        // depends on whether an out item exists.
        UIUtils.setComponentState(tfName, b);
        UIUtils.setComponentState(taDescription, b);
        inBindingEditor.setEditable(b);
    }

    public void updateField()
    {
        // The cast fixes the edited object's type to WorkflowItemWaitingTimer.
        WorkflowItemWaitingTimer wiInput = (WorkflowItemWaitingTimer) this.getEditedObject();
        if (wiInput != null)
        {

            tfName.setText(wiInput.getDisplayName());
            taDescription.setText(wiInput.getDescription());
            if(wiInput.getOutItem()!=null)
            {
                // End items get a fixed label: end mode 0 shows END_WORKFLOW, and any other mode
                // shows END_WORKFLOW_EXCEPTION; other items show their display name.
                if(wiInput.getOutItem() instanceof WorkflowItemEnd)
                {
                    if( ((WorkflowItemEnd) wiInput.getOutItem()).getEndMode() == 0)
                                        {
                        targetButon.setText(getResourceString("END_WORKFLOW"));
                    }else
                    {
                        targetButon.setText(getResourceString("END_WORKFLOW_EXCEPTION"));
                    }                    
                }else
                {
                    targetButon.setText(wiInput.getOutItem().getDisplayName());
                }
                targetButon.setEnabled(true);
            }else
            {
                // Without an out item, the button shows the WAITING_TIMER label and is disabled.
                targetButon.setText(getResourceString("WAITING_TIMER"));
                targetButon.setEnabled(false);
            }

            // InBinding
            String originTitle = wiInput.getDisplayName()+"\n<x>User Inputs ";
            inBindingEditor.setBinding(wiInput.getInBinding());
            inBindingEditor.setAllowParameterEdition(false);
            originTitle = wiInput.getDisplayName()+"\n<x>Attributes";
            // An item named Delay gets the title Delay, then a newline, then <x>Attributes.
            inBindingEditor.setOriginTitle(originTitle);


            // Exceptions
            this.setExceptionBindName(wiInput.getExceptionBindingName());
            
        }
        else
        {
            // With nothing under edit, the name, description and bindings are cleared, while the
            // target button and the exception binding name keep their previous state.
            tfName.setText("");
            taDescription.setText("");
            inBindingEditor.setBinding(null);
        }
    }

    private void appendBindingElementToSignature(StringBuffer buffer, //
            BindingElement be)
    {
        if (isEditable())
        {
            String cmd = "_insert." + be.getLocalName();
            buffer.append("(" + be.getType() + ") <a cmd='" + cmd + "'>" + be.getLocalName() + "</a>");
        }
        else
        {
            buffer.append("(" + be.getType() + ") <b>" + be.getLocalName() + "</b>");
        }
    }

    public Object updateObject()
    {
        // Requires a WorkflowItemWaitingTimer under edit; it writes back everything updateField
        // loads except the target, and returns that same object.
        WorkflowItemWaitingTimer wiInput = (WorkflowItemWaitingTimer) this.getEditedObject();
        wiInput.setDisplayName(tfName.getText());
        wiInput.setDescription(taDescription.getText());

        wiInput.setInBinding(inBindingEditor.getBindings());
        wiInput.setExceptionBindingName(this.getExceptionBindName());
        return this.getEditedObject();
    }
    
    public void endEdition()
    {
        // Ends the superclass edition and then the binding editor's, in that order.
        super.endEdition();
        inBindingEditor.endEdition();
    }

    public void actionPerformed(ActionEvent e)
    {
        String action = e.getActionCommand();
        // The navigate command is handled here, with a null check on the edited item; every other
        // command goes to EditorItem's handler.
        if (action.equals("cmd.navigate.outName"))
        {
            WorkflowItemWaitingTimer wiInput = (WorkflowItemWaitingTimer) this.getEditedObject();
            if (wiInput != null)
            {
                navigateTo(wiInput.getOutItem());
            }
        }else
        {
        super.actionPerformed(e);
        }
    }

    public Workflow getWorkflow(BindingMapEditor editor)
    {
        WorkflowItem item = (WorkflowItem) this.getEditedObject();
        // Null when nothing is under edit; getWorkflow() below gives the same result for callers
        // that have no editor argument.
        if (item != null) return item.getWorkflow();
        return null;
    }
    
    public Workflow getWorkflow()
    {
        WorkflowItem item = (WorkflowItem) this.getEditedObject();
        if (item != null) return item.getWorkflow();
        return null;
    }

    public void doAddAttribute(BindingMapEditor editor, Attribute att)
    {
        // Each of the three doAdd methods changes the workflow first and then refreshes the
        // edition panel's tables so the addition appears in them.
        WorkflowVariablesHelper.addAttributeToWorkflow(getWorkflow(), att);
        getEditionPanel().refreshTables();
    }

    public void doAddInputParameter(BindingMapEditor editor, ScriptModuleParameter param)
    {
        WorkflowVariablesHelper.addInputParameterToWrofklow(getWorkflow(), param);
        getEditionPanel().refreshTables();
    }

    public void doAddOutputParameter(BindingMapEditor editor, ScriptModuleParameter param)
    {
        WorkflowVariablesHelper.addOutputParameterToWrofklow(getWorkflow(), param);
        getEditionPanel().refreshTables();
    }

    public IVSOFactoryClient getFactory(BindingMapEditor editor)
    {
        // getWorkflow() is null when nothing is under edit, which would make this call throw
        // NullPointerException.
        return (IVSOFactoryClient) getWorkflow().getFactory();
    }

    public String getNextVariableName(BindingMapEditor editor, String base)
    {
        return WorkflowVariablesHelper.getNextVariable(getWorkflow(), base);
    }

    /**
     * No immediate reaction to binding changes; the editor's bindings are read only in
     * updateObject.
     */
    public void didModifyBindings(BindingMapEditor editor)
    {
    }

    public Collection getBindingVariables(BindingMapEditor editor, String type)
    {
        // The requested type and the editor's isInputBinding flag are forwarded as they are, with
        // null as the second argument.
        return WorkflowVariablesHelper.fillBindingVariables(getWorkflow(editor), //
                null, type, editor.isInputBinding());
    }
    
    private boolean areScriptModulesObfuscated()
    {
        // read from a JVM system property
        return Boolean.getBoolean("ch.dunes.workflow.script-module-item-obfuscated");
    }

    public boolean selectViewer(String tabName)
    {
        // Names map to tab indices in the order they were added: general 0, in 1, out 2 (the
        // exception tab). presentation also needs more than three tabs, so with the three added
        // here it returns false, as unknown names do; a null name throws NullPointerException.
        if (tabName.equals("general"))
        {
            tabbedPane.setSelectedIndex(0);
            return true;
        }
        else if (tabName.equals("in"))
        {
            tabbedPane.setSelectedIndex(1);
            return true;
        }
        else if (tabName.equals("out"))
        {
            tabbedPane.setSelectedIndex(2);
            return true;
        }
        else if (tabName.equals("presentation") && tabbedPane.getTabCount() > 3)
        {
            tabbedPane.setSelectedIndex(3);
            return true;
        }
        return false;
    }
    
    protected Hashtable<String, ?> getOgnlParameters(WorkflowItemInput wiInput)
    {
        // Collects the workflow's parameters and then its attributes into one table keyed by name.
        // A later attribute with the same name as a parameter overwrites it, for example attribute
        // delay over parameter delay. Null names or values make Hashtable throw
        // NullPointerException.
        Hashtable<String, Object> result = new Hashtable<String, Object>();
        // add workflow Inputs &Outputs
        Workflow wf = wiInput.getWorkflow();
        wf.loadContent();
        Collection<? extends IParameter> inParam = wf.getParameters();
        for (IParameter param : inParam)
        {
            IParameter p = param;
            result.put(p.getName(), p);
        }

        // add attributs as parameters
        Collection<Attribute> attribs = wiInput.getWorkflow().getAttributes();
        for (Iterator iterator = attribs.iterator(); iterator.hasNext();)
        {
            // Each attribute is cast to Attribute and stored through the IParameter type, so it
            // sits in the same table as the parameters.
            IParameter p = (Attribute) iterator.next();
            result.put(p.getName(), p);
        }

        return result;
    }
    
    protected void reloadInOutBindingViews()
    {
        // Only the in-binding editor exists here, so it is reloaded from the edited item or
        // cleared when there is none.
        WorkflowItem item = (WorkflowItem) getEditedObject();
        if (item != null)
        {
            inBindingEditor.setBinding(item.getInBinding());
        }
        else
        {
            inBindingEditor.setBinding(null);
        }
    }

    
    public IVSOFactoryClient getFactory(PresentationView view)
    {
        // Same lookup as getFactory(BindingMapEditor); it also needs an item under edit.
        return (IVSOFactoryClient) getWorkflow().getFactory();
    }



}
