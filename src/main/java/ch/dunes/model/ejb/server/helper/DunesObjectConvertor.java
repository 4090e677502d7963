/*
 * Turns a collection of local entity objects into a list of their data objects for the helpers'
 * read methods.
 */
package ch.dunes.model.ejb.server.helper;

import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.ejb.util.IDunesObjectLocalEntity;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Convert a collection of DunesObjects from the LocalEntities
 * to local DunesObjects.
 */
public class DunesObjectConvertor {

  /**
   * Convert a collection of local DunesObjects to DunesObjects
   */
  public static List convertToDataObjects(Collection entitiesCol) {
    // A new Vector is always returned, so null or empty input gives an empty list, never null.
    Vector retCol = new Vector();

    if (entitiesCol != null && !entitiesCol.isEmpty()) {
      Iterator iter = entitiesCol.iterator();
      while (iter.hasNext()) {
        // Each element must implement IDunesObjectLocalEntity. Any other type throws
        // ClassCastException out of this method, because the cast sits outside the try.
        IDunesObjectLocalEntity dunesEntitiy = (IDunesObjectLocalEntity)iter.next();
        DunesObject dunesObj = null;
        try {
          dunesObj = dunesEntitiy.getData();
        } catch (Exception ex) {
          // An entity whose data can't be read is skipped, as is one with null data, so the result
          // can be shorter than the input while keeping the input order.
          dunesObj = null;
        }

        if (dunesObj != null) {
          retCol.add(dunesObj);
        }
      }
    }

    return retCol;
  }
}
