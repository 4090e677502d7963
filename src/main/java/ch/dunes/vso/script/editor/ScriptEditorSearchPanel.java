package ch.dunes.vso.script.editor;

import ch.dunes.gui.jedit.JEditTextArea;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Find bar of the script editor: searches the text field's content forward or backward from the
 * editor's selection, wrapping around, and selects the match.
 */
public class ScriptEditorSearchPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JEditTextArea editor;

	private JTextField searchField;

	private JCheckBox matchCase;

	private JLabel statusLabel;

	public ScriptEditorSearchPanel(JEditTextArea editor) {
		super(new FlowLayout(FlowLayout.LEFT, 4, 2));
		this.editor = editor;
		setOpaque(false);
		add(new JLabel("Find :"));
		searchField = new JTextField(20);
		searchField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				findNext();
			}
		});
		add(searchField);
		JButton next = new JButton("Next");
		next.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				findNext();
			}
		});
		add(next);
		JButton previous = new JButton("Previous");
		previous.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				findPrevious();
			}
		});
		add(previous);
		matchCase = new JCheckBox("Match case");
		matchCase.setOpaque(false);
		add(matchCase);
		statusLabel = new JLabel();
		add(statusLabel);
	}

	/**
	 * Takes the editor's selected text, when there is one, as the text to find.
	 */
	public void update() {
		String selected = editor.getSelectedText();
		if (selected != null && selected.length() > 0 && selected.indexOf('\n') == -1)
			searchField.setText(selected);
		searchField.selectAll();
		statusLabel.setText("");
	}

	public void grabFocus() {
		searchField.grabFocus();
	}

	public boolean findNext() {
		return find(true);
	}

	public boolean findPrevious() {
		return find(false);
	}

	/**
	 * Selects the next (or previous) occurrence, wrapping around the text; false when the text does
	 * not occur at all.
	 */
	protected boolean find(boolean forward) {
		String searched = searchField.getText();
		String text = editor.getText();
		if (searched.length() == 0 || text == null) {
			statusLabel.setText("");
			return false;
		}
		int index = indexOf(text, searched, forward ? editor.getSelectionEnd() : editor.getSelectionStart() - 1, forward,
				matchCase.isSelected());
		if (index == -1) {
			statusLabel.setText("Not found");
			return false;
		}
		statusLabel.setText("");
		editor.select(index, index + searched.length());
		return true;
	}

	/**
	 * Index of the occurrence found from 'from' in the given direction, wrapping around; -1 if none.
	 */
	static int indexOf(String text, String searched, int from, boolean forward, boolean caseSensitive) {
		if (!caseSensitive) {
			text = text.toLowerCase();
			searched = searched.toLowerCase();
		}
		int index;
		if (forward) {
			index = text.indexOf(searched, Math.max(from, 0));
			if (index == -1)
				index = text.indexOf(searched);
		} else {
			index = (from >= 0) ? text.lastIndexOf(searched, from) : -1;
			if (index == -1)
				index = text.lastIndexOf(searched);
		}
		return index;
	}
}
