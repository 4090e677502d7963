/*
 * A modal chooser over a single-selection list. The result is set only by the OK action and
 * cleared by the cancel action. Cancel is reached from its button or from Escape through the root
 * pane's key binding. OK is reached from its button, the default button or a double click. show
 * resets the result, fills the list and sizes the dialog, then blocks in the modal setVisible
 * before returning the result.
 */
package ch.dunes.gui;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;

/**
 * Modal dialog in which the user picks one string of a list. show returns the string chosen (OK,
 * Enter or a double click), or null when the dialog was cancelled or closed.
 */
public class StringListChooser extends JDialog {
	private static final long serialVersionUID = 1L;

	private final JLabel label = new JLabel();
	private final JList list = new JList();
	private final JButton okButton;
	/**
	 * Reset by each show call, so a reused chooser never returns an earlier choice.
	 */
	private String result;

	private final Action okAction = new AbstractAction("OK") {
		private static final long serialVersionUID = 1L;

		public void actionPerformed(ActionEvent e) {
			// With nothing selected, OK does nothing and the dialog stays open.
			Object value = list.getSelectedValue();
			if (value != null) {
				result = value.toString();
				dispose();
			}
		}
	};

	private final Action cancelAction = new AbstractAction("Cancel") {
		private static final long serialVersionUID = 1L;

		public void actionPerformed(ActionEvent e) {
			result = null;
			dispose();
		}
	};

	public StringListChooser(Frame owner) {
		super(owner, true);
		// The button must exist before createUI, which lays it out and makes it the default
		// button.
		okButton = new JButton(okAction);
		createUI();
	}

	public StringListChooser(Dialog owner) {
		super(owner, true);
		okButton = new JButton(okAction);
		createUI();
	}

	private void createUI() {
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		JPanel main = new JPanel(new BorderLayout(4, 4));
		main.setBorder(new EmptyBorder(8, 8, 8, 8));
		main.add(label, BorderLayout.NORTH);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// The first click of a double click has already selected the row, so OK then takes
				// that row. The action receives a null event, which it does not read.
				if (e.getClickCount() == 2) {
					okAction.actionPerformed(null);
				}
			}
		});
		main.add(new JScrollPane(list), BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(new JButton(cancelAction));
		buttons.add(okButton);
		main.add(buttons, BorderLayout.SOUTH);
		setContentPane(main);
		getRootPane().setDefaultButton(okButton);
		// Escape fires wherever the focus is in the window and runs the same action as the Cancel
		// button.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				"cancel");
		getRootPane().getActionMap().put("cancel", cancelAction);
	}

	/**
	 * Shows the dialog and waits for the user.
	 * 
	 * @return the string chosen, or null
	 */
	public String show(String title, String labelText, String[] values) {
		result = null;
		setTitle(title);
		label.setText(labelText == null ? "" : labelText + " : ");
		// A null array shows an empty list.
		list.setListData(values == null ? new String[0] : values);
		// The first value is preselected, so OK or Enter works at once; an empty list leaves
		// nothing selected, so only cancelling closes it.
		if (values != null && values.length > 0) {
			list.setSelectedIndex(0);
		}
		pack();
		// Width is at least 300 and height is held between 250 and 500. For example, a packed
		// height of 180 becomes 250 and one of 700 becomes 500.
		setSize(Math.max(getWidth(), 300), Math.min(Math.max(getHeight(), 250), 500));
		setLocationRelativeTo(getOwner());
		setVisible(true);
		return result;
	}

	public static String chooseString(Window owner, String title, String label, String[] values) {
		// A Dialog owner uses the Dialog constructor and a Frame uses the Frame one; any other
		// window, or null, gives a chooser without an owner.
		StringListChooser chooser = (owner instanceof Dialog) ? new StringListChooser((Dialog) owner)
				: new StringListChooser((Frame) (owner instanceof Frame ? owner : null));
		return chooser.show(title, label, values);
	}

	public static String chooseString(Window owner, String title, String label, Collection values) {
		// Each element is converted with toString, and a null element stays null. A null
		// collection gives an empty array.
		String[] array = new String[values == null ? 0 : values.size()];
		if (values != null) {
			int i = 0;
			for (Object o : values) {
				array[i++] = o == null ? null : o.toString();
			}
		}
		return chooseString(owner, title, label, array);
	}
}
