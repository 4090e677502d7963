/*
 * Compiles script text with Rhino only to check its syntax, reporting a syntax or internal error
 * to the caller as an EvaluatorException rather than throwing it. Each call enters its own Rhino
 * Context and leaves it again, so calls share no state. getErroneousLine pulls a line number out
 * of an error message that carries a "(line N)" marker, and Error pairs a position with a message.
 */
package ch.dunes.vso.script;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;

/**
 *
 * Contains various methods to compile various script pieces
 * for validation.
 *
 */
public class ScriptCompilerHelper {

	/**
	 * Marks where the line number begins in an error message; getErroneousLine reads the digits
	 * between this and the next ERROR_DELIMITER_END.
	 */
	private static final String ERROR_DELIMITER_START = "(line ";
	private static final String ERROR_DELIMITER_END = ")";
	/**
	 *
	 * Compiles the script text.
	 * @param text The script text.
	 * @param wrap <code>true</code> if the text contains no surrounding function.
	 * @return An error if any exist, or <code>null</code>
	 *
	 */
	public static EvaluatorException compileScript(String text, boolean wrap) {
		// Stays null when compilation succeeds, so a null return means the text is valid.
		EvaluatorException error = null;
		if (text == null) text="";
		try {
			Context cx = Context.enter();
			// Level -1 makes Rhino interpret the script instead of generating classes, and the
			// stack depth cap applies to that interpreter.
			cx.setOptimizationLevel(-1); // use only interpretive mode
			cx.setMaximumInterpreterStackDepth(1500);
			try {
				StringBuffer scriptText = new StringBuffer(text);
				// The text goes on the same line as the function header, so error line numbers
				// match the caller's text; the closing brace is on a new line so a trailing //
				// comment in the text cannot swallow it.
				if (wrap) scriptText = new StringBuffer("function __x_compileText() {"+scriptText+"\n}");
				cx.compileString(scriptText.toString(),"script",0,null);
			} catch (EvaluatorException ex) {
				// syntax error
				error = ex;
			} catch (Exception e1) {
				// serious error
				e1.printStackTrace();
				error = new EvaluatorException("Internal error : "+e1);
			} catch (Throwable e1) {
				// serious error
				e1.printStackTrace();
				error = new EvaluatorException("Internal error : "+e1);
			}
			// Every Throwable from compiling is caught above, so the context is left for each
			// successful enter.
			Context.exit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return error;
	}
	
	private static int getErroneousLine(String errorMessage) {
		if (errorMessage != null && errorMessage.length() > 0) {
			int posStart=errorMessage.indexOf(ERROR_DELIMITER_START);
			if (posStart != -1) {
				int posEnd=errorMessage.indexOf(ERROR_DELIMITER_END,posStart);
				if (posEnd != -1) {
					String numberAsText=errorMessage.substring(posStart+ERROR_DELIMITER_START.length(),posEnd);
					try {
						return Integer.parseInt(numberAsText);
					} catch (NumberFormatException nfe) {
						return 0;
					}
				}
			}
		}
		return 0;
	}
	
	/**
	 * Holds a position and a message exactly as passed to the constructor.
	 */
	public static class Error {
		private String message;
		private int position;

		public Error(int position, String message) {
			this.position = position;
			this.message = message;
		}
		public int getPosition() {
			return position;
		}
		public String getMessage() {
			return message;
		}
	}
}
