/*
 * Serves enumeration entries whose table comes from a datasource described in XML, and acts as
 * both a finder and its own plug-in factory. Parsing callbacks build that datasource: a datasource
 * element chooses an XML or JDBC source, each entry element registers a display property and
 * passes its attributes to the source, and a select element's text becomes the JDBC query. Text
 * between tags is gathered in one buffer that start-element calls open and end-element calls
 * close. Lookups read the source's id-keyed table, sort ids for ordered output and convert entries
 * through the inherited convertToResult. The datasource element must be parsed before any lookup,
 * because lookups read the datasource field directly.
 */
package ch.dunes.vso.sdk.xml.dynamic;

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
import ch.dunes.vso.sdk.xml.datasource.JdbcDynamicEnumerationDatasource;
import ch.dunes.vso.sdk.xml.datasource.XmlDynamicEnumerationDatasource;
import ch.dunes.vso.sdk.xml.enumeration.SDKFinderEnumerationEntry;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.security.auth.login.LoginException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SDKDynamicEnumeration extends SDKFinder implements IPluginAdaptor, IPluginFactory {

  /**
   * Source of the entry table; null until a datasource element is parsed, and replaced if another
   * one appears.
   */
  private SDKDynamicEnumerationDatasource datasource;
  /**
   * Non-null only while a text-collecting element is open; characters() appends to it and
   * endParsingCData() clears it.
   */
  private StringBuffer m_readingBuffer;
  /**
   * Property made by the open datasource-entry, kept until its end tag so the collected text can
   * become its description.
   */
  private SDKFinderProperty currentProperty = null;

  /**
   * The inherited datasource set here is separate from the datasource field, which stays null
   * until parsing sets it.
   */
  public SDKDynamicEnumeration(SDKModuleDescription module, String name) {
    super(module, name);
    setDatasource(new SDKDatasource(this));

    setIdAccessor("getId");
  }

  /**
   * Looks the id up in the datasource's table and converts the hit; if conversion throws, the
   * error is printed and null is returned, as for an unknown id.
   */
  public Object fetchObject(SDKSession session, String id) {
    Object toReturn = this.datasource.getEnumerationEntryTable().get(id);
    try {
      toReturn = convertToResult(toReturn);
    } catch (SDKFinderException sdke) {
      sdke.printStackTrace();
      toReturn = null;
    }
    return toReturn;
  }

  /**
   * The query is never read, so every entry is returned in ascending id order; an entry whose
   * conversion throws is printed and left out, so the result can be shorter than the table.
   */
  public QueryResult fetchAll(SDKSession session, String query) {
    Hashtable table = this.datasource.getEnumerationEntryTable();
    List retWS = new Vector(table.size());
    Vector ids = new Vector(table.keySet());
    // Keys are cast to String below, so they must sort as Strings; for ids "b", "a", "c" the
    // output order is a, b, c.
    Collections.sort(ids);
    Enumeration enumId = ids.elements();
    while (enumId.hasMoreElements()) {
      String idObj = (String) enumId.nextElement();
      Object entry = table.get(idObj);
      try {
        retWS.add(convertToResult(entry));
      } catch (SDKFinderException sdke) {
        sdke.printStackTrace();
      }
    }
    return new QueryResult(retWS);
  }

  /**
   * True only when the id maps to an entry, since a Hashtable never holds null values.
   */
  public boolean hasEntry(SDKSession session, String objectName) {
    return (this.datasource.getEnumerationEntryTable().get(objectName) != null);
  }

  /**
   * Returns the raw table values without conversion, in the same ascending id order as fetchAll;
   * the array is sized from the table before the ids are copied.
   */
  public SDKFinderEnumerationEntry[] getEntries() {
    SDKFinderEnumerationEntry[] toReturn = new SDKFinderEnumerationEntry[this.datasource.getEnumerationEntryTable()
        .size()];
    Vector ids = new Vector(this.datasource.getEnumerationEntryTable().keySet());
    Collections.sort(ids);
    Enumeration enumId = ids.elements();
    int i = 0;
    while (enumId.hasMoreElements()) {
      String idObj = (String) enumId.nextElement();
      toReturn[i] = (SDKFinderEnumerationEntry) this.datasource.getEnumerationEntryTable().get(idObj);
      i++;
    }
    return toReturn;
  }

  /**
   * Element names are matched ignoring case; unrecognised elements are ignored.
   */
  public void processStartElement(String elementURI, Attributes attributes) throws SAXException {
    if (elementURI.equalsIgnoreCase("datasource")) {
      String datasourceType = attributes.getValue("type");
      // The type attribute picks the source; any type other than xml or jdbc aborts parsing with a
      // SAXException.
      if ("xml".equalsIgnoreCase(datasourceType)) {
        datasource = new XmlDynamicEnumerationDatasource();
        // A file attribute takes precedence over url; an XML source with neither is rejected.
        if (attributes.getValue("file") != null) {
          File file = new File(attributes.getValue("file"));
          ((XmlDynamicEnumerationDatasource) datasource).setFile(file);
        } else if (attributes.getValue("url") != null) {
          try {
            URL url = new URL(attributes.getValue("url"));
            ((XmlDynamicEnumerationDatasource) datasource).setURL(url);
          } catch (MalformedURLException mue) {
            throw new SAXException("XML datasource bad url : " + attributes.getValue("url"));
          }
        } else {
          throw new SAXException("XML datasource without file nor url tag");
        }
      } else if ("jdbc".equalsIgnoreCase(datasourceType)) {
        datasource = new JdbcDynamicEnumerationDatasource();
        if (attributes.getValue("driver-class") != null) {
          ((JdbcDynamicEnumerationDatasource) datasource).setDriverClass(attributes.getValue("driver-class"));
        }
        if (attributes.getValue("connection-url") != null) {
          ((JdbcDynamicEnumerationDatasource) datasource).setConnectionString(attributes.getValue("connection-url"));
        }
        if (attributes.getValue("username") != null) {
          ((JdbcDynamicEnumerationDatasource) datasource).setUsername(attributes.getValue("username"));
        }
        if (attributes.getValue("password") != null) {
          ((JdbcDynamicEnumerationDatasource) datasource).setPassword(attributes.getValue("password"));
        }
        // The timeout must be a decimal integer, otherwise Integer.parseInt throws
        // NumberFormatException.
        if (attributes.getValue("refetch-timeout") != null) {
          ((JdbcDynamicEnumerationDatasource) datasource).setRefetchTimeout(Integer
              .parseInt(attributes.getValue("refetch-timeout")));
        }

      } else {
        throw new SAXException("Dynamic SDK datasource of type " + datasourceType + " is not supported !");
      }
    } else if (elementURI.equalsIgnoreCase("datasource-entry")) {
      // Entry elements seen before a datasource element are ignored, including their text.
      if (datasource != null) {
        startParsingCData();
        String display = attributes.getValue("display");
        String name = attributes.getValue("name");
        // With only name="host", both the property name and its display label become "host".
        if (display == null) {
          display = name;
        }
        if (name != null) {
          currentProperty = new SDKFinderProperty(name, display, null, null);
          currentProperty.setShowInDescription(true);
          currentProperty.setShowInColumn(true);
          try {
            this.addFinderProperty(currentProperty);
          } catch (AlreadyExistsException e) {
            e.printStackTrace();
          }
        }

        // The attributes are passed on even when no name was given and no property was created.
        datasource.setDatasourceEntry(attributes);
      }
    } else if (elementURI.equalsIgnoreCase("datasource-id")) {
      if (this.datasource != null) {
        datasource.setIdInformation(attributes);
      }
    } else if (elementURI.equalsIgnoreCase("datasource-select")) {
      // Select text is buffered even without a datasource; it is only used if the source turns out
      // to be JDBC.
      startParsingCData();
    }
  }

  /**
   * Closing a datasource element needs no work, since the source was fully configured from its
   * start tag.
   */
  public void processEndElement(String elementURI) throws SAXException {
    if (elementURI.equalsIgnoreCase("datasource")) {
    } else if (elementURI.equalsIgnoreCase("datasource-entry")) {
      // Text gathered since the entry's start tag becomes the property's description; clearing
      // currentProperty keeps later text from reaching it.
      String description = endParsingCData();
      if (currentProperty != null) {
        currentProperty.setDescription(description);
        currentProperty = null;
      }
    } else if (elementURI.equalsIgnoreCase("datasource-select")) {
      String selectString = endParsingCData();

      // An XML source has no use for a select statement, so the text is dropped.
      if (datasource instanceof JdbcDynamicEnumerationDatasource) {
        ((JdbcDynamicEnumerationDatasource) datasource).setSelectStatement(selectString);
      }

    }

  }

  /**
   * There is only one buffer, so starting a new entry or select discards any text gathered but not
   * yet read.
   */
  protected void startParsingCData() {
    m_readingBuffer = new StringBuffer();
  }

  /**
   * Returns null when no buffer is open, for example when an end tag arrives without a matching
   * start.
   */
  protected String endParsingCData() {
    String toReturn = null;
    if (m_readingBuffer != null) {
      toReturn = m_readingBuffer.toString();
    }
    m_readingBuffer = null;

    return toReturn;
  }

  /**
   * SAX may deliver one text node in several chunks, so they are appended; text outside an open
   * buffer is dropped.
   */
  public void characters(char[] ch, int start, int length) throws SAXException {
    if (m_readingBuffer != null) {
      m_readingBuffer.append(ch, start, length);
    }
  }

  public String getKind() {
    return "DynamicEnumeration";
  }

  /**
   * Count of createPluginFactory calls minus uninstallPluginFactory calls.
   */
  private int retaincount = 0;

  /**
   * The arguments are ignored and the same instance is returned each time, so every factory shares
   * one entry table.
   */
  public IPluginFactory createPluginFactory(String arg0, String arg1, String arg2, IPluginNotificationHandler arg3)
      throws SecurityException, LoginException {
    retaincount++;
    return this;
  }

  /**
   * Licenses are ignored; like the other empty callbacks below, this changes no state.
   */
  public void installLicenses(PluginLicense[] arg0) throws PluginLicenseException {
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
   * Always No, so entries are presented as a flat list with no children.
   */
  public HasChildrenResult hasChildrenInRelation(String subType, String relationName, String objectId) {
    return HasChildrenResult.No;
  }

  /**
   * The subType is ignored and a null session is passed, which fetchObject never reads.
   */
  public Object find(String subType, String objectId) {
    return fetchObject(null, objectId);
  }

  /**
   * The subType is passed as fetchAll's query, which it never reads, so all entries are returned;
   * the elements are copied into a new list.
   */
  public QueryResult findAll(String subType, String objectId) {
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

  public void registerEventPublisher(String arg0, String arg1, IPluginEventPublisher arg2) {
  }

  public void unregisterEventPublisher(String arg0, String arg1, IPluginEventPublisher arg2) {
  }

  public void uninstallPluginFactory(IPluginFactory arg0) {
    retaincount--;
  }

  public void executePluginCommand(String arg0) throws PluginExecutionException {
  }

  public void setPluginName(String arg0) {
  }

  public void setPluginPublisher(IPluginPublisher arg0) {
  }

  public void addWatcher(PluginWatcher arg0) {
  }

  public void removeWatcher(String arg0) {
  }

}
