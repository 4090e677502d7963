/*
 * Copies a resource element from one server to the other, or deletes the local one. The action
 * decides the direction: commit copies local onto remote, and update copies remote onto local. The
 * source is loaded. It is then cloned either onto an existing target or onto a new element in a
 * category path recreated on the target server. The source's raw content is copied as well. The
 * result is imported on the target factory with the source's version history and a signature over
 * the source content, and the insert is reported to the target server object.
 */
package ch.dunes.vso.app.synch;

import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.dunes.ContentSignature;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.pkg.CategoryElement;
import ch.dunes.model.pkg.impexp.PackageImporterHelper;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.resource.ResourceElementHelper;

public class Synch_ResourceElement extends SynchronizerProcess
{
	public Synch_ResourceElement(Synchronizer synch)
	{
		super(synch);
	}

	public void synchronize(Object local, Object remote,
			SynchronizerAction action) throws SynchronizerException
	{
		// Casting happens before the try, so a mismatched object type is not wrapped in
		// SynchronizerException.
		ResourceElement wLocal = (ResourceElement) local;
		ResourceElement wRemote = (ResourceElement) remote;

		ResourceElement source = null;
		ResourceElement target = null;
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
						.deleteResourceElement(wLocal);
			}

			// source stays null for delete and for any action other than commit or update, so no
			// copy happens for those.
			if (source != null)
			{
				// clone element
				source.loadContent();
				source.getVersionHistory();
				// The category chain is looked up on the source factory and is later recreated on
				// the target factory for a new element.
				CategoryElement[] cat = PackageImporterHelper
						.findCategoryStackForObject(source, sourceFactory);

				if (target != null)
				{
					// An existing target is loaded before cloning so that its current state is
					// present when the source is copied onto it.
					target.loadContent();
					target.getVersionHistory();
					ResourceElementHelper
							.cloneResourceElement(source, target);
				}
				else
				{
					// Create Element
					target = new ResourceElement(source.getId());
					// A new element needs initialised content before the clone and the content
					// copy below can write into it.
					target.initContent();

					String categoryId = PackageImporterHelper
							.getOrCreateResourceElementCategoryWithStack(
									targetFactory, cat);
					ResourceElementHelper
							.cloneResourceElement(source, target);
					target.setResourceElementCategoryId(categoryId);
				}

				// The new history holds only the source's items and is passed to the import as the
				// target's history.
				VersionHistory history = new VersionHistory(null);
				history.setVersionHistoryItems(source.getVersionHistory()
						.getVersionHistoryItems());

				// The resource body is copied with setContent, not an XML setter, after cloning,
				// so the target's content equals the source's.
				target.getResourceElementContent().setContent(
						source.getResourceElementContent().getContent());

				ContentSignature signature = createFakeContentSignature(source
						.getResourceElementContent(), sourceFactory);

				// The import result becomes target, so the server object is notified about the
				// stored element.
				target = targetFactory.importResourceElement(target, target
						.getResourceElementContent(), history, signature);
				targetFactory.getServerObject().objectInserted(target);
			}
		}
		catch (Exception ex)
		{
			throw new SynchronizerException(ex);
		}
	}
}
