package ch.dunes.gui;

import ch.dunes.gui.graphics.VCOColors;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

/**
 * Shows which field has the keyboard focus: while the field has it, the display component (the
 * field itself, or the scroll pane around it) gets a border in the selection colour; its own
 * border comes back when the focus leaves.
 */
public class JComponentFocuseDisplayAdapter implements FocusListener {
	private static final Border FOCUS_BORDER = new LineBorder(VCOColors.SELECTION, 1);

	private final JComponent display;
	private Border savedBorder;
	private boolean focused = false;

	private JComponentFocuseDisplayAdapter(JComponent display) {
		this.display = display;
	}

	public static void register(JComponent component) {
		register(component, component);
	}

	/**
	 * @param focusSource the component that takes the focus
	 * @param display the component whose border shows it
	 */
	public static void register(JComponent focusSource, JComponent display) {
		focusSource.addFocusListener(new JComponentFocuseDisplayAdapter(display));
	}

	public void focusGained(FocusEvent e) {
		if (focused) {
			return;
		}
		focused = true;
		savedBorder = display.getBorder();
		display.setBorder(FOCUS_BORDER);
	}

	public void focusLost(FocusEvent e) {
		if (!focused) {
			return;
		}
		focused = false;
		display.setBorder(savedBorder);
	}
}
