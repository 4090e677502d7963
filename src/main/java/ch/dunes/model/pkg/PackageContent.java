/*
 * Stores a package's XML content and package id, and lazily obtains a content signature through
 * the factory, cast to IDunesObjectFactory. getDataToSign returns the XML bytes that a signature
 * covers; invalidate drops only the cached signature and leaves the XML in place.
 */
package ch.dunes.model.pkg;

import java.nio.charset.StandardCharsets;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.dunes.ContentSignature;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.IContentApproval;
import ch.dunes.model.dunes.IDunesObjectContent;
import ch.dunes.model.dunes.IDunesObjectFactory;

/**
 * PackageContent is container for the package xml.
 */
public class PackageContent extends DunesObject implements IDunesObjectContent, IContentApproval {
	
    private static final long serialVersionUID = 3L;

    /**
	 * Unique identifier of the package.
	 */
	public String packageId;
    
    /**
     * The xml content is stored in this field.
     */
	public String xmlContent;

    /**
     * Not serialized; while it is null, each getContentSignature call asks the factory again.
     */
    protected transient ContentSignature contentSignature;

	/**
	 * Constructor creating a transient packageContent object not linked
	 * with an object factory.
	 * @param uid the unique identifier of the package content.
	 */
	public PackageContent(String uid) {
		super(uid);
	}
	
	/**
	 * Constructor creating a packageContent associated with an object factory.
	 * @param pkgFactory the object factory
	 * @param uid the unique identifier of the package content
	 */
	public PackageContent(IObjectFactory pkgFactory, String uid) {
		super(pkgFactory, uid);
	} 
	
	/**
	 * @return Returns the packageId.
	 */
	public String getPackageId() {
		return packageId;
	}

	/**
	 * @param packageId The packageId to set.
	 */
	public void setPackageId(String packageId) {
		this.packageId = packageId;
	}
	
	public String getXmlContent() {
		return xmlContent;
	}

	public void setXmlContent(String xmlContent) {
		this.xmlContent = xmlContent;
	}
	
	/* (non-Javadoc)
	 * @see ch.dunes.model.dunes.DunesObject#getDunesObjectName()
	 */
	public String getDunesObjectName() {
		return "PackageContent";
	}

    /* (non-Javadoc)
     * @see ch.dunes.model.dunes.DunesObject#invalidate()
     */
    public void invalidate() {
        contentSignature = null;
    }

    /**
     * @return the content signature, lazily retrieved through the factory.
     */
    public ContentSignature getContentSignature() {
        if (contentSignature == null) {
            try {
                // Any failure, including a factory that is not an IDunesObjectFactory, is printed
                // and leaves the field null, so the method returns null.
                contentSignature = ((IDunesObjectFactory) getFactory()).getContentSignature(getId());
            } catch (Exception e) {
                e.printStackTrace();
            }            
        }
        return contentSignature;
    }

    /**
     * Sets the content signature and links it to this content.
     * @param contentSignature the signature holder.
     */
    public void setContentSignature(ContentSignature contentSignature) {
        this.contentSignature = contentSignature;
        if (this.contentSignature != null) {
            // Links the signature to this content's id.
            this.contentSignature.setDunesObjectId(this.getId());
        }
    }

    /* (non-Javadoc)
     * @see ch.dunes.model.dunes.IContentApproval#loadContentSignature(ch.dunes.model.IObjectFactory)
     */
    public void loadContentSignature(IObjectFactory factory) {
        if (contentSignature == null) {
            try {
                // Same lookup as getContentSignature but with a caller-given factory; nothing is
                // returned, so callers check hasContentSignature afterwards.
                contentSignature = ((IDunesObjectFactory) factory).getContentSignature(getId());
            } catch (Exception e) {
                e.printStackTrace();
            }            
        }
    }
    
    /* (non-Javadoc)
     * @see ch.dunes.model.dunes.IContentApproval#hasContentSignature()
     */
    public boolean hasContentSignature() {
        // Reports only the cached state and never contacts the factory.
        return (contentSignature != null);
    }

    /**
     * Get the data that need to be signed.
     * @return byte array with the data to which the signature must be added
     */
    public byte[] getDataToSign() {
        if (this.xmlContent != null) {
            // The XML is encoded as UTF-8, so the same XML yields the same bytes on every
            // JVM; null XML gives null.
            return this.xmlContent.getBytes(StandardCharsets.UTF_8);
        } else {
            return null;
        }
    }

}
