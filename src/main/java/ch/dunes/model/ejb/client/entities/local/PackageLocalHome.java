/*
 * Local home for packages: it creates them from a ch.dunes.model.pkg.Package model object and
 * finds them by key, all, or name.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.ejb.util.IDunesObjectLocalHome;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.FinderException;

public interface PackageLocalHome extends IDunesObjectLocalHome {

	String COMP_NAME="java:comp/env/ejb/PackageLocal";
    String JNDI_NAME="vso-local/Package";

    /**
     * Package is written fully qualified because the bare name would resolve to java.lang.Package,
     * which every Java file imports implicitly.
     */
    public PackageLocal create(ch.dunes.model.pkg.Package entity) throws CreateException;

    public PackageLocal create(ch.dunes.model.pkg.Package entity, String entityId) 
    	throws CreateException;

    public PackageLocal findByPrimaryKey(String key) throws FinderException;

    public Collection findAll() throws FinderException;

    public Collection findAllForName(String name) throws FinderException;
    
}
