package ch.dunes.model.ejb.server.entities;

import ch.dunes.ejb.util.EJBHomeFactory;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.ejb.client.entities.local.VersionHistoryLocal;
import ch.dunes.model.ejb.client.entities.local.VersionHistoryLocalHome;
import ch.dunes.model.ejb.client.entities.local.WebViewContentLocal;
import ch.dunes.model.ejb.client.entities.local.WebViewContentLocalHome;
import ch.dunes.model.ejb.server.helper.AbstractUUIDEntityBean;
import ch.dunes.model.ejb.util.IDunesObjectEntitiy;
import ch.dunes.model.webview.WebView;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;

import java.util.Collection;
import java.util.Iterator;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EJBLocalObject;
import javax.ejb.EntityBean;
import javax.ejb.FinderException;

/**
 * Dunes objects: WebViewBean
 * 
 */
public abstract class WebViewBean extends AbstractUUIDEntityBean implements
		EntityBean, IDunesObjectEntitiy {

	/** ctor */
	public WebViewBean() {
		// The container creates entity beans through a public no-argument constructor, so this one
		// has to stay.
		super();
	}

	/** methods **/
	/**
	 * creates.
	 * 
	 * @param data
	 *            DunesObject
	 * @return String
	 * @throws CreateException
	 *             CreateException
	 */
	public String ejbCreate(WebView data) throws CreateException {
		// setData copies eight fields but never an id, so a new key always comes from
		// provideObjectUUID on the next line.
		setData(data);
		setId(provideObjectUUID());
		// With container-managed persistence ejbCreate returns null and the container builds the
		// key from the id field.
		return null;
	}

	/**
	 * creates.
	 * 
	 * @param data
	 *            DunesObject
	 * @param id
	 *            String
	 * @return String
	 * @throws CreateException
	 *             CreateException
	 */
	public String ejbCreate(WebView data, String id) throws CreateException {
		setData(data);
		setId(id);
		return null;
	}

	/**
	 * retrieves the dunesObject
	 * 
	 * @return the dunesObject
	 */
	public DunesObject getData() {
		WebView newWebViewData;
		// reconstruct the correct model
		newWebViewData = new WebView(getId());
		newWebViewData.setName(getName());
		newWebViewData.setState(getState());
		// The model's version is a String kept in objVersion; webViewVersion below is a separate
		// int field.
		newWebViewData.setVersion(getObjVersion());
		newWebViewData.setDescription(getDescription());
		newWebViewData.setAllowedOperations(getAllowedOperations());
		newWebViewData.setUrlFolder(getUrlFolder());
		newWebViewData.setWebViewVersion(getWebViewVersion());
		newWebViewData.setXmlLinks(getXmlLinks());
		return newWebViewData;
	}

	/**
	 * sets the data fields
	 * 
	 * @param data
	 *            DunesObject
	 */
	public void setData(DunesObject data) {
		WebView objData;

		// cast correct model
		objData = (WebView) data;
		setName(objData.getName());
		// state and webViewVersion are int fields, so these two never hold null.
		setState(objData.getState());
		// Mirrors getData field for field, eight in all. A field added in only one of the two
		// methods is lost when data goes through a round trip.
		setObjVersion(objData.getVersion());
		setDescription(objData.getDescription());
		setAllowedOperations(objData.getAllowedOperations());
		setUrlFolder(objData.getUrlFolder());
		setWebViewVersion(objData.getWebViewVersion());
		setXmlLinks(objData.getXmlLinks());
	}

	/** getter and setter cmp fields **/
	/**
	 * retrieves the id cmp field
	 * 
	 * @return the id
	 */
	public abstract String getId();

	/**
	 * sets the id cmp field
	 * 
	 * @param id
	 *            the id
	 */
	public abstract void setId(String id);

	/** postcreates **/
	/** postcreate method **/
	/**
	 * postcreate
	 * 
	 * @param data
	 *            data
	 * @throws CreateException
	 *             CreateException
	 */
	public void ejbPostCreate(WebView data) throws CreateException {
	}

	/**
	 * postcreate
	 * 
	 * @param data
	 *            data
	 * @param id
	 *            id
	 * @throws CreateException
	 *             CreateException
	 */
	public void ejbPostCreate(WebView data, String id) throws CreateException {
	}

	/**
	 * Deletes the EJBLocalObject - deletes all allocated WebViewContents and
	 * VersionHistories before deleting itself
	 */
	public void delete() {
		// Contents are found by this web view's id and deleted before the bean itself, because
		// getId() cannot be read after removal.
		try {
			WebViewContentLocalHome contentHome = (WebViewContentLocalHome) EJBHomeFactory
					.getFactory().lookUpHome(WebViewContentLocalHome.class,
							"vso-local/WebViewContent");
			Collection<?> contentRows = contentHome.findAllForWebViewId(this
					.getId());
			// A null result skips to the version histories.
			if (contentRows != null) {
				Iterator<?> contents = contentRows.iterator();
				while (contents.hasNext()) {
					WebViewContentLocal content = (WebViewContentLocal) contents
							.next();
					content.delete();
				}
			}
			// also delete allocated versionhistories
			VersionHistoryLocalHome versionHome = (VersionHistoryLocalHome) EJBHomeFactory
					.getFactory().lookUpHome(VersionHistoryLocalHome.class,
							"vso-local/VersionHistory");
			// Version histories are found by dunesObjectId, which for a web view is its own id.
			Collection<?> versionRows = versionHome
					.findAllForDunesObjectId(this.getId());
			if (versionRows != null) {
				Iterator<?> versions = versionRows.iterator();
				while (versions.hasNext()) {
					VersionHistoryLocal version = (VersionHistoryLocal) versions
							.next();
					version.delete();
				}
			}
			//remove bean
			EJBLocalObject obj = ejbContext.getEJBLocalObject();
			// Reached only if both lookups and all child deletes return normally. Any exception
			// skips this removal and is passed on to the caller as an EJBException.
			obj.remove();
		} catch (Exception e) {
			throw new EJBException(e);
		}
	}

	/**
	 * finds all elements according the query and returns them with the values
	 * of the fields defined in the query
	 * 
	 * @param query
	 *            the query
	 * @return the values of the matching elements
	 * @throws FinderException
	 *             FinderException
	 */
	public DunesQueryResult ejbHomeSelectForQuery(DunesQuery query)
			throws FinderException {
		// Passes this entity's name to the shared query helper.
		return super.executeQuery("WebView", query);
	}

	/**
	 * retrieves the name cmp field
	 * 
	 * @return the name
	 */
	public abstract String getName();

	/**
	 * sets the name
	 * 
	 * @param name the name
	 */
	public abstract void setName(String name);

	/**
	 * retrieves the state
	 * 
	 * @return the state
	 */
	public abstract int getState();
	
	/**
	 * sets the state
	 * @param state the item state
	 */
	public abstract void setState(int state);
	
	/**
	 * retrieves the objVersion
	 * @return the objVersion
	 */
	public abstract String getObjVersion();
	
	/**
	 * sets the objVersion
	 * @param objVersion the objVersion
	 */
	public abstract void setObjVersion(String objVersion);
	
	/**
	 * retrieves the description
	 * @return the description
	 */
	public abstract String getDescription();
	
	/**
	 * set the description
	 * @param description the description
	 */
	public abstract void setDescription(String description);
	
	/**
	 * retrieves allowed operations
	 * @return allowedOperations
	 */
	public abstract String getAllowedOperations();
	
	/**
	 * sets allowedOperations
	 * @param allowedOperations the allowed operations
	 */
	public abstract void setAllowedOperations(String allowedOperations);
	
	/**
	 * retrieves UrlFolder
	 * @return the urlFolder
	 */
	public abstract String getUrlFolder();
	
	/**
	 * sets the UrlFolder
	 * @param urlFolder the urlFolder
	 */
	public abstract void setUrlFolder(String urlFolder);
	
	/**
	 * retrieves the WebViewVersion
	 * @return the version
	 */
	public abstract int getWebViewVersion();
	
	/**
	 * sets the WebViewVersion
	 * @param webViewVersion the version number
	 */
	public abstract void setWebViewVersion(int webViewVersion);
	
	/**
	 * retrieves the xmlLinks
	 * @return the xml content
	 */
	public abstract String getXmlLinks();
	
	/**
	 * sets the xmlLinks
	 * @param xmlLinks the xml content
	 */
	public abstract void setXmlLinks(String xmlLinks);

	/** cmp fields end **/
}
