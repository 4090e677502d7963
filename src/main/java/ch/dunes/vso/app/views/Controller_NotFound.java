/*
 * Shows a read-only placeholder view for a data object that could not be found. initialize builds
 * a transparent scroll pane around a hypertext area. updateFields then fills that area with the
 * missing element's original type in bold, or clears it when there is no data object. initialize
 * must run before updateFields, because it creates the text area. Editing, saving, locking,
 * selection, toolbar and menus do nothing, or return null or false.
 */
package ch.dunes.vso.app.views;

import ch.dunes.gui.HyperTextArea;
import ch.dunes.gui.viewer.VetoableEditionException;
import ch.dunes.gui.viewer.ViewerControllerContext;
import ch.dunes.gui.viewer.defaults.DefaultViewerController;
import ch.dunes.model.type.NotFoundObject;

import java.awt.GridLayout;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.border.EmptyBorder;

public class Controller_NotFound extends DefaultViewerController {
	private HyperTextArea textArea;
	private JPanel mainPanel;

	/**
	 * Returns null until initialize has created the panel.
	 */
	public JComponent getEditorComponent() {
		return mainPanel;
	}

	public boolean isEditionAllowed() {
		return false;
	}

	public ViewerControllerContext getSelectionContext() {
		return null;
	}

	public void setSelectedContext(ViewerControllerContext context) {
	}

	public String updateObject(Object object) {
		return null;
	}

	public void updateFields() {
		// The cast assumes the viewed object is a NotFoundObject; any other type throws
		// ClassCastException here.
		NotFoundObject nfo = (NotFoundObject) getDataObject();
		if (nfo != null) {
			StringBuffer buf = new StringBuffer();
			buf.append("Element not found : <b>" + nfo.getOriginalType()
					+ "</b> <p>");
			textArea.setText(buf.toString());

		} else {
			textArea.setText("");
		}
	}

	public void setEditable(boolean value) {
	}

	public void doSave() {
	}

	public void initialize() {
		// A 1x1 GridLayout makes the single scroll pane fill the whole panel.
		mainPanel = new JPanel(new GridLayout(1, 1));
		mainPanel.setOpaque(false);

		textArea = new HyperTextArea();
		// The text area, scroll pane and viewport are all made non-opaque so the container's
		// background shows through.
		textArea.setOpaque(false);
		JScrollPane textPane = new JScrollPane(textArea);
		mainPanel.add(textPane);
		textPane.setOpaque(false);
		textPane.getViewport().setOpaque(false);
		textPane.setBorder(new EmptyBorder(10, 0, 0, 0));
	}

	public void validateActions() {
	}

	public JToolBar getToolBar() {
		return null;
	}

	public JPopupMenu getPopupMenu() {
		return null;
	}

	@Override
	public JMenuItem[] getSelectionMenuItems() {
		return null;
	}

	public void tryLockResource() throws VetoableEditionException {
	}

	public void unlockResource() {
	}

	public boolean isResourceLocked() {
		return false;
	}
}
