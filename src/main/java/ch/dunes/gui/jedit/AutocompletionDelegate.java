package ch.dunes.gui.jedit;

import java.util.Collection;

/**
 * Gives the completions offered for the word being typed in a JEditTextArea.
 */
public interface AutocompletionDelegate {
	/**
	 * @param context the code before the word being completed, for instance "System." or
	 * "System.getModule("; empty at the start of an expression
	 * @param entered what was typed of the word
	 * @return the AutocompletionItems that match
	 */
	public Collection getPossibleCompletion(String context, String entered);
}
