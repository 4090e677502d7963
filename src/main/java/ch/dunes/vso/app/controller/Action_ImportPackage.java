/*
 * Imports a package either from a local file the user picks or from a library package held on the
 * server, and both routes share one import routine. That routine reads the package in a waiting
 * dialog and lists any name clash and the certificate and verification problems. The user can then
 * cancel, import the package, or also import its certificate. Next it shows the package contents,
 * compared with the server, in a resizable dialog. On confirmation it imports the package, adds
 * the new objects to the server node, refreshes the affected viewers and selects the package.
 * Cancelling at either prompt releases the pending import on the factory.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.Application;
import ch.dunes.gui.application.WaitingDialog;
import ch.dunes.gui.application.WaitingProcess;
import ch.dunes.gui.application.WaitingToken;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.gui.pkg.PackageImportView;
import ch.dunes.gui.pkg.PackageImporterDialog;
import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.gui.viewer.ViewerSelection;
import ch.dunes.io.ByteArrayHelper;
import ch.dunes.io.FileHelper;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.pkg.PackageElement;
import ch.dunes.model.pkg.impexp.IPackageImportFactory;
import ch.dunes.model.pkg.impexp.PackageFileFilter;
import ch.dunes.model.pkg.impexp.PackageImport;
import ch.dunes.model.pkg.impexp.PackageInfo;
import ch.dunes.util.Localizator;
import ch.dunes.vso.app.DialogHelper;
import ch.dunes.vso.chooser.GenericChooser;
import ch.dunes.vso.list.GenericListPanel;
import ch.dunes.vso.list.PackageInfoListPanel;

import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JFrame;

import org.jboss.logging.Logger;

import sun.security.x509.X500Name;

public class Action_ImportPackage
{
    

    /**
     * Message texts for the warnings and the confirmation prompt come from this bundle; texts for
     * progress and titles come from the viewer pane instead.
     */
    protected static Localizator _localizator = new Localizator(Action_ImportPackage.class.getClassLoader(), "ch/dunes/vso/app/controller/ImportPackage");
    protected static final Logger log = Logger.getLogger(Action_ImportPackage.class);
    
  
     /**
      * The file chooser opens in the last folder used for imports and allows only one selected
      * file.
      */
     public static void importPackage(ViewerPane viewerPane, ServerDunesObject serverObject)
    {
        final JFrame frame = (JFrame) UIUtils.getParentFrame(viewerPane);
        final int returnVal;


        String filePath = Application.getDefaultApplication().getPreference("LAST_SAVE_LOCATION");
        JFileChooser chooser = new JFileChooser(filePath);
        chooser.addChoosableFileFilter(new PackageFileFilter());
        chooser.setMultiSelectionEnabled(false);
        returnVal = chooser.showOpenDialog(frame);

        if (returnVal == JFileChooser.APPROVE_OPTION)
        {
            final File file = chooser.getSelectedFile();
            String fName = null;
            ch.dunes.model.pkg.Package pkg = null;

            fName = file.getAbsolutePath();
            pkg = importPackage(viewerPane, fName, serverObject, true);

             // The folder is remembered only when the import returned a package, so a cancelled or
             // failed import leaves the preference unchanged.
             if (pkg != null)
             {
                String dir = FileHelper.getDirectory(fName);
                Application.getDefaultApplication().setPreference("LAST_SAVE_LOCATION", dir);
             }

        }

    }


/**
 * Lists the library packages the server reports, lets the user pick one, and imports it by its
 * server file name; failures go to the viewer's error handler.
 */
public static void importLibrary(ViewerPane viewerPane, ServerDunesObject serverObject)
{
    JFrame frame = (JFrame) UIUtils.getParentFrame(viewerPane);
  try
  {
      GenericListPanel serverPackageInfoListPanel = new PackageInfoListPanel();

        Vector<PackageInfo> allPackage = new Vector<PackageInfo>();
        // The server object's factory must also implement IPackageImportFactory to list library
        // packages.
        PackageInfo[] all = ((IPackageImportFactory) serverObject.getFactory()).getLibraryPackageInfos();
        Collections.addAll(allPackage, all);
        serverPackageInfoListPanel.setElements(allPackage);

         /*
         * Let the user choose which library package to import
         */
        GenericChooser chooser = new GenericChooser(serverPackageInfoListPanel, false, viewerPane.getResourceString("IMPORT_PACKAGE_LIBRARY_TITLE"));
        Collection list = chooser.show(frame);
        // A null or empty selection imports nothing; with several selected items only the first
        // one is imported.
        if (list != null && list.size() > 0)
        {
            PackageInfo pInfo = (PackageInfo) list.iterator().next();
            ch.dunes.model.pkg.Package pkg = null;
            pkg = importPackage(viewerPane, pInfo.getFilename(), serverObject, false);
        }
    }
    catch (Exception e)
    {
            viewerPane.errorHandler(e);
    }
}


     /**
      * Returns the imported package, or null when reading yields no package, the user cancels, the
      * import returns null, or any Throwable is caught and passed to the viewer's error handler.
      * isLocal selects whether filename is a path on this machine or a file name the server
      * resolves.
      */
     private static ch.dunes.model.pkg.Package importPackage(final ViewerPane viewerPane, final String filename, final ServerDunesObject serverObject, final boolean isLocal)
     {
        final JFrame frame = (JFrame) UIUtils.getParentFrame(viewerPane);
        ServerDunesObject root = serverObject;
        final VSOFactoryClient factory = (VSOFactoryClient) root.getFactory();
      
     
        try
        {
         
            
            PackageImporterDialog chooser = null;
            final PackageImportView view = new PackageImportView();

                
                // The first waiting process only builds the PackageImport; nothing is installed on
                // the server yet.
                final PackageImport importingPackage = (PackageImport) WaitingDialog.executeProcess(frame, new WaitingProcess()
                {
                    public Object execute(WaitingToken token) throws Exception
                    {
                        PackageImport imp = null;
                        token.setProgress(-1.0, viewerPane.getResourceString("READING_FILE_TEXT"));
                        if (isLocal)
                        {
                            // The stream is closed by try-with-resources even when extraction
                            // throws.
                            try (FileInputStream input = new FileInputStream(filename))
                            {
                                // The file length only sets the buffer's starting capacity; the
                                // whole file is then copied into memory and sent as bytes.
                                int size = (int) new File(filename).length();
                                ByteArrayOutputStream out = new ByteArrayOutputStream(size);
                                ByteArrayHelper.fillOutputStream(input, out, 10240);
                                imp = factory.extractPackageImportFromFileData(out.toByteArray());
                            }
                        }
                        else
                        {
                            imp = factory.extractPackageImportFromServerFile(filename);
                        }

                        return imp;

                    }
                }, viewerPane.getResourceString("READING_FILE_TITLE"), viewerPane.getResourceString("READING_FILE_TITLE"));

                // If there is no package, stop here
                if (importingPackage == null)
                {
                    log.error("importPackage() --> extract package from file returned null");
                    return null;
                }

         /*
         * Collect what may be wrong with the package or its certificate
         */
        boolean packageAlreadyExists = factory.getPackageForName(importingPackage.getToImportPackage().getName()) != null;
        // The four flags are read once and then drive both the warning lines and the confirmation
        // dialog.
        boolean certificateUnknown  = importingPackage.isNewOwnerCertificate();
        boolean certificateTrusted  = importingPackage.isCertificateTrusted();
        boolean certificateValid    = importingPackage.isCertificateValid();
        boolean contentVerified     = importingPackage.isVerified();


        // Each problem adds one line that starts with " - " and ends with a newline.
        StringBuffer messageBuffer = new StringBuffer();


        if (packageAlreadyExists)
        {
            messageBuffer.append(" - " + _localizator.getResourceString("PACKAGE_NAME_ALREADY_EXISTS"));
            messageBuffer.append("\n");
        }

        // One of these two branches always adds the issuer's common name, so the buffer is never
        // empty and the confirmation dialog below is always shown.
        if (certificateUnknown)
        {
             X500Name x5000Name = new X500Name(importingPackage.getOwnerCertificate().getIssuerX500Principal().getName());
             String certInfo = MessageFormat.format(_localizator.getResourceString("PACKAGE_CERTIFICATE_UNKNOWN"), x5000Name.getCommonName());
             messageBuffer.append(" - " + certInfo);
             messageBuffer.append("\n");
        }
        else
        {
            X500Name x5000Name = new X500Name(importingPackage.getOwnerCertificate().getIssuerX500Principal().getName());
            String certInfo = MessageFormat.format(_localizator.getResourceString("PACKAGE_CERTIFICATE_KNOWN"), x5000Name.getCommonName());
            messageBuffer.append(" - " + certInfo);
            messageBuffer.append("\n");
        }

        if (!certificateTrusted)
        {
              messageBuffer.append(" - " + _localizator.getResourceString("PACKAGE_CERTIFICATE_NOT_TRUSTED"));
              messageBuffer.append("\n");
        }

        if (!certificateValid)
        {
              messageBuffer.append(" - " + _localizator.getResourceString("PACKAGE_CERTIFICATE_NOT_VALID"));
              messageBuffer.append("\n");
        }

        if (!contentVerified)
        {
             messageBuffer.append(" - " + _localizator.getResourceString("PACKAGE_CONTENT_NOT_VERIFIED"));
             messageBuffer.append("\n");
        }

        if (messageBuffer.toString().length() > 0)
        {
            int ret = DialogHelper.confirmePackageImport(frame, importingPackage.getOwnerCertificate(), messageBuffer.toString(), _localizator.getResourceString("ASK_TO_IMPORT_PACAKGE"), certificateUnknown);
            // A result of -1 cancels and releases the pending import, 2 also imports the owner's
            // certificate, and any other value goes on without the certificate.
            if (ret == -1) // Cancel
            {
                factory.cancelImportPackage(importingPackage);
                return null;
            }
            else if (ret == 2)
            {
                   importingPackage.setImportCertificate(true);
            }
        }





        // The header is built from the package icon, the package name and the file name, and is
        // set on the chooser below.
        String header = "<img res=\""  + VCOIcons.PACKAGES.PACKAGE + "\"/> <t>" + importingPackage.getToImportPackage().getName() + "</t><l>" + filename;
       
        chooser = new PackageImporterDialog(frame);
        chooser.setContent(view);
       

       
            // The bounds saved at the last confirmed import are used if present; otherwise the
            // dialog is 800 by 480 and centred.
            Rectangle rec = Application.getDefaultApplication().getRectanglePreference("IMPORT_PACKAGE_FRAME_BOUNDS");
                if (rec != null)
                {
                   chooser.setBounds(rec);
                }
                 else
                {
                     chooser.setSize(800, 480);
                     UIUtils.centerWindow(chooser);
                }
        


        chooser.setHeaderText(header);


        // The comparison with the server fills the view before the dialog opens, and it blocks in
        // its own waiting dialog.
        WaitingDialog.executeProcess(frame, new WaitingProcess()
        {

            public Object execute(WaitingToken token) throws Exception
            {


                token.setProgress(-1.0, viewerPane.getResourceString("CHECKING_SERVER_DIFFERENCES_TEXT"));
                view.setEntries(factory, importingPackage.getElements(), null);


                return null;
            }
        }, viewerPane.getResourceString("CHECKING_SERVER_DIFFERENCES_TITLE"), viewerPane.getResourceString("CHECKING_SERVER_DIFFERENCES_TITLE"));

        // view.startup runs only once the window has opened, after its entries were set above.
        chooser.addWindowListener(new WindowAdapter()
            {
                public void windowOpened(WindowEvent e)
                {
                    view.startup();
                }
            });

           
            // -1 means the user cancelled; that path releases the import in the else branch below.
            if (chooser.showChooser() != -1)
            {

             // Window bounds are saved only on confirmation, so the next import reopens at this
             // size.
             rec = chooser.getBounds();
             
             Application.getDefaultApplication().setRectanglePreferences("IMPORT_PACKAGE_FRAME_BOUNDS", rec);

             view.getEntries();



             ch.dunes.model.pkg.Package importedPackage = (ch.dunes.model.pkg.Package) WaitingDialog.executeProcess(frame, new WaitingProcess()
                {
                    public Object execute(WaitingToken token) throws Exception
                    {
                        ch.dunes.model.pkg.Package pkg = null;

                        token.setProgress(-1.0, viewerPane.getResourceString("IMPORTING_TEXT"));

                         // The package is installed on the server here and added under the root
                         // node; root is the same object as serverObject.
                         pkg = factory.importPackage(importingPackage);
                         root.objectInserted(pkg);

                        return pkg;

                    }
                }, viewerPane.getResourceString("IMPORTING_TITLE"), viewerPane.getResourceString("IMPORTING_TITLE"));


               if (importedPackage == null)
               {
                    log.error("importPackage() --> import package returned null");
                    return null;
               }


            viewerPane.didModifyObject(serverObject);


            // Elements with no object are skipped; each other object is added to the server node
            // before it is invalidated.
            for (PackageElement pe : importedPackage.getPackageElements())
            {
                if (pe.getObject() != null)
                {
                    serverObject.objectInserted(pe.getObject());
                }
            }

             serverObject.invalidate();


            // Every viewer that can show imported content is marked stale, and then the package
            // view is selected on the new package.
            viewerPane.invalidateViewer("webview");
            viewerPane.invalidateViewer("workflow");

            viewerPane.invalidateViewer("action");
            viewerPane.invalidateViewer("policytemplate");
            viewerPane.invalidateViewer("resource");
            viewerPane.invalidateViewer("configuration");

            viewerPane.invalidateViewer("package");
            ViewerSelection selection = new ViewerSelection("package", importedPackage);
            viewerPane.setSelection(selection);
            return importedPackage;

            }
          else
          {
                // Releases the pending import on the factory when the contents dialog is
                // cancelled.
                factory.cancelImportPackage(importingPackage);
          }

        }
        catch (Throwable e)
        {

            // Errors from any step, including the waiting processes, end here and the method
            // returns null.
            viewerPane.errorHandler(e);
        }

        return null;

    }


}
