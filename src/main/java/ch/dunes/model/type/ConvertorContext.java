/*
 * Carries per-conversion state through the convertors: the Mode they consult, an authorized-only
 * flag, and a table linking each owner to the objects it references, used for cycle detection.
 * addReference records links and, before adding to an owner already present, walks its links depth
 * first through hasCycle, with inTreatment as the visited list. Both tables are transient and
 * rebuilt lazily after deserialisation. checkCycle starts false and nothing here sets it, so both
 * methods return at once.
 */
package ch.dunes.model.type;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

public class ConvertorContext implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Shared instances for server and remote mode; any flag or reference set on them is seen by
     * every caller that uses them.
     */
    public static ConvertorContext SERVER_CONTEXT = new ConvertorContext(ConvertorContext.Mode.Server);
    public static ConvertorContext REMOTE_CONTEXT = new ConvertorContext(ConvertorContext.Mode.Remote);

    public static final int MODE_NORMAL = 0;
    public static final int MODE_SERVER = 1;
    public static final int MODE_REMOTE = 2;

    private transient Hashtable references = new Hashtable(); // To manage cyclic object references
    private ConvertorContext.Mode mode = Mode.Normal;

    private transient Vector inTreatment = new Vector();
    private boolean authorizedOnly;
    private boolean checkCycle = false;

    /**
     * Constructeur du type ConvertorContext.
     */
    public ConvertorContext(){
        this(Mode.Normal);
    }

    public ConvertorContext(ConvertorContext.Mode s) {
        mode = s;
    }

    /**
     * Returns true when a chain of links starting from refs reaches an object already in
     * inTreatment; key is passed through the recursion but never compared.
     */
    private boolean hasCycle(Object key, Vector refs) {
        if (!checkCycle) {
            return false;
        }

        if (references == null) {
            references = new Hashtable();
        }
        if (inTreatment == null) {
            inTreatment = new Vector();
        }

        for (Object o : refs) {
            if (inTreatment.contains(o)) {
                return true;
            }

            inTreatment.add(o);

            Vector vector = (Vector) references.get(o);
            if (vector != null) {
                if (hasCycle(key, vector)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * An owner seen before has its links searched for a cycle, throwing CyclicConvertionException
     * if one is found. Either way the owner's entry is then replaced by a new vector holding only
     * obj.
     */
    public synchronized void addReference(Object owner, Object obj) throws CyclicConvertionException {
        if (!checkCycle) {
            return;
        }

        if (references == null) {
            references = new Hashtable();
        }
        if (inTreatment == null) {
            inTreatment = new Vector();
        }

        if (references.get(owner) != null) {
            Vector vector = (Vector) references.get(owner);
            // inTreatment is cleared before and after the search so each check starts from an
            // empty visited list.
            inTreatment.clear();

            boolean cyclicFound = hasCycle(owner, vector);
            inTreatment.clear();
            if (cyclicFound) {
                throw new CyclicConvertionException("Cycle found in convertion for object class : " + owner.getClass());
            }
            vector.add(obj);
        }

        Vector refs = new Vector();
        refs.add(obj);
        references.put(owner, refs);
    }

    public ConvertorContext.Mode getMode() {
        return mode;
    }

    public boolean isAuthorizedOnly() {
        return authorizedOnly;
    }

    public void setAuthorizedOnly(boolean authorizedOnly) {
        this.authorizedOnly = authorizedOnly;
    }

    public static enum Mode {
        Normal, Server, Remote
    }
}
