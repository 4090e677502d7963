package ch.dunes.gui;

import ch.dunes.gui.plaf.VMOTextFieldUI;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A text that may be left unset: a check box turns the text field on or off. getValue gives the
 * text while the box is checked and null otherwise; setValue(null) unchecks it.
 */
public class CheckableTextField extends JPanel {
	private static final long serialVersionUID = 1L;

	private final JCheckBox checkBox = new JCheckBox();
	private final JTextField textField = new JTextField();

	public CheckableTextField() {
		super(new BorderLayout(4, 0));
		checkBox.setOpaque(false);
		textField.setUI(new VMOTextFieldUI());
		add(checkBox, BorderLayout.WEST);
		add(textField, BorderLayout.CENTER);
		checkBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateField();
				if (checkBox.isSelected()) {
					textField.requestFocusInWindow();
				}
			}
		});
		updateField();
	}

	public String getValue() {
		return checkBox.isSelected() ? textField.getText() : null;
	}

	public void setValue(String value) {
		checkBox.setSelected(value != null);
		textField.setText(value == null ? "" : value);
		updateField();
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		checkBox.setEnabled(enabled);
		updateField();
	}

	private void updateField() {
		boolean on = checkBox.isSelected() && isEnabled();
		textField.setEnabled(checkBox.isSelected() && isEnabled());
		textField.setEditable(on);
	}
}
