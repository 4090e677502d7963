/*
 * Keeps one shared registry of TypeQualifier objects by name, filled once from an XML resource on
 * the classpath when the class loads. Callers reach it through getDefaultFactory and look
 * qualifiers up with getTypeQualifier.
 */
package ch.dunes.model.type;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

import org.jboss.logging.Logger;

public class TypeQualifierFactory {

    protected static Logger log = Logger.getLogger(TypeQualifierFactory.class);
    private Hashtable<String, TypeQualifier> qualifierTable;
    /**
     * This field must stay above the static block, which runs in textual order and would otherwise
     * find the field null.
     */
    private static TypeQualifierFactory _shared = new TypeQualifierFactory();

    static {
        _shared.loadFactory();
    }

    public static TypeQualifierFactory getDefaultFactory() {
        return _shared;
    }

    private TypeQualifierFactory() {
        qualifierTable = new Hashtable<String, TypeQualifier>();
    }

    private void loadFactory() {
        XmlTypeQualifierFactoryReader reader = new XmlTypeQualifierFactoryReader();
        reader.parseWithResource("/ch/dunes/model/type/qualifier/TypeQualifiers.xml");
        Collection<TypeQualifier> c = reader.getTypeQualifiers();
        for (Iterator<TypeQualifier> iter = c.iterator(); iter.hasNext();) {
            TypeQualifier qual = iter.next();
            addTypeQualifier(qual);
        }
    }

    public void addTypeQualifier(TypeQualifier qualifier) {
        String qualifierName = qualifier.getName();
        // The first qualifier with a given name wins; later duplicates are only logged.
        if (qualifierTable.get(qualifierName) != null) {
            log.warn("TypeQualifier with name already exists : " + qualifierName);
        } else {
            log.debug("TypeQualifier added : " + qualifierName);
            qualifierTable.put(qualifierName, qualifier);
        }
    }

    public TypeQualifier getTypeQualifier(String name) {
        // A null name returns null instead of reaching Hashtable.get, which rejects null keys.
        if (name == null) {
            return null;
        }
        return qualifierTable.get(name);
    }

    /**
     * Only forces class loading, which parses the XML resource.
     */
    public static void main(String[] args) {
        TypeQualifierFactory.getDefaultFactory();
    }
}
