/*
 * Swing field that shows the owner of a content approval and has a button to verify its signature.
 * The approval itself is never stored: setContentApproval keeps a factory and a delegate, and both
 * updateFields and the check ask the delegate for the current approval each time. Whether an owner
 * title exists decides if the button is enabled. The check runs inside a progress dialog and then
 * reports success, no owner, or an error in a message dialog.
 */
package ch.dunes.vso.app.x509;

import ch.dunes.gui.DunesDialog2;
import ch.dunes.gui.ProcessDialog;
import ch.dunes.gui.Processable;
import ch.dunes.gui.UIUtils;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.dunes.DunesObjectContentHolderHelper;
import ch.dunes.model.dunes.IContentApproval;
import ch.dunes.util.Localizator;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * ContentApprovalField.
 */
public class ContentApprovalField extends JPanel {

    /**
     * Declared before the action so the action's initializer can read its label. It uses the same
     * resource bundle as the certificates panel.
     */
    protected Localizator _local = new Localizator(this.getClass().getClassLoader(), "ch/dunes/vso/app/x509/CertificatePanel");

    private JLabel ownerField;
    /**
     * Must be set through setContentApproval before any field update or check; null is rejected
     * there.
     */
    private ContentApprovalFieldDelegate delegate;
    private IVSOFactory factory;

    // ---------------------------------------------------------------
    // ACTIONS
    // ---------------------------------------------------------------

    /**
     * Check the signator of the stored content approval.
     */
    private Action action_checkSignature = new AbstractAction(_local.getResourceString("CHECK_SIGNATURE")) {
        public void actionPerformed(ActionEvent e) {
            checkSignature();
        }
    };

    // ---------------------------------------------------------------
    // CONSTRUCTOR
    // ---------------------------------------------------------------

    /**
     * Create a Content Approval Field.
     */
    public ContentApprovalField() {
        initialize();
    }

    /**
     * Initilaize the component.
     */
    protected void initialize() {
        // Transparent so the parent's background shows through. The button sits on the left and
        // the owner label fills the rest.
        setOpaque(false);
        setLayout(new BorderLayout());

        // The owner field
        ownerField = new JLabel();
        ownerField.setBorder(new LineBorder(UIUtils.dunesGrayBorder));
        ownerField.setFont(UIUtils.getNormalTextFont());
        ownerField.setForeground(UIUtils.dunesGrayText);

        // The button
        JButton button = UIUtils.getActionButton(action_checkSignature);
        button.setBorder(new EmptyBorder(2, 2, 2, 2));

        this.add(button, BorderLayout.WEST);
        this.add(ownerField, BorderLayout.CENTER);
    }

    /**
     * Define the factory and user delegate.
     * @param delegate
     */
    public void setContentApproval(IVSOFactory factory, ContentApprovalFieldDelegate delegate) {
        // A null delegate fails here, at setup, instead of later inside updateFields or the check.
        if (delegate == null)
            throw new NullPointerException("delegate == null");
        this.delegate = delegate;
        this.factory = factory;

        // -- update fields
        updateFields();
    }

    /**
     * Update check mark, owner field, Comment field.
     */
    private void updateFields() {
        // A null title shows the localized anonymous text and disables the check button; any
        // non-null title enables it.
        String title = DunesObjectContentHolderHelper.getOwnerTitle(factory, delegate.getContentApproval(this));
        if (title != null) {
            ownerField.setText(title);
            action_checkSignature.setEnabled(true);
        } else {
            ownerField.setText(_local.getResourceString("ANONYMOUS"));
            action_checkSignature.setEnabled(false);
        }
    }

    /**
     * Check the signature.
     */
    private void checkSignature() {
        Window w = UIUtils.getParentWindow(this);
        // Wraps the check so ProcessDialog can run it while showing the progress title and text.
        Processable process = new Processable() {
            public Object execute() throws Exception {
                _checkSignature();
                return null;
            }
        };

        try {
            String pTitle = _local.getResourceString("CHECKING_SIGNATURE_TITLE");
            String pName = _local.getResourceString("CHECKING_SIGNATURE_TEXT");
            // Exceptions escaping the process are reported here in an error dialog.
            ProcessDialog.executeProcess(w, process, pTitle, pName);
        } catch (Exception e) {
            String[] actions = {_local.getResourceString("CONTINUE")};
            int[] results = { -1 };
            DunesDialog2.runErrorDialog(w, _local.getResourceString("CHECK_SIGNATURE_RESULT_TITLE"), _local.getResourceString("CHECK_SIGNATURE_RESULT_ERROR"), e.getMessage(), actions, results);
        }
    }

    /**
     * Really perform signature checking
     */
    private void _checkSignature() {
        // Fetched again at check time, so the check sees the delegate's current approval rather
        // than the one shown when the fields were last updated.
        IContentApproval contentApproval = delegate.getContentApproval(this);
        boolean hasSignature = false;
        try {
            // Errors from the helper are caught here and shown with the owner title, so they do
            // not reach the outer error dialog in checkSignature.
            hasSignature = ContentApprovalHelper.checkSignature(factory, contentApproval);
        } catch (Exception e) {
            // -- error
            String title = _local.getResourceString("OWNER") + " : " + DunesObjectContentHolderHelper.getOwnerTitle(factory, contentApproval);
            String header = _local.getResourceString("CHECK_SIGNATURE_RESULT_ERROR");
            String text = e.getMessage();
            String[] actions = {_local.getResourceString("CONTINUE")};
            int[] results = { -1 };
            DunesDialog2.runErrorDialog(UIUtils.getParentWindow(this), title, header, text, actions, results);
            return;
        }

        // true is reported as a verified signature; false is reported as an approval without an
        // owner.
        if (hasSignature) {
            // -- success
            String title = _local.getResourceString("OWNER") + " : " + DunesObjectContentHolderHelper.getOwnerTitle(factory, contentApproval);
            String header = _local.getResourceString("CHECK_SIGNATURE_RESULT_SUCCESS");
            String text = _local.getResourceString("CHECK_SIGNATURE_RESULT_SUCCESS_TEXT");
            String[] actions = {_local.getResourceString("CONTINUE")};
            int[] results = { -1 };
            DunesDialog2.runSuccessDialog(UIUtils.getParentWindow(this), title, header, text, actions, results);
            return;
        } else {
            // -- no owner
            String title =  _local.getResourceString("CHECK_SIGNATURE_RESULT_TITLE");
            String header = _local.getResourceString("CHECK_SIGNATURE_RESULT_INFO");
            String text = _local.getResourceString("CHECK_SIGNATURE_RESULT_NO_OWNER");
            String[] actions = {_local.getResourceString("CONTINUE")};
            int[] results = { -1 };
            DunesDialog2.runInfoDialogDialog(UIUtils.getParentWindow(this), title, header, text, actions, results);
        }
    }

}
