/*
 * Holds the selected DebugLocation as the state that all other parts read.
 * setSelectedDebugLocation stores it, relabels it and rebuilds the variable tree from the
 * top-level entries. Every server call (a stepping action, a tree expansion, the eval field) reads
 * the factory from the DebuggerAdaptor and the location's id at the moment of the call. Each of
 * these calls does nothing when either one is null and hands exceptions to the adaptor's
 * errorHandler. The tree loads lazily, fetching a node's children only when the node is first
 * expanded.
 */
package ch.dunes.gui.debugger;

import ch.dunes.model.IVSOFactory;
import ch.dunes.model.debugger.DebugLocation;
import ch.dunes.model.debugger.IDebuggerFactory;
import ch.dunes.model.debugger.ScriptSlotEntry;
import ch.dunes.model.type.TypeConverter;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * Shows where a suspended workflow token stands in the debugger: the object, element and line, the
 * variables of that location as a tree (opened level by level through the debugger factory), the
 * stepping commands (next line, next element, step into, step return, resume) and a field that
 * evaluates a script in the location's scope.
 */
public class DebugLocationPane extends DebuggerComponent {
	private static final long serialVersionUID = 1L;

	private DebugLocation location;
	private JLabel locationLabel;
	private DefaultMutableTreeNode root;
	private DefaultTreeModel model;
	private JTextArea evalResult;

	public DebugLocationPane(DebuggerAdaptor adaptor) {
		// The adaptor is stored first; the actions and listeners that initialize builds look it up
		// each time they fire.
		setDebuggerPane(adaptor);
		initialize();
	}

	protected void initialize() {
		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
		toolBar.setOpaque(false);
		// Each StepAction supplies only its factory call; the null checks and the error handling
		// are shared in actionPerformed.
		toolBar.add(new StepAction("Next line") {
			void step(IDebuggerFactory f, String id) throws Exception { f.goNextLine(id); }
		});
		toolBar.add(new StepAction("Next element") {
			void step(IDebuggerFactory f, String id) throws Exception { f.goNextElement(id); }
		});
		toolBar.add(new StepAction("Step into") {
			void step(IDebuggerFactory f, String id) throws Exception { f.stepInto(id); }
		});
		toolBar.add(new StepAction("Step return") {
			void step(IDebuggerFactory f, String id) throws Exception { f.stepReturn(id); }
		});
		toolBar.add(new StepAction("Resume") {
			void step(IDebuggerFactory f, String id) throws Exception { f.resume(id); }
		});
		locationLabel = new JLabel(" ");
		locationLabel.setBorder(new EmptyBorder(2, 6, 2, 6));
		JToolBar north = toolBar;
		// The label is added after the five buttons, so it sits at the end of the same toolbar.
		north.add(locationLabel);
		add(north, BorderLayout.NORTH);

		root = new DefaultMutableTreeNode();
		// With asksAllowsChildren true, the tree judges leaves by each node's allowsChildren flag,
		// so a non-leaf entry shows an expand handle before its children are loaded.
		model = new DefaultTreeModel(root, true);
		JTree tree = new JTree(model);
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		tree.addTreeWillExpandListener(new TreeWillExpandListener() {
			public void treeWillExpand(TreeExpansionEvent event) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) event.getPath().getLastPathComponent();
				// The node is only filled while it is empty, so expanding it again does not
				// duplicate children; an entry that yields no children is asked again on each
				// expansion.
				if (node.getChildCount() == 0) {
					fill(node, (ScriptSlotEntry) node.getUserObject());
				}
			}

			public void treeWillCollapse(TreeExpansionEvent event) {
			}
		});

		final JTextField evalField = new JTextField();
		evalResult = new JTextArea(3, 20);
		evalResult.setEditable(false);
		evalField.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				IDebuggerFactory f = getDebuggerPane().getDebuggerFactory();
				if (f == null || location == null) {
					return;
				}
				try {
					// The result replaces the previous one; on an exception the old text stays.
					evalResult.setText(f.evalScript(location.getId(), evalField.getText()));
				} catch (Exception ex) {
					getDebuggerPane().errorHandler(ex);
				}
			}
		});
		javax.swing.JPanel evalPanel = new javax.swing.JPanel(new BorderLayout());
		evalPanel.add(evalField, BorderLayout.NORTH);
		evalPanel.add(new JScrollPane(evalResult), BorderLayout.CENTER);
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(tree), evalPanel);
		// The tree gets 80% of any extra height.
		split.setResizeWeight(0.8);
		add(split, BorderLayout.CENTER);
	}

	public void setSelectedDebugLocation(DebugLocation location) {
		this.location = location;
		if (location == null) {
			locationLabel.setText(" ");
		} else {
			// named as the locations list names it: the located object, then its element if any
			Object located = location.getObject((IVSOFactory) getDebuggerPane().getDebuggerFactory());
			locationLabel.setText(TypeConverter.getSharedConverter().toDisplayValue(located)
					+ (location.getElementName() != null ? " - " + location.getElementName() : "")
					+ (location.getLineNumber() > -1 ? " : " + location.getLineNumber() : ""));
		}
		// a refresh measures the toolbar while it is already invalid, so setText's revalidate stops
		// short of it and its layout keeps the old text's width: invalidate it too
		locationLabel.getParent().invalidate();
		// The tree is rebuilt after the new location is stored, because getChildrenEntries reads
		// it.
		reload();
	}

	public DebugLocation getSelectedDebugLocation() {
		return location;
	}

	public void startup() {
		reload();
	}

	private void reload() {
		// removeAllChildren fires no events, so the model.reload below is what makes the view drop
		// the old rows.
		root.removeAllChildren();
		fill(root, null);
		model.reload();
	}

	private void fill(DefaultMutableTreeNode node, ScriptSlotEntry entry) {
		// A null list (no factory, no location, or a reported error) leaves the node empty.
		List<ScriptSlotEntry> children = getChildrenEntries(entry);
		if (children != null) {
			for (ScriptSlotEntry child : children) {
				// Children are appended in the order the factory returns them, and insertNodeInto
				// fires the insert events; entries that are not leaves may hold children.
				model.insertNodeInto(new DefaultMutableTreeNode(child, !child.isLeaf()), node, node.getChildCount());
			}
		}
	}

	public List<ScriptSlotEntry> getChildrenEntries(ScriptSlotEntry fatherEntry) {
		IDebuggerFactory f = getDebuggerPane().getDebuggerFactory();
		if (f == null || location == null) {
			return null;
		}
		try {
			// A null father asks for the top-level entries of the location.
			return f.getScriptSlotEntries(location.getId(), fatherEntry == null ? null : fatherEntry.getId());
		} catch (Exception e) {
			getDebuggerPane().errorHandler(e);
			return null;
		}
	}

	private abstract class StepAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		StepAction(String name) {
			super(name);
		}

		abstract void step(IDebuggerFactory factory, String locationId) throws Exception;

		public void actionPerformed(ActionEvent e) {
			IDebuggerFactory f = getDebuggerPane().getDebuggerFactory();
			if (f == null || location == null) {
				return;
			}
			try {
				step(f, location.getId());
			} catch (Exception ex) {
				getDebuggerPane().errorHandler(ex);
			}
		}
	}
}
