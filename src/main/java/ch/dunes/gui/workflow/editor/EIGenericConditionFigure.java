/*
 * Edits a generic decision item through three tabs. The first holds general fields and navigation
 * buttons for the true and false targets, the second a ConditionElementEditor for a single
 * condition, and the third a script view of the script generated from that condition. updateField
 * loads the item into the widgets. updateObject commits the condition editor, stores the single
 * condition and its in-binding, regenerates the script, and writes name, description and script
 * back. Switching to the script tab also regenerates the script. The choosable variables are the
 * workflow's parameters and attributes whose type is not SecureString.
 */
package ch.dunes.gui.workflow.editor;

import ch.dunes.gui.ControllerHelper;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.Application;
import ch.dunes.gui.plaf.VMOLightPanelUI;
import ch.dunes.model.Attribute;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.workflow.BindingElement;
import ch.dunes.model.workflow.ConditionElement;
import ch.dunes.model.workflow.WorkflowItemCondition;
import ch.dunes.model.workflow.WorkflowItemEnd;
import ch.dunes.model.workflow.WorkflowItemGenericCondition;
import ch.dunes.vso.chooser.GenericChooser;
import ch.dunes.vso.plaf.VSOUIUtils;
import ch.dunes.vso.script.editor.ScriptEditorView;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.FocusManager;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class EIGenericConditionFigure extends EditorItem implements ConditionElementEditorDelegate {
    private JTabbedPane tabbedPane;
    private JTextField tfName;
    private JTextArea taDescription;
    /**
     * Shows the generated script; updateObject copies its text back into the item.
     */
    private ScriptEditorView scriptEditor;
    private JButton trueButton;
    private JButton falseButton;
    private ConditionElementEditor conditionEditor;

    protected void initizlize() {
        super.initizlize();

        tabbedPane = VSOUIUtils.getTabbedPane();
        tabbedPane.add(getResourceString("CONDITION_GENERAL_TAB"), createGeneralTab());
        tabbedPane.add(getResourceString("CONDITION_TAB"), createConditionTab());
        tabbedPane.add(getResourceString("SCRIPT_TAB"), createScriptTab());
        // Selecting the script tab (index 2) first ends any pending edit in the condition editor,
        // so the regenerated script reflects it.
        tabbedPane.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                if (tabbedPane.getSelectedIndex() == 2) {
                    conditionEditor.endEdition();
                    generateScript();
                }
            }
        });

        add(tabbedPane);
    }

    public Dimension getMinimumSize() {
        super.getMinimumSize();
        int nbTab = tabbedPane.getTabCount();
        return tabbedPane.getLayout().minimumLayoutSize(tabbedPane);
    }

    private JComponent createGeneralTab() {
        JPanel centerPanel = new JPanel();
        centerPanel.setOpaque(true);
        centerPanel.setUI(new VMOLightPanelUI());
        GridBagConstraints c = new GridBagConstraints();
        GridBagLayout layout = new GridBagLayout();
        centerPanel.setLayout(layout);
        c.fill = GridBagConstraints.HORIZONTAL;
        int pos = 0;
        // maximum external padding (for all components)
        c.insets = new Insets(4, 2, 4, 2);
        c.weighty = 0.0;

        tfName = ControllerHelper.createTextField(centerPanel, pos++, getResourceString("NAME_FIELD"), layout, c, null);
        registerComponentEdition(tfName);

        // Both navigation buttons share this object as their listener; actionPerformed tells them
        // apart by these action commands.
        trueButton = ControllerHelper.createActionButton(centerPanel, pos++, getResourceString("TRUE_FIELD"), layout, c, null);
        trueButton.addActionListener(this);
        trueButton.setActionCommand("cmd.navigate.outName");

        falseButton = ControllerHelper.createActionButton(centerPanel, pos++, getResourceString("FALSE_FIELD"), layout, c, null);
        falseButton.addActionListener(this);
        falseButton.setActionCommand("cmd.navigate.altOutName");

        taDescription = ControllerHelper.createTextArea(centerPanel, pos++, getResourceString("DESCRIPTION"), layout, c, null);
        registerComponentEdition(taDescription);

        JSeparator lower = new JSeparator();
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridwidth = 4;
        c.fill = GridBagConstraints.NONE;
        c.weighty = 1.0;
        c.gridy = pos++;
        layout.setConstraints(lower, c);
        centerPanel.add(lower);

        return centerPanel;
    }

    private JComponent createScriptTab() {
        JPanel centerPanel = new JPanel(new BorderLayout());
        centerPanel.setOpaque(true);
        centerPanel.setUI(new VMOLightPanelUI());

        scriptEditor = new ScriptEditorView();
        scriptEditor.setOpaque(false);
        scriptEditor.setFunctionMode(true);
        centerPanel.add(scriptEditor);
        return centerPanel;
    }

    private JComponent createConditionTab() {
        JPanel centerPanel = new JPanel(new BorderLayout());
        centerPanel.setOpaque(true);
        centerPanel.setUI(new VMOLightPanelUI());

        conditionEditor = new ConditionElementEditor();
        conditionEditor.setDelegate(this);

        centerPanel.add(conditionEditor, BorderLayout.NORTH);

        return centerPanel;
    }

    public void setEditable(boolean b) {
        super.setEditable(b);
        UIUtils.setComponentState(tfName, b);
        UIUtils.setComponentState(taDescription, b);
        // Boolean.getBoolean reads a system property, so the script stays read-only unless the
        // editor is editable and that property is set to true.
        scriptEditor.setEditable(b && Boolean.getBoolean("ch.dunes.script.debug"));
        conditionEditor.setEditable(b);
    }

    public void updateField() {
        WorkflowItemGenericCondition condition = (WorkflowItemGenericCondition) getEditedObject();

        if (condition != null) {
            tfName.setText(condition.getDisplayName());
            taDescription.setText(condition.getDescription());

            // The script is regenerated from the item's current conditions just before display, so
            // the tab does not show stale script content.
            condition.generateScript();
            scriptEditor.setText(condition.getScriptContent());

            // Button labels follow the target. An end item shows the normal end label for mode 0
            // and the exception label for any other mode. Any other item shows its display name. A
            // missing target shows the normal end label with the button disabled, so no navigation
            // is offered.
            if (condition.getOutItem() != null) {
                if (condition.getOutItem() instanceof WorkflowItemEnd) {

                    if (((WorkflowItemEnd) condition.getOutItem()).getEndMode() == 0) {
                        trueButton.setText(getResourceString("END_WORKFLOW"));
                    } else {
                        trueButton.setText(getResourceString("END_WORKFLOW_EXCEPTION"));
                    }
                } else {
                    trueButton.setText(condition.getOutItem().getDisplayName());
                }
                trueButton.setEnabled(true);
            } else {
                trueButton.setText(getResourceString("END_WORKFLOW"));
                trueButton.setEnabled(false);
            }
            if (condition.getAltOutItem() != null) {
                if (condition.getAltOutItem() instanceof WorkflowItemEnd) {

                    if (((WorkflowItemEnd) condition.getAltOutItem()).getEndMode() == 0) {
                        falseButton.setText(getResourceString("END_WORKFLOW"));
                    } else {
                        falseButton.setText(getResourceString("END_WORKFLOW_EXCEPTION"));
                    }
                } else {
                    falseButton.setText(condition.getAltOutItem().getDisplayName());
                }
                falseButton.setEnabled(true);
            } else {
                falseButton.setText(getResourceString("END_WORKFLOW"));
                falseButton.setEnabled(false);
            }

            // Only the first condition is edited. If its bound variable is no longer among the
            // comparable workflow parameters and attributes, the editor gets null instead, for
            // example when the condition refers to a variable the workflow no longer has.
            ConditionElement ce = getSoloConditionElement();

            // check if this condition is still there !

            if (ce != null) {
                String exportName = ce.getBindVariable();
                if (!isExportNameExists(exportName)) {
                    ce = null;
                }
            }
            conditionEditor.setCurrentElement(condition, ce);


        } else {
            tfName.setText("");
            taDescription.setText("");
            scriptEditor.setText("");
        }

        boolean scriptVisible = true;

        // read the preferences
        if (scriptVisible) {

            // The script tab defaults to enabled and follows the SHOW_DECISION_SCRIPT preference
            // only when a default application exists.
            if (Application.getDefaultApplication() != null) {
                scriptVisible = Application.getDefaultApplication().getBooleanPreference("SHOW_DECISION_SCRIPT");
            }

        }

        tabbedPane.setEnabledAt(2, scriptVisible);

    }

    /**
     * A null name is never found; otherwise it scans the matching variables and stops at the first
     * one with an equal name.
     */
    private boolean isExportNameExists(String exportName) {
        boolean found = false;

        if (exportName != null) {

            Vector matching = getMatchingBindingVariables();

            Enumeration loop = matching.elements();

            while (!found && loop.hasMoreElements()) {

                BindingVariable bv = (BindingVariable) loop.nextElement();
                if (exportName.equals(bv.getName())) {
                    found = true;
                }

            }
        }

        return found;
    }

    /**
     * Returns the first condition in iteration order, or null when there is no item or its
     * condition collection is null or empty.
     */
    private ConditionElement getSoloConditionElement() {
        WorkflowItemGenericCondition condition = (WorkflowItemGenericCondition) getEditedObject();

        if (condition != null && condition.getConditions() != null && condition.getConditions().size() > 0) {
            return condition.getConditions().iterator().next();
        }

        return null;
    }

    /**
     * Replaces the item's in-binding with a list of at most one element, empty when the condition
     * editor has no binding element.
     */
    private void createInBinding(WorkflowItemCondition condition) {

        Vector result = new Vector();

        BindingElement be = conditionEditor.getBindingElement();
        if (be != null) {
            result.add(be);
        }

        condition.setInBinding(result);
    }

    /**
     * Conditions follow the same single-element rule: an empty list clears them when the editor
     * has no current element.
     */
    private void createConditionElement(WorkflowItemGenericCondition condition) {

        Vector result = new Vector();

        ConditionElement ce = conditionEditor.getCurrentElement();

        if (ce != null) {
            result.add(ce);
        }

        condition.setConditions(result);
    }

    /**
     * Needs an edited item. The order matters: endEdition commits pending edits before the current
     * element and binding are read. generateScript then rebuilds the conditions and puts the new
     * script into the script editor, so the script content stored at the end is that freshly
     * generated text.
     */
    public Object updateObject() {
        WorkflowItemGenericCondition condition = (WorkflowItemGenericCondition) getEditedObject();

        conditionEditor.endEdition();
        createConditionElement(condition);
        createInBinding(condition);
        generateScript();

        condition.setDisplayName(tfName.getText());
        condition.setDescription(taDescription.getText());
        condition.setScriptContent(scriptEditor.getText());

        return getEditedObject();
    }

    /**
     * Commands other than the two navigation ones go to the superclass handler. Navigating to a
     * missing target passes null to navigateTo.
     */
    public void actionPerformed(ActionEvent e) {
        String action = e.getActionCommand();
        if (action.equals("cmd.navigate.outName")) {
            WorkflowItemCondition condition = (WorkflowItemCondition) getEditedObject();
            navigateTo(condition.getOutItem());
        } else if (action.equals("cmd.navigate.altOutName")) {
            WorkflowItemCondition condition = (WorkflowItemCondition) getEditedObject();
            navigateTo(condition.getAltOutItem());
        } else {
            super.actionPerformed(e);
        }
    }

    /**
     * Calls createConditionElement first, so the script is generated from what the condition
     * editor currently holds rather than from the last saved conditions.
     */
    private void generateScript() {
        WorkflowItemGenericCondition condition = (WorkflowItemGenericCondition) getEditedObject();
        createConditionElement(condition);
        condition.generateScript();

        // show the result
        scriptEditor.setText(condition.getScriptContent());
    }

    /**
     * Parameters become output-parameter bindings and attributes become plain bindings; either is
     * skipped when its type is not comparable. Assumes the item belongs to a workflow, since
     * getWorkflow() is used without a null check.
     */
    private Vector getMatchingBindingVariables() {
        Vector matching = new Vector();
        WorkflowItemCondition condition = (WorkflowItemCondition) getEditedObject();
        if (condition != null) {

            Collection params = condition.getWorkflow().getParameters();
            if (params != null && params.size() > 0) {
                // loop on parameter

                Iterator iter = params.iterator();
                while (iter.hasNext()) {
                    ScriptModuleParameter param = (ScriptModuleParameter) iter.next();

                    if (isComparableType(param.getType())) {
                        matching.add(
                                BindingVariable.createOutputParameterBinding(param));
                    }
                }
            }

            params = condition.getWorkflow().getAttributes();
            if (params != null && params.size() > 0) {
                Iterator iter = params.iterator();
                while (iter.hasNext()) {
                    Attribute att = (Attribute) iter.next();
                    if (isComparableType(att.getTypeAsString())) {
                        matching.add(new BindingVariable(att));
                    }
                }
            }

        }

        return matching;
    }

    /**
     * Lets the user pick a variable in a chooser over the focused window. The first selected
     * variable yields a fresh condition with its name and type, comparator "0" and no comparison
     * value. Cancelling or choosing nothing returns the current element unchanged.
     */
    public ConditionElement changeConditionElement(ConditionElementEditor editor, ConditionElement currentElement) {
        WorkflowItemCondition condition = (WorkflowItemCondition) getEditedObject();

        Vector matching = getMatchingBindingVariables();

        Window win = FocusManager.getCurrentManager().getFocusedWindow();

        BindingVariableListPanel list = new BindingVariableListPanel();
        list.setElements(matching);
        GenericChooser chooser = new GenericChooser(list, false, getResourceString("CHOOSE_PARAMETER"));

        Collection result = chooser.show(win);

        if (result != null && result.size() > 0) {
            BindingVariable var = (BindingVariable) result.iterator().next();

            ConditionElement ce = new ConditionElement();
            ce.setVariable(var.getName());
            ce.setComparator("0");
            ce.setComparison(null);

            ce.setType(var.getType());

            return ce;
        }

        return currentElement;
    }

    /**
     * Null types and SecureString in any letter case are excluded; for example, "securestring"
     * gives false while "string" gives true.
     */
    private boolean isComparableType(String type) {
        if (type != null && !type.equalsIgnoreCase("SecureString")) {
            return true;
        }

        return false;
    }

    /**
     * Maps the tab names general, condition and script to indices 0 to 2. Any other name leaves
     * the selection alone and returns false.
     */
    public boolean selectViewer(String tabName) {

        if (tabName.equals("general")) {
            tabbedPane.setSelectedIndex(0);
            return true;
        }

        if (tabName.equals("condition")) {
            tabbedPane.setSelectedIndex(1);
            return true;
        }

        if (tabName.equals("script")) {
            tabbedPane.setSelectedIndex(2);
            return true;
        }

        return false;
    }

    /**
     * Both callbacks only refresh the edition panel's tables after the condition editor has added
     * a variable.
     */
    public void didAddAttribute(ConditionElementEditor editor, Attribute att) {
        getEditionPanel().refreshTables();
    }

    public void didAddParameter(ConditionElementEditor editor, ScriptModuleParameter param) {
        getEditionPanel().refreshTables();
    }


}
