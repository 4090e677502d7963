package ch.dunes.model.ejb.server.entities;

import ch.dunes.ejb.util.EJBHomeFactory;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.ejb.client.entities.local.ContentSignatureLocal;
import ch.dunes.model.ejb.client.entities.local.ContentSignatureLocalHome;
import ch.dunes.model.ejb.server.helper.AbstractUUIDEntityBean;
import ch.dunes.model.ejb.util.IDunesObjectEntitiy;
import ch.dunes.model.webview.WebViewContent;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;

import java.util.Collection;
import java.util.Iterator;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.FinderException;

/**
 * Implements an EJB for directly accessing a persistent WebViewContent object
 * from a DB.
 */
public abstract class WebViewContentBean extends AbstractUUIDEntityBean implements EntityBean, IDunesObjectEntitiy {

	/**
	 * The id inside data is never copied. The primary key always comes from provideObjectUUID().
	 */
	public String ejbCreate(WebViewContent data) throws CreateException {
		setData(data);
		setId(provideObjectUUID());
		// Container-managed persistence: return null
		return null;
	}

	/**
	 * The caller's id becomes the primary key as given, even if data carries a different id.
	 */
	public String ejbCreate(WebViewContent data, String id) throws CreateException {
		setData(data);
		setId(id);
		// Container-managed persistence: return null
		return null;
	}

	/**
	 * @return Returns the id.
	 */
	public abstract String getId();

	public abstract void setId(String id);

	/**
	 * Builds a new detached WebViewContent on every call. Changing it does not touch the stored
	 * row until it is passed back through setData.
	 */
	public DunesObject getData() {
		WebViewContent newWebViewContentData = new WebViewContent(getId());
		newWebViewContentData.setWebViewId(getWebViewId());
		// The array from getContent() is handed over here without a copy.
		newWebViewContentData.setContent(getContent());
		return newWebViewContentData;
	}

	/**
	 * Copies every persistent field except the id. Throws ClassCastException if data is not a
	 * WebViewContent.
	 */
	public void setData(DunesObject data) {
		WebViewContent objData = (WebViewContent) data;
		setWebViewId(objData.getWebViewId());
		setContent(objData.getContent());
	}

	/**
	 * @return Returns the webViewId.
	 */
	public abstract String getWebViewId();

	/**
	 * @param webViewId
	 *            The webViewId to set.
	 */
	public abstract void setWebViewId(String webViewId);

	/**
	 * @return Returns the content.
	 */
	public abstract byte[] getContent();

	/**
	 * @param content
	 *            The content to set.
	 */
	public abstract void setContent(byte[] content);

	/**
	 * EJB needs one ejbPostCreate to match each ejbCreate signature.
	 */
	public void ejbPostCreate(WebViewContent data) throws CreateException {
		// Do nothing. Required.
	}

	public void ejbPostCreate(WebViewContent data, String id) throws CreateException {
		// Do nothing. Required.
	}
	
	/** Executes the given query on WebViewContent entities. */
	public DunesQueryResult ejbHomeSelectForQuery(DunesQuery query) throws FinderException {
		return super.executeQuery("WebViewContent", query);
	}

	/**
	 * Deletes this Entity.
	 * In addition this method removes all ContentSignature entries of this WebViewContent.
	 */
	public void delete() {
		// Signatures are removed first because the lookup needs getId(), and CMP fields can't be
		// read once this entity is removed. An exception at any step skips the steps after it.
		try {
			// Delete all relational entities first.
			ContentSignatureLocalHome contentSigHome = (ContentSignatureLocalHome) EJBHomeFactory.getFactory().lookUpHome(
					ContentSignatureLocalHome.class, "vso-local/ContentSignature");
			Collection contentSigRows = contentSigHome.findAllForDunesObjectId(this.getId());
			// A null finder result is treated as having no signatures.
			if (contentSigRows != null) {
				Iterator contentSigs = contentSigRows.iterator();
				while (contentSigs.hasNext()) {
					((ContentSignatureLocal) contentSigs.next()).delete();
				}
			}

			// Delete 'this' object.
			this.ejbContext.getEJBLocalObject().remove();
		} catch (Exception ex) {
			// Errors during deletion are passed on to the caller.
			throw new EJBException(ex);
		}
	}

}
