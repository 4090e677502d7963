/*
 * Edits one scheduled task in a four-tab inspector: general fields, recurrence, past workflow
 * executions, and access rights. initialize builds every widget, so it must run before
 * updateFields, updateObject or setEditable touch them. updateFields copies the task into the
 * widgets. updateObject writes them back and returns any recurrence parse error, and doSave then
 * sends the task to the factory. The running user's name and decoded password are buffered in two
 * fields between updateFields, the password dialog and updateObject. The delete, suspend and
 * resume actions call the factory directly, and validateActions enables them from the task state
 * and access rights.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.ComponentBlinker;
import ch.dunes.gui.ControllerHelper;
import ch.dunes.gui.PasswordChangerDialog;
import ch.dunes.gui.PasswordChooser;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.date.ChoosableDateTimeField;
import ch.dunes.gui.date.ChoosableDateTimeFieldDelegate;
import ch.dunes.gui.date.recurrence.RecurrencePatternEditorPanel;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.plaf.VCOComboBoxEditor;
import ch.dunes.gui.plaf.VCOComboBoxRenderer;
import ch.dunes.gui.plaf.VCOComboBoxUI;
import ch.dunes.gui.plaf.VMOLightPanelUI;
import ch.dunes.gui.viewer.MenuHelper;
import ch.dunes.gui.viewer.ViewerControllerContext;
import ch.dunes.gui.viewer.ViewerSelection;
import ch.dunes.model.Attribute;
import ch.dunes.model.IParameter;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.ar.AccessRightsHelper;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.task.Task;
import ch.dunes.model.task.TaskHelper;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.util.Localizator;
import ch.dunes.util.RecurrencePattern;
import ch.dunes.util.TimeHelper;
import ch.dunes.util.UserToken;
import ch.dunes.vso.app.DialogHelper;
import ch.dunes.vso.app.VSOHelper;
import ch.dunes.vso.app.views.VSOViewerHelper;
import ch.dunes.vso.attributes.editor.AttributesView;
import ch.dunes.vso.attributes.editor.AttributesViewDelegate;
import ch.dunes.vso.list.GenericListPanel;
import ch.dunes.vso.list.ListPanelEvent;
import ch.dunes.vso.list.ListPanelListener;
import ch.dunes.vso.list.WorkflowTokenListPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.UIManager;

/**
 * Registers itself as listener of the execution-token list so a chosen token opens in the viewer,
 * and as delegate of the attribute view, which gets the task parameters from tokenAttributes.
 */
public class Controller_Task extends AccessRightsOwnerController implements ListPanelListener, AttributesViewDelegate {
    private JTabbedPane inspector;
    private JTextField tfName;
    private JTextArea taDescription;
    private RecurrencePatternEditorPanel patternEditor;
    private WorkflowTokenListPanel workflowTokenList;
    private JButton workflowButton;
    private JButton usernameButton;
    /**
     * Running user name and plain password held between updateFields, askToChangePassword and
     * updateObject; the task stores the password encoded, and it is re-encoded only when
     * updateObject writes it back.
     */
    private String m_username;
    private String m_password;
    /**
     * Read-only view of the task parameters, fed through getAttributes from tokenAttributes.
     */
    private AttributesView wokrflowAttributeList;
    /**
     * Filled by fillAttributes under a lock on the list itself and handed to the attribute view as
     * is.
     */
    private List<Attribute> tokenAttributes = new Vector<>();
    private ChoosableDateTimeField startDate;
    private ChoosableDateTimeField recurrenceEndDate;
    private JLabel nextExecutionField;
    private JLabel lastExecutionField;
    /**
     * popupMenu, menuItems and toolBar are built on first request and then reused.
     */
    private JPopupMenu popupMenu;
    private JComponent[] menuItems;
    private JToolBar toolBar;
    /**
     * The selected index is stored as the task restart mode, so its entries must keep the order
     * given by getPossibleInPastExecution.
     */
    private JComboBox cbAllowInPastExecution;


    public Controller_Task(Localizator local, ActionMap map) {
        super(local, map);
    }

    /**
     * Tabs are added in the order general, recurrence, execution, access rights; the panel
     * builders called here assign every widget field the other methods use.
     */
    public void initialize() {
        inspector = UIUtils.getTabbedPane();
        inspector.setBackground(UIManager.getColor("title-background"));
        inspector.setOpaque(false);
        inspector.setBorder(null);

        JPanel general = this.createGeneralPanel();
        this.inspector.add(getResourceString("GENERAL_TAB"), general);

        JPanel recurrence = this.createRecurrencePanel();
        this.inspector.add(getResourceString("RECURRENCE_TAB"), recurrence);

        this.workflowTokenList = new WorkflowTokenListPanel();
        this.workflowTokenList.addListPanelListener(this);
        this.inspector.add(getResourceString("EXECUTION_TAB"), this.workflowTokenList);

        // The access rights editor comes from the superclass, which also saves and reverts it in
        // doSave and cancelEdition.
        this.inspector.add(getResourceString("ACCESS_RIGHTS_TAB"), this.getAccessRightsEditor());
    }

    /**
     * Rows are laid out by a running pos counter: name 0, restart mode 1, description 2, last
     * execution 3, start date 4, next execution 5, running user 6, workflow 7. The start-date
     * field is created before row 3 but placed at row 4.
     */
    private JPanel createGeneralPanel() {
        JPanel generalPanel = new JPanel(new BorderLayout());
        generalPanel.setUI(new VMOLightPanelUI());
        generalPanel.setOpaque(true);

        JPanel centerPanel = new JPanel();
        GridBagConstraints c = new GridBagConstraints();
        GridBagLayout layout = new GridBagLayout();
        centerPanel.setLayout(layout);
        centerPanel.setOpaque(false);
        c.fill = GridBagConstraints.HORIZONTAL;

        int pos = 0;
        c.insets = new Insets(4, 2, 4, 2);
        c.weighty =0;

        this.tfName = ControllerHelper.createTextField(centerPanel, pos++, getResourceString("NAME_FIELD"), layout, c, null);

        // Entries come from getPossibleInPastExecution, so index 0 means do not restart and index
        // 1 means restart, matching the value passed to setRestartMode.
        this.cbAllowInPastExecution = ControllerHelper.createPopup(centerPanel, pos++, getResourceString("TASK_RESTART_MODE_FIELD"), layout, c, (String) null, this.getPossibleInPastExecution());
        this.cbAllowInPastExecution.setUI(new VCOComboBoxUI());
        this.cbAllowInPastExecution.setRenderer(new VCOComboBoxRenderer());
        this.cbAllowInPastExecution.setEditor(new VCOComboBoxEditor());
        this.cbAllowInPastExecution.setFont(VCOFonts.FIELD);

        this.taDescription = ControllerHelper.createTextArea(centerPanel, pos++, getResourceString("DESCRIPTION"), layout, c, null);

        this.startDate = new ChoosableDateTimeField();
        // The start date cannot be cleared, and the delegate accepts only dates strictly after the
        // current time, so a date equal to now is refused.
        this.startDate.setAllowCleaning(false);
        this.startDate.setDelegate(new ChoosableDateTimeFieldDelegate() {
            public boolean willSetDate(Date date) {
                return date.after(new Date());
            }
        });

        this.lastExecutionField = ControllerHelper.createSimpleLabel(centerPanel, pos++, getResourceString("LAST_EXECUTION_DATE_FIELD"), layout, c);

        ControllerHelper.placeSpecialComponent(centerPanel, pos++, getResourceString("EXECUTION_DATE_FIELD"), layout, c, this.startDate);
        this.nextExecutionField = ControllerHelper.createSimpleLabel(centerPanel, pos++, getResourceString("NEXT_EXECUTION_DATE_FIELD"), layout, c);

        this.usernameButton = ControllerHelper.createActionButton(centerPanel, pos++, getResourceString("RUNNING_USER_FIELD"), layout, c, null);
        this.usernameButton.setBorder(null);
        // Clicking the user name opens the password flow; a successful change only updates the
        // buffered fields and the button text until updateObject runs.
        this.usernameButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                askToChangePassword();
            }
        });

        this.workflowButton = ControllerHelper.createActionButton(centerPanel, pos++, getResourceString("WORKFLOW_FIELD"), layout, c, null);
        this.workflowButton.setBorder(null);
        // Jumps to the linked workflow by selecting it in the viewer; setEditable enables this
        // button only while the task is not being edited.
        this.workflowButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Workflow wf = getLinkedWorkflow();
                ViewerSelection sel = new ViewerSelection("workflow", wf, null);
                getViewerPane().setSelection(sel);
            }
        });

        // Columns 0 and 5 are sized to zero width and the toolbar is hidden; with editing and
        // attribute links off, the view only displays the parameters it gets from this controller
        // as delegate.
        this.wokrflowAttributeList = new AttributesView(false);
        this.wokrflowAttributeList.setEditable(false);
        this.wokrflowAttributeList.setDelegate(this);
        this.wokrflowAttributeList.setAllowAttributeLink(false);
        this.wokrflowAttributeList.setColumnSize(0, 0);
        this.wokrflowAttributeList.setColumnSize(5, 0);
        this.wokrflowAttributeList.setToolbarVisible(false);
        this.wokrflowAttributeList.setOpaque(false);
        this.wokrflowAttributeList.setBackground(Color.MAGENTA);

        JSeparator lower = new JSeparator();
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridwidth = 4;
        c.fill = GridBagConstraints.NONE;
        c.weighty = 1;
        c.gridy = pos++;
        layout.setConstraints(lower, c);

        // The form rows keep their preferred height at the top, and the parameter view takes all
        // remaining space in the centre.
        generalPanel.add(centerPanel, BorderLayout.NORTH);
        generalPanel.add(this.wokrflowAttributeList, BorderLayout.CENTER);

        return generalPanel;
    }

    /**
     * Builds the recurrence tab: an optional end date above the pattern editor, then a separator
     * that takes up the spare vertical space.
     */
    private JPanel createRecurrencePanel() {
        JPanel generalPanel = new JPanel(new BorderLayout());
        generalPanel.setUI(new VMOLightPanelUI());
        generalPanel.setOpaque(true);

        JPanel centerPanel = new JPanel();
        GridBagConstraints c = new GridBagConstraints();
        GridBagLayout layout = new GridBagLayout();
        centerPanel.setLayout(layout);
        centerPanel.setOpaque(false);
        c.fill = GridBagConstraints.HORIZONTAL;

        int pos = 0;
        c.insets = new Insets(4, 2, 4, 2);
        c.weighty =0;

        this.recurrenceEndDate = new ChoosableDateTimeField();
        // An empty end date is shown with the NEVER text, meaning the recurrence has no end.
        this.recurrenceEndDate.setNullTitle(getResourceString("NEVER"));
        this.recurrenceEndDate.setDelegate(new ChoosableDateTimeFieldDelegate() {
            // Accepts an end date only if it is strictly after the start field's value at the
            // moment it is chosen.
            public boolean willSetDate(Date date) {
                return date.after(startDate.getDate());
            }
        });
        ControllerHelper.placeSpecialComponent(centerPanel, pos++, getResourceString("RECURRENCE_END_DATE_FIELD"), layout, c, this.recurrenceEndDate);

        this.patternEditor = new RecurrencePatternEditorPanel();
        // A minimum height of 110 pixels keeps the pattern editor from being squeezed when the tab
        // is small.
        this.patternEditor.setMinimumSize(new Dimension(0, 110));
        this.patternEditor.setOpaque(false);
        this.patternEditor.setShowTitle(false);


        ControllerHelper.placeSpecialComponent(centerPanel, pos++, getResourceString("RECURRENCE"), layout, c, this.patternEditor);
        // With weighty 1 this last row absorbs extra height, so the end-date and pattern rows stay
        // at the top.
        JSeparator lower = new JSeparator();
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridwidth = 4;
        c.fill = GridBagConstraints.NONE;
        c.weighty = 1;
        c.gridy = pos++;
        layout.setConstraints(lower, c);
        centerPanel.add(lower);

        generalPanel.add(centerPanel, BorderLayout.CENTER);

        return generalPanel;
    }

    /**
     * Casts the controller's data object; returns null when no task is shown, and several callers
     * check for that.
     */
    public Task getTask() {
        return (Task) getDataObject();
    }

    @Override
    public JComponent getEditorComponent() {
        return this.inspector;
    }

    public JComponent getInspector() {
        return this.inspector;
    }

    @Override
    public void startEdition() {
        this.setEditable(true);
    }


    /**
     * Always passes; recurrence errors are reported by updateObject instead.
     */
    public boolean validateContent() {
        return true;
    }

    /**
     * Updates the task through its factory and only then saves access rights, so if updateTask
     * throws, the rights are not saved and the error goes to the viewer pane.
     */
    public void doSave() {


        Task task = this.getTask();
        try {
            ((IVSOFactory) task.getFactory()).updateTask(task);

            this.saveAccessRights();
        } catch (Exception e) {
            this.getViewerPane().errorHandler(e);
        }
    }

    /**
     * Editing is refused when there is no task. A task with no running user can be edited by
     * anyone. Otherwise the logged-in user must be that running user, or the client must be in
     * administrator mode. Example: a task that runs as user A, opened by user B with no admin
     * mode, gives false.
     */
    @Override
    public boolean isEditionAllowed() {
        Task task = this.getTask();
        if (task == null) {
            return false;
        }

        VSOFactoryClient factory = (VSOFactoryClient) task.getFactory();
        String uname = task.getRunningUserName();
        boolean allowed = true;
        if (uname != null) {
            if (factory.isLoggedUser(uname)) {
                allowed = true;
            } else if (VSOHelper.isAdministratorMode(factory)) {
                allowed = true;
            } else {
                allowed = false;
            }
        }
        return allowed;
    }

    /**
     * Only the access rights are reverted here.
     */
    @Override
    public void cancelEdition() {
        this.revertAccessRights();
    }

    /**
     * Refreshes every widget from the current task; the workflow button is reset even when no task
     * is set, and then shows empty text.
     */
    public void updateFields() {

        Task task = this.getTask();

        if (task != null) {
            this.tfName.setText(task.getName());
            // The stored restart mode is used directly as the combo index.
            this.cbAllowInPastExecution.setSelectedIndex(task.getRestartMode());
            this.taDescription.setText(task.getDescription());
            RecurrencePattern pattern;
            try {
                // Rebuilds the pattern from the stored pattern text and cycle; if they do not
                // parse, the editor gets a default pattern anchored at the current time.
                pattern = new RecurrencePattern(task.getRecurrencePattern(), task.getRecurrenceCycle());
                this.patternEditor.setRecurrencePattern(pattern, null);
            } catch (ParseException e) {
                pattern = new RecurrencePattern();
                this.patternEditor.setRecurrencePattern(pattern, new Date());
            }
            // The attribute list is refilled first, because reloadAll makes the view read it again
            // through getAttributes.
            this.fillAttributes(task.getParameters());
            this.wokrflowAttributeList.reloadAll();
            this.startDate.setDate(task.getExecutionDate());
            this.recurrenceEndDate.setDate(task.getRecurrenceEndDate());
            this.m_username = task.getRunningUserName();
            // The task keeps the password encoded, and the buffered copy is decoded so it can be
            // compared with what the user types in askToChangePassword.
            this.m_password = UserToken.decodePassword(task.getRunningPassword());
            this.usernameButton.setText(this.m_username);

            if (task.getLastExecutionDate() != null) {
                this.lastExecutionField.setText(TimeHelper.formatFullDate(task.getLastExecutionDate()));
            } else {
                this.lastExecutionField.setText(getResourceString("NEVER"));
            }


            // state 4: suspended
            if (task.getState() == Task.STATE_SUSPENDED) {
                // A suspended task shows a suspended notice instead of a computed next date.
                this.nextExecutionField.setText(getResourceString("TASK_IS_SUSPENDED"));
            } else {
                // The next run is computed from the current time; a null result means no further
                // run and is shown as NEVER.
                Date next = TaskHelper.getNextExecutionDateFromNow(task);
                if (next != null) {
                    this.nextExecutionField.setText(TimeHelper.formatFullDate(next));
                } else {
                    this.nextExecutionField.setText(getResourceString("NEVER"));
                }
            }

            this.workflowTokenList.setElements(task.getWorkflowTokens());
        }


        Workflow wf = this.getLinkedWorkflow();
        if (wf != null) {
            this.workflowButton.setText(wf.getName());
        } else {
            this.workflowButton.setText("");
        }


    }

    /**
     * The modelObject argument is ignored and the values go into getTask(). Every plain field is
     * written before the pattern is parsed. A parse error therefore still leaves those values set,
     * and its message is returned; null means success.
     */
    public String updateObject(Object modelObject) {
        String errorTxt = null;
        Task task = this.getTask();

        task.setName(this.tfName.getText());
        task.setRestartMode(this.cbAllowInPastExecution.getSelectedIndex());
        task.setDescription(this.taDescription.getText());
        task.setExecutionDate(this.startDate.getDate());
        task.setRecurrenceEndDate(this.recurrenceEndDate.getDate());
        task.setRunningUserName(this.m_username);

        // The buffered plain password is encoded again before it is stored, the reverse of the
        // decoding in updateFields.
        String encoded = UserToken.encodePassword(this.m_password);
        task.setRunningPassword(encoded);


        try {
            // A pattern the editor cannot save makes the editor blink with the parse message, and
            // the recurrence values on the task stay as they were.
            RecurrencePattern pattern = this.patternEditor.saveRecurrencePattern();
            task.setRecurrencePattern(pattern.getPattern());
            task.setRecurrenceCycle(pattern.getCycle());
        } catch (ParseException e) {
            errorTxt = e.getMessage();
            ComponentBlinker.doBlinking(this.patternEditor, errorTxt);
        }

        return errorTxt;
    }

    public JComponent getInitialFocusOwner() {
        return this.tfName;
    }

    /**
     * Enables the input widgets for editing. The workflow button gets the opposite state, so it
     * can be followed only while viewing.
     */
    public void setEditable(boolean flag) {
        UIUtils.setComponentState(this.tfName, flag);
        UIUtils.setComponentState(this.taDescription, flag);
        UIUtils.setComponentState(this.cbAllowInPastExecution, flag);

        //patternEditor udpate
        this.patternEditor.setEditable(flag);
        if (flag) {
            this.patternEditor.setBackground(UIUtils.dunesControlBackground);
        } else {
            this.patternEditor.setBackground(UIUtils.dunesControlBackground);
        }

        this.usernameButton.setEnabled(flag);
        this.workflowButton.setEnabled(!flag);
        this.startDate.setEnabled(flag);
        this.recurrenceEndDate.setEnabled(flag);

        super.setEditable(flag);
    }

    /**
     * Lets the user pick a new running user and password. If the logged-in user is the current
     * running user, the dialog opens at once. Otherwise admins go straight to it, while others
     * must first type the running user's current password. Returns true only when the dialog
     * returns a result; that result is buffered and written by updateObject.
     */
    public boolean askToChangePassword() {
        String couldNotText;
        Window frame = UIUtils.getFocusedWindow();
        Task task = this.getTask();

        PasswordChangerDialog login = null;
        VSOFactoryClient factory = (VSOFactoryClient) task.getFactory();


        // A null running user name never equals the logged-in name, so that case takes the admin
        // or password-check branch.
        if (factory.getUserToken().getUserName().equals(this.m_username)) {
            String title = getResourceString("CHOOSE_RUNNING_USER_TITLE");
            login = PasswordChangerDialog.showNewUserDialog(frame, this.m_username, title);
        } else {
            boolean isAdmin = factory.hasAdminRights();
            boolean couldChange = true;
            if (!isAdmin) {
                String title = getResourceString("PASSWORD");
                String text = getResourceString("INPUT_PASSWORD_FIELD") + " '" + this.m_username + "'";
                String oldPassword = PasswordChooser.chooseString(frame, title, text, "");
                // Cancelling the password prompt returns false without showing any message.
                if (oldPassword == null) {
                    return false;
                }

                // The typed text is compared with the decoded password buffered by updateFields or
                // by an earlier change.
                if (oldPassword.equals(this.m_password)) {
                    couldChange = true;
                } else {
                    couldChange = false;
                }
            }

            if (couldChange) {
                login = PasswordChangerDialog.showNewUserDialog(frame, this.m_username, null);
            } else {
                couldNotText = getResourceString("WRONG_PASSWORD_FOR_USER") + " " + getTask().getRunningUserName();
                getResourceString("COULD_NOT_CHANGE_NAME");
                DialogHelper.notAllowed(frame, couldNotText);
            }
        }

        // A null dialog result, meaning a cancel or a refused change, leaves the buffered user and
        // password untouched.
        if (login != null) {
            this.m_username = login.getUserName();
            // The new password is copied out of the returned array into the buffered String.
            this.m_password = new String(login.getNewPassword());
            this.usernameButton.setText(this.m_username);
            return true;
        }

        return false;
    }

    //ACTIONS

    protected Action action_deleteThis = new AbstractAction(
            getResourceString("CANCEL_DELETE_TASK"),
            UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/deleteSelected_16x16.png")) {
        // Field initializers like this one run after super(local, map) returns, so
        // getResourceString can be used for the action labels.
        public void actionPerformed(ActionEvent e) {
            deleteThis();
        }
    };


    protected Action action_suspendThis = new AbstractAction(
            getResourceString("SUSPEND_TASK"),
            UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/suspendTask_16x16.png")) {
        public void actionPerformed(ActionEvent e) {
            suspendThis();
        }
    };

    protected Action action_resumeThis = new AbstractAction(
            getResourceString("RESUME_TASK"),
            UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/resumeTask_16x16.png")) {
        public void actionPerformed(ActionEvent e) {
            resumeThis();
        }
    };


    /**
     * Asks for confirmation, where -1 means declined. It then deletes the task on the server,
     * removes it from the client's cached task list, drops the viewer selection and tells list
     * panels it is gone. An exception stops the remaining steps and is sent to the error handler.
     */
    private void deleteThis() {
        Task task = getTask();
        Frame f = UIUtils.getParentFrame(this.inspector);
        int ret = DialogHelper.confirmeDelete(f, getResourceString("TASK"));
        if (ret != -1) {
            VSOFactoryClient factory = (VSOFactoryClient) task.getFactory();
            try {
                factory.deleteTask(task);
                factory.getServerObject().getAllTasks().remove(task);
                getViewerPane().deleteCurrentSelection();
                GenericListPanel.notifyObjectDeleted(task);
            } catch (Exception e) {
                getViewerPane().errorHandler(e);
            }
        }
    }

    /**
     * Suspends on the server and then refreshes the selection, so the fields and the action states
     * show the new state.
     */
    private void suspendThis() {
        Task task = getTask();
        VSOFactoryClient factory = (VSOFactoryClient) task.getFactory();
        try {
            factory.suspendTask(task);
            getViewerPane().refreshCurrentSelection();
        } catch (Exception e) {
            getViewerPane().errorHandler(e);
        }
    }

    /**
     * Same sequence as suspendThis, calling resumeTask instead.
     */
    private void resumeThis() {
        Task task = getTask();
        VSOFactoryClient factory = (VSOFactoryClient) task.getFactory();
        try {
            factory.resumeTask(task);
            getViewerPane().refreshCurrentSelection();
        } catch (Exception e) {
            getViewerPane().errorHandler(e);
        }
    }

    /**
     * Returns null when no task is shown, so callers such as updateFields and the workflow button
     * must cope with null.
     */
    private Workflow getLinkedWorkflow() {
        Task task = getTask();
        if (task != null) {
            return task.getWorkflow();
        }
        return null;
    }


    public void listPanelSelectionChanged(ListPanelEvent e) {
    }

    /**
     * Selecting an execution token in the list opens that token in the viewer pane.
     */
    public void listPanelDidSelect(ListPanelEvent e) {
        Object o = e.getElement();
        VSOViewerHelper.setSelectedObject(getViewerPane(), o);
    }


    public ViewerControllerContext getSelectionContext() {
        return null;
    }

    public void setSelectedContext(ViewerControllerContext context) {
    }


    /**
     * Delete needs edit rights. Resume needs the suspended state and execute rights, and suspend
     * needs the pending state and execute rights. With no task, the actions keep their previous
     * enabled state.
     */
    public void validateActions() {
        if (getTask() != null) {
            this.action_deleteThis.setEnabled(AccessRightsHelper.canEdit(getTask()));
            this.action_resumeThis.setEnabled(getTask().getState() == Task.STATE_SUSPENDED && AccessRightsHelper.canExecute(getTask()));
            this.action_suspendThis.setEnabled(getTask().getState() == Task.STATE_PENDING && AccessRightsHelper.canExecute(getTask()));
        }
    }

    @Override
    public JToolBar getToolBar() {
        // The toolbar holds only the delete action; suspend and resume appear in the menus.
        if (this.toolBar == null) {
            this.toolBar = UIUtils.createToolBar();
            this.toolBar.add(this.createToolBarButton(this.action_deleteThis));
        }

        return this.toolBar;
    }

    /**
     * Order is suspend, resume, separator, delete, separator, then the inherited edit action.
     */
    public JPopupMenu getPopupMenu() {
        if (this.popupMenu == null) {
            this.popupMenu = UIUtils.getContextualMenu();
            this.popupMenu.add(UIUtils.getMenuItem(this.action_suspendThis, null));
            this.popupMenu.add(UIUtils.getMenuItem(this.action_resumeThis, null));
            this.popupMenu.add(UIUtils.getMenuSeparator());
            this.popupMenu.add(UIUtils.getMenuItem(this.action_deleteThis, null));
            this.popupMenu.add(UIUtils.getMenuSeparator());
            this.popupMenu.add(UIUtils.getMenuItem(this.getEditAction(), null));
        }
        return this.popupMenu;
    }

    @Override
    public JComponent[] getSelectionMenuItems() {
        // The string entry marks the separator between delete and the edit action in the selection
        // menu.
        if (this.menuItems == null) {
            this.menuItems = MenuHelper.createMenuItems(new Object[]{
                    this.action_suspendThis,
                    this.action_resumeThis,
                    this.action_deleteThis,
                    "sep",
                    this.getEditAction()
            });
        }

        return this.menuItems;
    }

    /**
     * The array order sets the restart mode values: index 0 does not restart and index 1 restarts.
     */
    public String[] getPossibleInPastExecution() {
        return new String[]{getResourceString("TASK_RESTART_MODE_DONOT_RESTART"), getResourceString("TASK_RESTART_MODE_RESTART")};
    }

    /**
     * Clears the shared list and converts each workflow token attribute into a plain attribute. An
     * element of any other type throws ClassCastException partway through, leaving the list partly
     * filled.
     */
    private void fillAttributes(Collection collection) {
        synchronized (this.tokenAttributes) {
            this.tokenAttributes.clear();
            for (Object obj : collection) {
                WorkflowTokenAttribute wtAttribute = (WorkflowTokenAttribute) obj;
                this.tokenAttributes.add(wtAttribute.toAttribute());
            }
        }
    }

    /**
     * Hands out the live list, not a copy, so a later fillAttributes changes what the view sees.
     */
    public List<? extends Attribute> getAttributes(AttributesView view) {
        return this.tokenAttributes;
    }

    /**
     * Returns null when no task is shown; otherwise the task's own factory.
     */
    public IVSOFactoryClient getFactory(AttributesView view) {
        if (this.getTask() == null) {
            return null;
        }
        return (IVSOFactoryClient) this.getTask().getFactory();
    }

    /**
     * Every new name is refused, in line with the view being set read-only.
     */
    public boolean isAttributeNameValid(IParameter original, String newName) {
        return false;
    }

    /**
     * No configuration-element navigation is handled, so false is always returned.
     */
    public boolean navigateConfigurationElement(AttributesView view, ConfigurationElement element, String key) {
        return false;
    }
}
