/*
 * Local EJB view of a script module's content, linked to the module by id and holding its content
 * as an XML string.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.ejb.util.IDunesObjectLocalEntity;

public interface ScriptModuleContentLocal extends IDunesObjectLocalEntity {
    public String getId();
    public String getScriptModuleId();
    public void setScriptModuleId(String newScriptModuleId);
    public String getXmlContent();
    public void setXmlContent(String newXmlContent);
    public String getObfuscationOwner();
    public void setObfuscationOwner(String newObfuscationOwner);
}
