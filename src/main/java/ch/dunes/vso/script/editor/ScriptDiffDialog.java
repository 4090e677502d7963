/*
 * Builds a modal window around a ScriptDiffView coloured by a ScriptingAPITokenMarker, with one OK
 * button that disposes the window. showDiffDialog picks the constructor matching the owner's type,
 * loads both texts, centres the dialog and then shows it. Because the dialog is modal, the caller
 * is blocked until it closes.
 */
package ch.dunes.vso.script.editor;

import ch.dunes.gui.UIUtils;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Modal dialog showing two scripts side by side with their differences marked.
 */
public class ScriptDiffDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private ScriptDiffView diffView;

	public ScriptDiffDialog(Frame owner, String title) {
		super(owner, title, true);
		initialize();
	}

	public ScriptDiffDialog(Dialog owner, String title) {
		super(owner, title, true);
		initialize();
	}

	/**
	 * Both constructors call this right after super, so the view and its button exist before
	 * anyone calls getDiffView.
	 */
	private void initialize() {
		getContentPane().setLayout(new BorderLayout());
		diffView = new ScriptDiffView();
		diffView.setTokenMarker(new ScriptingAPITokenMarker());
		getContentPane().add(diffView, BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton close = new JButton("OK");
		close.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		buttons.add(close);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setSize(800, 600);
	}

	public ScriptDiffView getDiffView() {
		return diffView;
	}

	/**
	 * Shows the two scripts and blocks until the dialog is closed.
	 */
	public static void showDiffDialog(Window owner, String title, String left, String right) {
		// A Dialog owner uses the Dialog constructor. A Frame uses the Frame one, and any other
		// Window, or null, gets an ownerless dialog through a null Frame.
		ScriptDiffDialog dialog = (owner instanceof Dialog) ? new ScriptDiffDialog((Dialog) owner, title)
				: new ScriptDiffDialog((Frame) (owner instanceof Frame ? owner : null), title);
		// The texts must be loaded before setVisible, since setVisible on a modal dialog returns
		// only after the dialog is closed.
		dialog.diffView.synchronize(left, right);
		UIUtils.centerWindow(dialog);
		dialog.setVisible(true);
	}
}
