/*
 * Shows a workflow validation run in a dialog built around a ValidationPanel. The dialog is modal
 * unless a system property turns that off. Validation starts when the window opens. Pressing
 * Escape or closing the window cancels any run that is still going. The window bounds are saved
 * under one preference key and restored the next time the dialog is built.
 */
package ch.dunes.gui.workflow.validate;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.Application;
import ch.dunes.gui.workflow.editor.WorkflowEditorPanel;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.util.Localizator;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

@SuppressWarnings("serial")
public class ValidationDialog extends JDialog {
    /**
     * Loads strings from the same Validation resource bundle that ValidationPanel uses, through
     * that class's class loader.
     */
    private static Localizator _localizator = new Localizator(ValidationPanel.class.getClassLoader(),
            "ch/dunes/gui/workflow/validate/Validation");

    private ValidationPanel validationPanel;

    public ValidationDialog(Frame parent, Workflow workflow, WorkflowEditorPanel view) {
        // Modal by default, so the owner frame is blocked while the dialog is shown.
        super(parent, true);

        // Boolean.getBoolean is true only when the property is present and equals "true", ignoring
        // case; in that case the dialog stops blocking the owner and stays always on top.
        if (Boolean.getBoolean("com.vmware.vco.modalvalidator-disabled")) {
            setModal(false);
            setAlwaysOnTop(true);
        }

        setTitle(_localizator.getResourceString("VALIDATION_TITLE"));

        initialize(workflow, view);
    }

    /**
     * Bound to Escape; cancels a running validation before disposing, because dispose alone does
     * not fire windowClosing.
     */
    private Action actionCancel = new AbstractAction("cancel", null) {
        public void actionPerformed(ActionEvent e) {
            validationPanel.cancel();
            dispose();
        }
    };

    private void initialize(Workflow workflow, WorkflowEditorPanel workflowEditorPanel) {
        getContentPane().setLayout(new BorderLayout());

        validationPanel = new ValidationPanel(workflow, workflowEditorPanel);
        // WHEN_IN_FOCUSED_WINDOW makes Escape work whichever component in the dialog has focus;
        // the "cancel" key links this input map entry to the action map entry below.
        validationPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
        validationPanel.getActionMap().put("cancel", actionCancel);

        getContentPane().add(validationPanel, BorderLayout.CENTER);

        // A null result means no bounds have been saved yet, so a 600x400 window is centered
        // instead.
        Rectangle rec = Application.getDefaultApplication().getRectanglePreference(
            "workflow_validation_frame_bounds");
        if (rec == null) {
            setSize(600, 400);
            UIUtils.centerWindow(this);
        } else {
            setBounds(rec);
        }

        addWindowListener(new WindowAdapter() {
            // Validation begins only once the window is shown; start() ignores the call if a run
            // is already active.
            public void windowOpened(WindowEvent e) {
                validationPanel.start();
            }

            public void windowClosing(WindowEvent e) {
                validationPanel.cancel();
                Rectangle rec = getBounds();
                Application.getDefaultApplication().setRectanglePreferences(
                    "workflow_validation_frame_bounds", rec);
            }

            // The Escape action only disposes, which fires windowClosed but not windowClosing, so
            // the bounds are saved here too.
            public void windowClosed(WindowEvent e) {
                Rectangle rec = getBounds();
                Application.getDefaultApplication().setRectanglePreferences(
                    "workflow_validation_frame_bounds", rec);
            }
        });
    }
}
