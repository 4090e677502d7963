/*
 * Shows the adapter's hierarchy in a JTree of LocalNode objects: a hidden root with a null user
 * object holds the adapter's roots, and each node fetches its children only when expanded,
 * searched with loading, or reloaded. Elements are matched through isSame, either across nodes
 * already loaded (nodesForObject, getFirstNodeForObject) or along an adapter data path
 * (nodeForPath) that loads each level. Change notices reload, relabel or remove every loaded node
 * showing the object, and reloadNode rebuilds a subtree, then restores its expanded nodes and
 * selection. notifySelection silences selection events during programmatic changes.
 */
package ch.dunes.gui.viewer.tree;

import ch.dunes.gui.viewer.ViewerComparisonAdaptor;
import ch.dunes.gui.viewer.ViewerView;
import ch.dunes.util.Localizator;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeCellRenderer;

/**
 * Viewer view that shows a hierarchy as a tree. The ViewerViewTreeAdapter gives the roots (the
 * children of null), the children, title, icon and contextual menu of each object. Children are
 * asked for when a node is first expanded; the view's display filters hide objects. Two objects
 * are the same element when the comparison adaptor says so (1), or, when it cannot tell (0) or is
 * not set, when they are equal.
 */
public class ViewerViewTree extends ViewerView
{
	private ViewerViewTreeAdapter adapter;
	private ViewerComparisonAdaptor comparisonAdaptor;
	/**
	 * Renderers keyed by class; lookup walks the HashMap, so when an object is an instance of
	 * several keys, registration order does not fix which renderer is used.
	 */
	private Map<Class, TreeCellRenderer> renderers = new HashMap<Class, TreeCellRenderer>();

	private LocalNode rootNode;
	private DefaultTreeModel model;
	private JTree tree;
	private JScrollPane component;
	private Object lastSelected;
	private boolean notifySelection = true;

	/**
	 * A tree node that loads its children from the adapter the first time they are needed.
	 */
	public class LocalNode extends DefaultMutableTreeNode
	{
		private static final long serialVersionUID = 1L;
		private boolean loaded = false;

		public LocalNode(Object userObject)
		{
			super(userObject);
		}

		public boolean isLoaded()
		{
			return loaded;
		}

		public boolean isLeaf()
		{
			// The hidden root is never a leaf; other nodes ask the adapter, so a handle can show
			// before any children are loaded.
			if (this == rootNode)
				return false;
			return adapter.isLeaf(getUserObject());
		}

		/** Asks the adapter for the children again and replaces the current ones. */
		public void load()
		{
			// Old children are dropped, so a second call replaces rather than appends; the root
			// asks the adapter for the children of null.
			loaded = true;
			removeAllChildren();
			List children = adapter.getChildren(this == rootNode ? null : getUserObject());
			if (children != null)
			{
				for (Object child : children)
				{
					if (shouldDisplayObject(child))
						add(new LocalNode(child));
				}
			}
		}

		public String toString()
		{
			return this == rootNode ? "" : adapter.getTitle(getUserObject());
		}
	}

	public ViewerViewTree(String name, ViewerViewTreeAdapter adapter)
	{
		this(name, null, adapter);
	}

	public ViewerViewTree(String name, Localizator localizator, ViewerViewTreeAdapter adapter)
	{
		super(name, localizator);
		this.adapter = adapter;
		rootNode = new LocalNode(null);
		// With asksAllowsChildren false the model asks LocalNode.isLeaf, so the adapter decides
		// which nodes are leaves.
		model = new DefaultTreeModel(rootNode, false);
	}

	public ViewerViewTreeAdapter getAdapter()
	{
		return adapter;
	}

	public ViewerViewTreeAdapter getViewerViewTreeAdapter()
	{
		return adapter;
	}

	public void setViewerComparisonAdaptor(ViewerComparisonAdaptor adaptor)
	{
		this.comparisonAdaptor = adaptor;
	}

	public ViewerComparisonAdaptor getViewerComparisonAdaptor()
	{
		if (comparisonAdaptor == null)
		{
			// When none is set a fresh adaptor answering 0 is returned; isSame reads the field
			// directly and falls back to equals in that case.
			return new ViewerComparisonAdaptor() {
				public int isSameObject(Object a, Object b)
				{
					return 0;
				}
			};
		}
		return comparisonAdaptor;
	}

	/** Uses the given renderer for the nodes whose object is an instance of clazz. */
	public void setTreeCellRenderer(Class clazz, TreeCellRenderer renderer)
	{
		renderers.put(clazz, renderer);
	}

	protected boolean isSame(Object a, Object b)
	{
		if (a == b)
			return true;
		if (a == null || b == null)
			return false;
		if (comparisonAdaptor != null)
		{
			int r = comparisonAdaptor.isSameObject(a, b);
			if (r != 0)
				return r == 1;
		}
		return a.equals(b);
	}

	private JTree getTree()
	{
		if (tree == null)
		{
			// The root's children are loaded before the tree is made, so the first level shows at
			// once.
			if (!rootNode.isLoaded())
				rootNode.load();
			tree = new JTree(model);
			tree.setRootVisible(false);
			tree.setShowsRootHandles(true);
			tree.setCellRenderer(new LocalRenderer());
			tree.addTreeWillExpandListener(new TreeWillExpandListener() {
				public void treeWillExpand(TreeExpansionEvent event)
				{
					LocalNode node = (LocalNode) event.getPath().getLastPathComponent();
					if (!node.isLoaded())
					{
						// nodeStructureChanged lets the tree see the new children before it
						// expands; a node already loaded is not fetched again.
						node.load();
						model.nodeStructureChanged(node);
					}
				}

				public void treeWillCollapse(TreeExpansionEvent event)
				{
				}
			});
			tree.addTreeSelectionListener(new TreeSelectionListener() {
				public void valueChanged(TreeSelectionEvent e)
				{
					Object newOne = getSelectedObject();
					Object oldOne = lastSelected;
					lastSelected = newOne;
					if (notifySelection)
						fireSelectionChanged(oldOne, newOne);
				}
			});
			tree.addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent e)
				{
					popup(e);
				}

				public void mouseReleased(MouseEvent e)
				{
					popup(e);
				}

				public void mouseClicked(MouseEvent e)
				{
					if (e.getClickCount() == 2 && !e.isPopupTrigger())
					{
						Object obj = getSelectedObject();
						if (obj != null)
							fireDoubleClick(obj);
					}
				}

				private void popup(MouseEvent e)
				{
					if (!e.isPopupTrigger())
						return;
					TreePath path = tree.getPathForLocation(e.getX(), e.getY());
					// A popup outside any row keeps the current selection, so the menu is for
					// whatever was selected before.
					if (path != null)
						tree.setSelectionPath(path);
					JPopupMenu menu = adapter.getContextualMenu(getSelectedObject());
					if (menu != null)
						menu.show(tree, e.getX(), e.getY());
				}
			});
		}
		return tree;
	}

	public JComponent getComponent()
	{
		if (component == null)
		{
			component = new JScrollPane(getTree());
			component.setBorder(null);
		}
		return component;
	}

	public LocalNode getSelectedNode()
	{
		// Before the tree is built nothing is selected.
		if (tree == null)
			return null;
		TreePath path = tree.getSelectionPath();
		return path == null ? null : (LocalNode) path.getLastPathComponent();
	}

	public Object getSelectedObject()
	{
		LocalNode node = getSelectedNode();
		return node == null ? null : node.getUserObject();
	}

	/**
	 * Finds the first node, depth first, whose object is the same element as object. With
	 * loadNonLoaded the children of nodes not yet loaded are loaded on the way.
	 */
	public LocalNode getFirstNodeForObject(Object object, boolean loadNonLoaded)
	{
		if (object == null)
			return null;
		return findNode(rootNode, object, loadNonLoaded);
	}

	private LocalNode findNode(LocalNode node, Object object, boolean loadNonLoaded)
	{
		// The root's null object is never matched; a node not yet loaded is searched into only
		// with loadNonLoaded, and never when the adapter calls it a leaf.
		if (node != rootNode && isSame(node.getUserObject(), object))
			return node;
		if (!node.isLoaded())
		{
			if (!loadNonLoaded || node.isLeaf())
				return null;
			node.load();
			model.nodeStructureChanged(node);
		}
		for (int i = 0; i < node.getChildCount(); i++)
		{
			LocalNode found = findNode((LocalNode) node.getChildAt(i), object, loadNonLoaded);
			if (found != null)
				return found;
		}
		return null;
	}

	private List<LocalNode> nodesForObject(Object object)
	{
		List<LocalNode> result = new ArrayList<LocalNode>();
		// Walks loaded nodes only and collects every match, not just the first.
		Enumeration e = rootNode.depthFirstEnumeration();
		while (e.hasMoreElements())
		{
			LocalNode node = (LocalNode) e.nextElement();
			if (node != rootNode && isSame(node.getUserObject(), object))
				result.add(node);
		}
		return result;
	}

	/**
	 * Follows a data path from the roots, loading each level, and returns the node of its last
	 * object, or null when a step is not found.
	 */
	private LocalNode nodeForPath(ViewerViewTreePath path)
	{
		Object[] data = path.getDataPath();
		if (data == null)
			return null;
		LocalNode current = rootNode;
		// Entry 0 is skipped and matching starts among the root's children; for data [x, a, b] the
		// result is the node of b under the node of a, or null if either is missing.
		for (int i = 1; i < data.length; i++)
		{
			if (!current.isLoaded())
			{
				current.load();
				model.nodeStructureChanged(current);
			}
			LocalNode next = null;
			for (int c = 0; c < current.getChildCount() && next == null; c++)
			{
				LocalNode child = (LocalNode) current.getChildAt(c);
				if (isSame(child.getUserObject(), data[i]))
					next = child;
			}
			if (next == null)
				return null;
			current = next;
		}
		// A path of a single entry leaves current at the root, which is never returned.
		return current == rootNode ? null : current;
	}

	public boolean setSelectedObject(Object obj, boolean notify)
	{
		getTree();
		LocalNode node = null;
		if (obj instanceof ViewerViewTreePath)
		{
			node = nodeForPath((ViewerViewTreePath) obj);
		}
		else if (obj != null)
		{
			// Loaded nodes are searched first without loading; only when the object is not found
			// does the adapter's data path load levels to reach it.
			node = getFirstNodeForObject(obj, false);
			if (node == null)
			{
				ViewerViewTreePath path = adapter.dataPathForObject(obj);
				if (path != null)
					node = nodeForPath(path);
			}
		}
		boolean old = notifySelection;
		notifySelection = notify;
		try
		{
			if (node == null)
			{
				tree.clearSelection();
				return false;
			}
			// scrollPathToVisible also expands the node's parents.
			TreePath tp = new TreePath(node.getPath());
			tree.setSelectionPath(tp);
			tree.scrollPathToVisible(tp);
			return true;
		}
		finally
		{
			notifySelection = old;
		}
	}

	public void activated()
	{
		getTree();
	}

	public Collection<Action> getActions()
	{
		return new ArrayList<Action>();
	}

	/** Reloads the children of every node showing obj, keeping the expanded state. */
	public void didModifyObject(Object obj)
	{
		for (LocalNode node : nodesForObject(obj))
			reloadNode(node);
	}

	public void didUpdateObject(Object obj)
	{
		for (LocalNode node : nodesForObject(obj))
		{
			// A null obj keeps the node's object; otherwise the node takes the newly given copy.
			node.setUserObject(replacement(node.getUserObject(), obj));
			model.nodeChanged(node);
		}
	}

	private Object replacement(Object old, Object obj)
	{
		return obj != null ? obj : old;
	}

	/** Puts obj in place of the objects of every node that shows the same element. */
	public void replaceDataObject(Object obj)
	{
		if (obj == null)
			return;
		for (LocalNode node : nodesForObject(obj))
		{
			node.setUserObject(obj);
			model.nodeChanged(node);
		}
	}

	public void didDeleteObject(Object obj)
	{
		for (LocalNode node : nodesForObject(obj))
		{
			// Nodes already detached from a parent are skipped.
			if (node.getParent() != null)
				model.removeNodeFromParent(node);
		}
	}

	public void insertObjectInSelection(Object obj, boolean selectIt)
	{
		LocalNode parent = getSelectedNode();
		if (parent == null)
			parent = rootNode;
		// An unloaded parent is only repainted, so the new object appears once its children are
		// first fetched from the adapter; a loaded parent gets a node appended at the end.
		if (!parent.isLoaded())
			reloadNode(parent);
		else if (shouldDisplayObject(obj))
			model.insertNodeInto(new LocalNode(obj), parent, parent.getChildCount());
		if (selectIt)
			setSelectedObject(obj, true);
	}

	public void refreshSelection()
	{
		LocalNode node = getSelectedNode();
		if (node != null)
			reloadNode(node);
	}

	public void deleteSelection()
	{
		LocalNode node = getSelectedNode();
		if (node != null && node.getParent() != null)
			model.removeNodeFromParent(node);
	}

	public void invalidateAll()
	{
		Object selected = getSelectedObject();
		reloadNode(rootNode);
		// The selection is put back silently; reloadNode already tries this, and here
		// setSelectedObject can also use the adapter's data path.
		if (selected != null && tree != null)
			setSelectedObject(selected, false);
	}

	public void invalidateSelection()
	{
		refreshSelection();
	}

	private void reloadNode(LocalNode node)
	{
		// A node never loaded has no children to rebuild, so it is only repainted.
		if (node != rootNode && !node.isLoaded())
		{
			model.nodeChanged(node);
			return;
		}
		List<Object> expanded = new ArrayList<Object>();
		if (tree != null)
		{
			List<TreePath> paths = new ArrayList<TreePath>();
			Enumeration<TreePath> e = tree.getExpandedDescendants(new TreePath(node.getPath()));
			while (e != null && e.hasMoreElements())
				paths.add(e.nextElement());
			// Sorted shallowest first so each parent is expanded, and its children loaded through
			// the expansion listener, before findNode looks for deeper nodes without loading.
			Collections.sort(paths, new Comparator<TreePath>() {
				public int compare(TreePath a, TreePath b)
				{
					return a.getPathCount() - b.getPathCount();
				}
			});
			for (TreePath p : paths)
				expanded.add(((LocalNode) p.getLastPathComponent()).getUserObject());
		}
		Object selected = getSelectedObject();
		boolean old = notifySelection;
		notifySelection = false;
		try
		{
			node.load();
			model.nodeStructureChanged(node);
			if (tree != null)
			{
				for (Object o : expanded)
				{
					// A null object maps to the root, which the next test skips.
					LocalNode n = o == null ? rootNode : findNode(node, o, false);
					if (n != null && n != rootNode)
						tree.expandPath(new TreePath(n.getPath()));
				}
				if (selected != null)
				{
					// The former selection is looked up by element across the whole tree, not only
					// under the reloaded node.
					LocalNode n = getFirstNodeForObject(selected, false);
					if (n != null)
						tree.setSelectionPath(new TreePath(n.getPath()));
				}
			}
		}
		finally
		{
			notifySelection = old;
		}
	}

	public JComponent[] getViewMenuItems()
	{
		return adapter.getViewerMenuItems();
	}

	public JComponent getViewToolBar()
	{
		return adapter.getViewerToolBar();
	}

	/**
	 * Shows the adapter's title and icon, or the renderer registered for the object's class.
	 */
	private class LocalRenderer extends DefaultTreeCellRenderer
	{
		private static final long serialVersionUID = 1L;

		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
				boolean leaf, int row, boolean hasFocus)
		{
			Object obj = value instanceof LocalNode ? ((LocalNode) value).getUserObject() : value;
			if (obj != null)
			{
				for (Map.Entry<Class, TreeCellRenderer> entry : renderers.entrySet())
				{
					// A registered renderer receives the user object, not the node.
					if (entry.getKey().isInstance(obj))
						return entry.getValue().getTreeCellRendererComponent(tree, obj, sel, expanded, leaf, row, hasFocus);
				}
			}
			// The default rendering shows the node's toString, which is the adapter's title; the
			// adapter's icon then replaces the default icon.
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			if (obj != null)
			{
				setIcon(adapter.getIcon(obj));
			}
			return this;
		}
	}
}
