/*
 * Wraps one object read from a package during import, together with its content, version history,
 * signature and category path, plus the signed, verified, encrypted and import-selected flags for
 * that object. The entry constructor builds the object from a PackageElementEntry and copies the
 * parts it exposes through the holder, versionable and approval interfaces. Display helpers join
 * the category names, and getToImportUri builds the target URI, using the first category for
 * script modules. The content and factory object are transient, so a deserialized instance has
 * them null.
 */
package ch.dunes.model.pkg.impexp;

import ch.dunes.model.URIGenerator;
import ch.dunes.model.dunes.ContentSignature;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.IContentApproval;
import ch.dunes.model.dunes.IDunesObjectContent;
import ch.dunes.model.dunes.IDunesObjectContentHolder;
import ch.dunes.model.dunes.IVersionable;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.pkg.CategoryElement;
import ch.dunes.util.URI;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * One import element contains the imported DunesObject with all its information.
 * It also contains the status of the import
 *
 */
public class PackageImportElement implements Serializable{

	/**
	 * Changing this value makes instances serialized under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 3L;

	/**
	 * id of the element
	 */
	private String id;
	
	/**
	 * import dunes object
	 */
	private DunesObject toImportObject;
	
	/**
	 * content of the object
	 */
	private transient IDunesObjectContent toImportContent;
	
	/**
	 * version history of the object
	 */
	private VersionHistory toImportVersionHistory;
	
	/**
	 * signature of the object
	 */
	private ContentSignature toImportSignature;
	
	/**
	 * categories of the object
	 */
	private CategoryElement[] toImportCategories;
	

	// Validationsdaten
	/**
	 * is the element signed
	 */
	private boolean signed;
	
	/**
	 * is the element verified
	 */
	private boolean verified;
	
	/**
	 * is the element crypted
	 */
	private boolean crypted;
	
	/**
	 * factory object of the import element
	 */
	private transient DunesObject factoryObject;
	
	/**
	 * is it to be imported
	 */
	private boolean importIt;
	
	
	/**
	 * Leaves every field null or false, and id is never set by either constructor, so callers set
	 * it explicitly.
	 */
	public PackageImportElement(){
	}

	/**
	 * Constructor
	 * @param element
	 * @param signed
	 * @param verified
	 */
	public PackageImportElement(PackageElementEntry element, boolean signed, boolean verified){
		
		// Each part is copied only when the created object implements the matching interface, so
		// content, version history and signature may each stay null.
		this.toImportObject = element.createDunesObject();
		if(this.toImportObject instanceof IDunesObjectContentHolder)
			this.toImportContent = ((IDunesObjectContentHolder)this.toImportObject).getDunesObjectContent();
		if(this.toImportObject instanceof IVersionable)
			this.toImportVersionHistory = ((IVersionable)this.toImportObject).getVersionHistory();
		if(this.toImportObject instanceof IContentApproval)
			this.toImportSignature = ((IContentApproval)this.toImportObject).getContentSignature();
		this.toImportCategories = element.getCategoryStack();
		this.signed = signed;
		this.verified = verified;
	}
	
	
	/**
	 * Only the content is refreshed from the new object. Version history and signature keep their
	 * earlier values, and the content also stays unchanged when the new object is not a content
	 * holder.
	 */
	public void setToImportObject(DunesObject object){
		this.toImportObject = object;
		if(this.toImportObject instanceof IDunesObjectContentHolder)
			this.toImportContent = ((IDunesObjectContentHolder)this.toImportObject).getDunesObjectContent();
	}
	
	
	public DunesObject getFactoryObject() {
		return factoryObject;
	}

	public void setFactoryObject(DunesObject object) {
		this.factoryObject = object;
	}

	public String getId() {
		return this.id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public boolean isSigned() {
		return this.signed;
	}
	
	public void setSigned(boolean signed) {
		this.signed = signed;
	}

	public CategoryElement[] getToImportCategories() {
		return toImportCategories;
	}

	public void setToImportCategories(CategoryElement[] toImportCategories) {
		this.toImportCategories = toImportCategories;
	}

	public IDunesObjectContent getToImportContent() {
		return toImportContent;
	}

	public void setToImportContent(IDunesObjectContent toImportContent) {
		this.toImportContent = toImportContent;
	}


	public DunesObject getToImportObject() {
		return toImportObject;
	}

	public VersionHistory getToImportVersionHistory() {
		return toImportVersionHistory;
	}

	public void setToImportVersionHistory(VersionHistory toImportVersionHistory) {
		this.toImportVersionHistory = toImportVersionHistory;
	}

	/**
	 * @return the verified
	 */
	public boolean isVerified() {
		return verified;
	}

	/**
	 * @param verified the verified to set
	 */
	public void setVerified(boolean verified) {
		this.verified = verified;
	}

	/**
	 * @return the crypted
	 */
	public boolean isCrypted() {
		return crypted;
	}

	/**
	 * @param crypted the crypted to set
	 */
	public void setCrypted(boolean crypted) {
		this.crypted = crypted;
	}

	/**
	 * @return the category names joined with " / "
	 */
	public String getCategoryDisplay(){
		// For categories named A, B and C the loop yields "A / B / C". A null or empty array
		// yields an empty string.
		StringBuffer b = new StringBuffer();
		if(this.toImportCategories != null){
			for(int i = 0; i<this.toImportCategories.length;i++){
				b.append(this.toImportCategories[i].getName());
				// The separator is appended after every name except the last, so the result never
				// ends with " / ".
				if(i < (this.toImportCategories.length-1))
					b.append(" / ");
			}
		}
		return b.toString();
	}

	public boolean isImportIt() {
		return this.importIt;
	}

	public void setImportIt(boolean it) {
		this.importIt = it;
	}	
	
	public String getUniqueCategoryName() {
		
		// Takes the first category, so a null or empty category array throws here.
		return this.getToImportCategories()[0].getName();
	}
	

	public ContentSignature getToImportSignature(){
		return this.toImportSignature;
	}
	public void setToImportSignature(ContentSignature signature){
		this.toImportSignature = signature;
	}

	public URI getToImportUri() throws UnsupportedEncodingException { 
		DunesObject dunesObject = this.getToImportObject();
		// Script modules get a URI from their id, name and first category, which requires at least
		// one category to be set. Every other object type goes through URIGenerator.toUri.
		if(dunesObject instanceof ScriptModule){
			String category = this.getUniqueCategoryName();
			String name = ((ScriptModule)dunesObject).getName();
			return URIGenerator.createUriForScriptModule(dunesObject.getId(),name,category);
		}
		return URIGenerator.toUri(dunesObject);
	}

}
