/*
 * Copies a policy template between the local and remote servers, or deletes the local one,
 * depending on the action. commit makes the local template the source and the remote one the
 * target; update reverses this. delete only removes the local template. For a copy, the source is
 * loaded, cloned onto an existing target or onto a new template placed in a recreated category
 * path, and imported on the target factory with the source's history and a signature made from the
 * source content. The target factory's server object is then notified of the insert.
 */
package ch.dunes.vso.app.synch;

import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.dunes.ContentSignature;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.PolicyTemplateHelper;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.pkg.CategoryElement;
import ch.dunes.model.pkg.impexp.PackageImporterHelper;

public class Synch_PolicyTemplate extends SynchronizerProcess
{
	public Synch_PolicyTemplate(Synchronizer synch)
	{
		super(synch);
	}

	public void synchronize(Object local, Object remote,
			SynchronizerAction action) throws SynchronizerException
	{
		// A wrong object type throws ClassCastException here, before the try that wraps other
		// failures.
		PolicyTemplate wLocal = (PolicyTemplate) local;
		PolicyTemplate wRemote = (PolicyTemplate) remote;

		PolicyTemplate source = null;
		PolicyTemplate target = null;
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
						.deletePolicyTempate(wLocal);
			}

			// Only commit and update set source, so delete and unknown actions stop here.
			if (source != null)
			{
				// clone element
				source.loadContent();
				source.getVersionHistory();
				CategoryElement[] cat = PackageImporterHelper
						.findCategoryStackForObject(source, sourceFactory);

				if (target != null)
				{
					target.loadContent();
					target.getVersionHistory();
					PolicyTemplateHelper.clonePolicyTemplate(source, target);
				}
				else
				{
					// Create Element
					target = new PolicyTemplate(source.getId());
					// The policy content must exist before cloneing and before the XML is copied
					// into it below.
					target.initPolicyContent();

					String categoryId = PackageImporterHelper
							.getOrCreatePolicyTemplateCategoryWithStack(
									targetFactory, cat);
					PolicyTemplateHelper.clonePolicyTemplate(source, target);
					// The category id comes from the target server, found or created to match the
					// source's category stack, and it is set after the clone.
					target.setPolicyTemplateCategoryId(categoryId);
				}

				VersionHistory history = new VersionHistory(null);
				history.setVersionHistoryItems(source.getVersionHistory()
						.getVersionHistoryItems());

				// The XML is copied explicitly after the clone, so the imported content matches
				// the source's content whether a target existed or not.
				target.getPolicyContent().setXmlContent(
						source.getPolicyContent().getXmlContent());

				ContentSignature signature = createFakeContentSignature(source
						.getPolicyContent(), sourceFactory);

				// The element returned by the import replaces target before objectInserted is
				// called.
				target = targetFactory.importPolicyTemplate(target, target
						.getPolicyContent(), history, signature);
				targetFactory.getServerObject().objectInserted(target);
			}
		}
		catch (Exception ex)
		{
			throw new SynchronizerException(ex);
		}
	}
}
