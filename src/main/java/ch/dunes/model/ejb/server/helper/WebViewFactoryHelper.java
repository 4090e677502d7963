package ch.dunes.model.ejb.server.helper;

import ch.dunes.crypto.KeyStoreManager;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.dunes.ContentSignature;
import ch.dunes.model.dunes.ContentSignatureHelper;
import ch.dunes.model.dunes.IContentApproval;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.ejb.client.entities.local.ContentSignatureLocal;
import ch.dunes.model.ejb.client.entities.local.VersionHistoryLocal;
import ch.dunes.model.ejb.client.entities.local.WebViewContentLocal;
import ch.dunes.model.ejb.client.entities.local.WebViewLocal;
import ch.dunes.model.ejb.util.IDunesObjectLocalEntity;
import ch.dunes.model.webview.IWebViewFactory;
import ch.dunes.model.webview.WebView;
import ch.dunes.model.webview.WebViewContent;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Vector;

import javax.ejb.EJBContext;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.jboss.logging.Logger;
import org.jboss.mx.util.MBeanServerLocator;
import org.jboss.system.ServiceMBean;

/**
 * Helper Class for WebView related methods
 */
public class WebViewFactoryHelper implements IWebViewFactory {

	/**
	 * Uses the runtime class name, so a subclass logs under its own name.
	 */
	private Logger log = Logger.getLogger(this.getClass().getName());
	private HomeObjectsHolder homeObjectsHolder;
	private DunesObjectJMSHelper jmsHelper;
	private ServerDunesObject serverObject;
	private IVSOFactory factory;
	private ContentSignatureHelper contentSigHelper;
	private LogWriterHelper logWriter;

	/**
	 * Constructor for WebViewFactoryHelper
	 * @param holder
	 * @param jmsHelper
	 * @param serverObject
	 * @param factory
	 * @param ejbContext
	 */
	public WebViewFactoryHelper(HomeObjectsHolder holder, DunesObjectJMSHelper jmsHelper, 
			ServerDunesObject serverObject, IVSOFactory factory, EJBContext ejbContext) {
		this.homeObjectsHolder = holder;
		this.jmsHelper = jmsHelper;
		this.serverObject = serverObject;
		this.factory = factory;
		// Construction fails if this name does not resolve to a KeyStoreManager, so every method
		// can rely on the signature helper.
		KeyStoreManager ksm = (KeyStoreManager) ejbContext.lookup("java:/dunes/KeystoreManager");
		this.contentSigHelper = new ContentSignatureHelper(ksm);
		this.logWriter = new LogWriterHelper(factory);
	}

	/**
	 * Return a WebView for the WebView id
	 * @param id
	 * @return the WebView (can be null)
	 * @throws java.rmi.RemoteException
	 */
	public WebView getWebViewForId(String id) throws RemoteException, DunesServerException {
		WebView retWebView = null;
		WebViewLocal entity = this.findWebViewForId(id);
		if (entity != null) {
			retWebView = (WebView) entity.getData();
		}
		return retWebView;
	}

	/**
	 * Insert a web view
	 * @param webView The WebView to insert
	 * @return The inserted WebView (can be null)
	 * @throws RemoteException
	 */
	public WebView insertWebView(WebView webView) throws RemoteException, DunesServerException {
		WebView retWebView = null;
		if (webView != null) {
			try {
				// create the web view
				WebViewLocal entity = this.homeObjectsHolder.getWebViewHome().create(webView);
				retWebView = (WebView) entity.getData();
				
				// create a new web view content
				WebViewContent newContent = new WebViewContent("_none_");
				newContent.setWebViewId(entity.getData().getId());
				WebViewContentLocal contentEntity = this.homeObjectsHolder.getWebViewContentHome().create(newContent);				
				
				// create the version history
				VersionHistory newVh = new VersionHistory("_none_");
				newVh.setDunesObjectId(entity.getData().getId());
				this.homeObjectsHolder.getVersionHistoryHome().create(newVh);
				
				// sign content
				this.contentSigHelper.signContent((IContentApproval)contentEntity.getData(), factory, true);
				
				// log action
				this.logWriter.logAction(retWebView, "WebView created", "WebView '" + retWebView.getName() + "' created.");
				
				// notify client
				this.jmsHelper.notifyDunesObjectInsertedInRoot(retWebView, false);				
			}
			catch (Exception ex) {
				// Any failure is logged and reported as null. Entities created before the failure
				// are not removed here.
				retWebView = null;
				this.log.warn("Unable to insert a WebView", ex);
			}
		}		
		return retWebView;
	}

	/**
	 * Insert a WebView with the given data.
	 * @param webView The WebView data to insert
	 * @param wvContent The WebViewContent data for the WebView
	 * @param vh The VersionHistory (can be null)
	 * @return The WebView that was inserted (or null if failed)
	 * @throws RemoteException
	 * @throws DunesServerException
	 */
	public WebView insertNewWebView(WebView webView, WebViewContent wvContent, VersionHistory vh) throws RemoteException, DunesServerException {
		WebView retWebView = null;
		if (webView != null && wvContent != null) {
			try {
				// create the webview
				WebViewLocal entity = this.homeObjectsHolder.getWebViewHome().create(webView);
				retWebView = (WebView) entity.getData();
				
				// create the web view content
				WebViewContent newContent = new WebViewContent("_none_");
				newContent.setWebViewId(entity.getData().getId());
				WebViewContentLocal contentEntity = this.homeObjectsHolder.getWebViewContentHome().create(newContent);
				// Only the content text is taken from wvContent; its other fields are not used.
				contentEntity.setContent(wvContent.getContent());
				
				// create the version history
				VersionHistory newVh = new VersionHistory("_none_");
				newVh.setDunesObjectId(entity.getData().getId());
				// Only the XML content of vh is kept; a null vh gives a history with no XML
				// content.
				if (vh != null) {
					newVh.setXmlContent(vh.getXmlContent());
				}
				this.homeObjectsHolder.getVersionHistoryHome().create(newVh);
				
				// sign content
				this.contentSigHelper.signContent((IContentApproval)contentEntity.getData(), factory, true);
				
				// log action
				this.logWriter.logAction(retWebView, "WebView created", "WebView '" + retWebView.getName() + "' created.");				
				
				// notify client
				this.jmsHelper.notifyDunesObjectInsertedInRoot(retWebView, false);
			}
			catch (Exception ex) {
				retWebView = null;
				this.log.warn("Unable to insert a new WebView", ex);
			}
		}		
		return retWebView;
	}

	/**
	 * Import a WebView with the given data.
	 * Similar to insertNewWebView except that the WebView can already exist in the database. 
	 * If so its data is updated.
	 * @param webView The WebView data to import
	 * @param wvContent The Content of the webview
	 * @param vh The VersionHistory corresponding to the WebView
	 * @param sig The ContentSignature corresponding to the WebView content
	 * @return The WebView that was imported (or null if failed)
	 * @throws RemoteException
	 * @throws DunesServerException
	 */
	public WebView importWebView(WebView webView, WebViewContent wvContent,
			VersionHistory vh, ContentSignature sig) throws RemoteException, DunesServerException {
		WebView retWebView = null;
		boolean isInserted = false;
		if (webView != null && wvContent != null) {
			try {
				WebViewLocal entity = null;
				WebView oldWebView = null;

				// create or update the WebView
				if (webView.getId() == null) { // null ID. create it
					entity = this.homeObjectsHolder.getWebViewHome().create(webView);
					isInserted = true;
				}
				else { // not null ID. check if the data exist in db
					entity = this.findWebViewForId(webView.getId());
					
					if (entity != null) { // entity was found. setData
						oldWebView = (WebView) entity.getData();
						entity.setData(webView);
						isInserted = false;
					}
					else { // no entity found. create with id
						// Creating with the given id keeps the imported id, so references carried
						// by the imported content and history still match.
						entity = this.homeObjectsHolder.getWebViewHome().create(webView, webView.getId());
						isInserted = true;
					}
				}
				retWebView = (WebView) entity.getData();

				// insert the web view content
				wvContent.setWebViewId(retWebView.getId());
				WebViewContentLocal contentEntity = null;
				// get the content entity if it exists
				contentEntity = this.findWebViewContentForWebViewId(retWebView.getId());
				if (contentEntity != null) { // already exists, update it
					contentEntity.setData(wvContent);
					contentEntity.setContent(wvContent.getContent());
				}
				else { // create new web view content
					contentEntity = this.homeObjectsHolder.getWebViewContentHome().create(wvContent);
					contentEntity.setContent(wvContent.getContent());
				}

				// insert version history
				vh.setDunesObjectId(retWebView.getId());
				// The import signature is copied into the history only when the history has none
				// and the signature has at least one byte.
				if (vh.getLastContentSignature() == null && sig != null && sig.signature != null && sig.signature.length > 0) {
					vh.setLastContentSignature(sig.getSignature());
				}
				VersionHistoryLocal vhEntity = null;
				vhEntity = this.findVersionHistoryForDunesObjectId(retWebView.getId());
				if (vhEntity != null) { // already exists, update it
					vhEntity.setData(vh);
				}
				else { // create it
					vhEntity = this.homeObjectsHolder.getVersionHistoryHome().create(vh);
				}

				// insert content signature
				if (sig != null) {
					ContentSignatureLocal sigEntity = null;
					// The signature is keyed by the content entity's id, not the WebView id, so it
					// must be looked up after the content entity exists.
					sigEntity = this.findContentSignatureForDunesObjectId(contentEntity.getId());
					if (sigEntity != null) { // already exists, update it
						sigEntity.setSignature(sig.getSignature());
						sigEntity.setSignatureOwner(sig.getSignatureOwner());
						sigEntity.setDunesObjectId(contentEntity.getId());
					}
					else { // create it
						sig.setDunesObjectId(contentEntity.getId());
						sigEntity = this.homeObjectsHolder.getContentSignatureHome().create(sig);
					}
				}

				// log action
				if (isInserted) {
					this.logWriter.logAction(retWebView, "WebView created (via import)", "WebView '" + retWebView.getName() + "' created (via import).");
					// notify client
					this.jmsHelper.notifyDunesObjectInsertedInRoot(retWebView, false);
				}
				else {
					this.logWriter.logAction(retWebView, "WebView saved (via import)", "WebView '" + retWebView.getName() + "' saved (via import).");
					// notify client
					this.jmsHelper.notifyDunesObjectUpdated(retWebView, false);
				}

				// check if we have to perform deployment
				this.checkWebViewDeployment(oldWebView, retWebView);

			}
			catch (Exception ex) {
				retWebView = null;
				this.log.warn("Unable to import a WebView", ex);
			}
		}		
		return retWebView;
	}



	/**
	 * Update a web view, does not update content !
	 * @param webView The WebView with updated datas
	 * @throws RemoteException
	 */
	public void updateWebViewOnly(WebView webView) throws RemoteException, DunesServerException {
		if (webView != null) {
			try { // search WebView
				WebViewLocal entity = this.findWebViewForId(webView.getId());
				if (entity != null) { // found		
					// check if we have to perform deployment or undeployment
					this.checkWebViewDeployment((WebView)entity.getData(), webView);
					
					// save the web view
					entity.setData(webView);

					// log action
					this.logWriter.logAction(webView, "WebView saved", "WebView '" + webView.getName() + "' saved.");

					// notify client
					this.jmsHelper.notifyDunesObjectUpdated(webView, false);					
				}
			}
			catch (Exception ex) {
				this.log.warn("Unable to update a WebView", ex);
			}
		}
	}

	/**
	 * Perform a check if we have to perform a deployment or undeployment for a webview
	 * The state is consultated on the oldWebView and the newWebView
	 * We use a MBeanServer to do this
	 * @param oldWebView The old WebView (can be null)
	 * @param newWebView The new WebView (can be null)
	 * @throws DunesServerException
	 */
	protected void checkWebViewDeployment(WebView oldWebView, WebView newWebView) throws DunesServerException {
		// find which WebView to take into account :-)
		WebView releventWebView = null;
		if (oldWebView == null && newWebView == null) { return; } // nothing to do !
		int oldState = 0;
		if (oldWebView != null) { oldState = oldWebView.getState(); releventWebView = oldWebView; }
		int newState = 0;
		// When both are given, the new WebView wins, so its id and name are the ones used for the
		// deployer call and the log.
		if (newWebView != null) { newState = newWebView.getState(); releventWebView = newWebView; }
		try {
			// State 0 counts as undeployed and 1 as deployed. A missing WebView counts as 0, so a
			// delete (new is null) undeploys any stored non-zero state, and an import (old is
			// null) deploys only when the new state is 1. A change to any other state invokes
			// nothing.
			if (newState != oldState) { // state change
				if (newState == WebView.STATE_NONACTIVE) { // undeploy required
					this.performWebViewDeployment("undeployWebView", releventWebView.getId());
				}
				else if (newState == WebView.STATE_ACTIVE) { // deploy required
					this.performWebViewDeployment("deployWebView", releventWebView.getId());
				}
			}
			else { // state has not changed. redeploy is ok
				// Saving an unchanged deployed WebView redeploys it on every save, even if nothing
				// relevant changed.
				if (newState == WebView.STATE_ACTIVE) { // redeploy required
					this.performWebViewDeployment("redeployWebView", releventWebView.getId());
				}
			}
		}
		catch (Exception ex) { // a failed deployment is only logged
			this.log.error("Web Deployement failed for WebView '" + releventWebView.getName() + "' , reason : " + ex.getMessage());
		}
	}

	/**
	 * Gateway method to invoke a MBean operation
	 * We use a MBeanServer to do this
	 * @param operation The operation to invoke
	 * @param webViewId The WebViewID that is concerned
	 * @throws DunesServerException
	 */
	protected void performWebViewDeployment(String operation, String webViewId) throws DunesServerException {
		try {
			MBeanServer server = MBeanServerLocator.locate();
			ObjectName oName = new ObjectName("dunes:name=WebViewDeployer"); // get the object name
			if (server.isRegistered(oName)) { // deployer registered ?
				// check State status
				String attribute = "State"; 
				Integer state = (Integer)server.getAttribute(oName, attribute);

				// Deployer operations are invoked only when its State attribute equals 3. In any
				// other state, this method skips the call and queues nothing.
				if (state != null && state == ServiceMBean.STARTED) { // test value, to see if it's started. 
					
					// invoke the operation					
					String[] signature = {String.class.getName()}; // invoke the given WebViewDeployer operation with WebView's id
					Object[] params = {webViewId};
					server.invoke(oName, operation, params, signature);
				}
				else { // deployer not started yet, just leave
					this.log.debug("WebView not yet started... Deployment will be done later");
				}
			}
			else {
				this.log.warn("WebView Deployer not available, webview won't be deployed");				
			}
		}
		catch (MBeanException e) {
			if (e.getTargetException() instanceof DunesServerException) {
				throw (DunesServerException) e.getTargetException();
			}
			this.log.debug("Unable to deploy WebView '" + webViewId + "'", e);
			throw new DunesServerException("Unable to deploy WebView '" + webViewId + "' reaons : " + e.getMessage());
		}
		catch (ReflectionException e) {
			if (e.getTargetException() instanceof DunesServerException) {
				throw (DunesServerException) e.getTargetException();
			}
			this.log.debug("Unable to deploy WebView '" + webViewId + "'", e);
			throw new DunesServerException("Unable to deploy WebView '" + webViewId + "' reaons : " + e.getMessage());
		}
		catch (Exception e) { 
			this.log.debug("Unable to deploy WebView '" + webViewId + "'", e);
			throw new DunesServerException("Unable to deploy WebView '" + webViewId + "' reaons : " + e.getMessage());
		}
	}
	
	/**
	 * Delete a WebView
	 * @param webView The WebView to delete
	 * @throws RemoteException
	 */
	public void deleteWebView(WebView webView) throws RemoteException, DunesServerException {
		if (webView != null) {
			try { // search WebView
				WebViewLocal entity = this.findWebViewForId(webView.getId());
				if (entity != null) { // found
					
					// check if we have to  undeploy
					this.checkWebViewDeployment((WebView)entity.getData(), null);
					
					// delete it
					entity.delete();
					
					// notify client
					this.jmsHelper.notifyDunesObjectDeleted(webView, false);
				}
			}
			catch (Exception ex) {
				this.log.warn("Unable to delete WebView ('" + webView.getId() + "')", ex);
			}
		}
	}
	
	/**
	 * Get all web views objects
	 * @return Collection of webview objects
	 * @throws RemoteException
	 */
	public Collection getAllWebViews() throws RemoteException, DunesServerException {
		Collection retCol = null;
		try {
			Collection entitiesCol = this.homeObjectsHolder.getWebViewHome().findAll();
			retCol = DunesObjectConvertor.convertToDataObjects(entitiesCol);
		}
		catch (Exception ex) {
			// A failed lookup gives an empty collection instead of null, so callers can iterate
			// without a null check.
			retCol = new Vector();
			this.log.warn("Unable to find all web views", ex);
		}
		return retCol;
	}

	/**
	 * Return the WebView for a given name
	 * @param name The name to search for
	 * @return The WebView found (or null if none)
	 * @throws RemoteException
	 */
	public WebView getWebViewForName(String name) throws RemoteException, DunesServerException {
		WebView retWebView = null;
		try {
			Collection entitiesCol = this.homeObjectsHolder.getWebViewHome().findAllForName(name);
			// If several WebViews match, only the first returned by the finder is used.
			if (entitiesCol != null && entitiesCol.size() > 0) {
				retWebView = (WebView) ((IDunesObjectLocalEntity)entitiesCol.iterator().next()).getData();
			}
		}
		catch (Exception ex) {
			retWebView = null;
			this.log.warn("Unable to find web view for name", ex);
		}
		return retWebView;
	}

	/**
	 * Return the WebView for a given url folder
	 * @param urlFolder The url folder to search for
	 * @return The WebView found (or null if none)
	 * @throws RemoteException
	 */
	public WebView getWebViewForUrlFolder(String urlFolder) throws RemoteException, DunesServerException {
		WebView retWebView = null;
		try {
			Collection entitiesCol = this.homeObjectsHolder.getWebViewHome().findAllForUrlFolder(urlFolder);
			// If several WebViews share the folder, only the first returned by the finder is used.
			if (entitiesCol != null && entitiesCol.size() > 0) {
				retWebView = (WebView) ((IDunesObjectLocalEntity)entitiesCol.iterator().next()).getData();
			}
		}
		catch (Exception ex) {
			retWebView = null;
			this.log.warn("Unable to find web view for url folder", ex);
		}
		return retWebView;
	}

	/**
	 * Return the WebViewContent for the given WebView
	 * @param webView The WebView
	 * @return The content (or null if none)
	 * @throws RemoteException
	 */
	public WebViewContent getWebViewContent(WebView webView) throws RemoteException, DunesServerException {
		WebViewContent retContent = null;
		if (webView != null) {
			try {
				Collection col = null;
				// The inner catch logs a finder failure on its own; the outer catch covers the
				// cast and data access.
				try {
					col = this.homeObjectsHolder.getWebViewContentHome().findAllForWebViewId(webView.getId());
				}
				catch (Exception ex) {
					this.log.warn("Can't find web view content for webViewId '" + webView.getId() + "'", ex);
					col = null;
				}

				if (col != null && !col.isEmpty()) {
					retContent = (WebViewContent) 
						((WebViewContentLocal)col.iterator().next()).getData();
				}
			}
			catch (Exception ex) {
				retContent = null;
				this.log.warn("Unable to get web view content for webViewId '" + webView.getId() + "'", ex);
			}
		}
		return retContent;
	}

	/**
	 * Update the given web view with the given content
	 * @param webView The webview containing wvContent
	 * @param wvContent The content to update
	 * @throws RemoteException
	 */
	public void updateWebViewWithContent(WebView webView, WebViewContent wvContent) throws RemoteException, DunesServerException {
		if (wvContent != null) {
			try {
				// find WebView & update it
				WebViewLocal entity = this.findWebViewForId(webView.getId());
				if (entity != null) { // found		
					// check if we have to perform deployment or undeployment
					this.checkWebViewDeployment((WebView)entity.getData(), webView);
					entity.setData(webView);
				}
				
				// find WebViewContent & update it
				WebViewContentLocal contentEntity = this.findWebViewContentForId(wvContent.getId());
				if (contentEntity != null) { // found
					contentEntity.setData(wvContent);
					
					// sign content
					this.contentSigHelper.signContent((IContentApproval)contentEntity.getData(), factory, true);				
				}
				
				// log action
				this.logWriter.logAction(webView, "WebView saved", "WebView '" + webView.getName() + "' saved.");
				
				// notify client
				this.jmsHelper.notifyDunesObjectUpdated(webView, false);				
			}
			catch (Exception ex) {
				this.log.warn("Unable to update web view content for id '" + wvContent.getId() + "'", ex);
			}
		}
	}



	// privates...

	
	/**
	 * Find a WebView for a given id
	 * @param id The id to search for
	 * @return The entity found (or null if none)
	 */
	private WebViewLocal findWebViewForId(String id) {
		WebViewLocal entity = null;
		// A null id returns null without querying. Any finder exception, including not found, also
		// becomes null, so callers cannot tell the two apart.
		if (id != null) {
			try {
				entity = this.homeObjectsHolder.getWebViewHome().findByPrimaryKey(id);
			}
			catch (Exception ex) {
				entity = null;
			}
		}
		return entity;
	}

	/**
	 * Find a WebViewContent for the given id
	 * @param id The id to search for
	 * @return The entity found (or null if none)
	 */
	private WebViewContentLocal findWebViewContentForId(String id) {
		WebViewContentLocal entity = null;
		if (id != null) {
			try {
				entity = this.homeObjectsHolder.getWebViewContentHome().findByPrimaryKey(id);
			}
			catch (Exception ex) {
				entity = null;
			}
		}
		return entity;
	}

	/**
	 * Find the WebViewContent for the given WebViewId
	 * @param id The WebViewId to search for
	 * @return The entity found (or null if none)
	 */
	private WebViewContentLocal findWebViewContentForWebViewId(String id) {
		WebViewContentLocal entity = null;
		if (id != null) {
			try {
				// Only the first content for the WebView id is returned. Any others are ignored.
				Collection col = this.homeObjectsHolder.getWebViewContentHome().findAllForWebViewId(id);
				if (col != null && !col.isEmpty()) {
					entity = (WebViewContentLocal)col.iterator().next();
				}
			}
			catch (Exception ex) {
				entity = null;
			}
		}
		return entity;
	}

	/**
	 * Find a VersionHistory for the given DunesObjectId
	 * @param id The DunesObjectId to search for
	 * @return The entity found (or null if none)
	 */
	private VersionHistoryLocal findVersionHistoryForDunesObjectId(String id) {
		VersionHistoryLocal entity = null;
		if (id != null) {
			try {
				// Only the first history for the object id is returned.
				Collection col = this.homeObjectsHolder.getVersionHistoryHome().findAllForDunesObjectId(id);
				if (col != null && !col.isEmpty()) {
					entity = (VersionHistoryLocal)col.iterator().next();
				}
			}
			catch (Exception ex) {
				entity = null;
			}
		}
		return entity;
	}

	/**
	 * Find a ContentSignature for the given DunesObjectId
	 * @param id The DunesObjectId to search for
	 * @return The entity found (or null if none)
	 */
	private ContentSignatureLocal findContentSignatureForDunesObjectId(String id) {
		ContentSignatureLocal entity = null;
		if (id != null) {
			try {
				// Only the first signature for the object id is returned.
				Collection col = this.homeObjectsHolder.getContentSignatureHome().findAllForDunesObjectId(id);
				if (col != null && !col.isEmpty()) {
					entity = (ContentSignatureLocal)col.iterator().next();
				}
			}
			catch (Exception ex) {
				entity = null;
			}
		}
		return entity;
	}
}
