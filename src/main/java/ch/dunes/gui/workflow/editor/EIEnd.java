/*
 * Edits a workflow end item through a tabbed panel. The general tab holds an end-mode combo box
 * and a business status field, and the second tab comes from createExceptionTab. updateField
 * copies the edited item into the widgets and updateObject writes them back. Picking the second
 * mode enables the second tab, and any mode change calls saveObject at once. As a
 * BindingMapEditorDelegate, it resolves the owning workflow through the edited item, adds
 * attributes and parameters to that workflow, and then refreshes the edition panel's tables.
 */
package ch.dunes.gui.workflow.editor;

import ch.dunes.gui.CheckableTextField;
import ch.dunes.gui.ControllerHelper;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.plaf.VMOLightPanelUI;
import ch.dunes.model.Attribute;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItemEnd;
import ch.dunes.vso.plaf.VSOUIUtils;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;

public class EIEnd extends EditorItem implements BindingMapEditorDelegate {

    private WorkflowItemListPanel listPanel;
    private JComboBox cbMode;
    private JTabbedPane tabbedPane;

    private CheckableTextField bStatusField;

    protected void initizlize() {

        super.initizlize();

        tabbedPane = VSOUIUtils.getTabbedPane();
        tabbedPane.add(getResourceString("END_GENERAL_TAB"), createGeneralTab());
        tabbedPane.add(getResourceString("TAB_EXCEPTION"), createExceptionTab());

        add(tabbedPane);

    }

    /**
     * The size comes from the tabbed pane's layout; the superclass result is not used.
     */
    public Dimension getMinimumSize() {

        super.getMinimumSize();

        int nbTab = tabbedPane.getTabCount();

        return tabbedPane.getLayout().minimumLayoutSize(tabbedPane);

    }

    /**
     * Keeps the second tab usable only in the second mode. If that tab is disabled while it is
     * showing, selection moves back to the general tab so a disabled tab is not left selected.
     */
    private void updateTab() {

        if (cbMode.getSelectedIndex() == 1) {
            tabbedPane.setEnabledAt(1, true);
        } else {
            tabbedPane.setEnabledAt(1, false);
            if (tabbedPane.getSelectedIndex() == 1) {
                tabbedPane.setSelectedIndex(0);
            }
        }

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

        // The array order fixes the mapping between combo index and end mode: index 0 is normal
        // and index 1 is exception. Both updateField and updateObject rely on this order.
        String[] modes = {getResourceString("END_MODE_NORMAL"), getResourceString("END_MODE_EXCEPTION")};
        cbMode = ControllerHelper.createPopup(centerPanel, pos++, getResourceString("MODE_FIELD"), layout, c, (String) null, modes);
        registerComponentEdition(cbMode);

        // Each mode change first syncs the second tab's enabled state and then saves, so switching
        // to exception mode enables that tab and stores the new mode immediately.
        cbMode.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                updateTab();
                saveObject();
            }
        });

        bStatusField = new CheckableTextField();
        bStatusField.setOpaque(false);
        ControllerHelper.placeSpecialComponent(centerPanel, pos++, getResourceString("BUSINESS_STATUS_CHANGE"), layout, c, bStatusField);

        JSeparator lower = new JSeparator();

        // The separator takes all remaining vertical weight and spans four columns, which pushes
        // the rows above it to the top of the panel.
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

    /**
     * With no edited item, only the status field is cleared; the mode combo and the exception
     * binding keep their previous values.
     */
    public void updateField() {

        WorkflowItemEnd wiEnd = (WorkflowItemEnd) getEditedObject();

        if (wiEnd != null) {

            setExceptionBindName(wiEnd.getExceptionBindingName());

            bStatusField.setValue(wiEnd.getBusinessStatusChange());

            // The stored end mode is used directly as the combo index. For example, mode 1 selects
            // the exception entry and, through updateTab below, enables the second tab.
            cbMode.setSelectedIndex(wiEnd.getEndMode());

        } else {
            bStatusField.setValue(null);
        }

        updateTab();
    }

    /**
     * Requires an edited item, since it is cast and used without a null check. Returns that same
     * object after copying mode, exception binding name and status into it.
     */
    public Object updateObject() {

        WorkflowItemEnd wiEnd = (WorkflowItemEnd) getEditedObject();

        wiEnd.setEndMode(cbMode.getSelectedIndex());

        wiEnd.setExceptionBindingName(getExceptionBindName());

        wiEnd.setBusinessStatusChange(bStatusField.getValue());

        return getEditedObject();

    }

    public void setEditable(boolean b) {

        super.setEditable(b);

        UIUtils.setComponentState(cbMode, b);

        bStatusField.setEnabled(b);
    }

    public boolean selectViewer(String tabName) {

        return false;
    }

    /**
     * Returns null when there is no edited item; getFactory calls a method on this result, so it
     * needs an item to be set.
     */
    public Workflow getWorkflow() {

        WorkflowItemEnd end = (WorkflowItemEnd) getEditedObject();
        if (end != null) {
            return end.getWorkflow();
        }
        return null;


    }

    /**
     * Each add method puts the new variable into the owning workflow and then refreshes the
     * edition panel's tables so the new entry shows up.
     */
    public void doAddAttribute(BindingMapEditor editor, Attribute att) {
        WorkflowVariablesHelper.addAttributeToWorkflow(getWorkflow(), att);
        getEditionPanel().refreshTables();
    }

    public void doAddInputParameter(BindingMapEditor editor, ScriptModuleParameter param) {

        WorkflowVariablesHelper.addInputParameterToWrofklow(getWorkflow(), param);
        getEditionPanel().refreshTables();
    }

    public void doAddOutputParameter(BindingMapEditor editor, ScriptModuleParameter param) {

        WorkflowVariablesHelper.addOutputParameterToWrofklow(getWorkflow(), param);
        getEditionPanel().refreshTables();
    }

    public IVSOFactoryClient getFactory(BindingMapEditor editor) {
        return (IVSOFactoryClient) getWorkflow().getFactory();
    }

    public String getNextVariableName(BindingMapEditor editor, String base) {
        return WorkflowVariablesHelper.getNextVariable(getWorkflow(), base);
    }

    public Collection getBindingVariables(BindingMapEditor editor, String type) {
        return WorkflowVariablesHelper.fillBindingVariables(getWorkflow(), null, type, editor.isInputBinding());
    }

    public void didModifyBindings(BindingMapEditor editor) {
    }

    protected String getExceptionLinkTitle() {
        return getResourceString("EXCEPTION_BINDING_IN_NAME");
    }

    protected String getExceptionLinkDescription() {
        return getResourceString("EXCEPTION_BINDING_IN_DESCRIPTION");
    }

}
