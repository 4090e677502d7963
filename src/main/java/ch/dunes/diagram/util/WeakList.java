/*
 * Holds objects without keeping them alive: each one is stored as a WeakReference registered with
 * a single ReferenceQueue. cleanUp drops the references the collector has queued. size purges
 * before counting, and indexOf and remove purge afterwards, so the size and the positions can
 * shrink between calls with no explicit removal.
 */
package ch.dunes.diagram.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractList;
import java.util.Vector;

public class WeakList extends AbstractList {

    private ReferenceQueue queue = new ReferenceQueue();
    private Vector list = new Vector();

    public boolean add(Object o) {
        list.addElement(new WeakReference(o, queue));
        return true;
    }

    public Object get(int index) {
        WeakReference ref = (WeakReference) list.elementAt(index);
        Object o = null;
        // An element that has been collected but not yet purged by cleanUp reads as null.
        if (ref != null && (o = ref.get()) != null) {
            return o;
        }
        return null;
    }

    public int indexOf(Object o) {
        for (int i = 0; i < list.size(); i++) {
            WeakReference ref = (WeakReference) list.elementAt(i);
            // Matches by identity, not equals, so an equal but distinct object is not found.
            if (ref != null && ref.get() == o) {
                return i;
            }
        }
        cleanUp();
        return -1;
    }

    public boolean remove(Object o) {
        boolean removed = false;
        for (int i = 0; !removed && i < list.size(); i++) {
            WeakReference ref = (WeakReference) list.elementAt(i);
            if (ref != null && ref.get() == o) {
                list.removeElement(ref);
                removed = true;
            }
        }
        cleanUp();
        return removed;
    }

    public int size() {
        cleanUp();
        return list.size();
    }

    protected void cleanUp() {
      WeakReference ref;
      while ((ref = (WeakReference) queue.poll()) != null) {
        list.removeElement(ref);
      }
    }

}
