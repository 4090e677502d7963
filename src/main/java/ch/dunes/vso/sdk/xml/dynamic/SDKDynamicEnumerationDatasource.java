/*
 * Supplies an id-keyed table of entries, configured from entry and id element attributes.
 */
package ch.dunes.vso.sdk.xml.dynamic;

import java.util.Hashtable;

import org.xml.sax.Attributes;

public interface SDKDynamicEnumerationDatasource {

  public Hashtable getEnumerationEntryTable();
  public void setDatasourceEntry(Attributes attributes);
  public void setIdInformation(Attributes attributes);

}
