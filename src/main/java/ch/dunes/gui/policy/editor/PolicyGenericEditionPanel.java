package ch.dunes.gui.policy.editor;

import ch.dunes.model.dunes.PolicyEventDescriptor;
import ch.dunes.model.dunes.PolicyGeneric;
import ch.dunes.model.dunes.PolicyItem;
import ch.dunes.model.dunes.PolicyItemObject;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Edits a policy or a policy template: a tree of the policy, its trigger events, its items and
 * their events on the left, and on the right the {@link EditorComponent} of the selected element,
 * taken from the {@link EditorComponentFactory}. What the panel cannot do itself (create an item,
 * reset an item's object, show an object) it asks its {@link EditionPanelDelegate}.
 */
public class PolicyGenericEditionPanel extends JPanel implements TreeSelectionListener {

	private static final String CONTENT = "content";
	private static final String OBFUSCATED = "obfuscated";

	private final EditorComponentFactory editorFactory = EditorComponentFactory.getDefault();

	private EditionPanelDelegate delegate;
	private PolicyGeneric policyGeneric;
	private boolean editable;

	private final CardLayout cards = new CardLayout();
	private final JLabel obfuscatedLabel = new JLabel("", SwingConstants.CENTER);
	private final JPanel editorPanel = new JPanel(new BorderLayout());
	private final JTree tree;
	private DefaultTreeModel treeModel;
	private EditorComponent currentEditor;
	private EditorTreeNode currentNode;

	public PolicyGenericEditionPanel() {
		setLayout(cards);
		treeModel = createTreeModel();
		tree = new JTree(treeModel) {
			public String convertValueToText(Object value, boolean selected, boolean expanded, boolean leaf,
					int row, boolean hasFocus) {
				if (value instanceof EditorTreeNode && ((EditorTreeNode) value).getUserObject() != null) {
					String title = getEditorForNode((EditorTreeNode) value).getTreeTitle();
					restoreCurrentEditorNode();
					return title;
				}
				return super.convertValueToText(value, selected, expanded, leaf, row, hasFocus);
			}

			public boolean isPathEditable(TreePath path) {
				if (!super.isPathEditable(path)) {
					return false;
				}
				boolean result = getEditorForNode((EditorTreeNode) path.getLastPathComponent()).isTreeCellEditable();
				restoreCurrentEditorNode();
				return result;
			}
		};
		tree.setCellRenderer(new TreeNodeRenderer());
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.addTreeSelectionListener(this);
		tree.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				showPopup(e);
			}

			public void mouseReleased(MouseEvent e) {
				showPopup(e);
			}
		});

		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), editorPanel);
		split.setDividerLocation(200);
		split.setBorder(null);
		add(split, CONTENT);
		add(obfuscatedLabel, OBFUSCATED);
	}

	private DefaultTreeModel createTreeModel() {
		return new DefaultTreeModel(null) {
			/**
			 * A title typed in the tree goes to the element through its editor.
			 */
			public void valueForPathChanged(TreePath path, Object newValue) {
				EditorTreeNode node = (EditorTreeNode) path.getLastPathComponent();
				getEditorForNode(node).setTreeTitle(String.valueOf(newValue));
				restoreCurrentEditorNode();
				nodeChanged(node);
			}
		};
	}

	/**
	 * The editor of the node's element, pointed at the node.
	 */
	private EditorComponent getEditorForNode(EditorTreeNode node) {
		EditorComponent ec = editorFactory.getEditorForObject(node.getUserObject());
		ec.setEditedTreeNode(node);
		return ec;
	}

	/**
	 * Points the editor being shown back at the node it edits.
	 */
	private void restoreCurrentEditorNode() {
		if (currentEditor != null && currentNode != null && currentEditor.getEditedTreeNode() != currentNode) {
			currentEditor.setEditedTreeNode(currentNode);
		}
	}

	public EditionPanelDelegate getDelegate() {
		return delegate;
	}

	public void setDelegate(EditionPanelDelegate delegate) {
		this.delegate = delegate;
	}

	public PolicyGeneric getPolicyGeneric() {
		return policyGeneric;
	}

	/**
	 * Shows the policy: its events and its items with their events, the policy selected.
	 */
	public void setPolicyGeneric(PolicyGeneric policy) {
		showEditor(null);
		policyGeneric = policy;
		treeModel = createTreeModel();
		if (policy != null) {
			EditorTreeNode root = new EditorTreeNode(treeModel, policy);
			treeModel.setRoot(root);
			for (Iterator iter = policy.getEvents().iterator(); iter.hasNext();) {
				root.add(new EditorTreeNode(treeModel, iter.next()));
			}
			for (PolicyItem item : policy.getPolicyItems()) {
				EditorTreeNode itemNode = new EditorTreeNode(treeModel, item);
				root.add(itemNode);
				for (PolicyEventDescriptor event : item.getEvents()) {
					itemNode.add(new EditorTreeNode(treeModel, event));
				}
			}
		}
		tree.setModel(treeModel);
		for (int i = 0; i < tree.getRowCount(); i++) {
			tree.expandRow(i);
		}
		if (policy != null) {
			tree.setSelectionRow(0);
		}
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean flag) {
		editable = flag;
		tree.setEditable(flag);
		if (currentEditor != null) {
			currentEditor.setEditable(flag);
		}
	}

	/**
	 * A non-null text hides the policy and shows the text instead.
	 */
	public void setObfuscatedText(String text) {
		obfuscatedLabel.setText(text == null ? "" : text);
		cards.show(this, text == null ? CONTENT : OBFUSCATED);
	}

	/**
	 * Writes the fields of the element being edited back into it.
	 */
	public void saveEdition() {
		if (currentEditor != null) {
			currentEditor.saveObject();
		}
	}

	public void selectElement(EditorTreeNode node) {
		TreePath path = node.pathToRoot();
		tree.setSelectionPath(path);
		tree.scrollPathToVisible(path);
	}

	/**
	 * Selects the node of the element, when the tree has one.
	 */
	public void selectObjectInTree(Object element) {
		Object root = treeModel.getRoot();
		if (root instanceof EditorTreeNode) {
			for (Enumeration e = ((EditorTreeNode) root).depthFirstEnumeration(); e.hasMoreElements();) {
				EditorTreeNode node = (EditorTreeNode) e.nextElement();
				if (node.getUserObject() == element) {
					selectElement(node);
					return;
				}
			}
		}
	}

	public EditorTreeNode getSelectedNode() {
		TreePath path = tree.getSelectionPath();
		return path == null ? null : (EditorTreeNode) path.getLastPathComponent();
	}

	public EditorComponent getCurrentEditor() {
		return currentEditor;
	}

	public void valueChanged(TreeSelectionEvent e) {
		showEditor(getSelectedNode());
	}

	/**
	 * Saves the element being edited, then shows the editor of the node's element.
	 */
	private void showEditor(EditorTreeNode node) {
		saveEdition();
		editorPanel.removeAll();
		currentEditor = null;
		currentNode = node;
		if (node != null) {
			currentEditor = getEditorForNode(node);
			currentEditor.setEditionPanel(this);
			currentEditor.setEditable(editable);
			currentEditor.updateField();
			editorPanel.add(currentEditor, BorderLayout.CENTER);
		}
		editorPanel.revalidate();
		editorPanel.repaint();
	}

	private void showPopup(MouseEvent e) {
		if (!e.isPopupTrigger()) {
			return;
		}
		TreePath path = tree.getPathForLocation(e.getX(), e.getY());
		if (path != null) {
			tree.setSelectionPath(path);
		}
		if (currentEditor != null && currentEditor.getPopupMenu() != null) {
			JPopupMenu menu = currentEditor.getPopupMenu();
			if (menu.getComponentCount() > 0) {
				menu.show(tree, e.getX(), e.getY());
			}
		}
	}

	// ------------------------------------------------------------------ delegate

	public PolicyItem askDelegateToCreatePolicyItem(String sudgestedTag) {
		if (delegate != null) {
			return delegate.createPolicyItem(this, policyGeneric, sudgestedTag);
		}
		return null;
	}

	/**
	 * Asks the delegate to choose the object of the item again; the tree shows the new title.
	 */
	public Object askDelegateToResetPolicyItem(PolicyItemObject item) {
		Object result = null;
		if (delegate != null) {
			result = delegate.resetPolicyItem(this, item);
		}
		EditorTreeNode node = getSelectedNode();
		if (node != null) {
			treeModel.nodeChanged(node);
		}
		return result;
	}

	public void askDelegateToNavigate(Object element) {
		if (delegate != null) {
			delegate.navigateElement(element);
		}
	}
}
