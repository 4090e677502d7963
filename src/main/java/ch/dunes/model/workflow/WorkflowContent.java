/*
 * Holds a workflow's XML body and attaches its ContentSignature lazily, fetching it through the
 * object's factory on first access. getContentSignature loads on demand and needs a factory
 * already set. loadContentSignature instead takes the factory as an argument, for objects built
 * without one. Every read and write of the signature locks on the relation object, and invalidate
 * clears the relation so the next getContentSignature loads it again.
 */
package ch.dunes.model.workflow;

import java.nio.charset.StandardCharsets;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.ModelObjectRelationToOne;
import ch.dunes.model.dunes.ContentSignature;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.IContentApproval;
import ch.dunes.model.dunes.IDunesObjectContent;
import ch.dunes.model.dunes.IDunesObjectFactory;

public class WorkflowContent extends DunesObject implements IDunesObjectContent, IContentApproval {
	
	private static final long serialVersionUID = 4L;
	
	public String workflowId;
	public String xmlContent;
	public String obfuscationOwner;
	
	/**
	 * Holds the signature and also serves as the lock for all signature access below.
	 */
	private final ModelObjectRelationToOne<ContentSignature> contentSignature = new ModelObjectRelationToOne<ContentSignature>();

	
	public WorkflowContent(String objectId) {
		super(objectId);
	}
	
	public WorkflowContent(IObjectFactory factory, String objectId) {
		super(factory, objectId);
	}

	public String getWorkflowId() {
		return workflowId;
	}

	public void setWorkflowId(String workflowId) {
		this.workflowId = workflowId;
	}

	public String getXmlContent() {
		return xmlContent;
	}

	public void setXmlContent(String xmlContent) {
		this.xmlContent = xmlContent;
	}
	
	public String getObfuscationOwner() {
		return obfuscationOwner;
	}

	public void setObfuscationOwner(String obfuscationOwner) {
		this.obfuscationOwner = obfuscationOwner;
	}

	public String getDunesObjectName() {
		return "WorkflowContent";
	}

	@Override
	public void invalidate() {
		contentSignature.invalidate();
	}
	
	public ContentSignature getContentSignature() {
		synchronized (contentSignature) {
			if (contentSignature.needLoading()) {
				IObjectFactory factory = getFactory();
				if (factory == null) {
					throw new IllegalStateException("Factory not set for content, unable to get content signature, use loadContentSignature()");
				} else {
					try {
						// A failed fetch is only printed, so the method goes on to return whatever
						// the relation holds, possibly null.
						contentSignature.setObject(((IDunesObjectFactory)factory).getContentSignature(getId()));
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
			return contentSignature.getObject();
		}
	}
	
	public void setContentSignature(ContentSignature contentSignature) {
		synchronized (this.contentSignature) {
			this.contentSignature.setObject(contentSignature);
			if (contentSignature != null) {
				// Stamps the signature with this object's id so it refers back to the content it
				// belongs to.
				contentSignature.setDunesObjectId(getId());
			}
		}
	}
	
	public void loadContentSignature(IObjectFactory factory) {
		synchronized (contentSignature) {
			try {
				contentSignature.setObject(((IDunesObjectFactory)factory).getContentSignature(getId()));
			} catch(Exception e) {
				// On failure the signature is set to null, whereas getContentSignature never calls
				// setObject when the fetch fails.
				contentSignature.setObject(null);
				e.printStackTrace();
			}
		}
	}

	public boolean hasContentSignature() {
		// Reads without the lock and never triggers a load, so it reports false until a signature
		// has been set or loaded.
		return contentSignature.getObject() != null;
	}
	
	public byte[] getDataToSign() {
		if (xmlContent != null) {
			// Encoded as UTF-8; null XML gives null rather than an empty array.
			return xmlContent.getBytes(StandardCharsets.UTF_8);
		}
		return null;
	}
}
