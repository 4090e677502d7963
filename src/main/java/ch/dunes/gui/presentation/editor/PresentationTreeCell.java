/*
 * Draws the nodes of a presentation tree and, when built as an editor, edits their titles in place
 * through a text field. Rendering and editing both take their text from getText and their icons
 * from getIcon, so a null title or value shows as an empty label. isCellEditable decides first
 * whether an edit may start. getTreeCellEditorComponent then hands the title string, not the node,
 * to the field.
 */
package ch.dunes.gui.presentation.editor;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.model.presentation.Presentation;
import ch.dunes.model.presentation.PresentationElement;
import ch.dunes.model.presentation.PresentationGroup;
import ch.dunes.model.presentation.PresentationStep;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeCellRenderer;

/**
 * Renderer, or with editor true in-place editor, of the presentation tree: each element shows the
 * icon of its kind (presentation, step, group, input) and its title. Only the titles of steps and
 * groups can be edited, by a double click.
 */
public class PresentationTreeCell extends DefaultCellEditor implements TreeCellRenderer, TreeCellEditor {

	private static Icon presentationIcon = UIUtils.getIconImage(PresentationTreeCell.class, VCOIcons.WORKFLOWS.PRESENTATION.PRESENTATION);
	private static Icon stepIcon = UIUtils.getIconImage(PresentationTreeCell.class, VCOIcons.WORKFLOWS.PRESENTATION.STEP);
	private static Icon groupIcon = UIUtils.getIconImage(PresentationTreeCell.class, VCOIcons.WORKFLOWS.PRESENTATION.DISPLAYGROUP);
	private static Icon parameterIcon = UIUtils.getIconImage(PresentationTreeCell.class, VCOIcons.WORKFLOWS.INPUTPARAMETER);

	private final boolean editor;
	private final DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();

	public PresentationTreeCell(boolean editor) {
		// The editor component is a text field, so the value the tree gets back after an edit is
		// the typed string.
		super(new JTextField());
		this.editor = editor;
		setClickCountToStart(2);
	}

	public boolean isEditor() {
		return editor;
	}

	/**
	 * Presentation is tested first, so it gets its own icon even if it would also match a later
	 * test; anything else, null included, gets the input icon.
	 */
	static Icon getIcon(Object value) {
		if (value instanceof Presentation) {
			return presentationIcon;
		}
		if (value instanceof PresentationStep) {
			return stepIcon;
		}
		if (value instanceof PresentationGroup) {
			return groupIcon;
		}
		return parameterIcon;
	}

	static String getText(Object value) {
		if (value instanceof PresentationElement) {
			String title = ((PresentationElement) value).getTitle();
			return title == null ? "" : title;
		}
		return value == null ? "" : value.toString();
	}

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
			boolean leaf, int row, boolean hasFocus) {
		renderer.getTreeCellRendererComponent(tree, getText(value), selected, expanded, leaf, row, hasFocus);
		// Set after the delegate call, which picks its own leaf or folder icon, so this icon
		// replaces that one.
		renderer.setIcon(getIcon(value));
		return renderer;
	}

	public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected, boolean expanded,
			boolean leaf, int row) {
		((JTextField) getComponent()).setEditable(value instanceof PresentationGroup && !(value instanceof Presentation));
		return super.getTreeCellEditorComponent(tree, getText(value), isSelected, expanded, leaf, row);
	}

	/**
	 * Only an editor cell edits, and only steps and groups, the elements with their own title.
	 */
	public boolean isCellEditable(EventObject anEvent) {
		if (!editor) {
			return false;
		}
		if (anEvent instanceof MouseEvent) {
			MouseEvent e = (MouseEvent) anEvent;
			// The node under the pointer decides, not the current selection.
			JTree tree = (JTree) e.getSource();
			javax.swing.tree.TreePath path = tree.getPathForLocation(e.getX(), e.getY());
			if (path == null || !(path.getLastPathComponent() instanceof PresentationGroup)
					|| path.getLastPathComponent() instanceof Presentation) {
				return false;
			}
		}
		// Non-mouse requests skip the node test; for mouse events the superclass still requires
		// the double click set in the constructor.
		return super.isCellEditable(anEvent);
	}
}
