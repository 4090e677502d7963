/*
 * Holds string-keyed values in a Hashtable. Storing null removes the key, so the map never holds
 * nulls and size counts only keys that are set. Values can be read back raw, as text, or as an
 * int. Two contexts are compared by content with isSame.
 */
package ch.dunes.gui.viewer;

import ch.dunes.util.ObjectCompare;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class ViewerControllerContext {

    private Hashtable<String, Object> map = new Hashtable<String, Object>();

    public ViewerControllerContext() {
    }

    public ViewerControllerContext(String key, Object value) {
        putValue(key, value);
    }

    /**
     * Copies each key from properties.keys() with its property text. A null Properties gives an
     * empty context.
     */
    public ViewerControllerContext(Properties properties) {
        if (properties != null) {
            Enumeration i = properties.keys();
            while (i.hasMoreElements()) {
                String key = (String) i.nextElement();
                putValue(key, properties.getProperty(key));
            }
        }
    }
    public void putValue(String key, Object value) {
        if (value != null) {
            map.put(key, value);
        } else {
            map.remove(key);
        }
    }
    public Object getValue(String key) {
        return map.get(key);
    }
    public String getStringValue(String key) {
        Object o = getValue(key);
        return (o != null ? o.toString() : null);
    }
    public int size() {
        return map.size();
    }

    /**
     * A null argument or a different size gives false. Otherwise each of this context's keys is
     * looked up in both contexts and compared with ObjectCompare.equals, stopping at the first
     * mismatch.
     */
    public boolean isSame(ViewerControllerContext another) {
        boolean sameContext = false;
        if ((another != null) && (size() == another.size())) {
            sameContext = true;
            Enumeration i = map.keys();
            Object key;
            while(i.hasMoreElements()) {
                key = i.nextElement();
                if (!ObjectCompare.equals(getValue((String) key), another.getValue((String) key))) {
                    sameContext = false;
                    break;
                }
            }
        }
        return sameContext;
    }

    /**
     * A missing key gives -1. A value whose text is not an integer makes Integer.parseInt throw
     * NumberFormatException.
     */
    public int getIntegerValue(String key) {
        Object o = getValue(key);
        return (o != null ? Integer.parseInt(o.toString()) : -1);
    }

}
