/*
 * Builds the localized confirmation, error, success and info dialogs used across the application
 * and hands back the user's choice where there is one. Almost every method looks up a title,
 * header and body under fixed keys in the shared _localizator, pairs an array of button labels
 * with an equally long array of integer result codes, and passes both to a static DunesDialog2 run
 * method. confirmePackageImport is the exception: it assembles its own DunesDialog2 around a
 * certificate view, centers it on the screen and reads resultValue after show(). The error and
 * info helpers return nothing, except operationFailed and operationSuccess, which pass the
 * dialog's int through.
 */
package ch.dunes.vso.app;

import ch.dunes.gui.DunesDialog2;
import ch.dunes.gui.SimpleAttributeView;
import ch.dunes.gui.UIUtils;
import ch.dunes.util.Localizator;
import ch.dunes.util.SizeHelper;
import ch.dunes.vso.app.x509.CertificateAttributeViewHelper;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;
import java.math.BigDecimal;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class DialogHelper {

    /**
     * Every title, header, body and button label in this class is looked up through this one
     * instance, which loads the resource bundle base name below through this class's class loader;
     * being public and non-final, it can be replaced from outside, which changes the text of every
     * dialog here.
     */
    public static Localizator _localizator = new Localizator(DialogHelper.class.getClassLoader(), "ch/dunes/vso/app/resources/VSO");

/**
 * <p title="confirmeDelete(Window, String)">confirmeDelete</p>
 */
    public static int confirmeDelete(Window frame, String type){

        // The DELETE_ELEMENT_TEXT pattern receives type as its {0} argument; actions and options
        // pair by index, so Cancel carries -1 and Delete carries 1, the same pairing the other
        // two-button confirm methods below use.
        String title = _localizator.getResourceString("DELETE_ELEMENT_TITLE");
        String header = _localizator.getResourceString("DELETE_ELEMENT_HEADER");
        String pattern = _localizator.getResourceString("DELETE_ELEMENT_TEXT");
        String text = MessageFormat.format (pattern, type);
        String actions[] = {_localizator.getResourceString("CANCEL_ACTION"), _localizator.getResourceString("DELETE_ACTION")};
        int options[] = {-1, 1};

        return DunesDialog2.runQuestionDialog (frame, title, header, text, actions, options);
    }

/**
 * <p title="confirmeDeleteAll(Window, String)">confirmeDeleteAll</p>
 */
    public static int confirmeDeleteAll(Window frame, String type){

        // Same as confirmeDelete except for the DELETE_ALL_* keys; type still fills {0} of the
        // body pattern.
        String title = _localizator.getResourceString("DELETE_ALL_ELEMENT_TITLE");
        String header = _localizator.getResourceString("DELETE_ALL_ELEMENT_HEADER");
        String pattern = _localizator.getResourceString("DELETE_ALL_ELEMENT_TEXT");
        String text = MessageFormat.format (pattern, type);
        String actions[] = {_localizator.getResourceString("CANCEL_ACTION"), _localizator.getResourceString("DELETE_ACTION")};
        int options[] = {-1, 1};

        return DunesDialog2.runQuestionDialog (frame, title, header, text, actions, options);
    }

    /**
     * Single Continue button coded -1, and the dialog's result is discarded, so callers get
     * nothing back.
     */
    public static void elementAlreadyExist(Window frame){
        String title = _localizator.getResourceString("ALREADY_EXIST_TITLE");
        String header = _localizator.getResourceString("ALREADY_EXIST_HEADER");
        String text = _localizator.getResourceString("ALREADY_EXIST_TEXT");

        String actions[] = {_localizator.getResourceString("CONTINUE")};
        int options[] = {-1};
        DunesDialog2.runErrorDialog (frame, title, header, text, actions, options);
    }

    /**
     * The body text is fixed and names no file; Cancel maps to -1 and Overwrite to 1.
     */
    public static int confirmeOverwrite(Window frame){
        String title = _localizator.getResourceString("FILE_OVERWRITE_TITLE");
        String header = _localizator.getResourceString("FILE_OVERWRITE_HEADER");
        String text = _localizator.getResourceString("FILE_OVERWRITE_TEXT");

        String actions[] = {_localizator.getResourceString("CANCEL_ACTION"), _localizator.getResourceString("OVERWRITE")};
        int options[] = {-1, 1};
        return DunesDialog2.runQuestionDialog (frame, title, header, text, actions, options);
    }

    public static int confirmeClose(Window frame){
        // Boolean.getBoolean reads a JVM system property and is true only when it is set to
        // "true", ignoring case; the dialog is then skipped and 1, the same code as the Close
        // button, is returned, so callers proceed as if the user confirmed.
        if (Boolean.getBoolean("com.vmware.vco.confirmclose-disabled")) { // disabled via system flag
            return 1;
        }
        String title = _localizator.getResourceString("CLOSE_WINDOW_TITLE");
        String header = _localizator.getResourceString("CLOSE_WINDOW_HEADER");
        String text = _localizator.getResourceString("CLOSE_WINDOW_TEXT");

        String actions[] = {_localizator.getResourceString("CANCEL_ACTION"), _localizator.getResourceString("CLOSE_ACTION")};
        int options[] = {-1, 1};
        return DunesDialog2.runQuestionDialog (frame, title, header, text, actions, options);
    }

    /**
     * Unlike confirmeClose, the system property is not consulted here, so this dialog is always
     * shown; the caller's text replaces the localized body verbatim.
     */
    public static int confirmeCloseWithReason(Window frame, String text){
        String title = _localizator.getResourceString("CLOSE_WINDOW_TITLE");
        String header = _localizator.getResourceString("CLOSE_WINDOW_HEADER");

        String actions[] = {_localizator.getResourceString("CANCEL_ACTION"), _localizator.getResourceString("CLOSE_ACTION")};
        int options[] = {-1, 1};
        return DunesDialog2.runQuestionDialog (frame, title, header, text, actions, options);
    }

    public static int confirmeLockUnlockPackage(Window frame, boolean locking){
        String title = _localizator.getResourceString("LOCK_UNLOCK_TITLE");
        String header = _localizator.getResourceString("LOCK_UNLOCK_HEADER");
        // The locking flag only selects the body text; the title, header and buttons are the same
        // for lock and unlock.
        String text = null;
        if (locking){
            text = _localizator.getResourceString("LOCK_TEXT");
        }else{
            text = _localizator.getResourceString("UNLOCK_TEXT");
        }

        String actions[] = {_localizator.getResourceString("CANCEL_ACTION"), _localizator.getResourceString("EXECUTE")};
        int options[] = {-1, 1};
        return DunesDialog2.runQuestionDialog (frame, title, header, text, actions, options);
    }

    public static int confirmeImport(Window frame, String message){
        String title = _localizator.getResourceString("IMPORT_ELEMENT_TITLE");
        String header = _localizator.getResourceString("IMPORT_ELEMENT_HEADER");
        String text = _localizator.getResourceString("IMPORT_ELEMENT_TEXT");
        // With a non-null message, the body becomes the localized text, a newline and then the
        // message, e.g. "<IMPORT_ELEMENT_TEXT>\nPackage is older"; with null, the localized text
        // is shown alone.
        if (message != null){
            text = text+"\n"+message;
        }

        String actions[] = {_localizator.getResourceString("CANCEL_ACTION"), _localizator.getResourceString("IMPORT_ACTION")};
        int options[] = {-1, 1};
        return DunesDialog2.runQuestionDialog (frame, title, header, text, actions, options);
    }



    public static int confirmePackageImport(Window parent, X509Certificate cert, String messageUp, String messageDown, boolean certificateUnknown){
        String title = _localizator.getResourceString("IMPORT_PACKAGE_ELEMENT_TITLE");
        String header = _localizator.getResourceString("IMPORT_PACKAGE_ELEMENT_HEADER");
        String actions[] = null;
        int options[] = null;
        // With certificateUnknown set, a third button is offered: Cancel maps to -1, import
        // without the certificate to 1 and import with it to 2; otherwise only -1 and 1 are
        // possible.
        if (certificateUnknown){
            actions = new String[] {_localizator.getResourceString("CANCEL_ACTION"), _localizator.getResourceString("IMPORT_WITHOUT_CERT_ACTION"), _localizator.getResourceString("IMPORT_WITH_CERT_ACTION")};
            options = new int[ ] {-1, 1, 2};
        }else{
            actions = new String[] {_localizator.getResourceString("CANCEL_ACTION"), _localizator.getResourceString("IMPORT_ACTION")};
            options = new int[ ] {-1, 1};
        }
        DunesDialog2 dialog = null;
        // The constructor overload must match the parent's type; any other Window, including null,
        // falls to the last branch, where null is cast to Dialog so that the compiler picks the
        // Dialog overload and the dialog gets no owner.
        if (parent instanceof Frame){
            dialog = new DunesDialog2((Frame)parent, true, actions, options);
        }else if (parent instanceof Dialog){
            dialog = new DunesDialog2((Dialog)parent, true, actions, options);
        }else{
            dialog = new DunesDialog2((Dialog)null, true, actions, options);
        }
        // CertificateAttributeViewHelper lays out the certificate's fields into this transparent
        // view, which later fills the center of insidePanel.
        SimpleAttributeView attView = new SimpleAttributeView();
        attView.setBorder(new EmptyBorder(4, 4, 4, 4));
        attView.setOpaque(false);
        CertificateAttributeViewHelper.setupView(attView, cert);
        // The body text is left empty because the real body is the fullPanel component set below.
        dialog.setText(title, header, ""); //$NON-NLS-1$

        JPanel fullPanel = new JPanel(new BorderLayout());
        fullPanel.setOpaque(false);

        JTextArea taUp = new JTextArea(messageUp);
        taUp.setOpaque(false);
        taUp.setLineWrap(true);
        taUp.setWrapStyleWord(true);
        taUp.setEditable(false);
        taUp.setFont(UIUtils.getNormalTextFont());
        taUp.setForeground(UIUtils.dunesGrayText);

        JTextArea taDown = new JTextArea(messageDown);
        taDown.setLineWrap(true);
        taDown.setWrapStyleWord(true);
        taDown.setOpaque(false);
        taDown.setEditable(false);
        taDown.setFont(UIUtils.getNormalTextFont());
        taDown.setForeground(UIUtils.dunesGrayText);
        taDown.setBorder(new EmptyBorder(10,0,10,0));


        // insidePanel holds the certificate view in its BorderLayout center (add without a
        // constraint) under a CERTIFICATE caption in the north; fullPanel then puts insidePanel in
        // the center, with messageUp above it and messageDown below it.
        JPanel insidePanel = new JPanel(new BorderLayout());
        insidePanel.setOpaque(false);
        insidePanel.setBorder(new LineBorder(UIUtils.dunesGrayBorder));
        insidePanel.add(attView);
        JLabel label = new JLabel(_localizator.getResourceString("CERTIFICATE"));
        // The label must be opaque for its gray background to be painted, since a JLabel is
        // transparent by default.
        label.setOpaque(true);
        label.setBackground(UIUtils.dunesGrayBorder);
        label.setFont(UIUtils.getNormalTextFont());
        label.setForeground(UIUtils.dunesControlBackground);
        label.setBorder(new EmptyBorder(2,2,2,2));
        insidePanel.add(label, BorderLayout.NORTH);

        fullPanel.add(insidePanel);
        fullPanel.add(taUp, BorderLayout.NORTH);
        fullPanel.add(taDown, BorderLayout.SOUTH);

        fullPanel.setBorder(new EmptyBorder(2, 6, 2, 6));

        dialog.setContentComponent(fullPanel);
        dialog.setImage("/ch/dunes/gui/graphics/images/msgQuestion_104x104.png"); //$NON-NLS-1$
        // A fixed size of 600x350 is used rather than pack(), so long messages depend on the line
        // wrapping set on the text areas.
        dialog.setSize(600, 350);
        Dimension s = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension d = dialog.getSize();
        // Centers the dialog on the screen size reported by the default Toolkit: with a 1920x1080
        // screen and the 600x350 size just set, x = 960 - 300 = 660 and y = 540 - 175 = 365; each
        // half is truncated separately, so odd sizes can land one pixel off.
        int x = (int)(s.getWidth()/2d)-(int)(d.getWidth()/2d);
        int y = (int)(s.getHeight()/2d)-(int)(d.getHeight()/2d);
        dialog.setLocation(x,y);
        dialog.show();

        // resultValue is read once show() has returned, so the value is whatever the dialog
        // recorded by then.
        return dialog.resultValue;
    }

    /**
     * Fixed-text error dialog with one Continue button; nothing is returned.
     */
    public static void importedVersionSamller(Window frame){
        String title = _localizator.getResourceString("VERSION_SMALLER_TITLE");
        String header = _localizator.getResourceString("VERSION_SMALLER_HEADER");
        String text = _localizator.getResourceString("VERSION_SMALLER_TEXT");

        String actions[] = {_localizator.getResourceString("CONTINUE")};
        int options[] = {-1};
        DunesDialog2.runErrorDialog (frame, title, header, text, actions, options);
    }

    public static void unknownType(Window frame, String type){
        String title = _localizator.getResourceString("UNKNOWN_TYPE_TITLE");
        String header = _localizator.getResourceString("UNKNOWN_TYPE_HEADER");
        String pattern = _localizator.getResourceString("UNKNOWN_TYPE_TEXT");

        // Both {0} and {1} in the pattern receive the same type string, so the pattern can name
        // the type twice.
        MessageFormat mf = new MessageFormat(pattern);
        String text = mf.format(new Object[] {type, type});

        String actions[] = {_localizator.getResourceString("CONTINUE")};
        int options[] = {-1};
        DunesDialog2.runErrorDialog (frame, title, header, text, actions, options);
    }

    public static void importedVersionObfuscated(Window frame){
        String title = _localizator.getResourceString("VERSION_OBFUSCATED_TITLE");
        String header = _localizator.getResourceString("VERSION_OBFUSCATED_HEADER");
        String text = _localizator.getResourceString("VERSION_OBFUSCATED_TEXT");

        String actions[] = {_localizator.getResourceString("CONTINUE")};
        int options[] = {-1};
        DunesDialog2.runErrorDialog (frame, title, header, text, actions, options);
    }

    /**
     * The first button, which declines the cancellation, returns -1, and the button that cancels
     * the workflow returns 1, so callers test for 1 to stop the workflow.
     */
    public static int confirmeCancelWorkflow(Window frame){
        String title = _localizator.getResourceString("CANCEL_WORKFLOW_TITLE");
        String header = _localizator.getResourceString("CANCEL_WORKFLOW_HEADER");
        String text = _localizator.getResourceString("CANCEL_WORKFLOW_TEXT");

        String actions[] = {_localizator.getResourceString("DONT_CANCEL_WORKFLOW_ACTION"), _localizator.getResourceString("CANCEL_WORKFLOW_ACTION")};
        int options[] = {-1, 1};
        return DunesDialog2.runQuestionDialog (frame, title, header, text, actions, options);
    }

    /**
     * The two notAllowed overloads use different keys: this one shows the fixed SECURITY_ALERT
     * body, while the reason overload shows the caller's text under the NOT_ALLOWED title and
     * header.
     */
    public static void notAllowed(Window frame) {
        String title = _localizator.getResourceString("SECURITY_ALERT_TITLE");
        String header = _localizator.getResourceString("SECURITY_ALERT_HEADER");
        String text = _localizator.getResourceString("SECURITY_ALERT_TEXT");
        String actions[] = {_localizator.getResourceString("CONTINUE")};
        int options[] = {-1};
        DunesDialog2.runErrorDialog (frame, title, header, text, actions, options);
    }

    public static void notAllowed(Window frame, String reason) {
        String title = _localizator.getResourceString("NOT_ALLOWED_TITLE");
        String header = _localizator.getResourceString("NOT_ALLOWED_HEADER");
        String text = reason;
        String actions[] = {_localizator.getResourceString("CONTINUE")};
        int options[] = {-1};
        DunesDialog2.runErrorDialog (frame, title, header, text, actions, options);
    }

    /**
     * reason is shown as the body unchanged; importFileError and exportFileError differ only in
     * their title and header keys.
     */
    public static void importFileError(Window frame, String reason) {
        String title = _localizator.getResourceString("IMPORT_ERROR_TITLE");
        String header = _localizator.getResourceString("IMPORT_ERROR_HEADER");
        String text = reason;
        String actions[] = {_localizator.getResourceString("CONTINUE")};
        int options[] = {-1};
        DunesDialog2.runErrorDialog (frame, title, header, text, actions, options);
    }

    public static void exportFileError(Window frame, String reason) {
        String title = _localizator.getResourceString("EXPORT_ERROR_TITLE");
        String header = _localizator.getResourceString("EXPORT_ERROR_HEADER");
        String text = reason;
        String actions[] = {_localizator.getResourceString("CONTINUE")};
        int options[] = {-1};
        DunesDialog2.runErrorDialog (frame, title, header, text, actions, options);
    }

    /**
     * Takes a Frame rather than a Window, and the resourceString argument is shown as the body as
     * given, not looked up as a key.
     */
    public static int confirmeOperation(Frame f, String resourceString) {
        String title = _localizator.getResourceString("CONFIRM_OPERATION_TITLE");
        String header = _localizator.getResourceString("CONFIRM_OPERATION_HEADER");
        String text = resourceString;
        String actions[] = {_localizator.getResourceString("CANCEL_ACTION"), _localizator.getResourceString("OK_BUTTON")};
        int options[] = {-1, 1};
        return DunesDialog2.runQuestionDialog (f, title, header, text, actions, options);
    }

    /**
     * The header comes from the caller here, not from the resources; the int from runSuccessDialog
     * is passed through even though only the Continue code -1 is offered.
     */
    public static int operationSuccess(Frame f, String header,String reason) {
        String title = _localizator.getResourceString("OPERATION_SUCCESS");
        String text = reason;
        String actions[] = {_localizator.getResourceString("CONTINUE")};
        int options[] = {-1};
        return DunesDialog2.runSuccessDialog (f, title, header,text, actions, options);
    }

    /**
     * Mirrors operationSuccess, but goes through runErrorDialog with the OPERATION_FAILED title.
     */
    public static int operationFailed(Frame f, String header,String reason) {
        String title = _localizator.getResourceString("OPERATION_FAILED");
        String text = reason;
        String actions[] = {_localizator.getResourceString("CONTINUE")};
        int options[] = {-1};
        return DunesDialog2.runErrorDialog (f, title, header,text, actions, options);
    }


    /**
     * Single OK button coded -1; the result of runInfoDialogDialog is discarded.
     */
    public static void infoDialog(Window f, String header,String text) {
        String title = _localizator.getResourceString("INFO_TITLE");
        String actions[] = {_localizator.getResourceString("OK_BUTTON")};
        int options[] = {-1};
        DunesDialog2.runInfoDialogDialog (f, title, header,text, actions, options);
    }
    
    /**
     * The body pattern receives the absolute path as {0}, the file's current size as {1} and
     * maxsize as {2}, each byte count formatted by SizeHelper; File.length() yields 0 for a file
     * that does not exist, so such a file shows a zero size.
     */
    public static void fileSizeTooBig(Window w, File selection, long maxsize) {
        String title = _localizator.getResourceString("FILE_SIZE_TOO_LARGE_TITLE");
        String header = _localizator.getResourceString("FILE_SIZE_TOO_LARGE_HEADER");
        MessageFormat format = new MessageFormat(_localizator.getResourceString("FILE_SIZE_TOO_LARGE_MESSAGE"));
        String maxVal = SizeHelper.formatBytesSize(
            new BigDecimal(maxsize)
        );
        String curVal = SizeHelper.formatBytesSize(
            new BigDecimal(selection.length())
        );
        String text = format.format(new Object[] { selection.getAbsolutePath(), curVal, maxVal });
        String actions[] = {_localizator.getResourceString("CONTINUE")};
        int options[] = {-1};

        DunesDialog2.runErrorDialog(w, title, header, text, actions, options);
    }

    /**
     * Cancel returns -1 and Unlock returns 1.
     */
    public static int confirmeUnlockingWorkflow(Window w){
        String title = _localizator.getResourceString("UNLOCK_WORKFLOW_TITLE");
        String header = _localizator.getResourceString("UNLOCK_WORKFLOW_HEADER");
        String text = _localizator.getResourceString("UNLOCK_WORKFLOW_TEXT");

        String actions[] = {_localizator.getResourceString("CANCEL_ACTION"), _localizator.getResourceString("UNLOCK")};
        int options[] = {-1, 1};
        return DunesDialog2.runQuestionDialog (w, title, header, text, actions, options);
    }

    /**
     * Confirmation dialog to delete an element 
     * @param f The parent for the dialog
     * @param resourceString The element inserted into the message
     * @return An integer. <br>
     * -1 --> on cancel, 0 --> on keep shared, 1 --> on delete with content
     */
    public static int confirmeDeleteWithContent(Frame f, String resourceString) {
        // The element name fills {0} of the pattern; this is the only helper here with three
        // result codes, using 0 for the keep-shared choice described in the Javadoc.
        String title = _localizator.getResourceString("DELETE_WITH_CONTENT_TITLE");
        String header = _localizator.getResourceString("DELETE_WITH_CONTENT_HEADER");
        String pattern = _localizator.getResourceString("DELETE_WITH_CONTENT_TEXT");
        String text = MessageFormat.format (pattern, resourceString);
        String actions[] = {_localizator.getResourceString("CANCEL_ACTION"), _localizator.getResourceString("KEEP_SHARED"),  _localizator.getResourceString("DELETE_WITH_CONTENT_ACTION")};
        int options[] = {-1, 0,  1};

        return DunesDialog2.runQuestionDialog (f, title, header, text, actions, options);
    }
   

}
