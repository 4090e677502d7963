/*
 * Holds a script module's script text together with a content signature that is loaded lazily and
 * never serialized. The signature is fetched through the owning factory, cast to
 * IDunesObjectFactory, on the first getContentSignature call or by an explicit
 * loadContentSignature(factory). invalidate drops it so that the next read fetches it again.
 * getDataToSign supplies the bytes that the signature covers.
 */
package ch.dunes.model.dunes;

import java.nio.charset.StandardCharsets;

import ch.dunes.model.IObjectFactory;

public class ScriptModuleContent extends DunesObject implements IDunesObjectContent, IContentApproval {
	private static final long serialVersionUID = 3L;
	
	
	public String scriptModuleId;
	public String script;	
	public String obfuscationOwner;
	/**
	 * Transient, so after deserialization it is null and is loaded again on demand;
	 * hasContentSignature reports only this cached value and never triggers a load.
	 */
	protected transient ContentSignature contentSignature;
	
	/**
	 * @param id
	 */
	public ScriptModuleContent(String id) {
		super(id);		
	}
	public ScriptModuleContent(IObjectFactory factory, String id) {
		super(factory, id);		
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see ch.dunes.model.DunesObject#invalidate()
	 */
	public void invalidate() {
		super.invalidate();
		contentSignature = null;
	}


	public String getScriptModuleId() {
		return scriptModuleId;
	}


	public void setScriptModuleId(String scriptModuleId) {
		this.scriptModuleId = scriptModuleId;
	}


	public String getScript() {
		return script;
	}


	public void setScript(String script) {
		this.script = script;
	}
	
	public String getObfuscationOwner() {		
		return this.obfuscationOwner;		
	}
	
	public void setObfuscationOwner(String obfuscationOwner) {
		this.obfuscationOwner = obfuscationOwner;
	}

	

	/*
	 * (non-Javadoc)
	 * @see ch.dunes.model.dunes.IDunesObjectContent#getDunesObjectName()
	 */
	public String getDunesObjectName() {
		return "ScriptModuleContent";
	}
	
	
	

	/*
	 * (non-Javadoc)
	 * @see ch.dunes.model.dunes.IContentApproval#getContentSignature()
	 */
	public ContentSignature getContentSignature() {
		if (contentSignature == null) {
			try {				
				// A failed lookup is printed and leaves the field null, so the caller receives
				// null and the next call tries the lookup again.
				contentSignature = ((IDunesObjectFactory)getFactory()).getContentSignature(getId());
			} catch (Exception e) {				
				e.printStackTrace();
			}
		}
		return contentSignature;
	}

	/*
	 * (non-Javadoc)
	 * @see ch.dunes.model.dunes.IContentApproval#setContentSignature(ch.dunes.model.dunes.ContentSignature)
	 */	
	public void setContentSignature(ContentSignature contentSignature) {
		this.contentSignature = contentSignature;
		if (contentSignature != null) {
			// Stamps the signature with this object's id so that it refers to this content.
			this.contentSignature.setDunesObjectId(getId());
		}
	}

	/*
	 * (non-Javadoc)
	 * @see ch.dunes.model.dunes.IContentApproval#loadContentSignature(ch.dunes.model.IObjectFactory)
	 */
	public void loadContentSignature(IObjectFactory factory) {		
		if (contentSignature == null) {
			try {				
				// Unlike getContentSignature, this uses the factory passed in rather than the one
				// this object holds; a signature that is already cached is kept.
				contentSignature = ((IDunesObjectFactory)factory).getContentSignature(getId());
			} catch (Exception e) {				
				e.printStackTrace();
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see ch.dunes.model.dunes.IContentApproval#hasContentSignature()
	 */
	public boolean hasContentSignature() {
		return (contentSignature != null);
	}
	

	
	/*
	 * (non-Javadoc)
	 * @see ch.dunes.model.dunes.IContentApproval#getDataToSign()
	 */
	public byte[] getDataToSign() {
		byte[] returnValue = null;
		if (this.script != null) {
			// Encoded as UTF-8; a null script yields null, not an empty array.
			returnValue = this.script.getBytes(StandardCharsets.UTF_8);
		}
		return returnValue;
	}

	
	
}
