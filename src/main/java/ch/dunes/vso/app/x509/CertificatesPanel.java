/*
 * Swing panel for viewing the server's own X.509 certificate and managing the certificates stored
 * on the server through an IVSOFactoryClient. The NORTH area shows the self certificate as a label
 * and an attribute view, with an export button. The CENTER area holds the list of stored
 * certificates, with import and remove buttons. Call setFactory first: it clears the list and
 * applies the user's rights, and refresh then loads the list and the self certificate from that
 * factory. validateActions enables actions from the user's admin rights and the list selection,
 * and each operation reports failures in an error dialog.
 */
package ch.dunes.vso.app.x509;

import ch.dunes.gui.DunesDialog2;
import ch.dunes.gui.SimpleAttributeView;
import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.plaf.VMOLabelUI;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.util.Localizator;
import ch.dunes.util.UserToken;
import ch.dunes.vso.app.DialogHelper;
import ch.dunes.vso.list.ListPanelEvent;
import ch.dunes.vso.list.ListPanelListener;
import ch.dunes.vso.list.X509CertificateListPanel;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import sun.security.x509.X500Name;

/**
 * Certificates Panel.
 */
public class CertificatesPanel extends JPanel {
    /**
     * Loaded once per panel and shown at the left of the self-certificate label.
     */
    Icon certIcon = UIUtils.getIconImage(this, "/ch/dunes/vso/app/resources/images/Certificate-16x16.png");
    /**
     * Must stay declared before the action fields. Field initializers run in textual order, and
     * each action's initializer reads its label from this localizer, so moving it below them would
     * leave it null when they run.
     */
    protected Localizator _localizator = new Localizator(CertificatesPanel.class.getClassLoader(), "ch/dunes/vso/app/x509/CertificatePanel");

    /**
     * Null until setFactory is called. While it is null, refresh returns at once and
     * validateActions disables every action.
     */
    private IVSOFactoryClient  factory;
    private X509CertificateListPanel x509ListPanel;
    /**
     * Filled by updateSelfCertificate. If fetching fails, it shows the exception message instead
     * of the certificate name.
     */
    private JLabel selfCertLabel;
    private SimpleAttributeView selfAttributeView;

    // ----------------------------------
    // -- ACTIONS
    // ----------------------------------

    public Action action_importCertificate = new AbstractAction(_localizator.getResourceString("IMPORT_CERTIFICATE")){
        public void actionPerformed(ActionEvent e) {
            importCertificate();
        }
    };

    /**
     * Enabled by validateActions under the same admin-rights rule as import.
     */
    public Action action_generateCSR = new AbstractAction(_localizator.getResourceString("GENERATE_CSR")) {
        public void actionPerformed(ActionEvent e) {
            generateCSR();
        }
    };

    /**
     * Enabled whenever a factory is set, whatever the user's rights.
     */
    public Action action_exportSelfCertificate = new AbstractAction(_localizator.getResourceString("EXPORT_SELF_CERTIFICATE")){
        public void actionPerformed(ActionEvent e) {
           exportSelfCertificate();
        }
    };

    /**
     * Needs both admin rights and a selected list element.
     */
    public Action action_removeCertificate = new AbstractAction(_localizator.getResourceString("REMOVE_CERTIFICATE")) {
        public void actionPerformed(ActionEvent e) {
            removeCertificate();
        }
    };

    // ----------------------------------
    // -- CONSTRUCTOR
    // ----------------------------------

    /**
     * Create a Certificate Panel.
     */
    public CertificatesPanel() {
        // Runs after all field initializers, so the actions already exist when initialize wraps
        // them in buttons.
        initialize();
    }

    /**
     * Builds two titled sections in a BorderLayout. The actions keep AbstractAction's default
     * enabled state until setFactory calls validateActions.
     */
    protected void initialize() {

        this.setLayout(new BorderLayout());
        this.setBackground(UIUtils.dunesControlBackground);

        // ---------------------------------------
        // -- NORTH : self-certificate
        // ---------------------------------------

        JPanel topPanel = new JPanel(new BorderLayout());
        topPanel.setOpaque(false);
        JLabel label = new JLabel(_localizator.getResourceString("VSO_SERVER_CERTIFICATE"));
        label.setUI(new VMOLabelUI());
        label.setFont(VCOFonts.TITLEBOLD);
        label.setForeground(VCOColors.DARKTITLETEXT);
        label.setBorder(new EmptyBorder(2,2,2,2));

        topPanel.add(label, BorderLayout.NORTH);
        JPanel selfPanel = new JPanel(new BorderLayout());
        selfPanel.setOpaque(false);
        selfPanel.setBorder(new EmptyBorder(0,8,8,8));
        selfCertLabel = new JLabel( certIcon );
        selfCertLabel.setFont(VCOFonts.DESCRIPTION);
        selfCertLabel.setUI(new VMOLabelUI());
        selfCertLabel.setHorizontalAlignment(SwingConstants.LEFT);
        selfCertLabel.setBorder(new SoloLineBorder(5, UIUtils.dunesGrayBorder));
        selfPanel.add(selfCertLabel, BorderLayout.NORTH);

        selfAttributeView = new SimpleAttributeView();
        selfPanel.add(selfAttributeView);
        JPanel selfAction = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        selfAction.setOpaque(false);
        selfAction.add(getButton(action_exportSelfCertificate));
        selfPanel.add(selfAction, BorderLayout.SOUTH);

        topPanel.add(selfPanel, BorderLayout.CENTER);
        this.add(topPanel, BorderLayout.NORTH);

        // ---------------------------------------
        // -- CENTER : declared certificates
        // ---------------------------------------

        JPanel listPanel = new JPanel(new BorderLayout());
        listPanel.setOpaque(false);
        JLabel label1 = new JLabel( _localizator.getResourceString("STORED_CERTIFICATE") );
        label1.setFont(VCOFonts.TITLEBOLD);
        label1.setUI(new VMOLabelUI());
        label1.setForeground(VCOColors.DARKTITLETEXT);
        label1.setBorder(new EmptyBorder( 2,2,2,2 ));
        listPanel.add(label1, BorderLayout.NORTH);


        // The filter is hidden, and the list stays empty until refresh supplies elements.
        x509ListPanel = new X509CertificateListPanel();
        x509ListPanel.setBorder(new EmptyBorder(0,8,8,8));
        x509ListPanel.setFilterPanelVisible(false);

        // Only selection changes matter, because the remove action depends on having a selection;
        // listPanelDidSelect is ignored.
        x509ListPanel.addListPanelListener(new ListPanelListener() {
            public void listPanelDidSelect(ListPanelEvent e) {  }
            public void listPanelSelectionChanged(ListPanelEvent e) { validateActions();  }
        });

        listPanel.add(x509ListPanel, BorderLayout.CENTER);
        JPanel listAction = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        listAction.setOpaque(false);
        listAction.add(getButton(action_importCertificate));
        listAction.add(getButton(action_removeCertificate));
        listPanel.add(listAction, BorderLayout.SOUTH);
        this.add(listPanel, BorderLayout.CENTER);

    }

    /**
     * Gives every action button of the panel the same compact 2-pixel empty border.
     */
    private JButton getButton( Action action) {
        JButton but = UIUtils.getActionButton(action);
        but.setBorder(new EmptyBorder(2,2,2,2));
        return but;
    }

    /**
     * Refresh this panel asking for the declared certificates on the server
     */
    public void refresh() {
        // Without a factory there is nothing to query, so the list keeps its current content.
        if (factory == null) {
            return;
        }

        try {
            // The server's array is copied into a Vector that becomes the list content. A null
            // array makes Collections.addAll throw, and the catch below then empties the list.
            X509Certificate[] certs = factory.getAvailableCertificates();
            Vector<X509Certificate> all = new Vector<X509Certificate>();
            Collections.addAll(all, certs);
            x509ListPanel.setElements( all );

            // Update self certificate
            updateSelfCertificate();

        } catch (Exception e) {
            // A failure in the list query or in setElements leaves the list empty and skips the
            // self-certificate update; the error is only printed.
            e.printStackTrace();
            x509ListPanel.setElements( null );
        }
    }

    /**
     * Catches its own failures, so a missing or unreadable self certificate never breaks refresh.
     * In that case the label carries the exception message and the attribute view is cleared with
     * two empty arrays.
     */
    private void updateSelfCertificate() {
        // get self certificate
        try {
            X509Certificate selfCert = factory.getSelfCertificate();

             // The label shows the subject's common name followed by the validity range in the
             // default locale's date format, as "name  [from <notBefore> to <notAfter>]".
             X500Name selfName = new X500Name(selfCert.getSubjectX500Principal().getName());
            String name = selfName.getCommonName()+"  [from "+ DateFormat.getDateInstance().format( selfCert.getNotBefore() ) +" to "+DateFormat.getDateInstance().format(selfCert.getNotAfter()) + "]";
            selfCertLabel.setText( name );
            // Fills the attribute view through the same helper that the import confirmation dialog
            // uses.
            CertificateAttributeViewHelper.setupView(selfAttributeView, selfCert);
        } catch (Exception e) {
            selfAttributeView.setAttributes(new String[0], new String[0] );
            selfCertLabel.setText(e.getMessage());
        }
    }

    /**
     * Returns the factory.
     * @return IVSOFactoryClient
     */
    public IVSOFactoryClient getFactory() {
        return factory;
    }

    /**
     * Sets the factory.
     * @param factory The factory to set
     */
    public void setFactory(IVSOFactoryClient factory) {
        this.factory = factory;
        // Switching factory discards the previous server's list without querying the new one, so
        // the caller must call refresh to load it. validateActions then applies the new user's
        // rights.
        x509ListPanel.setElements(null);
        validateActions();
    }

    //--------------------------------------------------------------------------
    //-- ACTIONS
    //--------------------------------------------------------------------------


    /**
     * Enable or disable actions depending on user rights and selection
     */
    protected void validateActions() {

        // Admin rights are read from the factory's user on every call, so a rights change takes
        // effect on the next selection change or setFactory.
        if( factory != null ){
            action_importCertificate.setEnabled( factory.getVSOUser().hasAdminRights() );
            action_exportSelfCertificate.setEnabled(   true );
            action_generateCSR.setEnabled( factory.getVSOUser().hasAdminRights() );
            // Remove turns off again as soon as the selection is cleared.
            action_removeCertificate.setEnabled( factory.getVSOUser().hasAdminRights()  && x509ListPanel.getSelectedElement() != null );
        }else{
            action_importCertificate.setEnabled( false );
            action_exportSelfCertificate.setEnabled(   false );
            action_generateCSR.setEnabled( false );
            action_removeCertificate.setEnabled( false );
        }

    }

    /**
     * Import a certificate from a file
     */
    protected void importCertificate() {

        // Choose a Cerficate file
        JFileChooser chooser = new JFileChooser((String)null);
        // Cancelling the chooser does nothing; only an approved file is read.
        int ret = chooser.showOpenDialog(this);
        if (ret == JFileChooser.APPROVE_OPTION) {
            try{
                File f = chooser.getSelectedFile();

                // We will dig into it and get the attribute
                // Parse the Certificate to display it and ask user to import it
                FileInputStream in = new FileInputStream(f);
                // An X.509 CertificateFactory accepts either binary DER or PEM text.
                X509Certificate cert;
                try {
                    cert = (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(in);
                } finally {
                    // Closing in finally releases the file even when parsing fails, and the parse
                    // exception still reaches the error dialog below.
                    in.close();
                }

                // ask to confirme
                int importIt = confirmeImportCertificate( cert );
                // 1 is the option paired with the Import button in confirmeImportCertificate, and
                // Cancel gives -1. Any other value skips the import.
                if( importIt == 1 ){
                    factory.importCertificate(cert, true);
                    // The list is reloaded before selecting, so the newly imported certificate is
                    // among the elements the selection searches.
                    refresh();
                    x509ListPanel.setSelectedElement( cert );
                }
            }catch(Exception e){
                // Error -- Show dialog
                String message = e.getMessage();
                String title = _localizator.getResourceString("UNABLE_TO_IMPORT_CERTIFICATE_TITLE");
                String header = _localizator.getResourceString("UNABLE_TO_IMPORT_CERTIFICATE_HEADER");
                Window w       = UIUtils.getParentWindow(this);
                String actions[] = {_localizator.getResourceString("CONTINUE")};
                // Receives the chosen action. With the single Continue button it is not read
                // afterwards.
                int  result[] = { -1 };
                DunesDialog2.runErrorDialog(w, title, header, message, actions, result);
            }
        }
    }

    /**
     * Generate a certificate signing request; does nothing yet.
     */
    protected void generateCSR() {

    }

    /**
     * Get Self certificate from server and store in a file
     */
    protected void exportSelfCertificate() {
        try{
            // The certificate is fetched before the save dialog opens, so a server failure is
            // reported without first asking for a file.
            X509Certificate cert = factory.getSelfCertificate();
            JFileChooser chooser = new JFileChooser((String)null);
            int ret = chooser.showSaveDialog(this);
            if (ret == JFileChooser.APPROVE_OPTION) {
                File f = chooser.getSelectedFile();
                String path = f.getAbsolutePath();
                // For example, "mycert" becomes "mycert.cer" and "mycert.cer" is kept. The check
                // is case-sensitive, so "mycert.CER" becomes "mycert.CER.cer".
                if( !path.endsWith(".cer")){
                    path = path+".cer";
                }

                // An existing file at this path is overwritten without asking.
                FileOutputStream out =  new FileOutputStream( path );

                try {
                // Copies the DER encoding from getEncoded in 128-byte chunks. A 1000-byte encoding
                // takes seven full chunks and a final 104-byte one.
                ByteArrayInputStream  in = new ByteArrayInputStream (cert.getEncoded());
                byte[] buffer = new byte[128];
                for(int len = in.read(buffer); len != -1; len = in.read(buffer)){
                    out.write(buffer, 0, len);
                }
                out.flush();
                } finally {
                    out.close();
                }
            }

        }catch(Exception e){
            // Error -- Show dialog
            String message = e.getMessage();
            String title = _localizator.getResourceString("UNABLE_TO_EXPORT_SELF_CERTIFICATE_TITLE");
            String header = _localizator.getResourceString("UNABLE_TO_EXPORT_SELF_CERTIFICATE_HEADER");
            Window w       = UIUtils.getParentWindow(this);
            String actions[] = {_localizator.getResourceString("CONTINUE")};
            int  result[] = { -1 };
            DunesDialog2.runErrorDialog(w, title, header, message, actions, result);
        }
    }

    /**
     * Remove a certificate from keyStore
     */
    protected void removeCertificate() {

        // ask confirmation
        Window parent = UIUtils.getParentWindow(this);
        // The confirmation helper returns 1 to go ahead; any other value leaves the store
        // untouched.
        int ret = DialogHelper.confirmeDelete( parent, "Certificate");
        if( ret == 1 ){
           try{
               // The selection is read only after confirmation. Remove is enabled only while a
               // selection exists.
               X509Certificate cert = (X509Certificate)x509ListPanel.getSelectedElement();
               factory.removeCertificate(cert);
               // Reloads the list from the server so the removed certificate disappears.
               refresh();

            }catch(Exception e){
                // Error -- Show dialog
                String message = e.getMessage();
                String title = _localizator.getResourceString("UNABLE_TO_REMOVE_CERTIFICATE_TITLE");
                String header = _localizator.getResourceString("UNABLE_TO_REMOVE_CERTIFICATE_HEADER");
                Window w       = UIUtils.getParentWindow(this);
                String actions[] = {_localizator.getResourceString("CONTINUE")};
                int  result[] = { -1 };
                DunesDialog2.runErrorDialog(w, title, header, message, actions, result);
            }

        }
    }


    // -------------------------------------------------------------------
    // -- DIALOG
    // -------------------------------------------------------------------

    public int confirmeImportCertificate( X509Certificate cert ){
        // Shows a dialog listing the certificate's attributes and returns the dialog's
        // resultValue. The options array (-1, 1) is in the same order as the Cancel and Import
        // labels.
        String title =_localizator.getResourceString("IMPORT_CERTIFICATE_TITLE");
        String header = _localizator.getResourceString("IMPORT_CERTIFICATE_HEADER");
        String[] actions = {_localizator.getResourceString("CANCEL"),
                            _localizator.getResourceString("IMPORT_CERTIFICATE") };
        int[] options = { -1, 1 };

        // let customise the panel
        DunesDialog2 dialog=null;
        Window parent = UIUtils.getParentWindow(this);

        // The dialog is owned by the enclosing Frame or Dialog when there is one; otherwise it is
        // created with a null owner.
        if( parent instanceof Frame){
            dialog = new DunesDialog2( ((Frame)parent), true, actions, options);
        }else if( parent instanceof Dialog ){
            dialog = new DunesDialog2( ((Dialog)parent), true, actions, options);
        }else{
            dialog = new DunesDialog2( ((Dialog)null), true, actions, options);
        }

        // Create and setup a Attribute View
        // ---------------------------------------------
        SimpleAttributeView attView = new SimpleAttributeView();
        attView.setBorder( new EmptyBorder(4,4,4,4) );
        attView.setOpaque( false );
        CertificateAttributeViewHelper.setupView( attView, cert );

        // Customise the dialog
        // ---------------------------------------------
        dialog.setText(title, header, "");
        dialog.setContentComponent( attView );
        dialog.setImage( "/ch/dunes/gui/graphics/images/msgQuestion_104x104.png" );
        dialog.setSize(530, 250);
        Dimension s = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension d = dialog.getSize();
        // Centers the dialog on the screen. On a 1920x1080 screen the 530x250 dialog goes to x =
        // 960 - 265 = 695 and y = 540 - 125 = 415.
        int x = ((int)(s.getWidth() / 2.0) ) - ((int)(d.getWidth() / 2.0) );
        int y = ((int)(s.getHeight() / 2.0)) - ((int)(d.getHeight() / 2.0));
        dialog.setLocation( x, y );
        // resultValue is read right after show, so this relies on the dialog being modal and show
        // blocking until a button closes it.
        dialog.show();

        // Return the chosen result
        // ----------------------------------------------
        return dialog.resultValue;
    }

    // ---------------------------------------------------------
    // TESTS
    // ---------------------------------------------------------
    public static void main(String args[]){
        try{

            // Standalone harness: it connects a client, places the panel in a frame and loads its
            // content.
            VSOFactoryClient client = new VSOFactoryClient(true );
            client.connect("server.example:8230", new UserToken("USERNAME","PASSWORD"));

            final CertificatesPanel panel = new CertificatesPanel();
            panel.setFactory( client );

            JFrame frame = new JFrame("TEST");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.getContentPane().setLayout( new GridLayout(1,1));
            frame.getContentPane().add(panel);
            frame.setSize( 640, 480 );
            frame.setVisible( true );

            // refresh is queued on the event thread after the frame is shown, because setFactory
            // only clears the list.
            SwingUtilities.invokeLater( new Runnable(){
               public void run(){  panel.refresh();  }
            });


        }catch(Exception ex ){
            ex.printStackTrace();
        }
    }

}
