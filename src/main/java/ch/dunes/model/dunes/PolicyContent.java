/*
 * Holds the XML body attached to a policy, keyed by policyId. It also holds a lazily fetched
 * content signature. The signature is cached in a transient field, loaded from the factory on
 * demand and dropped by invalidate. getDataToSign supplies the XML bytes that signing works on.
 */
package ch.dunes.model.dunes;

import java.nio.charset.StandardCharsets;

import ch.dunes.model.IObjectFactory;

/**
 * Policy content is a facade class for attaching content to a PolicyGeneric
 * object.
 */
public class PolicyContent extends DunesObject implements IDunesObjectContent,
		IContentApproval {
	private static final long serialVersionUID = 5L;
	public String policyId;
	public String xmlContent;
	public String obfuscationOwner;
	protected transient ContentSignature contentSignature;

	public PolicyContent(String id) {
		super(id);
	}

	public PolicyContent(IObjectFactory rof, String id) {
		super(rof, id);
	}

	/**
	 * Clears the cached signature so the next getContentSignature fetches it again from the
	 * factory.
	 */
	public void invalidate() {
		this.contentSignature = null;
	}

	public String getPolicyId() {
		return policyId;
	}

	public void setPolicyId(String policyId) {
		this.policyId = policyId;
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
		return "PolicyContent";
	}

	/**
	 * Fetches the signature from this object's factory on first use. On any exception the trace is
	 * printed and null is returned. Because the cache stays null, the next call retries.
	 */
	public ContentSignature getContentSignature() {
		if (contentSignature == null) {
			try {
				this.contentSignature = ((IDunesObjectFactory) getFactory())
						.getContentSignature(getId());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return contentSignature;
	}

	/**
	 * Stamps the given signature with this content's id so it stays tied to this object. Null
	 * simply clears the cache.
	 */
	public void setContentSignature(ContentSignature contentSignature) {
		this.contentSignature = contentSignature;
		if (this.contentSignature != null) {
			this.contentSignature.setDunesObjectId(getId());
		}
	}

	/**
	 * Preloads the signature through an explicitly supplied factory instead of this object's own.
	 * An already cached signature is kept.
	 */
	public void loadContentSignature(IObjectFactory objfactory) {
		if (contentSignature == null) {
			try {
				this.contentSignature = ((IDunesObjectFactory) objfactory)
						.getContentSignature(getId());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Checks only the cache and never triggers a fetch.
	 */
	public boolean hasContentSignature() {
		return this.contentSignature != null;
	}

	/**
	 * Encodes the XML as UTF-8, so signing and any later check see identical bytes on every JVM.
	 * Without content it returns null.
	 */
	public byte[] getDataToSign() {
		if (this.xmlContent != null) {
			return this.xmlContent.getBytes(StandardCharsets.UTF_8);
		} else {
			return null;
		}
	}
}
