/*
 * Local EJB home for version history records. It creates them from a VersionHistory model object
 * and finds them by id, all at once, or by the id of the object they describe.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.ejb.util.IDunesObjectLocalHome;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.FinderException;

public interface VersionHistoryLocalHome extends IDunesObjectLocalHome {
    public static final String COMP_NAME = "java:comp/env/ejb/VersionHistoryLocal";
    public static final String JNDI_NAME = "vso-local/VersionHistory";

    public VersionHistoryLocal create(VersionHistory versionHistory) throws CreateException;
    public VersionHistoryLocal create(VersionHistory versionHistory, String newEntityId) throws CreateException;
    public Collection findAll() throws FinderException;
    /**
     * Returns a Collection, so one object id can have several history records, or none.
     */
    public Collection findAllForDunesObjectId(String dunesObjectId) throws FinderException;
    public VersionHistoryLocal findByPrimaryKey(String id) throws FinderException;
}
