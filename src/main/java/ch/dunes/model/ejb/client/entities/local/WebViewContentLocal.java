/*
 * Local EJB view of web view content, linked to its web view by id and held as a byte array.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.ejb.util.IDunesObjectLocalEntity;

public interface WebViewContentLocal extends IDunesObjectLocalEntity {
    public String getId();
    public String getWebViewId();
    public void setWebViewId(String webViewId);
    public byte[] getContent();
    public void setContent(byte[] content);
}
