/*
 * Shared registry that maps classes to ObjectDisplayer instances and uses them to produce display
 * names and icons for any object. A lookup takes the most specific registered class that the object's
 * class is assignable to. Without a match, the name falls back to toString and the icon to null.
 */
package ch.dunes.gui.info;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.Icon;

public class ObjectDisplayCenter {
    static final String NULL_VALUE_INFO = "<<NULL>>";
    private static ObjectDisplayCenter s_shared = null;

    /**
     * Keys must be Class objects and values ObjectDisplayer instances, because lookups cast both.
     */
    public Hashtable m_map = new Hashtable();

    /**
     * This information object must not be instantiated. The shared object must be accessed.
     */
    public static ObjectDisplayCenter getSharedInfo() {
        // Created on the first call and returned on every later one.
        if (s_shared == null) {
            s_shared = new ObjectDisplayCenter();
        }
        return s_shared;
    }

    private ObjectDisplayCenter() {
    }

    /**
     * Return the String representation that is best suited for a given object instance.
     * 
     * @param object
     * @return the display name for this object or "<<NULL>>"
     */

    public String getDisplayableName(Object object) {
        if (object == null) {
            return NULL_VALUE_INFO;
        }

        ObjectDisplayer info = getBestMatchingDisplayer(object.getClass());

        if (info != null) {
            return info.getDisplayableName(object);
        } else {
            return object.toString();
        }
    }

    public Icon getDisplayableIcon(Object object) {
        if (object == null) {
            return null; // no icon or null icons
        }

        ObjectDisplayer info = getBestMatchingDisplayer(object.getClass());

        if (info != null) {
            return info.getDisplayableIcon(object);
        } else {
            return null;
        }
    }

    private ObjectDisplayer getBestMatchingDisplayer(Class clazz) {
        // Hashtable enumeration order is not fixed, so when several keys match, such as Number and
        // Integer for an Integer, the most specific one is kept.
        Class best = null;
        Enumeration e = m_map.keys();
        while (e.hasMoreElements()) {
            Class c = (Class) e.nextElement();
            if (c.isAssignableFrom(clazz) && (best == null || best.isAssignableFrom(c))) {
                best = c;
            }
        }
        return best == null ? null : (ObjectDisplayer) m_map.get(best);
    }

    private void registerDefaultDisplayerInfo(Class clazz, ObjectDisplayer stringFormatter) {
        // Registering a class again replaces its previous displayer.
        m_map.put(clazz, stringFormatter);
    }
}
