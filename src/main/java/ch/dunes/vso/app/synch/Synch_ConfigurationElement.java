/*
 * Copies a configuration element between the local server and the connected remote server, or
 * deletes the local copy, depending on the action. synchronize takes both factories from the
 * shared Synchronizer: commit pushes local to remote, and update pulls remote to local. The source
 * is loaded and its category path is found. The target is then either overwritten by cloning or
 * built new inside a recreated category path. Finally the target is imported on the target factory
 * with the source's history and a signature built from the source content, and that factory's
 * server object is told of the insert.
 */
package ch.dunes.vso.app.synch;

import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.configuration.ConfigurationElementHelper;
import ch.dunes.model.dunes.ContentSignature;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.pkg.CategoryElement;
import ch.dunes.model.pkg.impexp.PackageImporterHelper;

public class Synch_ConfigurationElement extends SynchronizerProcess
{
	public Synch_ConfigurationElement(Synchronizer synch)
	{
		super(synch);
	}

	public void synchronize(Object local, Object remote,
			SynchronizerAction action) throws SynchronizerException
	{
		// These casts run outside the try, so an object of the wrong type escapes as a
		// ClassCastException instead of a SynchronizerException.
		ConfigurationElement wLocal = (ConfigurationElement) local;
		ConfigurationElement wRemote = (ConfigurationElement) remote;

		ConfigurationElement source = null;
		ConfigurationElement target = null;
		IVSOFactoryClient sourceFactory = null;
		IVSOFactoryClient targetFactory = null;

		try
		{
			//
			// Choose source and target
			//
			if (action == SynchronizerAction.commit)
			{
				source = wLocal;
				sourceFactory = synchronizer.getLocalFactory();
				target = wRemote;
				targetFactory = synchronizer.getRemoteFactory();
			}
			else if (action == SynchronizerAction.update)
			{
				source = wRemote;
				sourceFactory = synchronizer.getRemoteFactory();
				target = wLocal;
				targetFactory = synchronizer.getLocalFactory();
			}
			else if (action == SynchronizerAction.delete)
			{
				// delete the local element
				((IVSOFactoryClient) wLocal.getFactory())
						.deleteConfigurationElement(wLocal);
			}

			// Delete leaves source null, as does any action other than commit or update, so only
			// those two actions reach the copy below.
			if (source != null)
			{
				// clone element
				source.loadContent();
				source.getVersionHistory();
				// The categories holding the source on its own server, used to rebuild the same
				// category path on the target when the element has to be created.
				CategoryElement[] cat = PackageImporterHelper
						.findCategoryStackForObject(source, sourceFactory);

				if (target != null)
				{
					target.loadContent();
					target.getVersionHistory();
					ConfigurationElementHelper.cloneConfigurationElement(
							source, target);
				}
				else
				{
					// Create Element
					target = new ConfigurationElement(source.getId());
					// The content is initialised before cloning so the new element has a content
					// object for the clone and the XML copy below to fill.
					target.initContent();

					String categoryId = PackageImporterHelper
							.getOrCreateConfigurationElementCategoryWithStack(
									targetFactory, cat);
					ConfigurationElementHelper.cloneConfigurationElement(
							source, target);
					target.setConfigurationElementCategoryId(categoryId);

				}

				// A fresh history carrying the source's items, so the target receives the source's
				// version history, not its own.
				VersionHistory history = new VersionHistory(null);
				history.setVersionHistoryItems(source.getVersionHistory()
						.getVersionHistoryItems());

				target.getConfigurationElementContent().setXmlContent(
						source.getConfigurationElementContent().getXmlContent());

				ContentSignature signature = createFakeContentSignature(source
						.getConfigurationElementContent(), sourceFactory);

				// The import returns the stored element, and target is replaced with it so
				// objectInserted is called with the server's copy.
				target = targetFactory.importConfigurationElement(target,
						target.getConfigurationElementContent(), history,
						signature);
				targetFactory.getServerObject().objectInserted(target);
			}
		}
		catch (Exception ex)
		{
			// Every failure in loading, cloning, importing or deleting reaches the caller wrapped
			// in one exception type.
			throw new SynchronizerException(ex);
		}
	}
}
