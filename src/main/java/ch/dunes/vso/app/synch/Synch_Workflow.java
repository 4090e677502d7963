/*
 * Copies a workflow between the local server and the connected remote server, or deletes the local
 * workflow, depending on the action. commit makes local the source and remote the target; update
 * reverses this. The source is loaded and its category stack found, and then the source is either
 * cloned onto an existing target or copied into a new workflow placed in that category path,
 * recreated on the target server. The XML content is copied. The target factory imports the
 * workflow with the source's history and a signature built from the source content, and its server
 * object is notified.
 */
package ch.dunes.vso.app.synch;

import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.dunes.ContentSignature;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.pkg.CategoryElement;
import ch.dunes.model.pkg.impexp.PackageImporterHelper;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowHelper;

public class Synch_Workflow extends SynchronizerProcess
{
	public Synch_Workflow(Synchronizer synch)
	{
		super(synch);
	}

	public void synchronize(Object local, Object remote,
			SynchronizerAction action) throws SynchronizerException
	{
		// The casts sit outside the try, so a type mismatch is not turned into a
		// SynchronizerException.
		Workflow wLocal = (Workflow) local;
		Workflow wRemote = (Workflow) remote;

		Workflow source = null;
		Workflow target = null;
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
						.deleteWorkflow(wLocal);
			}

			// Only commit and update reach the copy; a delete has already been done above and
			// leaves source null.
			if (source != null)
			{
				// clone element
				source.loadContent();
				source.getVersionHistory();
				// The category chain of the source on its own server, replayed on the target
				// factory when the workflow must be created.
				CategoryElement[] cat = PackageImporterHelper
						.findCategoryStackForObject(source, sourceFactory);

				if (target != null)
				{
					target.loadContent();
					target.getVersionHistory();
					WorkflowHelper.cloneWorkflow(source, target);
				}
				else
				{
					// Create Element
					target = new Workflow(source.getId());
					// The content is initialised so that the clone and the XML copy have content
					// to write into.
					target.initWorkflowContent();

					String categoryId = PackageImporterHelper
							.getOrCreateWorkflowCategoryWithStack(
									targetFactory, cat);
					WorkflowHelper.cloneWorkflow(source, target);
					// The category id from the target server is set after cloning, which makes it
					// the id held when the import runs.
					target.setWorkflowCategoryId(categoryId);
				}

				VersionHistory history = new VersionHistory(null);
				history.setVersionHistoryItems(source.getVersionHistory()
						.getVersionHistoryItems());

				// The XML is copied separately after the clone, so the imported content matches
				// the source on both paths.
				target.getWorkflowContent().setXmlContent(
						source.getWorkflowContent().getXmlContent());

				ContentSignature signature = createFakeContentSignature(source
						.getWorkflowContent(), sourceFactory);

				// The import returns the stored workflow, which becomes target for the insert
				// notice.
				target = targetFactory.importWorkflow(target, target
						.getWorkflowContent(), history, signature);
				targetFactory.getServerObject().objectInserted(target);
			}
		}
		catch (Exception ex)
		{
			throw new SynchronizerException(ex);
		}
	}
}
