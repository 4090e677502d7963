/*
 * Validates a set of workflows one after another and shows a results table, a progress bar and a
 * summary line. Each workflow gets its own WorkflowValidator. The iterator holds the position in
 * the set, and counter holds how many workflows have been started. When a validator reports its
 * end, the report is moved onto the Swing event thread and checked against the current validator.
 * doEnd then adds a row if the workflow had findings, adds its counts to the running totals,
 * recolours the bar, and either starts the next workflow or writes the final summary. Cancelling
 * steps counter back and swaps in a fresh validator, so a later start runs the same workflow
 * again.
 */
package ch.dunes.gui.workflow.validate;

import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.gui.plaf.VMOLabelUI;
import ch.dunes.gui.workflow.editor.WorkflowEditorPanel;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.util.Localizator;
import ch.dunes.vso.app.finder.FinderDelegate;
import ch.dunes.vso.list.ListPanelEvent;
import ch.dunes.vso.list.ListPanelListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Acts as listener for its own validators, for the results table's selection, and for start and
 * cancel action commands.
 */
public class GroupValidationPanel extends JPanel implements ActionListener, WorkflowValidatorListener,
        ListSelectionListener {

    private static final long serialVersionUID = 1L;

    private static Localizator _localizator = new Localizator(ValidationPanel.class.getClassLoader(),
            "ch/dunes/gui/workflow/validate/Validation");

    private GroupValidationResultListPanel listPanel;

    private JProgressBar progress;

    private JLabel statusLabel;

    private WorkflowValidator validator;

    /**
     * True from doStart until doEnd or doCancel. doEnd ignores a call made while it is false.
     */
    private boolean running;

    private JLabel iconLabel;

    private static ImageIcon runningIcon;

    private static ImageIcon errorIcon;

    private static ImageIcon warningIcon;

    private static ImageIcon successIcon;

    /**
     * The collection, iterator, current workflow, counter and totals belong to this instance. The
     * constructor sets them.
     */
    private Collection<Workflow> wkfls;

    private Workflow currentWorkflow;

    private Iterator<Workflow> iter;

    private String workflowName;

    private Frame parent;

    /**
     * Number of workflows started, shown as "[counter/size]". It is decremented on cancel so the
     * interrupted workflow keeps its number when it is run again.
     */
    private int counter = 0;

    /**
     * Error, warning and info totals summed over all finished workflows. They drive the bar colour
     * and the final summary.
     */
    private int err = 0;

    private int war = 0;

    private int inf = 0;

    private FinderDelegate delegate;

    static {
        // Loaded once for the class and shared by every panel.
        runningIcon = UIUtils.getIconImage(ValidationPanel.class, "/ch/dunes/gui/graphics/images/validating2_16x16.gif");
        warningIcon = UIUtils.getIconImage(ValidationPanel.class, VCOIcons.EVENTLOG.WARNING);
        errorIcon = UIUtils.getIconImage(ValidationPanel.class, VCOIcons.EVENTLOG.ERROR);
        successIcon = UIUtils.getIconImage(ValidationPanel.class, VCOIcons.EVENTLOG.SUCCESS);
    }

    public GroupValidationPanel(Frame parent, Collection<Workflow> workflows, WorkflowEditorPanel workflowEditorPanel) {

        super(new BorderLayout());
        wkfls = workflows;

        this.parent = parent;
        err = 0;
        war = 0;
        inf = 0;
        counter = 0;

        // With an empty set there is no iterator and no validator; start then only shows a success
        // status with zero workflows.
        if (wkfls.isEmpty() == false) {
            iter = wkfls.iterator();
            currentWorkflow = iter.next();
            workflowName = currentWorkflow.getName();
            validator = new WorkflowValidator(currentWorkflow);
            validator.addWorkflowValidatorListener(this);
        }
        initialize();
    }

    private void initialize() {

        listPanel = new GroupValidationResultListPanel();
        listPanel.getSelectionModel().addListSelectionListener(this);
        listPanel.addListPanelListener(new ListPanelListener() {

            public void listPanelSelectionChanged(ListPanelEvent e) {
            }

            public void listPanelDidSelect(ListPanelEvent e) {
                navigateSelection();
            }
        });
        listPanel.setFilterPanelVisible(false);

        // The bar runs from 0 to the number of workflows, and doEnd raises it by one per finished
        // workflow.
        progress = new JProgressBar(0, wkfls.size());
        progress.setForeground(VCOColors.VALIDATOR.PROGRESSBAR.BLUE);
        progress.setOpaque(false);

        Border in = new LineBorder(UIUtils.dunesGrayBorder);
        Border out = new EmptyBorder(6, 6, 6, 6);
        Border full = new CompoundBorder(out, in);
        progress.setBorder(full);
        progress.setPreferredSize(new Dimension(12, 12));
        progress.setValue(0);

        statusLabel = new JLabel();
        statusLabel.setFont(UIUtils.getNormalTextFont());
        statusLabel.setUI(new VMOLabelUI());
        statusLabel.setForeground(UIUtils.dunesGrayText);
        statusLabel.setMinimumSize(new Dimension(80, 0));

        iconLabel = new JLabel();
        iconLabel.setOpaque(false);
        iconLabel.setPreferredSize(new Dimension(18, 18));

        JButton closeButton = UIUtils.getActionButton(_localizator.getResourceString("CLOSE"), null, null, null);

        closeButton.addActionListener(new ActionListener() {
            // Only hides the enclosing dialog; it does not call cancel.
            public void actionPerformed(ActionEvent e) {
                Dialog diag = UIUtils.getParentDialog(GroupValidationPanel.this);
                if (diag != null) {
                    diag.setVisible(false);
                }
            }
        });
        out = new SoloLineBorder(7, UIUtils.dunesGrayBorder);
        in = new EmptyBorder(8, 2, 2, 8);
        full = new CompoundBorder(out, in);
        closeButton.setBorder(full);
        closeButton.setBorderPainted(true);

        JPanel buttonPanel = new JPanel(new GridLayout(1, 2));
        buttonPanel.add(closeButton);

        JPanel bottomPanel = new JPanel(new BorderLayout());
        out = new SoloLineBorder(1, UIUtils.dunesGrayBorder);
        in = new EmptyBorder(0, 0, 8, 0);
        full = new CompoundBorder(out, in);
        bottomPanel.setBorder(full);
        bottomPanel.add(progress, BorderLayout.CENTER);
        bottomPanel.add(buttonPanel, BorderLayout.EAST);

        JLabel titleLabel = new JLabel("");
        titleLabel.setFont(UIUtils.getTitleTextFont());
        titleLabel.setForeground(UIUtils.dunesGrayText);

        JPanel topPanel = new JPanel(new BorderLayout());
        topPanel.setOpaque(true);
        topPanel.setBackground(new Color(0xF0F0F0));
        topPanel.add(statusLabel, BorderLayout.CENTER);
        topPanel.add(iconLabel, BorderLayout.WEST);
        topPanel.setBorder(new EmptyBorder(4, 4, 4, 4));

        add(topPanel, BorderLayout.NORTH);
        add(listPanel, BorderLayout.CENTER);
        add(bottomPanel, BorderLayout.SOUTH);
    }

    public void restart() {
        // cancel steps counter back only when a run is in progress, so start then validates the
        // same workflow again. If nothing was running, start goes on only while counter is below
        // the number of workflows.
        cancel();
        start();
    }

    /**
     * A non-empty run is not restarted while running is true or once every workflow has been
     * started.
     */
    public void start() {
        if (wkfls.isEmpty() == false) {
            if (running == false && counter < wkfls.size()) {
                doStart();
            }
        } else {
            setStatus(successIcon, "0 " + _localizator.getResourceString("WORKFLOWS_ANALYSED"));
            progress.setForeground(VCOColors.VALIDATOR.PROGRESSBAR.GREEN);
        }
    }

    public void cancel() {
        // Example: with three workflows, cancelling during the second turns counter from 2 into 1,
        // and the next start shows "[2/3]" again.
        if (running) {
            counter--;
            doCancel();
        }
    }

    public void validationElementRemoved(ValidationElement element) {
        // Removes the element from the current validator and rewrites the summary from the
        // accumulated totals.
        validator.removeElement(element);
        computeFinishedStatus();
    }

    private void doStart() {
        // Incremented before the status text is built, so the first workflow shows "[1/n]". The
        // validate(false) call returns before validation ends, which is reported later through
        // endValidation.
        counter++;
        setStatus(runningIcon, "[" + counter + "/" + wkfls.size() + "] " + _localizator.getResourceString("VALIDATING")
                + " " + workflowName);
        running = true;
        validator.validate(false);
    }

    private void doCancel() {
        setStatus(runningIcon, _localizator.getResourceString("CANCELING"));
        running = false;
        validator.cancelValidation();
        // The cancelled run may still end later; a new start gets its own validator.
        validator = new WorkflowValidator(currentWorkflow);
        validator.addWorkflowValidatorListener(this);
        setStatus(warningIcon, _localizator.getResourceString("CANCELED"));
    }

    private void doEnd() {

        if (running == false) {
            return;
        }
        running = false;
        // Order matters here: the row and totals must come from the validator that just finished,
        // before it is replaced below.
        addElementToList();
        computeScrollbarStatus();
        if (iter.hasNext()) {
            currentWorkflow = iter.next();
            workflowName = currentWorkflow.getName();
            // Progress rises here only when another workflow follows. The last one sets the bar to
            // the full size in the else branch. Example: with three workflows the bar goes 1, 2,
            // then 3.
            progress.setValue(progress.getValue() + 1);
            validator = new WorkflowValidator(currentWorkflow);

            validator.addWorkflowValidatorListener(this);
            // running is already false and counter is below the size, so start goes straight into
            // doStart for the next workflow.
            start();
        } else {
            progress.setValue(wkfls.size());
            computeFinishedStatus();
        }
    }

    public void actionPerformed(ActionEvent e) {
        // Unlike start and cancel, these commands call doStart and doCancel directly, with no
        // running or counter check.
        String action = e.getActionCommand();
        if (action.equals("cmd.start")) {
            doStart();
        } else if (action.equals("cmd.cancel")) {
            doCancel();
        }
    }

    public void startValidation(WorkflowValidator validator) {
    }

    /**
     * The errors list is not read; the counts are taken from the validator in doEnd. The validator
     * parameter is final so the Runnable can compare it with the field.
     */
    public void endValidation(final WorkflowValidator validator, List errors) {

        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                // The end of a cancelled run belongs to a replaced validator and is ignored.
                if (validator == GroupValidationPanel.this.validator) {
                    doEnd();
                }
            }
        });
    }

    public void ruleEnded(WorkflowValidator validator, double percentComplete, List newErrors) {

    }

    public void ruleStarted(WorkflowValidator validator, String ruleName) {

    }

    public void valueChanged(ListSelectionEvent e) {
        // Highlights the selected finding's workflow item in the validator's editor panel, if it
        // has one. Only final selection events and owners that are WorkflowItems are handled.
        if (validator != null && validator.getWorkflowEditorPanel() != null) {
            if (e.getValueIsAdjusting() == false) {
                ValidationElement elm = (ValidationElement) listPanel.getSelectedElement();
                if (elm != null) {
                    final Object owner = elm.getOwner();
                    if (owner instanceof WorkflowItem) {
                        SwingUtilities.invokeLater(new Runnable() {

                            public void run() {
                                // This reads the validator field when the Runnable runs, which may
                                // be a later validator than the one checked above.
                                WorkflowEditorPanel panel = validator.getWorkflowEditorPanel();
                                panel.setSelectedItem(((WorkflowItem) owner).getName(), null);
                                panel.blinkItem(((WorkflowItem) owner).getName());
                            }
                        });
                    }
                }
            }
        }
    }

    protected void addElementToList() {
        // Only workflows with at least one error, warning or info get a row. Clean workflows add
        // nothing to the table.
        if (validator.getErrorCount() > 0 || validator.getWarningCount() > 0 || validator.getInfoCount() > 0) {
            GroupValidationElement elem = new GroupValidationElement(currentWorkflow, validator.getErrorCount(), validator
                    .getWarningCount(), validator.getInfoCount());
            listPanel.addElement(elem);
        }
    }

    protected void computeScrollbarStatus() {
        // Adds this workflow's counts to the totals. The colour is set by severity: red once any
        // error has been seen, otherwise yellow for any warning, otherwise green, so info findings
        // alone leave the bar green.
        err += validator.getErrorCount();
        war += validator.getWarningCount();
        inf += validator.getInfoCount();
        if (err > 0) {
            progress.setForeground(VCOColors.VALIDATOR.PROGRESSBAR.RED);
        } else {
            if (war > 0) {
                progress.setForeground(VCOColors.VALIDATOR.PROGRESSBAR.YELLOW);
            } else {
                progress.setForeground(VCOColors.VALIDATOR.PROGRESSBAR.GREEN);
            }
        }
    }

    protected void computeFinishedStatus() {
        Icon icon = null;
        // totals were already accumulated per workflow by computeScrollbarStatus
        StringBuffer buffer = new StringBuffer();
        // When only infos exist, neither branch sets the icon, and the status line shows no icon.
        if (err > 0) {
            icon = errorIcon;
            progress.setForeground(VCOColors.VALIDATOR.PROGRESSBAR.RED);
        } else {
            if (war > 0) {
                icon = warningIcon;
                progress.setForeground(VCOColors.VALIDATOR.PROGRESSBAR.YELLOW);
            }
        }
        // Example: three workflows with totals of 1 error, 0 warnings and 2 infos give "3
        // <WORKFLOWS_ANALYSED>: 1 <ONE_ERROR>, <NO_WARNING>, 2 <INFOS>" with the error icon.
        if (err == 0 && war == 0 && inf == 0) {
            buffer.append("" + wkfls.size() + " " + _localizator.getResourceString("WORKFLOWS_ANALYSED"));
            if (wkfls.size() > 1) {
                buffer.append(": " + _localizator.getResourceString("WORKFLOWS_VALID"));
            } else {
                buffer.append(": " + _localizator.getResourceString("WORKFLOW_VALID"));
            }
            icon = successIcon;
            progress.setForeground(VCOColors.VALIDATOR.PROGRESSBAR.GREEN);
        } else {
            if (wkfls.size() == 0) {
                buffer.append("" + _localizator.getResourceString("NO_WORKFLOW_ANALYSED"));
            } else if (wkfls.size() == 1) {
                buffer.append("" + wkfls.size() + " " + _localizator.getResourceString("ONE_WORKFLOW_ANALYSED"));
            } else {
                buffer.append("" + wkfls.size() + " " + _localizator.getResourceString("WORKFLOWS_ANALYSED"));
            }

            if (err == 0) {
                buffer.append(": " + _localizator.getResourceString("NO_ERROR"));
            } else if (err == 1) {
                buffer.append(": " + err + " " + _localizator.getResourceString("ONE_ERROR"));
            } else {
                buffer.append(": " + err + " " + _localizator.getResourceString("ERRORS"));
            }
            if (war == 0) {
                buffer.append(", " + _localizator.getResourceString("NO_WARNING"));
            } else if (war == 1) {
                buffer.append(", " + war + " " + _localizator.getResourceString("ONE_WARNING"));
            } else {
                buffer.append(", " + war + " " + _localizator.getResourceString("WARNINGS"));
            }
            if (inf == 0) {
                buffer.append(", " + _localizator.getResourceString("NO_INFO"));
            } else {
                buffer.append(", " + inf + " " + _localizator.getResourceString("INFOS"));
            }
        }
        setStatus(icon, buffer.toString());
    }

    protected void setStatus(Icon icon, String title) {
        String realTitle = title;
        // A null icon clears the icon label.
        iconLabel.setIcon(icon);
        statusLabel.setText(realTitle);
    }

    public void deselectAllItems() {
        // Does nothing when there is no validator or it has no editor panel.
        if (validator != null && validator.getWorkflowEditorPanel() != null) {
            validator.getWorkflowEditorPanel().deselectAll();
        }
    }

    public void navigateSelection() {
        // parent is cast to FinderDelegate, so a non-null parent must implement it. A null parent
        // skips navigation. A selected group row is unwrapped to the object it holds before being
        // passed on.
        delegate = ((FinderDelegate) parent);
        if (delegate != null) {
            Object sel = listPanel.getSelectedElement();
            if (sel instanceof GroupValidationElement) {
                sel = ((GroupValidationElement) sel).getObject();
            }
            delegate.navigateSelection(null, sel);
        }
    }

    public boolean shouldCloseAfterSelection() {
        return false;
    }
}
