/*
 * Imports a package file of the older format into the server shown in the viewer. The public
 * method asks for a file, starting in the directory saved under LAST_SAVE_LOCATION. On success it
 * invalidates and refreshes the server object and saves the file's directory back. The private
 * method runs three steps in waiting dialogs: it reads the file into a PackageImport, fills a
 * PackageImportView with the differences against the server so the user can review them in a
 * PackageImporterDialog, and then imports the package and inserts it under the server object. It
 * returns null when the user cancels or when an error has already been reported.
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
import ch.dunes.io.FileHelper;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.pkg.impexp.PackageFileFilter;
import ch.dunes.model.pkg.impexp.PackageFileManager;
import ch.dunes.model.pkg.impexp.PackageImport;
import ch.dunes.model.pkg.impexp.PackageImporterHelper;
import ch.dunes.util.DunesServerException;
import ch.dunes.vso.app.DialogHelper;

import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;

import javax.swing.JFileChooser;
import javax.swing.JFrame;

/**
 *		This class provides action methods for the package import.
 */
public class Action_importOldPackages
{

	public static void importPackage(final ViewerPane viewerPane, ServerDunesObject serverObject) {
		JFrame frame = (JFrame) UIUtils.getParentFrame(viewerPane);
		String filePath = Application.getDefaultApplication().getPreference(
				"LAST_SAVE_LOCATION");
		JFileChooser chooser = new JFileChooser(filePath);
		chooser.addChoosableFileFilter(new PackageFileFilter());
		chooser.setMultiSelectionEnabled(false);
	    int returnVal = chooser.showOpenDialog(frame);
	    if (returnVal == JFileChooser.APPROVE_OPTION) {
	      File file =  chooser.getSelectedFile();
	      String fName = null;
	      ch.dunes.model.pkg.Package pkg = null;
	      fName = file.getAbsolutePath();
	      // A null package means the import was cancelled or failed, so the view and the saved
	      // location are left unchanged.
	      pkg = importPackage(viewerPane, fName, serverObject);
	      if(pkg != null) {
		      serverObject.invalidate();
		      viewerPane.didModifyObject(serverObject);
		      String dir = FileHelper.getDirectory(fName);
		      Application.getDefaultApplication().setPreference(
					"LAST_SAVE_LOCATION", dir);
	      }
	    }
	}
	
	private static ch.dunes.model.pkg.Package importPackage(final ViewerPane viewerPane, final String name, final ServerDunesObject serverObject) {
		JFrame frame = (JFrame) UIUtils.getParentFrame(viewerPane);
		final ServerDunesObject root = serverObject;
		final VSOFactoryClient factory = (VSOFactoryClient)root.getFactory();
		try {
			PackageImporterDialog chooser = null;
			final PackageImportView view = new PackageImportView();
			final PackageFileManager fileManager = new PackageFileManager(null);
			final PackageImport packageImport = (PackageImport) WaitingDialog.executeProcess(frame, new WaitingProcess() {						
				public Object execute(WaitingToken token) throws Throwable {
					token.setProgress(-1.0,
							viewerPane.getResourceString("READING_FILE_TEXT"));
					// The stream is closed in the finally block even when reading throws.
					FileInputStream in = new FileInputStream(name);
					try {
						return fileManager.readAndCreatePackageImport(in);
					} finally {
						in.close();
					}
				}
			}, viewerPane.getResourceString("READING_FILE_TITLE"), viewerPane.getResourceString("READING_FILE_TITLE"));

			// getPackageName is asked only after the file has been read. If a package with that
			// name already exists, the user must confirm, and a return of -1 aborts the import.
			if(factory.getPackageForName(fileManager.getPackageName()) != null) {
				int ret = DialogHelper.confirmeImport(frame, null);
				if(ret == -1) {
					return null;
				}
			}
			
			// Header markup for the dialog, built from the package icon, the file's package-name
			// property and the full file path.
			final String header = "<img res=\"" + VCOIcons.PACKAGES.PACKAGE + "\"/> <t>" + fileManager.getProperty("package-name") + "</t><l>" + name;			
			
			
			chooser = new PackageImporterDialog(frame);
			// update lists
			chooser.setContent(view);
			
			// Reuses the bounds saved after the last accepted import; without them, the dialog
			// opens at 800 by 480 and centered.
			Rectangle rec = Application.getDefaultApplication().getRectanglePreference("IMPORT_PACKAGE_FRAME_BOUNDS");
			if(rec != null) {
				chooser.setBounds(rec);
			} else {
				chooser.setSize(800, 480);
				UIUtils.centerWindow(chooser);
			}
			chooser.setHeaderText(header);
			
			// The server differences are loaded before the dialog is shown, while view.startup
			// waits until the dialog's window opens.
			WaitingDialog.executeProcess(frame, new WaitingProcess() {						
				public Object execute(WaitingToken token) throws Throwable {
					token.setProgress(-1.0,
							viewerPane.getResourceString("CHECKING_SERVER_DIFFERENCES_TEXT"));
					view.setEntries(factory, packageImport.getElements(), null);
					return null;
				}
			}, viewerPane.getResourceString("CHECKING_SERVER_DIFFERENCES_TITLE"), viewerPane.getResourceString("CHECKING_SERVER_DIFFERENCES_TITLE"));
			
			chooser.addWindowListener(new WindowAdapter() {
				public void windowOpened(WindowEvent e) {
					view.startup();
				}				
			});

			
			// A return of -1 cancels the import: the bounds are not saved and nothing is imported.
			if(chooser.showChooser() == -1) {
				return null;
			}
			rec = chooser.getBounds();
			Application.getDefaultApplication().setRectanglePreferences("IMPORT_PACKAGE_FRAME_BOUNDS", rec);
			view.getEntries();			
			// now importing
						
			ch.dunes.model.pkg.Package importedPackage = (ch.dunes.model.pkg.Package) WaitingDialog.executeProcess(frame, new WaitingProcess() {						
				public Object execute(WaitingToken token) throws Exception {
					token.setProgress(-1.0,
							viewerPane.getResourceString("IMPORTING_TEXT"));
					// root.objectInserted runs inside the same process, before the viewer is
					// refreshed and the package is selected.
					ch.dunes.model.pkg.Package pkg = PackageImporterHelper.importPackageImport(factory, packageImport, null);
					root.objectInserted(pkg);
					return pkg;
				}
			}, viewerPane.getResourceString("IMPORTING_TITLE"), viewerPane.getResourceString("IMPORTING_TITLE"));

			
			
			viewerPane.didModifyObject(serverObject);
			ViewerSelection selection = new ViewerSelection("package", importedPackage);
			viewerPane.setSelection(selection);
			return importedPackage;
		} catch(NullPointerException e)  {
			viewerPane.errorHandler(
					new DunesServerException("Not an old style package... try a normal import !"));
			return null;
		}catch (Throwable e) {
			viewerPane.errorHandler(e);
			return null;
		} 
	}


}
