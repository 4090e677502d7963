/*
 * Represents a workflow step that waits on input, tied to a token by id and to an LDAP group by
 * distinguished name. Its attributes, parameters and presentation live in a WorkflowInputContent,
 * which is fetched lazily from the factory. Each setter for these values writes the content's XML
 * straight away. The LDAP element and the token are also resolved through the factory on demand,
 * and invalidate drops the cached content and LDAP element so they are fetched again.
 */
package ch.dunes.model.workflow;

import ch.dunes.login.ldap.LdapElement;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.presentation.ParameterPresentation;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.StringTruncator;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Date;

import javax.ejb.ObjectNotFoundException;

import org.jboss.logging.Logger;

public class WorkflowInput extends DunesObject {

	private static final long serialVersionUID = 2L;
	
	/**
	 * Possible values of state; setState does not check them.
	 */
	public static final int STATE_WAITING = 0;
	public static final int STATE_FINISHED= 1;

	public String workflowTokenId;
	public String name;
	public String ldapGroupName;
	public Date creationDate;
	public int state;
	public String description;
	/**
	 * Transient caches start empty after deserialization and are reloaded through the factory when
	 * next used.
	 */
	private transient WorkflowInputContent workflowInputContent;
	private transient LdapElement ldapElement;
	private transient boolean ldapElementLoaded;
	
	public WorkflowInput(String objectId) {
		super(objectId);
	}
	
	public WorkflowInput(IObjectFactory factory, String objectId) {
		super(factory, objectId);
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		// StringTruncator limits stored names to 100 characters.
		this.name = StringTruncator.truncate(name, 100);
	}
	
	public String getLdapGroupName() {
		return this.ldapGroupName;
	}
	
	public void setLdapGroupName(String ldapGroupName) {
		this.ldapGroupName = ldapGroupName;
	}
	
	public Date getCreationDate() {
		return creationDate;
	}
	
	public void setCreationDate(Date creationDate) {
		if (creationDate != null) {
			// Stores a copy so later changes to the caller's Date don't alter this input.
			this.creationDate = (Date)creationDate.clone();
		} else {
			this.creationDate = null;
		}
	}
	
	public int getState() {
		return state;
	}
	
	public void setState(int state) {
		this.state = state;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDunesObjectName() {
		return "WorkflowInput";
	}
	
	public void invalidate() {
		workflowInputContent = null;
		ldapElementLoaded = false;
		ldapElement = null;
	}

	public String getWorkflowTokenId() {
		return workflowTokenId;
	}

	public void setWorkflowTokenId(String workflowTokenId) {
		this.workflowTokenId = workflowTokenId;
	}

	public WorkflowInputContent getWorkflowInputContent() {
		if (workflowInputContent == null) {
			try {
				// On failure the error is printed and null is returned; nothing records the
				// failure, so each later call retries the fetch.
				workflowInputContent = ((IWorkflowFactory)getFactory()).getWorkflowInputContent(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return workflowInputContent;
	}
	
	public Collection getAttributes() {
		if (getWorkflowInputContent() != null) {
			return workflowInputContent.getAttributes();
		} else {
			return null;
		}
	}
	
	public void setAttributes(Collection attributes) {
		if (getWorkflowInputContent() != null) {
			getWorkflowInputContent().setAttributes(attributes);
			// Writes all content back to XML at once so the stored XML matches the new attributes.
			this.getWorkflowInputContent().storeXml();
		} else {
			// Without content, the attributes are dropped and only a debug message is logged.
			Logger.getLogger(getClass()).debug("Unable to set attributes to workflow input, content not created !");
		}
	}
	
	public ParameterPresentation getPresentation() {
		if (getWorkflowInputContent() != null) {
			return (ParameterPresentation)getWorkflowInputContent().getPresentation();
		} else {
			return null;
		}
	}
	
	public void setPresentation(ParameterPresentation presentation) {
		if (getWorkflowInputContent() != null) {
			workflowInputContent.setPresentation(presentation);
			workflowInputContent.storeXml();			
		}
	}
	
	public Collection getParameters() {
		if (getWorkflowInputContent() != null) {
			return getWorkflowInputContent().getParameters();
		} else {
			return null;
		}
	}
	
	public void setPArameters(Collection parameters) {
		if (getWorkflowInputContent() != null) {
			// Same store-at-once pattern as setAttributes, but when there is no content the value
			// is dropped silently.
			workflowInputContent.setParameters(parameters);
			workflowInputContent.storeXml();			
		}
	}
	
	public void setLdapElement(LdapElement e) {
		this.ldapElement = e;
		// Also sets ldapGroupName from the element's distinguished name; a null element throws
		// NullPointerException.
		this.ldapGroupName = e.getDistinguishedName();
	}
	
	public LdapElement getLdapElement() {
		if (!ldapElementLoaded) {
			try {
				ldapElement = fetchLdapElement();
			} catch(RemoteException re) {
				re.printStackTrace();
			} catch(ObjectNotFoundException onf) {
			} catch(DunesServerException ex) {
				ex.printStackTrace();
			}
			// The loaded flag is set even after a failure or when no group is set, so only one
			// attempt is made per invalidate. ObjectNotFoundException leaves the element null
			// without printing anything.
			ldapElementLoaded = true;
		}
		return ldapElement;
	}
	
	private LdapElement fetchLdapElement() throws RemoteException, ObjectNotFoundException, DunesServerException {
		LdapElement ldapElement = null;
		if (this.ldapGroupName != null) {
			// The factory must be a VSOFactoryClient, otherwise the cast throws
			// ClassCastException.
			ldapElement = ((VSOFactoryClient)getFactory()).getLdapElement(ldapGroupName);
		}
		return ldapElement;
	}
	
	public void initWorkflowContent() {
		// Creates new content with this input's id. Setting null XML runs the conversion once,
		// after which any value the reader leaves unset defaults to empty.
		workflowInputContent = new WorkflowInputContent(getFactory(), getId());
		workflowInputContent.setXmlContent(null);
	}
	
	public WorkflowToken getWorkflowToken() {
		if (getWorkflowTokenId() != null) {
			try {
				// Looked up anew on every call with no caching; a failure is printed and yields
				// null.
				return ((IVSOFactory)getFactory()).getWorkflowTokenForId(getWorkflowTokenId());
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		return null;
	}
	
}
