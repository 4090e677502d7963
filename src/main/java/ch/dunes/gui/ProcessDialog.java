/*
 * Small waiting dialog that shows a title, a text and an indeterminate progress bar while a
 * Processable runs. In the default (synchronous) mode, called on the Swing event thread, the dialog
 * is shown modal and, once painted, the work runs on the event thread inside the dialog's own event
 * loop, so it may open dialogs (a DunesDialog2 closes the waiting dialog first) and build windows,
 * laid out as anything built on the event thread; execute returns the result or throws what the
 * work threw once the work is done and the dialog closed. In asynchronous mode the dialog is shown
 * non-modal and the work runs on the calling thread; called from another thread, the dialog is shown
 * non-modal and the work runs on that thread. setAdditionalProcessText changes the detail line of
 * every open dialog; clearDialogs closes them all. Without a display the work simply runs on the
 * calling thread.
 */
package ch.dunes.gui;

import ch.dunes.gui.graphics.VCOFonts;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class ProcessDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	private static final List<ProcessDialog> openDialogs = new ArrayList<ProcessDialog>();

	private final Processable process;
	private boolean asynchronousMode = false;
	private JLabel additionalLabel;

	private Object result;
	private Exception error;

	public ProcessDialog(Component owner, Processable process, String title, String text, Icon icon) {
		super(windowOf(owner), title == null ? "" : title, Dialog.ModalityType.MODELESS);
		this.process = process;
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		JPanel panel = new JPanel(new BorderLayout(8, 4));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		if (icon != null) {
			panel.add(new JLabel(icon), BorderLayout.WEST);
		}
		JPanel center = new JPanel(new BorderLayout(4, 4));
		center.setOpaque(false);
		JLabel textLabel = new JLabel(text == null ? "" : text);
		textLabel.setFont(VCOFonts.GLOBALBOLD);
		center.add(textLabel, BorderLayout.NORTH);
		additionalLabel = new JLabel(" ");
		additionalLabel.setFont(VCOFonts.GLOBALFONT);
		center.add(additionalLabel, BorderLayout.CENTER);
		JProgressBar bar = new JProgressBar();
		bar.setIndeterminate(true);
		center.add(bar, BorderLayout.SOUTH);
		panel.add(center, BorderLayout.CENTER);
		setContentPane(panel);
		pack();
		Dimension d = getSize();
		setSize(Math.max(d.width, 320), d.height);
		setLocationRelativeTo(getOwner());
	}

	private static Window windowOf(Component owner) {
		if (owner == null) {
			return null;
		}
		if (owner instanceof Window) {
			return (Window) owner;
		}
		return SwingUtilities.getWindowAncestor(owner);
	}

	public void setAsychronousMode(boolean asynchronous) {
		this.asynchronousMode = asynchronous;
	}

	public boolean isAsychronousMode() {
		return asynchronousMode;
	}

	/**
	 * Runs the work while the dialog is shown, then closes it.
	 * 
	 * @return what the work returned
	 * @throws Exception what the work threw
	 */
	public Object execute() throws Exception {
		synchronized (openDialogs) {
			openDialogs.add(this);
		}
		try {
			if (asynchronousMode || !SwingUtilities.isEventDispatchThread()) {
				if (SwingUtilities.isEventDispatchThread()) {
					setVisible(true);
					getRootPane().paintImmediately(getRootPane().getBounds());
					return process.execute();
				}
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if (isOpen()) {
							setVisible(true);
						}
					}
				});
				return process.execute();
			}
			setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
			// dispatched by the loop of the modal dialog that setVisible(true) enters
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					try {
						getRootPane().paintImmediately(getRootPane().getBounds());
						result = process.execute();
					} catch (Exception e) {
						error = e;
					} finally {
						close();
					}
				}
			});
			setVisible(true);
			if (error != null) {
				throw error;
			}
			return result;
		} finally {
			close();
		}
	}

	private boolean isOpen() {
		synchronized (openDialogs) {
			return openDialogs.contains(this);
		}
	}

	private void close() {
		synchronized (openDialogs) {
			openDialogs.remove(this);
		}
		if (SwingUtilities.isEventDispatchThread()) {
			setVisible(false);
			dispose();
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					setVisible(false);
					dispose();
				}
			});
		}
	}

	/**
	 * Runs the work behind a modal waiting dialog (see the class comment).
	 */
	public static Object executeProcess(Component owner, Processable process, String title, String text)
			throws Exception {
		if (GraphicsEnvironment.isHeadless()) {
			return process.execute();
		}
		return new ProcessDialog(owner, process, title, text, null).execute();
	}

	/**
	 * Runs the work on the calling thread while a non-modal waiting dialog is shown.
	 */
	public static Object executeProcessAsynchronous(Component owner, Processable process, String title,
			String text) throws Exception {
		if (GraphicsEnvironment.isHeadless()) {
			return process.execute();
		}
		ProcessDialog dialog = new ProcessDialog(owner, process, title, text, null);
		dialog.setAsychronousMode(true);
		return dialog.execute();
	}

	/**
	 * Shows a detail line (such as the current loading step) in every open dialog.
	 */
	public static void setAdditionalProcessText(final String text) {
		final List<ProcessDialog> dialogs;
		synchronized (openDialogs) {
			dialogs = new ArrayList<ProcessDialog>(openDialogs);
		}
		for (final ProcessDialog dialog : dialogs) {
			Runnable r = new Runnable() {
				public void run() {
					dialog.additionalLabel.setText(text == null || text.length() == 0 ? " " : text);
					if (SwingUtilities.isEventDispatchThread() && dialog.isVisible()) {
						dialog.additionalLabel.paintImmediately(dialog.additionalLabel.getVisibleRect());
					}
				}
			};
			if (SwingUtilities.isEventDispatchThread()) {
				r.run();
			} else {
				SwingUtilities.invokeLater(r);
			}
		}
	}

	/**
	 * Closes every open waiting dialog, for instance before an error message is shown.
	 */
	public static void clearDialogs() {
		final List<ProcessDialog> dialogs;
		synchronized (openDialogs) {
			dialogs = new ArrayList<ProcessDialog>(openDialogs);
			openDialogs.clear();
		}
		for (final ProcessDialog dialog : dialogs) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					dialog.setVisible(false);
					dialog.dispose();
				}
			});
		}
	}
}
