/*
 * Holds, for one type, the qualifier names that apply to it and its derived attributes keyed by
 * name. Readers fill it through the add methods, and the getters split the derived entries into
 * lists and plain attributes.
 */
package ch.dunes.model.type;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class TypeQualifierDescription {

    private Collection<String> qualifierNames;
    /**
     * Keyed by attribute name, so a second attribute with the same name replaces the first.
     */
    private Hashtable<String, TypeDerivedAttribute> derivedList;

    public TypeQualifierDescription() {
        qualifierNames = new Vector<String>();
        derivedList = new Hashtable<String, TypeDerivedAttribute>();
    }

    public void addQualifierName(String qualifierName) {
        qualifierNames.add(qualifierName);
    }

    public void addTypeDerivedAttribute(TypeDerivedAttribute attb) {
        String name = attb.getName();
        derivedList.put(name, attb);
    }

    public Collection<String> getQualifierNames() {
        return qualifierNames;
    }

    /**
     * Builds a fresh Vector on each call, holding only the TypeDerivedList entries in hashtable
     * order.
     */
    public Collection<TypeDerivedList> getTypeDerivedLists() {
        Vector<TypeDerivedList> v = new Vector<TypeDerivedList>();
        for (Iterator<TypeDerivedAttribute> iter = derivedList.values().iterator(); iter.hasNext();) {
            TypeDerivedAttribute attb = iter.next();
            if (attb instanceof TypeDerivedList) {
                v.add((TypeDerivedList) attb);
            }

        }
        return v;
    }

    /**
     * Returns only non-list attributes; a null type or "any" matches all of them, and otherwise
     * the type must match ignoring case.
     */
    public Collection<TypeDerivedAttribute> getTypeDerivedAttributeWithType(String type) {
        Vector<TypeDerivedAttribute> v = new Vector<TypeDerivedAttribute>();
        for (Iterator<TypeDerivedAttribute> iter = derivedList.values().iterator(); iter.hasNext();) {
            TypeDerivedAttribute attb = iter.next();
            if (!(attb instanceof TypeDerivedList)) {
                if (attb.getType().equalsIgnoreCase(type)) {
                    v.add(attb);
                } else if (type == null) {
                    v.add(attb);
                } else if (type.equalsIgnoreCase("any")) {
                    v.add(attb);
                }
            }
        }
        return v;
    }

    public Collection<TypeDerivedAttribute> getTypeDerivedAttribute() {
        // Returns the live values view of the hashtable, so removals made through it affect this
        // description.
        return derivedList.values();
    }
}
