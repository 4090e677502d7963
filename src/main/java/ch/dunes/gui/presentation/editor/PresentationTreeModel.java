package ch.dunes.gui.presentation.editor;

import ch.dunes.model.presentation.Presentation;
import ch.dunes.model.presentation.PresentationElement;
import ch.dunes.model.presentation.PresentationGroup;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Tree model over a presentation: the nodes are the presentation elements themselves, the root
 * is the presentation and the children of a group are its elements, in order. Callers change the
 * presentation and then tell the model through didAddElement or reloadStructure.
 */
public class PresentationTreeModel implements TreeModel {

	private Presentation presentation;

	private final List<TreeModelListener> listeners = new ArrayList<TreeModelListener>();

	public PresentationTreeModel(Presentation presentation) {
		this.presentation = presentation;
	}

	public Presentation getPresentation() {
		return presentation;
	}

	public void setPresentation(Presentation presentation) {
		this.presentation = presentation;
		reloadStructure();
	}

	public Object getRoot() {
		return presentation;
	}

	public Object getChild(Object parent, int index) {
		return ((PresentationGroup) parent).getElements().get(index);
	}

	public int getChildCount(Object parent) {
		if (parent instanceof PresentationGroup) {
			return ((PresentationGroup) parent).getElementCount();
		}
		return 0;
	}

	public boolean isLeaf(Object node) {
		return !(node instanceof PresentationGroup);
	}

	public int getIndexOfChild(Object parent, Object child) {
		if (parent instanceof PresentationGroup && ((PresentationGroup) parent).getElements() != null) {
			return ((PresentationGroup) parent).getElements().indexOf(child);
		}
		return -1;
	}

	/**
	 * An edited title is given to the group it was typed for; other elements take their title
	 * from their parameter and keep it.
	 */
	public void valueForPathChanged(TreePath path, Object newValue) {
		Object node = path.getLastPathComponent();
		if (node instanceof PresentationGroup && newValue instanceof String) {
			((PresentationGroup) node).setTitle((String) newValue);
			fireChanged(path);
		}
	}

	/**
	 * Path from the root to the element, or null when the element is not in the presentation.
	 */
	public TreePath getPathToRoot(PresentationElement element) {
		if (presentation == null || element == null) {
			return null;
		}
		LinkedList<Object> nodes = new LinkedList<Object>();
		PresentationElement current = element;
		while (current != presentation) {
			nodes.addFirst(current);
			current = presentation.findParent(current);
			if (current == null) {
				return null;
			}
		}
		nodes.addFirst(presentation);
		return new TreePath(nodes.toArray());
	}

	/**
	 * Tells the tree that element was added to parent.
	 */
	public void didAddElement(PresentationElement element, PresentationGroup parent) {
		TreePath parentPath = getPathToRoot(parent);
		int index = getIndexOfChild(parent, element);
		if (parentPath == null || index < 0) {
			reloadStructure();
			return;
		}
		TreeModelEvent e = new TreeModelEvent(this, parentPath, new int[] {index}, new Object[] {element});
		for (TreeModelListener l : new ArrayList<TreeModelListener>(listeners)) {
			l.treeNodesInserted(e);
		}
	}

	/**
	 * Removes element from parent and tells the tree.
	 */
	public void performRemoveElement(PresentationElement element, PresentationGroup parent) {
		TreePath parentPath = getPathToRoot(parent);
		int index = getIndexOfChild(parent, element);
		if (index < 0) {
			return;
		}
		parent.removeElement(element);
		if (parentPath == null) {
			reloadStructure();
			return;
		}
		TreeModelEvent e = new TreeModelEvent(this, parentPath, new int[] {index}, new Object[] {element});
		for (TreeModelListener l : new ArrayList<TreeModelListener>(listeners)) {
			l.treeNodesRemoved(e);
		}
	}

	/**
	 * Moves element into group at position (see PresentationElement.moveToGroup).
	 */
	public void moveElement(PresentationElement element, PresentationGroup group, int position) {
		element.moveToGroup(presentation, group, position);
		reloadStructure();
	}

	/**
	 * Tells the tree that the whole presentation may have changed.
	 */
	public void reloadStructure() {
		TreeModelEvent e = new TreeModelEvent(this, presentation == null ? null : new TreePath(presentation));
		for (TreeModelListener l : new ArrayList<TreeModelListener>(listeners)) {
			l.treeStructureChanged(e);
		}
	}

	private void fireChanged(TreePath path) {
		TreePath parentPath = path.getParentPath();
		TreeModelEvent e;
		if (parentPath == null) {
			e = new TreeModelEvent(this, path);
		} else {
			Object node = path.getLastPathComponent();
			int index = getIndexOfChild(parentPath.getLastPathComponent(), node);
			e = new TreeModelEvent(this, parentPath, new int[] {index}, new Object[] {node});
		}
		for (TreeModelListener l : new ArrayList<TreeModelListener>(listeners)) {
			l.treeNodesChanged(e);
		}
	}

	public void addTreeModelListener(TreeModelListener l) {
		listeners.add(l);
	}

	public void removeTreeModelListener(TreeModelListener l) {
		listeners.remove(l);
	}
}
