/*
 * Carries the byte content of one resource element, the id of the element it belongs to, and an
 * optional content signature. The signature is transient and is loaded by id through the factory
 * the first time it is asked for. hasContentSignature reports only what is cached and never
 * triggers a load. The raw content bytes are what getDataToSign hands out for signing. invalidate
 * drops the cached signature so that it is fetched again.
 */
package ch.dunes.model.resource;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.dunes.ContentSignature;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.IContentApproval;
import ch.dunes.model.dunes.IDunesObjectContent;
import ch.dunes.model.dunes.IDunesObjectFactory;

public class ResourceElementContent extends DunesObject implements IDunesObjectContent, IContentApproval {
	private static final long serialVersionUID = 2L;

	public String resourceElementId;
	public String obfuscationOwner;
	/**
	 * getContent and setContent pass this array by reference, so every caller shares the same
	 * array.
	 */
	public byte[] content;
	
	protected transient ContentSignature contentSignature;

	public ResourceElementContent(String id) {
		super(id);
	}
	
	public ResourceElementContent(IObjectFactory factory, String id) {
		super(factory, id);
	}

	public String getResourceElementId() {
		return resourceElementId;
	}

	public void setResourceElementId(String resourceElementId) {
		this.resourceElementId = resourceElementId;
	}

	public String getObfuscationOwner() {
		return obfuscationOwner;
	}

	public void setObfuscationOwner(String obfuscationOwner) {
		this.obfuscationOwner = obfuscationOwner;
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	@Override
	public String getDunesObjectName() {
		return "ResourceElementContent";
	}

	@Override
	public void invalidate() {
		super.invalidate();
		contentSignature = null;
	}
	
	/**
	 * Returns the content signature of this object
	 * If the content signature is not yet loaded, it is loaded from the dunes server
	 */
	public ContentSignature getContentSignature() {
		// A failed load prints its stack trace and returns null, and the next call tries again.
		if(contentSignature == null) {
			try {
				this.contentSignature = ((IDunesObjectFactory) getFactory()).getContentSignature(getId());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return contentSignature;
	}
	
	/**
	 * Explicitly sets a content signature for this object
	 */
	public void setContentSignature(ContentSignature contentSignature) {
		this.contentSignature = contentSignature;
		// Stamps the signature with this content's id so that it points back to this object.
		if (this.contentSignature != null) this.contentSignature.setDunesObjectId(getId());
	}

	/**
	 * Loads (but does not reload) the content signature
	 */
	public void loadContentSignature(IObjectFactory factory) {
		// Same load as getContentSignature, but it goes through the given factory.
		if(contentSignature == null) {
			try {
				this.contentSignature = ((IDunesObjectFactory) factory).getContentSignature(getId());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * @return <code>true</code> if there is a loaded content signature
	 */
	public boolean hasContentSignature() {
		return contentSignature != null;
	}

	@Override
	public byte[] getDataToSign() {
		// Hands out the stored byte array itself, or null when no content is set.
		return content;
	}
}
