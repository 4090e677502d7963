/*
 * Reads and extends the version history of a versionable object, either through an
 * IDunesObjectFactory that loads and stores VersionHistory records by the object's id, or directly
 * on the history held by an IVersionable. The factory-based methods print and swallow any
 * exception, so callers learn of a failure only through a null result or an unchanged store. The
 * incrementVersion methods change the history only in memory and return it without storing it.
 */
package ch.dunes.model.dunes;

import ch.dunes.util.IDHolder;
import ch.dunes.util.VersionIncrement;
import ch.dunes.util.VersionUtil;

/**
 * Helper for the version history persistence problems.
 */
public class VersionHistoryHelper {

	/**
	 * util has only static methods.
	 */
	private VersionHistoryHelper() {
		
	}
	
	/**
     * Set the current version / version history item into the node
     * 
     * @param factory the factory
     * @param versionElement the versionable object
     * @param currentVersion the latest version
     * @param description the description
     * @param username the username
     */
    public static void setLastVersion(IDunesObjectFactory factory, IDHolder versionElement, String currentVersion, String description, String username) {
    	
    	Throwable e = null;
        try {
            // The new item is stamped with the current time.
            VersionHistoryItem vhi = new VersionHistoryItem(currentVersion, description, username);
            
        	VersionHistory versionHistory = factory.getVersionHistory(versionElement.getId());        	
        	
        	// With no stored history, a new one is created, tied to the element's id and inserted;
        	// otherwise the item is appended, the list re-sorted and the record updated.
        	if (versionHistory == null) {
        		versionHistory = new VersionHistory(null, null);
        		versionHistory.setDunesObjectId(versionElement.getId());
        		versionHistory.addVersionHistoryItem(vhi);
        		factory.insertVersionHistory(versionHistory);
        	} else {
        		versionHistory.addVersionHistoryItem(vhi);
        		factory.updateVersionHistory(versionHistory);
        	}           
        } catch (Exception ex) {
            e = ex;            
        }
            
        if (e!=null) {
        	e.printStackTrace();
        }
    }
    
    /**
     * Get the current version / last version history item from the node
     * 
     * @param factory
     * 			factory 
     * @param versionElement
     * 			versionElement id holder
     * @return the last version history item, or null if there is none or a problem occurs
     */
    public static VersionHistoryItem getLastVersion(IDunesObjectFactory factory, IDHolder versionElement) {
    	
    	Throwable e = null;    	
        try {
        	VersionHistory versionHistory = factory.getVersionHistory(versionElement.getId());        	
        	
        	// Returns null when nothing is stored for this id, otherwise the last item of the
        	// stored history's list.
        	if (versionHistory == null) {
        		return null;
        	} else {
        		return versionHistory.getLastVersion();
        	}
        } catch (Exception ex) {
            e = ex;
        }
            
        if (e!=null) {
        	e.printStackTrace();
        }
        return null;
    }
    
    
    /**
     * incrementVersion
     *
     * @param versionable IVersionable
     * @param increment the version increment to apply
     * @return VersionHistory
     */
    public static VersionHistory incrementVersion(IVersionable versionable, VersionIncrement increment, String description, String username) {
        VersionHistory vHistory = versionable.getVersionHistory();        
        // Needs at least one existing item, since VersionUtil.increment derives the new version
        // from the last one; the new item is then inserted and sorted into place.
        String newVersion = VersionUtil.increment(vHistory.getLastVersion().getVersion(), increment);
        vHistory.insertVersionHistoryItem(new VersionHistoryItem(newVersion, description, username));
        return vHistory;
        
    }
    
    /**
     * incrementVersion
     * @param versionable IVersionable to increment
     * @param newVersion
     * @param username
     * @return VersionHistory object
     */
    public static VersionHistory incrementVersion(IVersionable versionable, String newVersion, String description, String username) {
        VersionHistory vHistory = versionable.getVersionHistory();        
        // The version string is taken as given, with no check that it is higher than the existing
        // ones.
        vHistory.insertVersionHistoryItem(new VersionHistoryItem(newVersion, description, username));
        return vHistory;
    	
    }
    
}
