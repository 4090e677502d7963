/*
 * A modal dialog shows two workflows side by side in a WorkflowDiffView and reports whether it was
 * closed with the commit command. showDiff loads both workflows into the view and gives a
 * still-tiny window a default size. It then blocks in setVisible until actionPerformed disposes
 * the dialog, and returns the flag that actionPerformed set. showDiffDialog picks the owner type,
 * restores the window bounds from the default application's rectangle preference before that call,
 * and stores them again afterwards.
 */
package ch.dunes.gui.workflow.diff;

import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.Application;
import ch.dunes.io.ByteArrayHelper;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.util.Localizator;
import ch.dunes.vso.script.editor.ScriptDiffDialog;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class WorkflowDiffDialog extends JDialog implements ActionListener {
	private WorkflowDiffView diffView;
	/**
	 * Only the commit command sets this to true; closing the window any other way leaves its last
	 * value, which is false on a new dialog.
	 */
	private boolean result = false;
	/**
	 * Button captions are looked up in the script editor's resource bundle, not in a diff-specific
	 * one.
	 */
	private Localizator _localizator = new Localizator(this.getClass().getClassLoader(), "ch/dunes/vso/script/editor/ScriptEditor");
	
	public WorkflowDiffDialog(Frame owner, String title) throws HeadlessException {
		// The third argument makes the dialog modal, so setVisible in showDiff blocks until
		// dispose is called.
		super(owner, title, true);
		initialize();
	}

	public WorkflowDiffDialog(Dialog owner, String title) throws HeadlessException {
		super(owner, title, true);
		initialize();
	}
	
	private void initialize() {
		diffView = new WorkflowDiffView();
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(diffView, "Center");
		diffView.setBorder(new SoloLineBorder(5, UIUtils.dunesGrayBorder));
		// create south button panel
		JPanel southPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		// the commit button is created but not added to the panel
		UIUtils.getActionButton(_localizator.getResourceString("COMMIT_BUTTON"), "cmd.commit", null, this);
		JButton cancelButton = UIUtils.getActionButton(_localizator.getResourceString("CLOSE_BUTTON"), "cmd.cancel", null, this);
		southPanel.add(cancelButton);
		southPanel.add(Box.createHorizontalBox());
		getContentPane().add(southPanel, "South");
		
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				// Focus moves to the diff view once the window first opens, so keyboard input goes
				// to the view rather than to the Close button.
				diffView.grabFocus();
			}
		});
	}
	
	public boolean showDiff(Workflow leftWorkflow, Workflow rightWrokflow) {
		diffView.synchronize(leftWorkflow, rightWrokflow);
		// A dialog that has never been sized is smaller than 100 in at least one dimension, so it
		// gets 800x600 and is centered; bounds restored by showDiffDialog that are at least
		// 100x100 are kept.
		if (this.getHeight() < 100 || this.getWidth() < 100) {
			this.setSize(800, 600);
			UIUtils.centerWindow(this);
		}
		this.setVisible(true);
		return result;
	}
	
	public Workflow getLeftWorkflow() {
		return diffView.getLeftWorkflow();
	}
	
	public Workflow getRightWorkflow() {
		return diffView.getRightWorkflow();
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		// The commands match the strings given to getActionButton in initialize; any other command
		// is ignored and the dialog stays open.
		if (cmd.equals("cmd.commit")) {
			result = true;
			this.dispose();
		} else if (cmd.equals("cmd.cancel")) {
			result = false;
			this.dispose();
		}
	}
	
	private static Workflow read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ByteArrayHelper.fillOutputStream(in, out, 128);
			return null;
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}
	
	public static void main(String[] args) {
		UIUtils.setDunesLookAndFeel();
		try {
			// The relative resource name resolves against ScriptDiffDialog's package, not this
			// class's package.
			Workflow a = read(ScriptDiffDialog.class.getResourceAsStream("a.txt")); //$NON-NLS-1$
			Workflow b = read(ScriptDiffDialog.class.getResourceAsStream("b.txt")); //$NON-NLS-1$
			WorkflowDiffDialog editor = new WorkflowDiffDialog((Frame)null, "Demo Diff"); //$NON-NLS-1$
			boolean ok = editor.showDiff(a, b);
			if (ok) {
				System.out.println(editor.getLeftWorkflow());
			} else {
				System.out.println("CANCELED"); //$NON-NLS-1$
			}
		} catch (HeadlessException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// An explicit exit ends the process even if AWT threads are still alive after the dialog
		// closes.
		System.exit(0);
	}
	
	public static void showDiffDialog(Window w, String title, Workflow left, Workflow right) {
		WorkflowDiffDialog dialog = null;
		// A Frame or a Dialog owns the dialog; any other owner, or none, gives an ownerless dialog.
		if (w instanceof Frame) {
			dialog = new WorkflowDiffDialog((Frame)w, title);
		} else {
			// The cast picks the Dialog constructor, since a bare null would match both
			// constructors; a window that is not a Dialog passes null and gets no owner.
			dialog = new WorkflowDiffDialog((Dialog)(w instanceof Dialog ? w : null), title);
		}
		// sync to properties
		if (Application.getDefaultApplication() != null) {
			Rectangle r = Application.getDefaultApplication().getRectanglePreference("WORKFLOW_DIFF_FRAME"); //$NON-NLS-1$
			if (r != null) {
				// Saved bounds are applied before showDiff, which replaces them only when they are
				// under 100 wide or tall.
				dialog.setBounds(r);
			}
		}

		// The commit result is ignored here; this call returns only after the dialog is closed.
		dialog.showDiff(left, right);
		
		// store properties
		if (Application.getDefaultApplication() != null) {
			// Bounds are read after the dialog closes, so the next call reopens it at the size and
			// position the user left it.
			Application.getDefaultApplication().setRectanglePreferences("WORKFLOW_DIFF_FRAME", dialog.getBounds()); //$NON-NLS-1$
		}
	}
}
