/*
 * Links a keyed property to an owner object, storing both owner and content as a type plus string
 * so they can be persisted. Setters convert objects with TypeConverter's best matching type.
 * Getters turn the stored strings back into objects through the converter and this object's
 * factory, then cache the results in transient fields guarded by loaded flags. invalidate, or
 * deserialization, clears those flags so the next get converts again. Failures when reading are
 * only logged and return the cached object, which is null until something is loaded.
 */
package ch.dunes.model;

import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.UnsupportedTypeException;
import ch.dunes.util.URI;

import org.jboss.logging.Logger;

/**
 * This object represents a custom property related to any dunes objects
 * 
 */
public class CustomProperty extends DunesObject {

    /**
     * Holds only the id part of the owner's URI string; getOwner rebuilds the URI from ownerType
     * and this id.
     */
    public String ownerId;

    public String ownerType;

    public String key;

    public String contentType;

    /**
     * The converter's string for the content, read back using contentType.
     */
    public String contentString;

    /*
     * Transient variables (not persisted in the database)
     */

    private transient boolean ownerLoaded;

    /**
     * Both flags become true after any set or fetch attempt, successful or not, and false again
     * after invalidate or deserialization.
     */
    private transient boolean contentLoaded;

    /**
     * The owner object that may be loaded from the dunes.model as needed
     */
    private transient Object owner;

    /**
     * The content object that may be loaded from the dunes.model as needed
     */
    private transient Object content;

    private static final long serialVersionUID = 8L;

    /**
     * Constructor
     * 
     * @param name
     */
    public CustomProperty(String name) {
        super(name);
    }

    /**
     * @param associatedRuntime
     * @param name
     */
    public CustomProperty(IObjectFactory associatedRuntime, String name) {
        super(associatedRuntime, name);
    }

    /*
     * (non-Javadoc)
     * 
     * @see ch.dunes.model.dunes.DunesObject#getDunesObjectName()
     */
    public String getDunesObjectName() {
        // The name this object reports for its kind.
        return "CustomProperty";
    }

    /**
     * @return
     */
    public String getContentString() {
        return contentString;
    }

    /**
     * @param contentString
     */
    public void setContentString(String contentString) {
        this.contentString = contentString;
    }

    /**
     * @return String
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * @param contentType
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * The owner id represent the id of the owner
     * 
     * @return
     */
    public String getOwnerId() {
        return ownerId;
    }

    /**
     * @param ownerId
     */
    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    /**
     * @return String
     */
    public String getOwnerType() {
        return ownerType;
    }

    /**
     * @param ownerType
     */
    public void setOwnerType(String ownerType) {
        this.ownerType = ownerType;
    }

    /**
     * @return String
     */
    public String getKey() {
        return key;
    }

    /**
     * @param key
     */
    public void setKey(String key) {
        this.key = key;
    }

    /*
     * (non-Javadoc)
     * 
     * @see ch.dunes.model.dunes.DunesObject#invalidate()
     */
    public void invalidate() {
        super.invalidate();
        // Clearing the flags makes the next getOwner and getContent convert from the stored
        // strings again.
        this.contentLoaded = false;
        this.ownerLoaded = false;
    }

    /**
     * @param newOwner
     * @throws UnsupportedTypeException
     */
    public void setOwner(Object newOwner) throws UnsupportedTypeException {

        // A null owner throws NullPointerException here, before any field changes.
        String type = TypeConverter.getSharedConverter().getBestMatchingTypeForClass(newOwner.getClass());

        try {
            String objectString = TypeConverter.getSharedConverter().toString(type, newOwner);
            // Only the id of the converted URI string is kept.
            this.setOwnerId(new URI(objectString).getId());
            this.setOwnerType(type);
            this.owner = newOwner;
        } catch (Exception e) {
            throw new UnsupportedTypeException("Wrong object, '" + type + "' type is not supported: "
                + e.getMessage());
        } finally {
            // The flag is set even when conversion fails, so getOwner then returns the previous
            // owner without fetching it.
            this.ownerLoaded = true;
        }

    }

    /**
     * @return Object
     */
    public Object getOwner() {

        if (!this.ownerLoaded) {

            // The URI is rebuilt from the stored type and id so the converter can resolve it.
            URI uri = URIGenerator.toUri(this.ownerType, this.ownerId);
            try {
                owner = TypeConverter.getSharedConverter().toObject(this.ownerType, uri.toString(),
                    this.getFactory());
            } catch (Exception e) {
                Logger logger = Logger.getLogger(this.getClass());
                // Only logged; owner keeps its previous value and is not fetched again until
                // invalidate.
                logger.warn("Unable to fetch owner : " + uri);
            } finally {
                this.ownerLoaded = true;
            }
        }
        return owner;
    }

    /**
     * @param object
     * @throws UnsupportedTypeException
     */
    public void setContent(Object object) throws UnsupportedTypeException {
        // Unlike the owner, the full converted string is stored for the content.
        String type = TypeConverter.getSharedConverter().getBestMatchingTypeForClass(object.getClass());

        try {
            String objectString = TypeConverter.getSharedConverter().toString(type, object);
            this.setContentType(type);
            this.setContentString(objectString);
            this.content = object;
        } catch (Exception e) {
            throw new UnsupportedTypeException("Wrong object, '" + type + "' type is not supported: "
                + e.getMessage());
        } finally {
            // Set even on failure, so getContent will not reconvert the old string.
            this.contentLoaded = true;
        }
    }

    /**
     * @return Object
     */
    public Object getContent() {
        if (!contentLoaded) {
            try {
                this.content = TypeConverter.getSharedConverter().toObject(this.contentType,
                    this.getContentString(), this.getFactory());
            } catch (Exception e) {
                Logger logger = Logger.getLogger(this.getClass());
                // Only logged; the previous content, null at first, is returned and not retried
                // until invalidate.
                logger.warn("Unable to fetch content , reason : " + e.getMessage());
            } finally {
                this.contentLoaded = true;
            }
        }
        return content;

    }
}
