/*
 * Maps each parameter name in a presentation to the presentation elements that use that parameter.
 * The map is computed once when the object is built and is not updated afterwards.
 */
package ch.dunes.model.presentation;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;

public class PresentationDependencies {
    private Hashtable<String, Vector<PresentationElement>> map;

    private PresentationDependencies() {
        map = new Hashtable();
    }

    /**
     * Creates a new presentation dependency mapping for the given presentation.
     */
    public static PresentationDependencies createDependencies(Presentation iPresentation) {
        PresentationDependencies deps = new PresentationDependencies();
        Collection<String> c = iPresentation.getAllParameterNames();

        // One entry is made per name; a duplicate name repeats the same lookup and overwrites the
        // same key.
        for(String param : c) {
            Vector<PresentationElement> elements = PresentationHelper.findPresentationElementsUsingParameter(iPresentation, param, false);
            deps.map.put(param, elements);
        }
        return deps;
    }

    /**
     * Returns the dependencies for the given paramName.
     * May be null if the given parameter is not mapped to the current
     * presentation.
     */
    public Vector<PresentationElement> getDependenciesForParameterName(String paramName) {
        // Returns null for names that were not in the presentation when the map was built. The
        // result reflects that moment until Presentation.getDependencies rebuilds the map.
        return map.get(paramName);
    }
}
