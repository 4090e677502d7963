/*
 * Runs a WorkflowValidator on one workflow and shows the progress, the current rule and the
 * results, and it registers itself as the validator's listener. start, cancel and restart switch
 * the running flag. Validator callbacks are applied on the Swing event thread: ruleStarted updates
 * the status text, ruleEnded moves the progress bar and appends new elements, and endValidation
 * replaces the list with the final results and sets a summary. The list selection listener is
 * detached while a run is active and reattached when it ends or is canceled. Selecting a result
 * owned by a WorkflowItem selects and blinks that item in the editor.
 */
package ch.dunes.gui.workflow.validate;

import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.gui.workflow.editor.WorkflowEditorPanel;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.util.Localizator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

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

@SuppressWarnings("serial")
public class ValidationPanel extends JPanel implements ActionListener, WorkflowValidatorListener,
        ListSelectionListener {
    private static Localizator _localizator = new Localizator(ValidationPanel.class.getClassLoader(),
            "ch/dunes/gui/workflow/validate/Validation");

    /**
     * Result table; it also calls back into this panel (restart, validationElementRemoved,
     * deselectAllItems) when a quick fix runs.
     */
    private ValidationResultListPanel listPanel;
    private JProgressBar progress;
    private JLabel statusLabel;

    private WorkflowValidator validator;

    /**
     * True from doStart until doEnd or doCancel; start and cancel check it so they act only on a
     * change of state.
     */
    private boolean running;

    private JLabel iconLabel;

    private static ImageIcon runningIcon = UIUtils.getIconImage(ValidationPanel.class,
        "/ch/dunes/gui/graphics/images/validating2_16x16.gif");

    private static ImageIcon errorIcon = UIUtils.getIconImage(ValidationPanel.class,
        VCOIcons.EVENTLOG.ERROR);

    private static ImageIcon warningIcon = UIUtils.getIconImage(ValidationPanel.class,
        VCOIcons.EVENTLOG.WARNING);

    private static ImageIcon successIcon = UIUtils.getIconImage(ValidationPanel.class,
        VCOIcons.EVENTLOG.SUCCESS);

    public ValidationPanel(Workflow workflow, WorkflowEditorPanel workflowEditorPanel) {
        super(new BorderLayout());

        // The editor panel may be null; valueChanged and deselectAllItems check for that before
        // using it.
        validator = new WorkflowValidator(workflowEditorPanel, workflow);

        validator.addWorkflowValidatorListener(this);

        initialize();
    }

    private void initialize() {
        listPanel = new ValidationResultListPanel(this);
        // doStart removes this listener again, so row changes made during a run do not drive the
        // editor selection.
        listPanel.getSelectionModel().addListSelectionListener(this);

        listPanel.setFilterPanelVisible(false);

        progress = new JProgressBar(0, 100);
        // Light blue while running; startValidation resets this colour and computeFinishedStatus
        // recolours the bar red, yellow or green.
        progress.setForeground(new Color(127, 127, 255));
        progress.setOpaque(false);

        Border in = new LineBorder(UIUtils.dunesGrayBorder);
        Border out = new EmptyBorder(6, 6, 6, 6);
        Border full = new CompoundBorder(out, in);
        progress.setBorder(full);

        progress.setPreferredSize(new Dimension(12, 12));

        statusLabel = new JLabel();
        statusLabel.setFont(UIUtils.getNormalTextFont());
        statusLabel.setForeground(UIUtils.dunesGrayText);
        statusLabel.setMinimumSize(new Dimension(80, 0));

        iconLabel = new JLabel();
        iconLabel.setBackground(new Color(127, 127, 127));
        iconLabel.setPreferredSize(new Dimension(18, 18));

        JButton closeButton = UIUtils.getActionButton(_localizator.getResourceString("CLOSE"), null,
            null, null);
        // Hides the enclosing dialog rather than disposing it, and does nothing if the panel has
        // no parent dialog.
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Dialog diag = UIUtils.getParentDialog(ValidationPanel.this);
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

        // Bottom Panel
        JPanel bottomPanel = new JPanel(new BorderLayout());
        out = new SoloLineBorder(1, UIUtils.dunesGrayBorder);
        in = new EmptyBorder(0, 0, 8, 0);
        full = new CompoundBorder(out, in);
        bottomPanel.setBorder(full);
        bottomPanel.add(progress, BorderLayout.CENTER);
        bottomPanel.add(closeButton, BorderLayout.EAST);

        // Title label
        JLabel titleLabel = new JLabel(_localizator.getResourceString("VALIDATION_HEADER"));
        titleLabel.setFont(UIUtils.getTitleTextFont());
        titleLabel.setForeground(UIUtils.dunesGrayText);

        // Top Panel
        JPanel topPanel = new JPanel(new BorderLayout());
        topPanel.setOpaque(true);
        topPanel.setBackground(new Color(0xf0, 0xf0, 0xf0));
        topPanel.add(statusLabel, BorderLayout.CENTER);
        topPanel.add(iconLabel, BorderLayout.WEST);
        topPanel.setBorder(new EmptyBorder(4, 4, 4, 4));

        add(topPanel, BorderLayout.NORTH);
        add(listPanel, BorderLayout.CENTER);
        add(bottomPanel, BorderLayout.SOUTH);
    }

    /**
     * cancel acts only if a run is active, after which running is false, so start always begins a
     * new run; quick fixes that ask for revalidation come through here.
     */
    public void restart() {
        cancel();
        start();
    }

    public void start() {
        if (!running) {
            doStart();
        }
    }

    public void cancel() {
        if (running) {
            doCancel();
        }
    }

    /**
     * The list panel has already dropped the row; the validator drops the element too, so the
     * recomputed counts match what is shown.
     */
    public void validationElementRemoved(ValidationElement element) {
        validator.removeElement(element);
        computeFinishedStatus();
    }

    private void installSelectionListeners() {
        listPanel.getSelectionModel().addListSelectionListener(this);
    }

    private void uninstallSelectionListeners() {
        listPanel.getSelectionModel().removeListSelectionListener(this);
    }

    /**
     * The listener is removed before the list is cleared so that clearing does not fire selection
     * handling; running is set before validate so that a cancel during the run is honoured.
     */
    private void doStart() {
        uninstallSelectionListeners();
        listPanel.setElements(new Vector());
        setStatus(runningIcon, _localizator.getResourceString("VALIDATING"));
        listPanel.setEditable(false);
        running = true;
        validator.validate(false);
    }

    private void doCancel() {
        setStatus(runningIcon, _localizator.getResourceString("CANCELING"));
        validator.cancelValidation();
        running = false;
        installSelectionListeners();
        setStatus(warningIcon, _localizator.getResourceString("CANCELED"));
    }

    /**
     * Called on the event thread from endValidation; the bar is forced to 100 whatever percentage
     * the last rule reported.
     */
    private void doEnd() {
        running = false;
        computeFinishedStatus();

        progress.setValue(100);

        installSelectionListeners();
    }

    /**
     * Called on the start / cancel commands
     */
    public void actionPerformed(ActionEvent e) {
        // These commands call doStart and doCancel directly, without the running check that start
        // and cancel apply; any other command is ignored.
        String action = e.getActionCommand();

        if (action.equals("cmd.start")) {
            doStart();
        } else if (action.equals("cmd.cancel")) {
            doCancel();
        }
    }

    @Override
    public void startValidation(WorkflowValidator validator) {
        // Posted asynchronously, so the reset may be applied after the validator has moved on.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                progress.setValue(0);
                progress.setForeground(new Color(127, 127, 255));
            }
        });
    }

    @Override
    public void endValidation(WorkflowValidator validator, final List errors) {
        // The final list replaces the rows that ruleEnded added one by one; errors is final so the
        // Runnable can use it.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                listPanel.setElements(errors);
                doEnd();
            }
        });
    }

    /**
     * Just notify user that one Rule of the Validator has ended
     */
    @Override
    public void ruleEnded(WorkflowValidator validator, final double percentComplete,
        final List newErrors) {
        // percentComplete is cut to an int, so 66.7 shows as 66.
        Runnable run = new Runnable() {
            public void run() {
                progress.setValue((int) percentComplete);
                if (newErrors != null) {
                    Iterator iter = newErrors.iterator();
                    while (iter.hasNext()) {
                        Object element = iter.next();
                        listPanel.addElement(element);
                    }
                }
            }
        };

        // On the event thread the update runs at once; otherwise invokeAndWait blocks the
        // validator thread until the rows are added. Interruption or a failure inside the update
        // is printed, not rethrown.
        try {
            if (SwingUtilities.isEventDispatchThread()) {
                run.run();
            } else {
                SwingUtilities.invokeAndWait(run);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 
     * Just notify user that one Rule of the Validator has started
     * 
     * @param validator
     *            The validator that invoke this listener
     * @param ruleName
     *            The name of the rule running
     */
    @Override
    public void ruleStarted(WorkflowValidator validator, final String ruleName) {
        Runnable run = new Runnable() {
            public void run() {
                // A null rule name leaves the status text unchanged.
                if (ruleName != null) {
                    setStatus(runningIcon, _localizator.getResourceString("VALIDATING") + " : "
                            + ruleName);
                }
            }
        };

        try {
            if (SwingUtilities.isEventDispatchThread()) {
                run.run();
            } else {
                SwingUtilities.invokeAndWait(run);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void valueChanged(ListSelectionEvent e) {
        // Events still marked as adjusting are skipped, so one user selection triggers this
        // handling only once.
        if (validator.getWorkflowEditorPanel() != null && !e.getValueIsAdjusting()) {
            ValidationElement elm = (ValidationElement) listPanel.getSelectedElement();
            if (elm != null) {
                final Object owner = elm.getOwner();
                if (owner instanceof WorkflowItem) {
                    // Deferred to a later pass of the event thread; the item is selected by name,
                    // then blinked.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            WorkflowEditorPanel panel = validator.getWorkflowEditorPanel();
                            panel.setSelectedItem(((WorkflowItem) owner).getName(), null);
                            panel.blinkItem(((WorkflowItem) owner).getName());
                        }
                    });
                }
            }
        }
    }

    /**
     * Errors take priority over warnings. For example err=0, war=2, inf=1 gives the warning icon,
     * a yellow bar and "0 Errors, 2 Warnings, 1 Infos". With only infos no branch sets an icon, so
     * it stays null. All three counts at zero gives the success text, icon and a green bar.
     */
    protected void computeFinishedStatus() {

        Icon icon = null;

        int err = validator.getErrorCount();
        int war = validator.getWarningCount();
        int inf = validator.getInfoCount();

        StringBuffer buffer = new StringBuffer();

        if (err > 0) {
            icon = errorIcon;
            progress.setForeground(new Color(255, 127, 127));
        } else if (war > 0) {
            icon = warningIcon;
            progress.setForeground(new Color(255, 255, 127));
        }

        if ((err == 0) && (war == 0) && (inf == 0)) {
            buffer.append(_localizator.getResourceString("WORKFLOW_VALIDE"));
            icon = successIcon;
            progress.setForeground(new Color(127, 255, 127));
        } else {
            buffer.append("" + err + " Errors");
            buffer.append(", " + war + " Warnings");
            buffer.append(", " + inf + " Infos");
        }

        setStatus(icon, buffer.toString());

        // Re-enables the quick fix buttons, which ButtonEditor enables only when the list is
        // editable.
        listPanel.setEditable(true);
    }

    protected void setStatus(Icon icon, String title) {
        String realTitle = title;
        iconLabel.setIcon(icon);
        statusLabel.setText(realTitle);
    }

    /**
     * Called before a quick fix runs, so the editor selection left by valueChanged is cleared
     * first.
     */
    public void deselectAllItems() {
        if (validator.getWorkflowEditorPanel() != null) {
            validator.getWorkflowEditorPanel().deselectAll();
        }
    }
}
