/*
 * A policy item that refers to an object by URI and resolves it on demand. getObject fetches the
 * object once through the shared TypeConverter, using the owning policy's factory and sdkType as
 * the type of the string representation. setObject goes the other way: it turns an object into its
 * string form and stores that as the new URI. URI and type changes mark the owning policy touched.
 */
package ch.dunes.model.dunes;

import ch.dunes.model.StringRepresentation;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.type.NotFoundObject;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.ObjectCompare;
import ch.dunes.util.URI;

import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;

public class PolicyItemObject extends PolicyItem {

    /**
     * Default for type, which stays 0 until setType changes it.
     */
    public static final int TYPE_ANY = 0;

    private URI uri;

    private Object object;

    private int type;

    /**
     * Set after the first fetch attempt, whether it succeeded or not, and by setObject; setUri
     * resets it when the URI changes, so getObject tries to fetch at most once per URI.
     */
    private boolean objectFetched = false;

    private String sdkType;

    /**
     * @param tag
     * @param uri
     */
    public PolicyItemObject(String tag, URI uri) {
        super(tag);
        this.uri = uri;
    }

    /**
     * @return Returns the object.
     */
    public Object getObject() {
        if (!objectFetched) {
            try {
                object = fetchObject();
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (DunesServerException e) {
                e.printStackTrace();
            }
            if (object == null) {
                log.warn("Cannot fetch Object with URI : " + getUri());
            }
            // Marked even when the object is null, so a failed lookup is logged once and then
            // returned as null without retrying.
            objectFetched = true;
        }
        return object;
    }

    /**
     * Requires the item to be attached to a policy. Returns null unless that policy's factory is a
     * VSOFactoryClient and a URI is set.
     */
    protected Object fetchObject() throws DunesServerException, RemoteException {

        Object fetchObject = null;

        if (getPolicyGeneric().getFactory() instanceof VSOFactoryClient) {

            if (uri != null) {
                VSOFactoryClient factory = (VSOFactoryClient) getPolicyGeneric().getFactory();

                try {
                    // The representation pairs sdkType with the URI text, so sdkType must be set
                    // before the first getObject call. A NotFoundObject result and any exception
                    // are logged and give null.
                    fetchObject = TypeConverter.getSharedConverter()
                                                             .fromStringRepresentation(new StringRepresentation(getSdkType(), uri.toString()),
                                    factory);
                    if (fetchObject instanceof NotFoundObject) {
                        log.error("Fetch uri : " + uri);
                        fetchObject = null;
                    }
                } catch (Exception e) {
                    log.error("Fetch uri : " + uri + " error : " + e.getMessage(), e);
                }

            }
        }
        return fetchObject;
    }

    /**
     * @return Returns the uri.
     */
    public URI getUri() {
        return uri;
    }

    /**
     * @param object The object to set.
     */
    public void setObject(Object object) throws UnsupportedEncodingException {

        // An equal object changes nothing, not even the URI.
        if (!ObjectCompare.equals(object, this.object)) {
            this.object = object;

            URI newUri;
            try {
                StringRepresentation stringRepresentation =
                         TypeConverter.getSharedConverter()
                                                                                   .toStringRepresentation(object);
                newUri = new URI(stringRepresentation.getStringValue());
            } catch (Exception e) {
                // Any conversion failure, including a null representation, is rethrown as
                // UnsupportedEncodingException.
                throw new UnsupportedEncodingException("Cannot convert object to URI : " + object);

            }

            // setUri marks the policy touched only when the URI text actually differs;
            // objectFetched then keeps getObject from replacing the object just set.
            setUri(newUri);
            objectFetched = true;
        }
    }

    /**
     * @param uri
     */
    public void setUri(URI uri) {
        if (!ObjectCompare.equals(uri, this.uri)) {
            this.uri = uri;
            objectFetched = false;
            setPolicyTouched(true);
        }
    }

    /**
     * @see ch.dunes.model.dunes.PolicyItem#getDisplayName()
     * @return
     */
    public String getDisplayName() {
        return getTag();
    }

    /**
     * @return Returns the type.
     */
    public int getType() {
        return type;
    }

    /**
     * @param type The type to set.
     */
    public void setType(int type) {
        if (this.type != type) {
            this.type = type;
            setPolicyTouched(true);
        }
    }

    public String getSdkType() {
        return sdkType;
    }

    /**
     * Unlike the other setters, this does not mark the policy touched.
     */
    public void setSdkType(String sdkType) {
        this.sdkType = sdkType;
    }

}
