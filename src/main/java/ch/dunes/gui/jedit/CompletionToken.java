package ch.dunes.gui.jedit;

/**
 * The word being completed in a text area: the code before it (context), what was typed of it
 * (entered) and where it starts in the document. insertInto puts the chosen completion in place
 * of the typed part.
 */
public class CompletionToken {
	public String context;
	public String entered;
	public int startOffset;

	public CompletionToken(String context, String entered, int startOffset) {
		this.context = context;
		this.entered = entered;
		this.startOffset = startOffset;
	}

	/**
	 * Finds the word that ends at the given offset of a text and the expression before it: the
	 * identifiers, dots and bracketed arguments that lead to it.
	 */
	public static CompletionToken fromText(String text, int offset) {
		int start = offset;
		while (start > 0 && Character.isJavaIdentifierPart(text.charAt(start - 1))) {
			start--;
		}
		int contextStart = start;
		int depth = 0;
		while (contextStart > 0) {
			char c = text.charAt(contextStart - 1);
			if (c == ')') {
				depth++;
			} else if (c == '(') {
				if (depth > 0) {
					depth--;
				} else if (contextStart != start) {
					break;
				}
			} else if (depth == 0 && !(Character.isJavaIdentifierPart(c) || c == '.')) {
				break;
			}
			contextStart--;
		}
		return new CompletionToken(text.substring(contextStart, start), text.substring(start, offset), start);
	}

	/**
	 * Replaces the typed part of the word with the item's completion code (its display name when
	 * it has none) and puts the caret after it.
	 */
	public void insertInto(JEditTextArea area, AutocompletionItem item) {
		if (item == null) {
			return;
		}
		String code = item.getCompletionCode() != null ? item.getCompletionCode() : item.getDisplayName();
		int typed = entered == null ? 0 : entered.length();
		area.select(startOffset, startOffset + typed);
		area.setSelectedText(code);
	}
}
