/*
 * The root of a parameter form, holding a tree of groups whose leaves are PresentationParameter
 * entries bound to IParameter objects. Every lookup and collection method walks this tree
 * recursively and depth-first, in element order, either returning the first match or filling a
 * fresh Vector. synchronizeWithParameterList keeps existing entries in place by matching them on
 * name, and appends entries for parameters it has not seen before. computeParameterChanged
 * notifies every element in the tree, children before their group.
 */
package ch.dunes.model.presentation;

import ch.dunes.model.IParameter;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.util.CollectionCopyHelper;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class ParameterPresentation extends Presentation implements Cloneable {
    /**
     * Adds an input parameter to this presentation.
     */
    public void addScriptModuleParameter(IParameter parameter) {
        // The name and description are copied from the parameter at creation time, and the new
        // entry goes to the end of the root's own elements.
        PresentationParameter p = new PresentationParameter();
        p.setParameter(parameter);
        p.setParameterName(parameter.getName());
        p.setDescription(parameter.getDescription());
        addElement(p);
    }

    /**
     * Removes an input parameter from this presentation.
     */
    public void removeScriptModuleParameter(IParameter parameter) {
        // The entry can sit in any nested group, so it is removed from the group that actually
        // holds it, found with findParent. Nothing happens when no entry has that name.
        PresentationParameter pp = findPresentationForParameterNamed(this, parameter.getName());
        if (pp != null) {
            findParent(pp).removeElement(pp);
        }
    }

    /**
     * The first match in depth-first order wins, so if two entries share a name, only the earlier
     * one is ever found.
     */
    protected PresentationParameter findPresentationForParameterNamed(PresentationElement element, String name) {
        if (element instanceof PresentationGroup) {
            List els = ((PresentationGroup) element).getElements();
            if (els != null) {
                List l = els;
                // This walk holds the lock of each element list while iterating it (l and els are
                // the same list). The other walks in this class do not take that lock.
                synchronized (l) {
                    Iterator it = els.iterator();
                    while (it.hasNext()) {
                        PresentationElement pe = (PresentationElement) it.next();
                        PresentationParameter param = findPresentationForParameterNamed(pe, name);
                        if (param != null) {
                            return param;
                        }
                    }
                }
            }
        } else if (element instanceof PresentationParameter) {
            PresentationParameter p = (PresentationParameter) element;
            if (p != null && p.isParameterNamed(name)) {
                return p;
            }
        }
        return null;
    }


    /**
     * Matches by equals on the bound IParameter rather than by name.
     */
    protected PresentationParameter findPresentationForParameter(PresentationElement element, IParameter parameter) {
        if (element instanceof PresentationGroup) {
            List els = ((PresentationGroup) element).getElements();
            if (els != null) {
                Iterator it = els.iterator();
                while (it.hasNext()) {
                    PresentationElement pe = (PresentationElement) it.next();
                    PresentationParameter param = findPresentationForParameter(pe, parameter);
                    if (param != null) {
                        return param;
                    }
                }
            }
        } else if (element instanceof PresentationParameter) {
            PresentationParameter p = (PresentationParameter) element;
            if (p != null && parameter.equals(p.getParameter())) {
                return p;
            }
        }
        return null;
    }


    /**
     * Synchronize the presentation with the new parameter list.
     * It will perform a best effort to synchronize existing
     * parameters and to add new ones.
     */
    public void synchronizeWithParameterList(Collection<? extends IParameter> params) {
        clearScriptModuleParameters();
        if (params != null) {
            for (IParameter param : params) {
                // An entry matched by name keeps its position in the tree and is rebound to the
                // new parameter. A parameter with no matching entry gets a new entry at the end of
                // the root.
                PresentationParameter presParam = findPresentationForParameterNamed(this, param.getName());
                if (presParam == null) {
                    addScriptModuleParameter(param);
                } else {
                    presParam.setParameter(param);
                }
            }
        }
        removeEmptyParameters();
    }

    /**
     * Post-order: children are notified before their group, and the root is notified last.
     */
    private void parameterHasChanged(PresentationElement element, IParameter oldParameter, IParameter newParameter) {
        if (element instanceof PresentationGroup) {
            List<PresentationElement> elements = ((PresentationGroup) element).getElements();
            for (PresentationElement pres : elements) {
                parameterHasChanged(pres, oldParameter, newParameter);
            }
        }
        element.parameterHasChanged(newParameter, oldParameter);
    }

    /**
     * Called when name or type of an input parameter has changed.
     * In that case, it is necessary to update the presentation.
     */
    public void computeParameterChanged(IParameter oldParameter, IParameter newParameter) {
        parameterHasChanged(this, oldParameter, newParameter);
    }


    /**
     * Returns the PresentationParameter associated with the given
     * input parameter name.
     */
    public PresentationParameter getPresentationParameterNamed(String name) {
        return findPresentationForParameterNamed(this, name);
    }


    /**
     * Returns an iterator on all PresentationParameter.
     */
    public synchronized Iterator<PresentationParameter> getAllPresentationParameter() {
        // The iterator runs over a snapshot of the leaves in depth-first order, so later changes
        // to the tree do not affect it.
        Vector<PresentationParameter> vec = new Vector<PresentationParameter>();
        fillPresentationParameterParameters(this, vec);
        return vec.iterator();
    }

    private void fillPresentationParameterParameters(PresentationElement element, Vector<PresentationParameter> vec) {
        if (element instanceof PresentationParameter) {
            vec.add((PresentationParameter) element);
        } else if (element instanceof PresentationGroup) {
            List els = ((PresentationGroup) element).getElements();
            if (els != null) {
                Iterator it = els.iterator();
                while (it.hasNext()) {
                    PresentationElement pe = (PresentationElement) it.next();
                    fillPresentationParameterParameters(pe, vec);
                }
            }
        }
    }

    /**
     * The copy gets the description, title and qualifiers, and elements copied with
     * CollectionCopyHelper.deepCopy. The cached dependencies are not copied; the new instance
     * builds them when first asked.
     */
    public Object clone() {
        ParameterPresentation p = new ParameterPresentation();
        p.setDescription(getDescription());
        p.setElements((List) CollectionCopyHelper.deepCopy(getElements()));
        p.setTitle(getTitle());

        p.copyQualifierFrom(this);

        return p;
    }


    public String getPresentationType() {
        return "__presentationroot";
    }

    private void fillPresentationParameter(Collection<String> paramNames, PresentationElement element) {
        if (element instanceof PresentationGroup) {
            List elements = ((PresentationGroup) element).getElements();
            if (elements != null) {
                for (Iterator it = elements.iterator(); it.hasNext();) {
                    PresentationElement el = (PresentationElement) it.next();
                    fillPresentationParameter(paramNames, el);
                }
            }
        } else if (element instanceof PresentationParameter) {
            PresentationParameter pe = (PresentationParameter) element;
            paramNames.add(pe.getParameterName());
        }
    }


    /**
     * Return a collection of all parameter names (Strings)
     */
    public Collection<String> getAllParameterNames() {
        // Names come in depth-first order, and duplicates are kept.
        Vector vec = new Vector();
        fillPresentationParameter(vec, this);
        return vec;
    }


    public Collection<TypeQualifierValue> getAllTypeQualifierValues() {
        Vector<TypeQualifierValue> vec = new Vector<TypeQualifierValue>();
        fillTypeQualifierValues(vec, this);
        return vec;
    }

    /**
     * Unlike name collection, this includes the qualifiers of groups as well as leaves. Children
     * are added before the element's own qualifiers, so the root's qualifiers come last.
     */
    private void fillTypeQualifierValues(Collection<TypeQualifierValue> qualifiers, PresentationElement element) {
        if (element instanceof PresentationGroup) {
            List elements = ((PresentationGroup) element).getElements();
            if (elements != null) {
                for (Iterator it = elements.iterator(); it.hasNext();) {
                    PresentationElement el = (PresentationElement) it.next();
                    fillTypeQualifierValues(qualifiers, el);
                }
            }
        }

        Vector<TypeQualifierValue> values = element.getTypeQualifierValues();
        if (values != null) {
            qualifiers.addAll(values);
        }
    }


}
