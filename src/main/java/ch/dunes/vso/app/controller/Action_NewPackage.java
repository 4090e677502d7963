/*
 * Prompts for a package name. If the name is not already taken, it builds a package owned by the
 * subject of the client's own certificate and inserts it through the factory. It then tells the
 * model, then the viewer, and finally selects the inserted package. The object's factory is cast
 * both to IVSOFactory and to VSOFactoryClient, so it must implement both.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.StringChooser;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.gui.viewer.ViewerSelection;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.pkg.PackageHelper;
import ch.dunes.vso.app.DialogHelper;

import java.awt.Frame;

public class Action_NewPackage
{
	public static void addPackage(ViewerPane a_viewerPane, ServerDunesObject a_object)
	{
		Frame parentFrame = UIUtils.getParentFrame(a_viewerPane);
		String packageName = StringChooser.chooseString(parentFrame, a_viewerPane.getResourceString("PACKAGE_NAME_TITLE"), a_viewerPane.getResourceString("NAME_FIELD"), a_viewerPane.getResourceString("NEW_PACKAGE"));
		// A null name means the prompt produced no name, and nothing happens.
		if (packageName != null)
		{
            ServerDunesObject virtualTeamAdmin = a_object;

			try
			{
				// The third argument of the name check is null here.
				if (! PackageHelper.nameAlreadyExists(packageName, (IVSOFactory) virtualTeamAdmin.getFactory(), null))
				{
                    // The factory cast is done only after the name check passes.
                    VSOFactoryClient factory = (VSOFactoryClient) virtualTeamAdmin.getFactory();
					// Create the package
					ch.dunes.model.pkg.Package newPackage = new ch.dunes.model.pkg.Package(virtualTeamAdmin.getFactory(), null);
					newPackage.setName(packageName);

					// The owner is the subject of the client's own certificate
                    newPackage.setOwner(factory.getSelfCertificate().getSubjectX500Principal().getName());

					// Send the new package to the server
					ch.dunes.model.pkg.Package insertedPackage = factory.insertPackage(newPackage);

					// Notify the model that the package has been added
					virtualTeamAdmin.objectInserted(insertedPackage);

					// Notify the viewer that we have added an object
					a_viewerPane.didModifyObject(a_object);

					// Select the new package
					a_viewerPane.setSelection(new ViewerSelection("package", insertedPackage));
				}
				else
				{
					// When the name is taken, a dialog on the parent frame replaces creation.
					DialogHelper.elementAlreadyExist(parentFrame);
				}
			}
			catch (Exception e)
			{
				// Errors from the name check, the certificate lookup, the insertion or the
				// notifications are shown by the viewer pane, and the steps after the failing one
				// are skipped.
				a_viewerPane.errorHandler(e);
			}
		}
	}
}
