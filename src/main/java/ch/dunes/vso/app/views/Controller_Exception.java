package ch.dunes.vso.app.views;

import ch.dunes.gui.HyperTextArea;
import ch.dunes.gui.viewer.VetoableEditionException;
import ch.dunes.gui.viewer.ViewerControllerContext;
import ch.dunes.gui.viewer.defaults.DefaultViewerController;
import java.io.PrintWriter;
import java.io.StringWriter;

import java.awt.GridLayout;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.border.EmptyBorder;

/**
 * Shows the error an inventory node stands for: its class, message and stack trace, read-only.
 */
public class Controller_Exception extends DefaultViewerController {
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
		Object obj = getDataObject();
		if (obj instanceof Throwable) {
			Throwable t = (Throwable) obj;
			StringWriter trace = new StringWriter();
			t.printStackTrace(new PrintWriter(trace));
			StringBuffer buf = new StringBuffer();
			buf.append("<b>" + HyperTextArea.formatText(t.getClass().getName()) + "</b> : " + HyperTextArea.formatText(t.getMessage()) + "<p>");
			buf.append("<pre>" + HyperTextArea.formatText(trace.toString()) + "</pre>");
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
