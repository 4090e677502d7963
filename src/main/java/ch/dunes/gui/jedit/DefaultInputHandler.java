package ch.dunes.gui.jedit;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.KeyStroke;

/**
 * Keyboard handling of a JEditTextArea: key strokes bound to actions, and typed characters
 * inserted as text. A binding is written as modifiers, '+', and a key: "C+s" is Control-S, "CS+z"
 * Control-Shift-Z, "A+x" Alt-X, "M+x" Meta-X; the key is a letter or digit, or a KeyEvent name
 * without VK_ such as "ENTER" or "BACK_SPACE". The action gets an ActionEvent whose source is the
 * text area.
 */
public class DefaultInputHandler extends KeyAdapter {
	private final Map<KeyStroke, ActionListener> bindings = new HashMap<KeyStroke, ActionListener>();

	public void addKeyBinding(String keyBinding, ActionListener action) {
		KeyStroke ks = parseKeyStroke(keyBinding);
		if (ks != null) {
			bindings.put(ks, action);
		}
	}

	public void removeKeyBinding(String keyBinding) {
		KeyStroke ks = parseKeyStroke(keyBinding);
		if (ks != null) {
			bindings.remove(ks);
		}
	}

	/**
	 * @return the key stroke a binding text stands for, or null when it cannot be read
	 */
	public static KeyStroke parseKeyStroke(String keyStroke) {
		if (keyStroke == null) {
			return null;
		}
		int modifiers = 0;
		String key = keyStroke;
		int plus = keyStroke.indexOf('+');
		if (plus > 0) {
			for (char c : keyStroke.substring(0, plus).toUpperCase().toCharArray()) {
				switch (c) {
				case 'A': modifiers |= InputEvent.ALT_DOWN_MASK; break;
				case 'C': modifiers |= InputEvent.CTRL_DOWN_MASK; break;
				case 'M': modifiers |= InputEvent.META_DOWN_MASK; break;
				case 'S': modifiers |= InputEvent.SHIFT_DOWN_MASK; break;
				default: return null;
				}
			}
			key = keyStroke.substring(plus + 1);
		}
		if (key.length() == 0) {
			return null;
		}
		int code;
		if (key.length() == 1) {
			char c = Character.toUpperCase(key.charAt(0));
			code = KeyEvent.getExtendedKeyCodeForChar(c);
			if (code == KeyEvent.VK_UNDEFINED) {
				return null;
			}
		} else {
			try {
				code = KeyEvent.class.getField("VK_" + key.toUpperCase()).getInt(null);
			} catch (Exception e) {
				return null;
			}
		}
		return KeyStroke.getKeyStroke(code, modifiers);
	}

	/**
	 * Binds the editing keys: moving (with Shift to select, with Control by word or to the ends of
	 * the text), deleting, new line with the current indentation, tab, insert/overwrite, select
	 * all, copy, cut, paste and Control-Space for completion.
	 */
	public void addDefaultKeyBindings() {
		addKeyBinding("BACK_SPACE", new EditAction() { void run(JEditTextArea a) { a.backspace(); } });
		addKeyBinding("DELETE", new EditAction() { void run(JEditTextArea a) { a.deleteForward(); } });
		addKeyBinding("ENTER", new EditAction() { void run(JEditTextArea a) { a.insertNewLine(); } });
		addKeyBinding("TAB", new EditAction() { void run(JEditTextArea a) { a.userInput('\t'); } });
		addKeyBinding("INSERT", new EditAction() { void run(JEditTextArea a) { a.setOverwriteEnabled(!a.isOverwriteEnabled()); } });
		addKeyBinding("C+a", new EditAction() { void run(JEditTextArea a) { a.selectAll(); } });
		addKeyBinding("C+c", new EditAction() { void run(JEditTextArea a) { a.copy(); } });
		addKeyBinding("C+INSERT", new EditAction() { void run(JEditTextArea a) { a.copy(); } });
		addKeyBinding("C+x", new EditAction() { void run(JEditTextArea a) { a.cut(); } });
		addKeyBinding("S+DELETE", new EditAction() { void run(JEditTextArea a) { a.cut(); } });
		addKeyBinding("C+v", new EditAction() { void run(JEditTextArea a) { a.paste(); } });
		addKeyBinding("S+INSERT", new EditAction() { void run(JEditTextArea a) { a.paste(); } });
		addKeyBinding("C+SPACE", new EditAction() { void run(JEditTextArea a) { a.showAutocompletion(); } });
		for (final boolean select : new boolean[] { false, true }) {
			String s = select ? "S" : "";
			String p = select ? "S+" : "";
			addKeyBinding(p + "LEFT", new EditAction() { void run(JEditTextArea a) { a.moveCaret(a.getCaretPosition() - 1, select); } });
			addKeyBinding(p + "RIGHT", new EditAction() { void run(JEditTextArea a) { a.moveCaret(a.getCaretPosition() + 1, select); } });
			addKeyBinding("C" + s + "+LEFT", new EditAction() { void run(JEditTextArea a) { a.moveCaret(a.wordStart(a.getCaretPosition()), select); } });
			addKeyBinding("C" + s + "+RIGHT", new EditAction() { void run(JEditTextArea a) { a.moveCaret(a.wordEnd(a.getCaretPosition()), select); } });
			addKeyBinding(p + "UP", new EditAction() { void run(JEditTextArea a) { a.moveLines(-1, select); } });
			addKeyBinding(p + "DOWN", new EditAction() { void run(JEditTextArea a) { a.moveLines(1, select); } });
			addKeyBinding(p + "PAGE_UP", new EditAction() { void run(JEditTextArea a) { a.moveLines(-a.getVisibleLines(), select); } });
			addKeyBinding(p + "PAGE_DOWN", new EditAction() { void run(JEditTextArea a) { a.moveLines(a.getVisibleLines(), select); } });
			addKeyBinding(p + "HOME", new EditAction() { void run(JEditTextArea a) { a.moveCaret(a.getLineStartOffset(a.getCaretLine()), select); } });
			addKeyBinding(p + "END", new EditAction() { void run(JEditTextArea a) { a.moveCaret(a.getLineEndOffset(a.getCaretLine()), select); } });
			addKeyBinding("C" + s + "+HOME", new EditAction() { void run(JEditTextArea a) { a.moveCaret(0, select); } });
			addKeyBinding("C" + s + "+END", new EditAction() { void run(JEditTextArea a) { a.moveCaret(a.getDocumentLength(), select); } });
		}
	}

	public void keyPressed(KeyEvent evt) {
		int modifiers = evt.getModifiersEx()
				& (InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK | InputEvent.META_DOWN_MASK);
		ActionListener action = bindings.get(KeyStroke.getKeyStroke(evt.getKeyCode(), modifiers));
		if (action == null) {
			return;
		}
		JEditTextArea area = getTextArea(evt.getComponent());
		if (area == null) {
			return;
		}
		action.actionPerformed(new ActionEvent(area, ActionEvent.ACTION_PERFORMED, null, evt.getWhen(), modifiers));
		evt.consume();
	}

	public void keyTyped(KeyEvent evt) {
		int modifiers = evt.getModifiersEx();
		char c = evt.getKeyChar();
		boolean ctrl = (modifiers & InputEvent.CTRL_DOWN_MASK) != 0;
		boolean alt = (modifiers & InputEvent.ALT_DOWN_MASK) != 0;
		// Control alone or Meta make shortcuts; Control with Alt (AltGr) still types characters.
		if (c == KeyEvent.CHAR_UNDEFINED || c < 0x20 || c == 0x7f || (ctrl && !alt)
				|| (modifiers & InputEvent.META_DOWN_MASK) != 0) {
			return;
		}
		JEditTextArea area = getTextArea(evt.getComponent());
		if (area != null) {
			area.userInput(c);
			evt.consume();
		}
	}

	/**
	 * @return the text area that holds the component, or null
	 */
	public static JEditTextArea getTextArea(Component c) {
		while (c != null && !(c instanceof JEditTextArea)) {
			c = c.getParent();
		}
		return (JEditTextArea) c;
	}

	private abstract static class EditAction implements ActionListener {
		abstract void run(JEditTextArea area);

		public void actionPerformed(ActionEvent e) {
			Object source = e.getSource();
			if (source instanceof Component) {
				JEditTextArea area = getTextArea((Component) source);
				if (area != null) {
					run(area);
				}
			}
		}
	}
}
