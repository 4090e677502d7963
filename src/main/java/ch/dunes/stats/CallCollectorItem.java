/*
 * Holds one serializable record of collected call data: an owner and an action that identify it
 * plus a table of named values, which dumpToXml writes as a single self-closing item element with
 * one attribute per entry.
 */
package ch.dunes.stats;

import java.io.IOException;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

public class CallCollectorItem implements Serializable {
   private static final long serialVersionUID = 1L;
   private String owner;
   private String action;
   /**
    * Hashtable rejects null keys and values, so put with either null throws.
    */
   private Hashtable<String, Serializable> values = new Hashtable();

   public CallCollectorItem(String _owner, String _action) {
      this.owner = _owner;
      this.action = _action;
   }

   public String getOwner() {
      return owner;
   }

   public String getAction() {
      return action;
   }

   public void put(String key, Serializable value) {
      values.put(key, value);
   }

   public Serializable get(String key) {
      return values.get(key);
   }

   public void dumpToXml(Appendable appendable) throws IOException {
      appendable.append("<item ");
      appendable.append((new StringBuilder()).append("owner='").append(owner).append("' ").toString());
      appendable.append((new StringBuilder()).append("action='").append(action).append("' ").toString());
      // Attributes follow the Hashtable's enumeration order, not insertion order, and each value
      // is written as its toString text.
      Enumeration keys = values.keys();

      while (keys.hasMoreElements()) {
         String key = (String)keys.nextElement();
         Serializable value = get(key);

         appendable.append((new StringBuilder()).append(key).append("='").append(value.toString()).append("' ").toString());
      }

      appendable.append("/>\n");
   }
}
