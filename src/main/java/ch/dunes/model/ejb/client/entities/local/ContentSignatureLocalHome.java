/*
 * Local home for content signatures: it creates one from a ContentSignature model object and finds
 * signatures by key, all, or the object id they belong to; the last returns a Collection, so one
 * object may have several.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.dunes.ContentSignature;
import ch.dunes.model.ejb.util.IDunesObjectLocalHome;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.FinderException;

public interface ContentSignatureLocalHome extends IDunesObjectLocalHome {

	String COMP_NAME="java:comp/env/ejb/ContentSignatureLocal";
	
    String JNDI_NAME="vso-local/ContentSignature";

    public ContentSignatureLocal create(ContentSignature entity) throws CreateException;

    public ContentSignatureLocal create(ContentSignature entity, String entityId) throws CreateException;

    public ContentSignatureLocal findByPrimaryKey(String key) throws FinderException;

    public Collection findAll() throws FinderException;
    
    public Collection findAllForDunesObjectId(String id) throws FinderException;
}
