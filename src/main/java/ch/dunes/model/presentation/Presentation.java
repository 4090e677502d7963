/*
 * A presentation group that serves as a tree root. It adds step lookup for an element and a cached
 * parameter dependency map, which is rebuilt on request or after invalidateDependencies.
 */
package ch.dunes.model.presentation;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public abstract class Presentation extends PresentationGroup {

    private PresentationDependencies dependencies;

    public abstract PresentationParameter getPresentationParameterNamed(String name);

    public abstract Collection<String> getAllParameterNames();

    /**
     * Return the step to which this element belongs. If this
     * element is a step, then the element is returned as a step.
     */
    public PresentationStep getStepForElement(PresentationElement psteps) {
        // Only the root's direct children are checked as steps, and containsElement decides
        // whether the element lies inside one. The result is null when no step contains the
        // element.
        if (psteps instanceof PresentationStep) {
            return (PresentationStep) psteps;
        }
        List<PresentationElement> elems = getElements();
        Iterator<PresentationElement> it = elems.iterator();
        while (it.hasNext()) {
            PresentationElement element = it.next();
            if (element instanceof PresentationStep) {
                PresentationStep step = (PresentationStep) element;
                if (step.containsElement(psteps)) {
                    return step;
                }
            }

        }
        return null;
    }

    /**
     * The map is built once and reused until it is forced or invalidated. Both methods lock this
     * object, so the check and the rebuild cannot interleave with an invalidation.
     */
    public synchronized PresentationDependencies getDependencies(boolean forceRecomputation) {
        if (dependencies == null || forceRecomputation) {
            dependencies = PresentationDependencies.createDependencies(this);
        }
        return dependencies;
    }

    public synchronized void invalidateDependencies() {
        dependencies = null;
    }

}
