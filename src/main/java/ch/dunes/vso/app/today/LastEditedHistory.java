/*
 * Keeps a per-user list of recently edited model objects, capped at 15 entries and stored in a
 * file under the user's home directory. A single shared instance is built by
 * setupCommonWorkflowLaunchHistory and read by getCommonLastEditedHistory. The constructor loads
 * the stored file straight away, and each addition writes the whole history back to it.
 */
package ch.dunes.vso.app.today;

import ch.dunes.model.IModelObject;
import ch.dunes.model.client.IVSOFactoryClient;

import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.jboss.logging.Logger;

public class LastEditedHistory extends URIHistory {
    protected Logger log = Logger.getLogger(getClass());
    
    /**
     * Shared instance; getCommonLastEditedHistory returns null until
     * setupCommonWorkflowLaunchHistory has run.
     */
    private static LastEditedHistory _common; 
    
    private IVSOFactoryClient factory;
    
    
    private LastEditedHistory(IVSOFactoryClient factory) {
        // The factory must be set before loadHistory, since getStorePath reads the user name from
        // it.
        this.factory = factory;
        setHistorySize(15);
        loadHistory();
    }
    
    /**
     * Any failure, including a missing file on first use, is only logged, so construction never
     * throws because of storage.
     */
    public void loadHistory() {
        try {
            FileInputStream in = new FileInputStream(getStorePath());
            try {
                load(in, factory);
            }
            finally {
                in.close();
            }
        }
        catch(Exception e) {
            log.error("Unable to load edited history, reason : " + e.getMessage());
        }
    }
    
    public void saveHistory() {
        try {
            FileOutputStream out = new FileOutputStream(getStorePath());
            try {
                store(out);
            }
            finally {
                out.close();
            }
        }
        catch(Exception e) {
            log.error("Unable to save edited history, reason : " + e.getMessage());
        }
    }
    
    /**
     * For home /home/u and common name admin this gives /home/u/.vmware/admin-edited-list.xml.
     */
    public String getStorePath() {
        String uname = factory.getVSOUser().getLdapUser().getCommonName();
        return(System.getProperties().get("user.home") + "/" + ".vmware" + "/" + uname + "-edited-list.xml");
    }
    
    /**
     * Saves after every addition, so the file always reflects the latest entry.
     */
    public void addToHistory(IModelObject object) {
        addObject(object);
        saveHistory();
    }
    
    public static LastEditedHistory getCommonLastEditedHistory() {
        return(_common);
    }
    
    /**
     * Replaces any earlier shared instance, which loads the file again for the given factory's
     * user.
     */
    public static void setupCommonWorkflowLaunchHistory(IVSOFactoryClient factory) {
        _common = new LastEditedHistory(factory);
    }
}
