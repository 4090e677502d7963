/*
 * Holds an ordered tree of presentation elements with a title and description, where nested groups
 * form the branches and parameters the leaves. The mutators create the backing Vector when needed,
 * so the list may be null after setElements(null), and every reader checks for that. Lookups and
 * maintenance passes walk the tree depth first, recursing only into child groups and comparing
 * elements with equals.
 */
package ch.dunes.model.presentation;

import ch.dunes.model.IParameter;
import ch.dunes.model.type.OgnlParameterChangeHelper;
import ch.dunes.util.CollectionCopyHelper;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class PresentationGroup extends PresentationElement implements Cloneable {

	private String title;

	private java.lang.String description;

	public java.lang.String getDescription() {
		return description;
	}

	public void setDescription(java.lang.String description) {
		this.description = description;
	}

	/**
	 * Starts as an empty Vector; the tree passes below lock on this list object while they
	 * iterate.
	 */
	private List<PresentationElement> elements = new Vector<PresentationElement>();

	public int getElementCount() {
		if (elements == null) {
			return 0;
		} else {
			return elements.size();
		}
	}

	public List<PresentationElement> getElements() {
		return elements;
	}

	public void setElements(List<PresentationElement> elems) {
		this.elements = elems;
	}

	/**
	 * position must lie between 0 and the current size, or List.add throws
	 * IndexOutOfBoundsException; insertElement behaves the same way.
	 */
	public void addElement(PresentationElement elem, int position) {
		if (elements == null) {
			elements = new Vector<PresentationElement>();
		}
		elements.add(position, elem);
	}

	public void addElement(PresentationElement elem) {
		if (elements == null) {
			elements = new Vector<PresentationElement>();
		}
		elements.add(elem);
	}

	public void insertElement(int pos, PresentationElement elem) {
		if (elements == null) {
			elements = new Vector<PresentationElement>();
		}
		elements.add(pos, elem);
	}

	/**
	 * Removes only the first equal element, and only among this group's direct children.
	 */
	public void removeElement(PresentationElement elem) {
		if (elements != null) {
			elements.remove(elem);
		}
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String p) {
		title = p;
	}

	public PresentationGroup findParent(PresentationElement element) {
		return findParent(this, element);
	}

	/**
	 * Checks each child before descending into it and returns the group whose direct children hold
	 * an equal element. Returns null when nothing matches, including when element is the root
	 * group itself.
	 */
	private PresentationGroup findParent(PresentationGroup group,
			PresentationElement element) {
		PresentationGroup parent = group;
		List elements = parent.getElements();
		if (elements != null) {
			for (PresentationElement kid : (List<PresentationElement>) elements) {
				if (kid.equals(element)) {
					return parent;
				}
				if (kid instanceof PresentationGroup) {
					PresentationGroup pg = findParent((PresentationGroup) kid,
							element);
					if (pg != null) {
						return pg;
					}
				}
			}
		}
		return null;
	}

	/**
	 * set all parameters to null
	 */
	protected void clearScriptModuleParameters() {
		// Detaches the IParameter from every parameter in the tree but keeps the entries and their
		// names.
		if (getElements() != null) {
			synchronized (getElements()) {
				for (PresentationElement pe : getElements()) {
					if (pe instanceof PresentationParameter) {
						((PresentationParameter) pe).setParameter(null);
					} else if (pe instanceof PresentationGroup) {
						((PresentationGroup) pe).clearScriptModuleParameters();
					}
				}
			}
		}
	}

	protected void removeEmptyParameters() {
		if (getElements() != null) {
			synchronized (getElements()) {
				// Removing through the iterator keeps the list from being changed behind the loop;
				// child groups that end up empty are kept.
				for (Iterator iterator = getElements().iterator(); iterator
						.hasNext();) {
					PresentationElement pe = (PresentationElement) iterator
							.next();
					if (pe instanceof PresentationParameter) {
						if (((PresentationParameter) pe).getParameter() == null) {
							iterator.remove();
						}
					} else if (pe instanceof PresentationGroup) {
						((PresentationGroup) pe).removeEmptyParameters();
					}
				}
			}
		}
	}

	public Object clone() {
		PresentationGroup item = new PresentationGroup();
		item.description = this.description;
		item.elements = (List<PresentationElement>) CollectionCopyHelper
				.deepCopy(this.elements);
		item.title = this.title;
		item.copyQualifierFrom(this);
		return item;
	}

	/**
	 * True for any descendant equal to pe, not only for direct children.
	 */
	public boolean containsElement(PresentationElement pe) {
		if (getElements() == null) {
			return false;
		}
		for (PresentationElement e : getElements()) {
			if (e.equals(pe)) {
				return true;
			}
			if ((e instanceof PresentationGroup)
					&& ((PresentationGroup) e).containsElement(pe)) {
				return true;
			}
		}
		return false;
	}

	public String getPresentationType() {
		return "__presentationGroup";
	}

	@Override
	public void parameterHasChanged(IParameter oldParam, IParameter newParam) {
		// Only this group's own description is rewritten, and only when it holds a ${ placeholder.
		if ((description != null) && (description.contains("${"))) {
			description = OgnlParameterChangeHelper
					.computeStringForParameterChange(description, oldParam,
							newParam, true);
		}
	}
}
