/*
 * Copies a script module between the local server and the connected remote server, or deletes the
 * local module, according to the action. commit sends the local module to the remote server, and
 * update brings the remote module to the local one. After loading the source, the code updates an
 * existing target by cloning, or creates a new module and puts it in a category path rebuilt on
 * the target server. The script text is copied, and the target factory imports the module with the
 * source's history and a signature made from the source script content. The insert is then
 * announced to the target server object.
 */
package ch.dunes.vso.app.synch;

import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.dunes.ContentSignature;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleHelper;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.pkg.CategoryElement;
import ch.dunes.model.pkg.impexp.PackageImporterHelper;

public class Synch_ScriptModule extends SynchronizerProcess
{
	public Synch_ScriptModule(Synchronizer synch)
	{
		super(synch);
	}

	public void synchronize(Object local, Object remote,
			SynchronizerAction action) throws SynchronizerException
	{
		// Wrong argument types fail here with ClassCastException, outside the exception wrapping.
		ScriptModule wLocal = (ScriptModule) local;
		ScriptModule wRemote = (ScriptModule) remote;

		ScriptModule source = null;
		ScriptModule target = null;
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
						.deleteScriptModule(wLocal);
			}

			// Only commit and update assign source; after a delete, the method ends without
			// copying.
			if (source != null)
			{
				// clone element
				source.loadContent();
				source.getVersionHistory();
				// The source's category stack is used only when the target has to be created.
				CategoryElement[] cat = PackageImporterHelper
						.findCategoryStackForObject(source, sourceFactory);

				if (target != null)
				{
					target.loadContent();
					target.getVersionHistory();
					ScriptModuleHelper.cloneScriptModule(source, target);
				}
				else
				{
					// Create Element
					target = new ScriptModule(source.getId());
					// The content is initialised first so that the clone and the script copy have
					// a content object to fill.
					target.initScriptModuleContent();

					ScriptModuleHelper.cloneScriptModule(source, target);

					// The category id is resolved after the clone in this class, and it is set
					// last in both orders.
					String categoryId = PackageImporterHelper
							.getOrCreateScriptModuleCategoryWithStack(
									targetFactory, cat);
					target.setScriptModuleCategoryId(categoryId);
				}

				VersionHistory history = new VersionHistory(null);
				history.setVersionHistoryItems(source.getVersionHistory()
						.getVersionHistoryItems());

				// The script text is copied directly after cloning, so both the update and the
				// create path carry the source script.
				target.getScriptModuleContent().setScript(
						source.getScriptModuleContent().getScript());

				ContentSignature signature = createFakeContentSignature(source
						.getScriptModuleContent(), sourceFactory);

				// The imported module returned by the factory replaces target before the insert
				// notice is sent.
				target = targetFactory.importScriptModule(target, target
						.getScriptModuleContent(), history, signature);
				targetFactory.getServerObject().objectInserted(target);
			}
		}
		catch (Exception ex)
		{
			throw new SynchronizerException(ex);
		}
	}

	protected void copyScriptModule(ScriptModule source, ScriptModule target)
	{
	}
}
