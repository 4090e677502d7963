/*
 * Links a package to one object through its URI and fetches that object lazily. The URI is the
 * only stored form: setObject and the object constructor compute a URI from the given object, and
 * getObject later resolves it through URIGenerator with the owning package's factory, caching the
 * result, even a null one, after the first attempt.
 */
package ch.dunes.model.pkg;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IPackageable;
import ch.dunes.model.URIGenerator;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.URI;

import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;

import javax.ejb.ObjectNotFoundException;

import org.jboss.logging.Logger;

/**
 * The class that represents a package element in the package. A package element
 * is a DUNES object contained in the package.
 * 
 * 
 */
public class PackageElement {
    protected Logger log = Logger.getLogger(this.getClass());

	private URI m_uri;

	private String m_srcCategory;
	
	/**
	 * Set after the first fetch attempt, successful or not, so a missing object is looked up only
	 * once.
	 */
	private boolean m_objectFetched;	
	private IPackageable m_object;
	
	private Package m_package;
	
	/**
	 * Empty constructor.
	 */	
	public PackageElement() {
		super();		
	}	
	
	/**
	 * Constructor creating a package element and associates
	 * to it the URI of the object that it points to.
	 * 
	 * @param object The object of the element.
	 */	
	public PackageElement(Object object) throws UnsupportedEncodingException {
		super();
		setObject(object);
	}    
	
	/**
	 * Constructor creating a package element from an uri.
	 * 
	 * @param uri the URI
	 */	
	public PackageElement(URI uri) throws UnsupportedEncodingException {
		super();
		m_objectFetched = false;
		// Only the URI is stored; nothing is fetched until getObject or loadObject.
		setUri(uri);
	}    

	/**
	 * This method returns the DUNES URI representing this element.
	 * @return Returns the URI.
	 */
	public URI getUri() {
		return m_uri;
	}
	
	/**
	 * Set the URI of this package element.
	 * @param uri the URI of the object
	 */
    public void setUri(URI uri) {
        m_uri = uri;
    }    

	/**
	 * Get the category from which the object was original exported.
	 * This information is mainly a reminder and can be null.
	 * @return Returns the source category.
	 */
	public String getSourceCategory() {
		return m_srcCategory;
	}
	
	/**
	 * Set the source category information.
	 * @param category a valid category
	 */
	public void setSourceCategory(String category) {
		m_srcCategory = category;
	}
    
    /**
     * Loads the actual object of this package element.
     * @param factory the factory used to retrieve the object 
     */
    public void loadObject(IObjectFactory factory) {
        if (!m_objectFetched) {
            try {
                m_object = fetchObject(factory);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (DunesServerException e) {
                e.printStackTrace();
            } catch (ObjectNotFoundException e) {
                // no problem in the import export context
            }
            // ObjectNotFoundException is ignored because a missing object is expected when
            // importing or exporting; other failures are printed. In every failure case m_object
            // stays null and a debug line is logged.
            if (m_object == null) {
                log.debug("Package cannot fetch Object with URI : "+getUri());
            }
            // Marking as fetched after a failure means later getObject calls return null without
            // retrying.
            m_objectFetched = true;
        }
    }
			
	/**
	 * Retrieves the object from the URI.
	 * 
	 * @return The object corresponding to the URI.
	 */
	public IPackageable getObject() {	    
		if (!m_objectFetched) {
		    // Requires setPackage to have been called; without a package getPackage() is null and
		    // this throws NullPointerException.
		    loadObject(getPackage().getFactory());
		}
		return m_object;
	}
	

	/**
     * This method fetches and returns the object contained in this
     * <code>PackageElement</code>.
     * 
     * @param factory
     *            The package factory.
     * @throws RemoteException
     * 
     * @return The fetched object.
     * @throws ObjectNotFoundException 
     * @throws DunesServerException 
	 */	
	private IPackageable fetchObject(IObjectFactory factory) throws RemoteException, ObjectNotFoundException, DunesServerException {
        Object result = null;
	    IPackageable resultPackage = null;
	    // Without a package or a URI nothing is fetched and null is returned.
	    if ((getPackage() != null) && (m_uri != null)) {
	        if (factory == null) {
	            // A null factory falls back to the package's own factory.
	            factory = getPackage().getFactory();
	        }
			result = URIGenerator.fromUri(m_uri, factory, ConvertorContext.SERVER_CONTEXT);
		}
		// Resolved objects that are not IPackageable are discarded, giving null.
		if (result instanceof IPackageable) {
			resultPackage = (IPackageable) result;
		}
		return resultPackage;
	}

    /**
     * Get the package in which this package element is located.
	 * @return Returns the m_package.
	 */
	public Package getPackage() {
		return m_package;
	}
	
	/**
	 * Associates this package element to a package.
	 * @param package1
	 */
	public void setPackage(Package package1) {
		m_package = package1;
	}
	
	/**
	 * Sets the object associated with this package element by computing its
	 * URI. 
     * 
     * @param object
	 */
	public void setObject(Object object) throws UnsupportedEncodingException {
        m_objectFetched = false;
        m_object = null;
        if (object != null) {
            // Only the URI is derived; m_object is not set, so getObject still fetches the object
            // from that URI.
            m_uri = URIGenerator.toUri(object);
        } else {
            m_uri = null;
        }
		
	}
}
