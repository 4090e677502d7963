package ch.dunes.model.dunes;

import ch.dunes.model.IModelObject;
import ch.dunes.model.IObjectFactory;

/**
 * Content that can be signed: it hands the bytes to sign and holds its ContentSignature, loaded
 * lazily through the factory.
 */
public interface IContentApproval extends IModelObject {

	public ContentSignature getContentSignature();

	public void setContentSignature(ContentSignature contentSignature);

	public void loadContentSignature(IObjectFactory factory);

	public boolean hasContentSignature();

	public byte[] getDataToSign();
}
