/*
 * Read-only rich text area for the short descriptions, signatures and messages of the client. Its
 * text is a small markup: <b>, <i>, <u>, <font color='#rrggbb'>, <p>, <br> and <l> (a new line, like
 * a newline character), <e> for an error (red), <t> for a title (bold, larger; a second <t>, </t> or
 * <x> ends it), <img res='/path'/> for an icon from the class path, and <a cmd='command'>
 * for a link. Clicking a link fires an ActionEvent whose command is the link's cmd to the
 * registered ActionListeners. Tags are case-insensitive, unknown tags are dropped, and &lt;
 * &gt; &amp; &quot; &apos; stand for their characters. formatText escapes plain text so that it
 * shows as typed.
 */
package ch.dunes.gui;

import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.plaf.VCOHyperTextAreaUI;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.JTextPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class HyperTextArea extends JTextPane {
	private static final long serialVersionUID = 1L;

	/** Attribute key under which a link's command is kept in the document. */
	static final Object COMMAND_ATTRIBUTE = new Object() {
		public String toString() {
			return "hyper-command";
		}
	};

	private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*(?:'([^']*)'|\"([^\"]*)\"|(\\S+))");

	private String markup = "";

	public HyperTextArea() {
		super();
		setUI(new VCOHyperTextAreaUI());
		setEditable(false);
		setOpaque(false);
		setFont(ch.dunes.gui.graphics.VCOFonts.GLOBALFONT);
		MouseAdapter links = new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				String cmd = commandAt(viewToModel(e.getPoint()));
				if (cmd != null) {
					fireActionPerformed(cmd);
				}
			}

			public void mouseMoved(MouseEvent e) {
				String cmd = commandAt(viewToModel(e.getPoint()));
				setCursor(cmd != null ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor.getDefaultCursor());
			}
		};
		addMouseListener(links);
		addMouseMotionListener(links);
	}

	/**
	 * Replaces the content with the given markup.
	 */
	public void setText(String text) {
		markup = text == null ? "" : text;
		render();
	}

	/**
	 * Adds markup at the end of the current content.
	 */
	public void append(String text) {
		if (text == null) {
			return;
		}
		markup = markup + text;
		render();
	}

	/**
	 * @return the markup last given through setText and append
	 */
	public String getMarkup() {
		return markup;
	}

	public void addActionListener(ActionListener l) {
		listenerList.add(ActionListener.class, l);
	}

	public void removeActionListener(ActionListener l) {
		listenerList.remove(ActionListener.class, l);
	}

	protected void fireActionPerformed(String command) {
		ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command);
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ActionListener.class) {
				((ActionListener) listeners[i + 1]).actionPerformed(event);
			}
		}
	}

	/**
	 * @return the command of the link at the document offset, or null
	 */
	String commandAt(int offset) {
		if (offset < 0) {
			return null;
		}
		Element el = getStyledDocument().getCharacterElement(offset);
		Object cmd = el.getAttributes().getAttribute(COMMAND_ATTRIBUTE);
		return cmd instanceof String ? (String) cmd : null;
	}

	/**
	 * Escapes plain text so that it shows unchanged in a HyperTextArea; null stays null.
	 */
	public static String formatText(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private void render() {
		StyledDocument doc = getStyledDocument();
		try {
			doc.remove(0, doc.getLength());
			int bold = 0, italic = 0, underline = 0, error = 0;
			boolean title = false;
			Deque<Color> colors = new ArrayDeque<Color>();
			String command = null;
			int i = 0;
			int n = markup.length();
			StringBuilder text = new StringBuilder();
			while (i < n) {
				char c = markup.charAt(i);
				int close = c == '<' ? markup.indexOf('>', i) : -1;
				if (c != '<' || close < 0) {
					text.append(c);
					i++;
					continue;
				}
				insert(doc, text, bold > 0 || title, italic > 0, underline > 0, error > 0 ? VCOColors.REDSTATUSTEXT : colors.peek(), command, title);
				String tag = markup.substring(i + 1, close).trim();
				i = close + 1;
				boolean end = tag.startsWith("/");
				if (end) {
					tag = tag.substring(1).trim();
				}
				if (tag.endsWith("/")) {
					tag = tag.substring(0, tag.length() - 1).trim();
				}
				int space = tag.indexOf(' ');
				String name = (space < 0 ? tag : tag.substring(0, space)).toLowerCase(Locale.ENGLISH);
				String attrs = space < 0 ? "" : tag.substring(space + 1);
				if (name.equals("b")) {
					bold = Math.max(0, bold + (end ? -1 : 1));
				} else if (name.equals("i")) {
					italic = Math.max(0, italic + (end ? -1 : 1));
				} else if (name.equals("u")) {
					underline = Math.max(0, underline + (end ? -1 : 1));
				} else if (name.equals("e")) {
					error = Math.max(0, error + (end ? -1 : 1));
				} else if (name.equals("t") || name.equals("x")) {
					title = name.equals("t") && !end && !title;
				} else if (name.equals("br") || name.equals("l") || (name.equals("p") && !end)) {
					text.append('\n');
				} else if (name.equals("font")) {
					if (end) {
						if (!colors.isEmpty()) {
							colors.pop();
						}
					} else {
						Color col = ColorHelper.toColor(attribute(attrs, "color"));
						colors.push(col != null ? col : (colors.isEmpty() ? getForeground() : colors.peek()));
					}
				} else if (name.equals("a")) {
					command = end ? null : attribute(attrs, "cmd");
				} else if (name.equals("img") && !end) {
					Icon icon = UIUtils.getIconImage(HyperTextArea.class, attribute(attrs, "res"));
					if (icon != null) {
						SimpleAttributeSet set = new SimpleAttributeSet();
						StyleConstants.setIcon(set, icon);
						doc.insertString(doc.getLength(), " ", set);
					}
				}
			}
			insert(doc, text, bold > 0 || title, italic > 0, underline > 0, error > 0 ? VCOColors.REDSTATUSTEXT : colors.peek(), command, title);
		} catch (BadLocationException e) {
			// offsets are always taken from the document itself
		}
		setCaretPosition(0);
	}

	private void insert(StyledDocument doc, StringBuilder text, boolean bold, boolean italic, boolean underline,
			Color color, String command, boolean title) throws BadLocationException {
		if (text.length() == 0) {
			return;
		}
		SimpleAttributeSet set = new SimpleAttributeSet();
		StyleConstants.setBold(set, bold);
		StyleConstants.setItalic(set, italic);
		StyleConstants.setUnderline(set, underline || command != null);
		if (title) {
			StyleConstants.setFontSize(set, VCOFonts.SUBTITLE.getSize());
		}
		if (command != null) {
			set.addAttribute(COMMAND_ATTRIBUTE, command);
			StyleConstants.setForeground(set, VCOColors.LEFTAREATEXT_UNSELECTED);
		} else if (color != null) {
			StyleConstants.setForeground(set, color);
		}
		doc.insertString(doc.getLength(), unescape(text.toString()), (AttributeSet) set);
		text.setLength(0);
	}

	private static String attribute(String attrs, String name) {
		Matcher m = ATTRIBUTE.matcher(attrs);
		while (m.find()) {
			if (m.group(1).equalsIgnoreCase(name)) {
				String v = m.group(2) != null ? m.group(2) : (m.group(3) != null ? m.group(3) : m.group(4));
				return unescape(v);
			}
		}
		return null;
	}

	private static String unescape(String s) {
		if (s.indexOf('&') < 0) {
			return s;
		}
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
				.replace("&nbsp;", " ").replace("&amp;", "&");
	}
}
