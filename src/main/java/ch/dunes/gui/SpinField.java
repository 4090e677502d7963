/*
 * An integer input made of a text field between a decrement button and an increment button. The
 * value field is the only state; the text field and the enabled state of the buttons only reflect
 * it. Button clicks and Enter in the text field go through actionPerformed, which works out a
 * candidate value and passes it to the protected setValue. updateField then clamps the stored
 * value into [minValue, maxValue] and rewrites the text, and updateButtons disables a button when
 * the value sits at its bound.
 */
package ch.dunes.gui;

import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.plaf.VMOTextFieldUI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

public class SpinField extends JPanel implements ActionListener, CaretListener {

	protected JTextField textField = null;
	private JButton plusButton = null;
	private JButton minusButton = null;

	/**
	 * By default the bounds span the full int range, so no clamping happens.
	 */
	private int maxValue = Integer.MAX_VALUE;
	private int minValue = Integer.MIN_VALUE;
	private int value = 0;

	/**
	 * These action commands tell the two buttons apart in actionPerformed.
	 */
	private static final String _cmdPlus = "cmd.plus";
	private static final String _cmdMinus = "cmd.minus";

	public SpinField() {
		super(new BorderLayout());
		setOpaque(true);
		setBackground(UIUtils.dunesGray50);
		createUI();
		setupListeners();

	}

	/**
	 * Create the controller
	 */
	private void createUI(){
		minusButton = new JButton("-");
		minusButton.addActionListener(this);
		minusButton.setActionCommand(_cmdMinus);
		minusButton.setBorderPainted(true);
		minusButton.setIcon(UIUtils.getIconImage(this, "/ch/dunes/gui/resources/images/ArrowLeft_12.gif"));
		// The text is cleared so that only the arrow icon shows.
		minusButton.setText(null);
		minusButton.setPreferredSize(new Dimension(16,16));
		minusButton.setFocusPainted(false);
		minusButton.setBorder(new LineBorder(UIUtils.dunesControlBorder));
		minusButton.setOpaque(false);
		add(minusButton, BorderLayout.WEST);

		plusButton = new JButton("+");
		plusButton.addActionListener(this);
		plusButton.setActionCommand(_cmdPlus);
		plusButton.setBorderPainted(true);
		plusButton.setIcon(UIUtils.getIconImage(this, "/ch/dunes/gui/resources/images/ArrowRight_12.gif"));
		plusButton.setText(null);
		plusButton.setPreferredSize(new Dimension(16,16));
		plusButton.setFocusPainted(false);
		plusButton.setBorder(new LineBorder(UIUtils.dunesControlBorder));
		plusButton.setOpaque(false);
		add(plusButton, BorderLayout.EAST);

		textField = new JTextField("");
		textField.setFont(VCOFonts.FIELD);
		textField.setUI(new VMOTextFieldUI());
		textField.setBorder(ControllerHelper.getFieldBorder());
		add(textField, BorderLayout.CENTER);
	}

	private void setupListeners(){
		// The text field fires its action on Enter; that is the only way typed text becomes a
		// value.
		textField.addActionListener(this);
		textField.addCaretListener(this);
	}

	/**
	 * The field and the buttons are always refreshed, even for the current value, so setValue(0)
	 * on a new field shows 0.
	 */
	public void setValue(int v) {
		value = v;
		updateField();
		updateButtons();
	}
	public int getValue() {
		return value;
	}

	public void setMinimum(int v) {
		// The value is not re-clamped here; the new bound takes effect at the next updateField or
		// updateButtons.
		minValue = v;
	}

	public void setMaximum(int v) {
		maxValue = v;
	}

	public int getMinimum() {
		return minValue;
	}

	public int getMaximum() {
		return maxValue;
	}

	/**
	 * Set the font for the text field
	 */
	public void setFont(Font f) {
		// Calls that arrive before createUI has run, including any from the superclass
		// constructor, are ignored. The panel's own font is never changed.
		if (textField != null) {
			textField.setFont(f);
		}
	}

	/**
	 * Set the foreground color for the text field
	 */
	public void setForeground(Color c) {
		if (textField != null) {
			textField.setForeground(c);
		}
	}

	/**
	 * Caret listener (does nothing)
	 */
	public void caretUpdate(CaretEvent e) {
	}

	/**
	 * Minus button
	 */
	private void doMinus() {
		int val;

		// Example: a value of 5 with a minimum of 0 becomes 4. The button is disabled at the
		// minimum, so a click cannot reach this step there.
		val = value - 1;

		setValue(val, true, true);
	}

	private void doPlus() {
		int val;

		val = value + 1;
		setValue(val, true, true);
	}

	/**
	 * Action listener
	 */
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();

		if (command.equals(_cmdMinus)) {
			doMinus();
		}
		else if (command.equals(_cmdPlus)) {
			doPlus();
		}
		else if (e.getSource().equals(textField)) {
			try {
				// "12" parses to 12, while text with spaces or letters throws. Example: with a
				// maximum of 10, typing 15 stores 15, then updateField clamps it and shows "10".
				int val = Integer.parseInt(textField.getText());
				setValue(val, true, true);
			}
			catch (Exception ex) {
				// Make sure that we reset everything
				updateField();
			}
		}
	}

	/**
	 * Update the field
	 */
	public void updateField() {
		// Clamping changes the stored value itself, not only the displayed text.
		if (value>maxValue) {
			value=maxValue;
		}
		if (value<minValue) {
			value=minValue;
		}
		textField.setText(value + "");
	}
	
	/**
	 * Update the buttons
	 */
	public void updateButtons() {
		// At or above the maximum the increment button is disabled, so clicks cannot go past the
		// bound.
		if ( value >= maxValue ) {
			plusButton.setEnabled( false );
		} else {
			plusButton.setEnabled( true );
		}
		if ( value <= minValue ) {
			minusButton.setEnabled( false );
		} else {
			minusButton.setEnabled( true );
		}
	}
	
	/**
	 * Set a new value, optionally refreshing the text field and the buttons
	 */
	protected void setValue(int newValue, boolean updateTextField, boolean updateButtons) {
		// Nothing happens if the value is unchanged. Example: with a value of 7, typing "007" and
		// pressing Enter leaves the text as "007".
		if (newValue != value) {
			value = newValue;
			if (updateTextField) {
				updateField();
			}
			if ( updateButtons ) {
				updateButtons();
			}
		}
	}
}
