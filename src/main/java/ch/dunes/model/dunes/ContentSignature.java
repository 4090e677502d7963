package ch.dunes.model.dunes;

import ch.dunes.model.IObjectFactory;

/**
 * Signature of the content of a model object: the signed bytes (IContentApproval.getDataToSign)
 * signed by the owner named by its X.500 name. It refers to the signed content by the content's id.
 */
public class ContentSignature extends DunesObject {

	private static final long serialVersionUID = 1L;

	public String dunesObjectId;

	public byte[] signature;

	public String signatureOwner;

	public ContentSignature(String id) {
		super(id);
	}

	public ContentSignature(IObjectFactory factory, String id) {
		super(factory, id);
	}

	@Override
	public String getDunesObjectName() {
		return "ContentSignature";
	}

	public String getDunesObjectId() {
		return dunesObjectId;
	}

	public void setDunesObjectId(String dunesObjectId) {
		this.dunesObjectId = dunesObjectId;
	}

	public byte[] getSignature() {
		return signature;
	}

	public void setSignature(byte[] signature) {
		this.signature = signature;
	}

	public String getSignatureOwner() {
		return signatureOwner;
	}

	public void setSignatureOwner(String signatureOwner) {
		this.signatureOwner = signatureOwner;
	}
}
