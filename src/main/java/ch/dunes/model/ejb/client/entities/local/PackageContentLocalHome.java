/*
 * Local home for package content: it creates records from a PackageContent model object and finds
 * them by key, all, or package id, the last as a Collection that may hold several records or none.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.ejb.util.IDunesObjectLocalHome;
import ch.dunes.model.pkg.PackageContent;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.FinderException;

public interface PackageContentLocalHome extends IDunesObjectLocalHome {

	String COMP_NAME="java:comp/env/ejb/PackageContentLocal";
	
    String JNDI_NAME="vso-local/PackageContent";

    public PackageContentLocal create(PackageContent entity) throws CreateException;

    public PackageContentLocal create(PackageContent entity, String entityId) throws CreateException;

    public PackageContentLocal findByPrimaryKey(String key) throws FinderException;

    public Collection findAll() throws FinderException;
    
    public Collection findAllForPackageId(String id) throws FinderException;
    
}
