/*
 * Local EJB view of a web view. It holds a name, an integer state, a version string, a
 * description, allowed operations, a URL folder, an integer web view version and XML links.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.ejb.util.IDunesObjectLocalEntity;

public interface WebViewLocal extends IDunesObjectLocalEntity {
    public String getId();
    public String getName();
    public void setName(String name);
    public int getState();
    public void setState(int state);
    public String getObjVersion();
    public void setObjVersion(String objVersion);
    public String getDescription();
    public void setDescription(String description);
    public String getAllowedOperations();
    public void setAllowedOperations(String allowedOperations);
    public String getUrlFolder();
    public void setUrlFolder(String urlFolder);
    /**
     * This int is separate from the ObjVersion string; the two values are read and set
     * independently.
     */
    public int getWebViewVersion();
    public void setWebViewVersion(int webViewVersion);
    public String getXmlLinks();
    public void setXmlLinks(String xmlLinks);
}
