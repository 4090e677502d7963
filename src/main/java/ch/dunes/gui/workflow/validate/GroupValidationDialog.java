/*
 * Collects a set of workflows and shows a dialog that validates them through a
 * GroupValidationPanel. The workflows come from a server object, a package, or a category tree
 * searched recursively. The dialog is modal unless a system property turns that off. Validation
 * starts when the window opens. Escape or closing the window cancels it. The window bounds are
 * saved to application preferences on close and restored the next time the dialog opens.
 */
package ch.dunes.gui.workflow.validate;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.Application;
import ch.dunes.gui.workflow.editor.WorkflowEditorPanel;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.Localizator;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.rmi.RemoteException;
import java.util.Collection;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

public class GroupValidationDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    private static Localizator _localizator = new Localizator(ValidationPanel.class.getClassLoader(),
            "ch/dunes/gui/workflow/validate/Validation");

    private GroupValidationPanel validationPanel;

    private WorkflowEditorPanel view;

    /**
     * Set once in the constructor. It is null when the object passed in is not a server object, a
     * package or a workflow category.
     */
    private Collection<Workflow> workflows;

    private Frame parent;
    
    /**
     * Bound to Escape in initialize. It cancels the panel's running validation before disposing
     * the dialog, so the validator does not keep reporting into a dialog that is gone.
     */
    private Action actionCancel = new AbstractAction("cancel", null) {
        private static final long serialVersionUID = 1L;
        
        public void actionPerformed(ActionEvent e) {
            validationPanel.cancel();
            dispose();
        }
    };

    
    public GroupValidationDialog(Frame _parent, DunesObject dunesObject, WorkflowEditorPanel _view) {
        super(_parent, true);
        
        // Boolean.getBoolean is true only when this system property exists and equals "true",
        // ignoring case. In that case the dialog is not modal but stays above other windows.
        if (Boolean.getBoolean("com.vmware.vco.modalvalidator-disabled")) {
            this.setModal(false);
            this.setAlwaysOnTop(true);
        }
        
        this.setTitle(_localizator.getResourceString("WORFLOWSVALIDATION_TITLE"));
        parent = _parent;
        if (dunesObject instanceof ServerDunesObject) {
            workflows = ((ServerDunesObject) dunesObject).getAllWorkflows();
        } else if (dunesObject instanceof ch.dunes.model.pkg.Package) {
            workflows = ((ch.dunes.model.pkg.Package) dunesObject).getWorkflows();
        } else if (dunesObject instanceof WorkflowCategory) {
            workflows = getAllWorkflows((WorkflowCategory) dunesObject);
        } else {
            workflows = null;
        }
        view = _view;
        initialize();
    }

    /**
     * Gathers the workflows of the category, then recurses into each subcategory and adds its
     * results to the first collection. A subcategory that returns null is skipped.
     */
    public static Collection<Workflow> getAllWorkflows(WorkflowCategory _workflowCategory) {
        IVSOFactoryClient factory = (IVSOFactoryClient) _workflowCategory.getFactory();
        Collection<Workflow> wrkfs = null;
        try {
            wrkfs = factory.getWorkflows(_workflowCategory);
            for (WorkflowCategory wrkfsCat : factory.getWorkflowCategorys(_workflowCategory)) {
                Collection<Workflow> subWrkfs = getAllWorkflows(wrkfsCat);
                if (subWrkfs != null) {
                    wrkfs.addAll(subWrkfs);
                }
            }
            
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (DunesServerException e) {
            e.printStackTrace();
        }
        return wrkfs;
    }
    
    private void initialize() {

        this.getContentPane().setLayout(new BorderLayout());

        validationPanel = new GroupValidationPanel(parent, workflows,view);

        // WHEN_IN_FOCUSED_WINDOW makes Escape reach the action wherever focus sits inside the
        // dialog.
        validationPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");

        validationPanel.getActionMap().put("cancel", actionCancel);

        getContentPane().add(validationPanel, BorderLayout.CENTER);

        // Uses the bounds saved when the dialog last closed. On first use it falls back to 700 by
        // 500, centred.
        Rectangle rec = Application.getDefaultApplication().getRectanglePreference("workflow_validation_frame_bounds");
        if (rec == null) {
            setSize(700, 500);
            UIUtils.centerWindow(this);
        } else {
            setBounds(rec);
        }

        addWindowListener(new WindowAdapter() {
            // Starts validation only once the window is shown, so results arrive in a visible
            // panel.
            public void windowOpened(WindowEvent e) {
                validationPanel.start();
            }

            // JDialog hides rather than disposes on close by default, so windowClosed may not
            // fire. It is called here directly so the bounds are still saved.
            public void windowClosing(WindowEvent e) {
                validationPanel.cancel();
                windowClosed(e);
            }

            public void windowClosed(WindowEvent e) {
                Rectangle rec = GroupValidationDialog.this.getBounds();
                Application.getDefaultApplication().setRectanglePreferences("workflow_validation_frame_bounds", rec);
            }
        });
    }
}
