/*
 * The base of every node in a presentation tree: it has a title, a description, a type string and
 * a list of type qualifier values. It also provides moving within or between groups, using
 * root.findParent to locate a node's container. Moves within one list first replace the element
 * with a placeholder, so indices computed on the original list stay valid while the element is
 * inserted, and then remove the placeholder.
 */
package ch.dunes.model.presentation;

import ch.dunes.model.IParameter;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.util.CollectionCopyHelper;

import java.util.Vector;

public abstract class PresentationElement {
    /**
     * Starts empty, but setTypeQualifierValues can replace it with any Vector, including null,
     * which is why the array getter checks for null.
     */
    private Vector<TypeQualifierValue> qualifiers = new Vector<TypeQualifierValue>();
    /**
     * Returns a title. For example, an displayed title for this element.
     */
    public abstract String getTitle();

    /**
     * Returns a description.
     */
    public abstract String getDescription();

    /**
     * Sets the description.
     */
    public abstract void setDescription(String description);

    public abstract String getPresentationType();

    /**
     * atPosition counts positions in the list before the move. Example, same group: [A,B,C] with A
     * moved to 2 gives [P,B,C], then [P,B,A,C], then [B,A,C]. For a different group, the element
     * is removed from the old group first and then inserted into the new one.
     */
    public void moveToGroup(Presentation root, PresentationGroup newGroup, int atPosition) {
        PresentationGroup oldGroup = root.findParent(this);
        if (oldGroup != newGroup) {
            // remove from old group
            oldGroup.removeElement(this);
            newGroup.addElement(this, atPosition);
        } else {
            // same group, just shift
            PseudoPresentationElement psp = new PseudoPresentationElement();
            int currentPos = newGroup.getElements().indexOf(this);

            newGroup.getElements().set(currentPos, psp);
            newGroup.getElements().add(atPosition, this);
            newGroup.getElements().remove(psp);
        }
    }

    /**
     * Move the element by the given offset. It is assumed that the element
     * can be moved (no check done).
     */
    public void move(Presentation root, int offset) {
        // Because the element is inserted before the placeholder is removed, a positive offset
        // needs one extra step. Example: [A,B,C] with A moved by +1 gives position 2, so [P,B,A,C]
        // becomes [B,A,C]. With C moved by -1, [A,B,P] becomes [A,C,B,P] and then [A,C,B]. The
        // target position is clamped to 0..getElementCount().
        PresentationGroup parent = root.findParent(this);

        PseudoPresentationElement psp = new PseudoPresentationElement();
        int currentPos = parent.getElements().indexOf(this);
        if (offset > 0) {
            offset++;
        }
        int atPosition = currentPos+offset;

        parent.getElements().set(currentPos, psp);

        if (atPosition > parent.getElementCount()) {
            atPosition = parent.getElementCount();
        } else if (atPosition < 0) {
            atPosition = 0;
        }

        parent.getElements().add(atPosition, this);
        parent.getElements().remove(psp);
    }

    /**
     * Moves the element out of its group into the group's own parent, just before the group.
     * Example: [X,G,Y] becomes [X,e,G,Y]. Nothing happens when either findParent call returns
     * null.
     */
    public void shift(Presentation root) {
        PresentationGroup group = root.findParent(this);
        if (group != null) {
            PresentationGroup parent = root.findParent(group);
            if (parent != null) {
                int index = parent.getElements().indexOf(group);
                moveToGroup(root, parent, index);
            }
        }
    }

    public void addTypeQualifierValue(TypeQualifierValue value) {
        qualifiers.add(value);
    }

    public void removeTypeQualifierValue(TypeQualifierValue value) {
        qualifiers.remove(value);
    }

    public Vector<TypeQualifierValue> getTypeQualifierValues() {
        return qualifiers;
    }

    public TypeQualifierValue[] getTypeQualifierValuesAsArray() {
        if (qualifiers != null) {
            TypeQualifierValue[] value = new TypeQualifierValue[qualifiers.size()];
            qualifiers.toArray(value);
            return value;
        }
        return null;
    }

    public void setTypeQualifierValues(Vector<TypeQualifierValue> values) {
        qualifiers = values;
    }

    /**
     * Used by clone so that the copy gets its own qualifier list instead of sharing this one.
     */
    protected void copyQualifierFrom(PresentationElement el) {
        qualifiers = (Vector<TypeQualifierValue>) CollectionCopyHelper.deepCopy(el.qualifiers);
    }

    /**
     * The placeholder used by move and moveToGroup. It is removed again in the same call, so it is
     * not meant to stay in a tree.
     */
    class PseudoPresentationElement extends PresentationElement {
        public String getTitle() {
            return "psuedo";
        }

        public String getDescription() {
            return "psuedo";
        }

        public void setDescription(String s) {
        }

        public String getPresentationType() {
            return "__pseudo";
        }

        public void parameterHasChanged(IParameter param, IParameter newparam) {
        }
    }

    /**
     * Signals this element that a parameter has changed.
     * The element should take appropriate decisions with the dependencies
     * mapping so that it can be updated depending on the parameter that has
     * changed.
     */
    public abstract void parameterHasChanged(IParameter oldparam, IParameter newparam);
}
