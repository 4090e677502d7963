/*
 * The tree's model switches between the books model given to setPagesModel and temporary models
 * wrapping search results, while pagesModel keeps the books. Tree selection drives showPage, and
 * links go back through the tree: selectUrl restores the books model and selects the page's path,
 * which shows the page through the selection listener. Until a model is set, search and selectUrl
 * do nothing.
 */
package ch.dunes.gui.help;

import java.awt.BorderLayout;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.text.Document;
import javax.swing.tree.TreePath;

/**
 * Help browser: the tree of help pages on the left, the selected page on the right, and a search
 * field above. A search shows its results as a tree of result pages, whose selection highlights
 * the hits; an empty search goes back to the help books. Following a link selects the page it
 * points to.
 */
public class DunesHelpPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private PagesModel pagesModel;
	private JTree tree;
	private JEditorPane displayPane;
	private JTextField searchField;

	public DunesHelpPanel() {
		super(new BorderLayout());
		tree = new JTree();
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		// The tree stays empty until setPagesModel gives it a model.
		tree.setModel(null);
		tree.setCellRenderer(new javax.swing.tree.DefaultTreeCellRenderer() {
			private static final long serialVersionUID = 1L;

			public java.awt.Component getTreeCellRendererComponent(JTree t, Object value, boolean sel,
					boolean expanded, boolean leaf, int row, boolean hasFocus) {
				super.getTreeCellRendererComponent(t, value, sel, expanded, leaf, row, hasFocus);
				// HelpPage nodes show their title; other nodes keep the default text.
				if (value instanceof HelpPage) {
					setText(((HelpPage) value).getTitle());
				}
				return this;
			}
		});
		tree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				TreePath path = e.getNewLeadSelectionPath();
				// A cleared selection or a node that is not a HelpPage leaves the shown page
				// unchanged.
				if (path != null && path.getLastPathComponent() instanceof HelpPage) {
					showPage((HelpPage) path.getLastPathComponent());
				}
			}
		});
		displayPane = HelpPageHelper.createHtmlEditor();
		displayPane.addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent e) {
				// Only clicked links with a URL are followed; hover events are ignored.
				if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null) {
					selectUrl(e.getURL());
				}
			}
		});
		searchField = new JTextField();
		searchField.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				search(searchField.getText());
			}
		});
		JPanel left = new JPanel(new BorderLayout());
		left.add(searchField, BorderLayout.NORTH);
		left.add(new JScrollPane(tree), BorderLayout.CENTER);
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, new JScrollPane(displayPane));
		split.setDividerLocation(200);
		add(split, BorderLayout.CENTER);
	}

	public void setPagesModel(PagesModel model) {
		this.pagesModel = model;
		tree.setModel(model);
	}

	public PagesModel getPagesModel() {
		return pagesModel;
	}

	protected void showPage(HelpPage page) {
		Document doc = page.getDocument();
		// A page without a document leaves the previous document in place, yet the highlights are
		// still cleared and its own are applied.
		if (doc != null) {
			displayPane.setDocument(doc);
		}
		// Hits of the previous page are cleared before the new page adds its own.
		displayPane.getHighlighter().removeAllHighlights();
		page.highlight(displayPane);
	}

	protected void selectUrl(URL url) {
		if (pagesModel == null) {
			return;
		}
		// After a search the tree shows results, so the books model is put back before a path from
		// it is selected.
		if (tree.getModel() != pagesModel) {
			tree.setModel(pagesModel);
		}
		Object[] path = pagesModel.findPageWithUrl(url);
		// A URL with no matching page leaves the selection as it is.
		if (path != null) {
			TreePath tp = new TreePath(path);
			tree.setSelectionPath(tp);
			tree.scrollPathToVisible(tp);
		}
	}

	protected void search(String text) {
		if (pagesModel == null) {
			return;
		}
		// Blank or whitespace-only text returns to the help books.
		if (text == null || text.trim().length() == 0) {
			tree.setModel(pagesModel);
			return;
		}
		RootPage results = HelpPageSearchHelper.findInPages(pagesModel, text.trim(), false, false);
		tree.setModel(new PagesModel(results));
		// getRowCount is read on every pass, so rows revealed by expanding row i are expanded too,
		// and the whole result tree opens.
		for (int i = 0; i < tree.getRowCount(); i++) {
			tree.expandRow(i);
		}
	}
}
