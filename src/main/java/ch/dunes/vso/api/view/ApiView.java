/*
 * Tree browser of the scripting API. The tree model is built from the default ApiDatasource
 * through DatasourceHelper, and the view registers as that datasource's listener so the model is
 * rebuilt when it changes. With a description pane, each selection change renders the selected
 * description beside the tree. A double click on a node holding a BrowsableDescription goes to the
 * delegate, if one is set.
 */
package ch.dunes.vso.api.view;

import ch.dunes.gui.help.HelpPageHelper;
import ch.dunes.scripting.api.BrowsableDescription;
import ch.dunes.scripting.api.EnumerationDescription;
import ch.dunes.scripting.api.ObjectDescription;
import ch.dunes.scripting.api.SDKModule;
import ch.dunes.vso.api.html.ScriptApiHelpPage;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Browser of the scripting API: a tree of the default datasource's modules, types, objects and
 * their members, with the help page of the selected description beside it. A double click is
 * handed to the delegate.
 */
public class ApiView extends JPanel implements ViewDatasourceListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Set once from the default datasource. It is both the source of every tree model and the
	 * object this view listens to.
	 */
	private final ViewDatasource datasource;

	private JTree tree;

	/**
	 * Null when the view is built without a description; showDescription returns at once in that
	 * case.
	 */
	private JEditorPane descriptionPane;

	/**
	 * Null without a description, which turns setOrientation into a no-op.
	 */
	private JSplitPane split;

	/**
	 * May be null; double clicks are then ignored.
	 */
	private ApiViewDelegate delegate;

	/**
	 * @param showDescription true shows the help page of the selection beside the tree.
	 */
	public ApiView(boolean showDescription) {
		super(new BorderLayout());
		datasource = ApiDatasource.getDefaultApiDatasource();
		// Built the same way as in datasourceChanged, so a rebuilt tree has the same shape as the
		// first one.
		tree = new JTree(new DefaultTreeModel(DatasourceHelper.getRootTreeNodeForObjects(datasource, null)));
		// The root is hidden and root handles are shown, so its children appear as top-level,
		// expandable entries.
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		tree.setCellRenderer(new BrowsableTreeNode());
		tree.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// The description comes from the tree's current selection, not from the click
				// point. A node whose user object is not a BrowsableDescription reaches no
				// delegate.
				if (e.getClickCount() == 2 && delegate != null) {
					BrowsableDescription desc = getSelectedDescription();
					if (desc != null)
						delegate.doubleClick(ApiView.this, desc);
				}
			}
		});
		JScrollPane treeScroll = new JScrollPane(tree);
		if (showDescription) {
			descriptionPane = HelpPageHelper.createHtmlEditor();
			// Registered only when there is a pane to render into.
			tree.addTreeSelectionListener(new TreeSelectionListener() {
				public void valueChanged(TreeSelectionEvent e) {
					showDescription(getSelectedDescription());
				}
			});
			split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, treeScroll, new JScrollPane(descriptionPane));
			split.setDividerSize(8);
			// A weight of 0.5 gives tree and description equal shares of any extra space.
			split.setResizeWeight(0.5);
			split.setBorder(null);
			add(split, BorderLayout.CENTER);
		} else {
			add(treeScroll, BorderLayout.CENTER);
		}
		// Registered last, once the tree exists, because datasourceChanged replaces the tree's
		// model.
		datasource.addApiDatasourceListener(this);
	}

	/**
	 * Sets the split orientation (JSplitPane.VERTICAL_SPLIT or HORIZONTAL_SPLIT) of the tree and
	 * the description; no effect without a description.
	 */
	public void setOrientation(int orientation) {
		if (split != null)
			split.setOrientation(orientation);
	}

	public ApiViewDelegate getDelegate() {
		return delegate;
	}

	public void setDelegate(ApiViewDelegate delegate) {
		this.delegate = delegate;
	}

	public BrowsableDescription getSelectedDescription() {
		TreePath path = tree.getSelectionPath();
		if (path == null)
			return null;
		// Assumes each node of the model is a DefaultMutableTreeNode. A user object of any other
		// type gives null.
		Object obj = ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
		return (obj instanceof BrowsableDescription) ? (BrowsableDescription) obj : null;
	}

	/**
	 * Selects and shows the first node that holds the element.
	 */
	public void selectElement(Object element) {
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
		// depthFirstEnumeration visits children before their parent, so "first" means first in
		// that post-order. Nodes are matched by identity (==), not equals, and when nothing
		// matches the selection is left as it was.
		for (Enumeration e = root.depthFirstEnumeration(); e.hasMoreElements();) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
			if (node.getUserObject() == element) {
				TreePath path = new TreePath(node.getPath());
				tree.setSelectionPath(path);
				tree.scrollPathToVisible(path);
				return;
			}
		}
	}

	protected void showDescription(BrowsableDescription desc) {
		if (descriptionPane == null)
			return;
		// Objects, enumerations and SDK modules get a full generated help page. Any other
		// description gets its display name as a heading and its text inserted as HTML. Null
		// clears the pane.
		if (desc instanceof ObjectDescription) {
			descriptionPane.setDocument(new ScriptApiHelpPage((ObjectDescription) desc).getDocument());
		} else if (desc instanceof EnumerationDescription) {
			descriptionPane.setDocument(new ScriptApiHelpPage((EnumerationDescription) desc).getDocument());
		} else if (desc instanceof SDKModule) {
			descriptionPane.setDocument(new ScriptApiHelpPage((SDKModule) desc).getDocument());
		} else if (desc != null) {
			descriptionPane.setText("<html><body><h2>" + desc.getDisplayName() + "</h2>"
					+ (desc.getDescrption() != null ? desc.getDescrption() : "") + "</body></html>");
		} else {
			descriptionPane.setText("");
		}
		// Moving the caret to 0 scrolls the newly shown page back to its top.
		descriptionPane.setCaretPosition(0);
	}

	/**
	 * Rebuilds the tree from the datasource on the event thread.
	 */
	public void datasourceChanged(ViewDatasource source) {
		// The model is swapped on the event thread. Replacing a JTree's model drops its current
		// selection and expanded nodes.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				tree.setModel(new DefaultTreeModel(DatasourceHelper.getRootTreeNodeForObjects(datasource, null)));
			}
		});
	}
}
