/*
 * Copies a web view between the local and remote servers, or deletes the local one, according to
 * the action. commit copies local to remote and update copies remote to local. Unlike the other
 * element kinds, web views get no category handling: a missing target is created only from the
 * source id and a clone. The source's content is then copied, the target factory imports the view
 * with the source's history and a signature over the source content, and the target server object
 * is notified.
 */
package ch.dunes.vso.app.synch;

import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.dunes.ContentSignature;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.webview.WebView;
import ch.dunes.model.webview.WebViewHelper;

public class Synch_WebView extends SynchronizerProcess
{
	public Synch_WebView(Synchronizer synch)
	{
		super(synch);
	}

	public void synchronize(Object local, Object remote,
			SynchronizerAction action) throws SynchronizerException
	{
		// A wrong type throws ClassCastException here, outside the try.
		WebView wLocal = (WebView) local;
		WebView wRemote = (WebView) remote;

		WebView source = null;
		WebView target = null;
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
				((IVSOFactoryClient) wLocal.getFactory()).deleteWebView(wLocal);
			}

			// Delete and unknown actions leave source null and end the method at this point.
			if (source != null)
			{
				// clone element
				source.loadContent();
				source.getVersionHistory();

				if (target != null)
				{
					target.loadContent();
					target.getVersionHistory();
					WebViewHelper.cloneWebView(source, target);
				}
				else
				{
					// Create Element
					target = new WebView(source.getId());
					// A new view's content is initialised before it is cloned into and before the
					// content copy below.
					target.initWebViewContent();

					WebViewHelper.cloneWebView(source, target);
				}

				// The new history holds the source's items and is imported as the target's
				// history.
				VersionHistory history = new VersionHistory(null);
				history.setVersionHistoryItems(source.getVersionHistory()
						.getVersionHistoryItems());

				// The content is copied after the clone, so both the existing and the new target
				// end up with the source's content.
				target.getWebViewContent().setContent(
						source.getWebViewContent().getContent());

				ContentSignature signature = createFakeContentSignature(source
						.getWebViewContent(), sourceFactory);

				// target is replaced by the stored view that the import returns, and
				// objectInserted is called with it.
				target = targetFactory.importWebView(target, target
						.getWebViewContent(), history, signature);
				targetFactory.getServerObject().objectInserted(target);
			}
		}
		catch (Exception ex)
		{
			throw new SynchronizerException(ex);
		}
	}

}
