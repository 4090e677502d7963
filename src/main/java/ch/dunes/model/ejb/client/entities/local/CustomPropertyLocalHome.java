/*
 * Local home for custom properties: it creates them from a CustomProperty model object and finds
 * them by key or all.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.CustomProperty;
import ch.dunes.model.ejb.util.IDunesObjectLocalHome;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.FinderException;

public interface CustomPropertyLocalHome extends IDunesObjectLocalHome {

	String COMP_NAME="java:comp/env/ejb/CustomPropertyLocal";
	
	String JNDI_NAME="vso-local/CustomProperty";
	
	public CustomPropertyLocal create(CustomProperty customProperty)
		throws CreateException;
	
	public CustomPropertyLocal create(CustomProperty customProperty,
			String id) throws CreateException;
	
	public CustomPropertyLocal findByPrimaryKey(String key)
		throws FinderException;
	
	public Collection findAll() throws FinderException;
	
	/**
	 * Unlike the raw Collection finders, this one is typed Collection<String>, so it yields
	 * strings, not entity interfaces.
	 */
	public Collection<String> findAllPossibleKeys() throws FinderException;
	
}
