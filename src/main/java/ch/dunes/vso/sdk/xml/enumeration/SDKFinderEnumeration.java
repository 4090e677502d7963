/*
 * Holds a fixed set of entries added in code and serves them through the finder and plug-in
 * factory interfaces. Entries live in a table keyed by their id; lookups sort those ids so
 * listings come out in ascending order. Each result passes through the inherited convertToResult,
 * whose failures are printed and then handled by either returning the raw entry or skipping it.
 * The constructor registers name and description properties for display. The instance returns
 * itself as its plug-in factory, so every caller shares one table.
 */
package ch.dunes.vso.sdk.xml.enumeration;

import ch.dunes.model.sdk.SDKFinderException;
import ch.dunes.vso.sdk.SDKDatasource;
import ch.dunes.vso.sdk.SDKFinder;
import ch.dunes.vso.sdk.SDKModuleDescription;
import ch.dunes.vso.sdk.SDKSession;
import ch.dunes.vso.sdk.api.HasChildrenResult;
import ch.dunes.vso.sdk.api.IPluginAdaptor;
import ch.dunes.vso.sdk.api.IPluginEventPublisher;
import ch.dunes.vso.sdk.api.IPluginFactory;
import ch.dunes.vso.sdk.api.IPluginNotificationHandler;
import ch.dunes.vso.sdk.api.IPluginPublisher;
import ch.dunes.vso.sdk.api.PluginExecutionException;
import ch.dunes.vso.sdk.api.PluginLicense;
import ch.dunes.vso.sdk.api.PluginLicenseException;
import ch.dunes.vso.sdk.api.PluginWatcher;
import ch.dunes.vso.sdk.api.QueryResult;
import ch.dunes.vso.sdk.api.SDKFinderProperty;
import ch.dunes.vso.sdk.xml.AlreadyExistsException;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.security.auth.login.LoginException;

/**
 * This is the implementation for an enumeration 
 */
public class SDKFinderEnumeration extends SDKFinder implements IPluginAdaptor, IPluginFactory {

  /**
   * Maps each entry id to its entry; filled only by addEntry.
   */
  private Hashtable m_table = new Hashtable();

  /**
   * Registers the name and description display properties before the id accessor is set.
   */
  public SDKFinderEnumeration(SDKModuleDescription module, String name) {

    super(module, name);
    this.setDatasource(new SDKDatasource(this));
    try {
      SDKFinderProperty nameProperty = new SDKFinderProperty("name", "Name", "name", null);
      nameProperty.setShowInDescription(true);
      nameProperty.setShowInColumn(true);
      this.addFinderProperty(nameProperty);
      SDKFinderProperty descProperty = new SDKFinderProperty("description", "Description", "description", null);
      descProperty.setShowInDescription(true);
      descProperty.setShowInColumn(true);
      this.addFinderProperty(descProperty);
      // Reached only when both properties were added; a duplicate name skips it and leaves the id
      // accessor unset.
      this.setIdAccessor("getId()");
    } catch (AlreadyExistsException aee) {
      aee.printStackTrace();
    }

  }

  /**
   * An id already present is overwritten, so the last entry added with that id wins; a null id
   * makes Hashtable throw NullPointerException.
   */
  public void addEntry(SDKFinderEnumerationEntry entry) {
    String id = entry.getId();
    m_table.put(id, entry);
  }

  /**
   * If conversion throws, the error is printed and null is returned, as for an unknown id.
   */
  public Object fetchObject(SDKSession session, String id) {
    Object toReturn = m_table.get(id);
    try {
      toReturn = convertToResult(toReturn);
    } catch (SDKFinderException sdke) {
      sdke.printStackTrace();
      toReturn = null;
    }
    return toReturn;
  }

  /**
   * The query is never read; entries are returned sorted by id, and any whose conversion throws is
   * printed and left out.
   */
  public QueryResult fetchAll(SDKSession session, String query) {
    List retWS = new Vector(m_table.size());

    Vector ids = new Vector(m_table.keySet());
    Collections.sort(ids);
    Enumeration enumId = ids.elements();
    while (enumId.hasMoreElements()) {
      String idObj = (String) enumId.nextElement();
      Object entry = m_table.get(idObj);
      try {
        retWS.add(convertToResult(entry));
      } catch (SDKFinderException sdke) {
        sdke.printStackTrace();
      }
    }

    return new QueryResult(retWS);
  }

  /**
   * True only when the id maps to an entry, since a Hashtable never stores null values.
   */
  public boolean hasEntry(String objectName) {
    return (m_table.get(objectName) != null);
  }

  /**
   * Returns the raw entries in ascending id order, without conversion.
   */
  public SDKFinderEnumerationEntry[] getEntries() {
    SDKFinderEnumerationEntry[] toReturn = new SDKFinderEnumerationEntry[m_table.size()];
    Vector ids = new Vector(m_table.keySet());
    Collections.sort(ids);
    Enumeration enumId = ids.elements();
    int i = 0;
    while (enumId.hasMoreElements()) {
      String idObj = (String) enumId.nextElement();
      toReturn[i] = (SDKFinderEnumerationEntry) m_table.get(idObj);
      i++;
    }
    return toReturn;
  }

  public String getKind() {
    return "Enumeration";
  }

  /**
   * Count of createPluginFactory calls minus uninstallPluginFactory calls.
   */
  private int retaincount;

  /**
   * The arguments are ignored and this same instance is returned on every call.
   */
  public IPluginFactory createPluginFactory(String arg0, String arg1,
      String arg2, IPluginNotificationHandler arg3)
      throws SecurityException, LoginException {

    retaincount++;
    return this;
  }

  /**
   * Licenses are ignored; this and the other empty callbacks change no state.
   */
  public void installLicenses(PluginLicense[] arg0)
      throws PluginLicenseException {
  }

  public void invalidateAll() {
  }

  public void invalidate(String arg0, String arg1) {
  }

  /**
   * Entries have no relations; callers receive null, not an empty list.
   */
  public List findRelation(String subType, String relationName, String objectId) {
    return null;
  }

  /**
   * Always No, so entries have no children.
   */
  public HasChildrenResult hasChildrenInRelation(String subType,
      String relationName, String objectId) {
    return HasChildrenResult.No;
  }

  public Object find(String subType, String objectId) {
    //The arg "subType" is not used in this implementation
    return fetchObject(null, objectId);
  }

  /**
   * The subType goes in as fetchAll's query, which it never reads, so every entry is returned,
   * copied into a new list.
   */
  public QueryResult findAll(String subType, String objectId) {
    //The arg "objectId" is not used in this implementation
    QueryResult qr = fetchAll(null, subType);
    List results = new Vector();
    if (qr != null) {
      List l = qr.getElements();
      if (l != null) {
        for (Iterator iter = l.iterator(); iter.hasNext();) {
          Object o = iter.next();
          results.add(o);
        }
      }
    }

    return new QueryResult(results);
  }

  public void registerEventPublisher(String arg0, String arg1,
      IPluginEventPublisher arg2) {

  }

  public void unregisterEventPublisher(String arg0, String arg1,
      IPluginEventPublisher arg2) {

  }

  public void uninstallPluginFactory(IPluginFactory arg0) {
    //IPluginFactory is not used in this implementation
    retaincount--;

  }

  public void executePluginCommand(String arg0) throws PluginExecutionException {

  }

  public void setPluginName(String name) {
  }

  public void setPluginPublisher(IPluginPublisher pub) {
  }

  public void addWatcher(PluginWatcher watcher) {
  }

  public void removeWatcher(String type) {
  }
}
