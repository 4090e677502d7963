/*
 * Turns a Throwable into an error dialog whose title, text and buttons come from a resource bundle
 * keyed by exception class name. treatException first picks the deepest cause the bundle has a
 * title for, falling back to the thrown exception. It then reads the .canContinue and .canQuit
 * flags to build the buttons and uses getReadableStringForException for the text. The button
 * chosen decides whether the JVM exits or a status code goes back to the caller, which as an
 * IExceptionConsumer is ExceptionCenter's dispatch.
 */
package ch.dunes.gui.exception;

import ch.dunes.gui.DunesDialog2;
import ch.dunes.util.Localizator;

import java.awt.Window;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;

public class ExceptionDialogLauncher implements IExceptionConsumer {
  /**
   * Backs every lookup below; keys are fully qualified exception class names plus a suffix such as
   * .title, .text or .canQuit.
   */
  private static Localizator _localizator = new Localizator(
      ExceptionDialogLauncher.class.getClassLoader(),
      "ch/dunes/gui/resources/ExceptionDialog");
  
  private static final boolean SHOW_TRACE =
    "true".equalsIgnoreCase(getResourceString("SHOW_TRACE"));
  
  /**
   * Follows getCause reflectively to the end of the chain, e.g. A caused by B caused by C returns
   * C. Any reflection failure returns the current throwable, and a null cause ends the recursion.
   */
  private static Throwable getRootException(Throwable ex) {
    if (ex == null) {
      return null;
    }
    Throwable b = null;
    try {
      b = (Throwable) ex.getClass().getMethod("getCause", null).invoke (ex, null);
    } catch (NoSuchMethodException e) {
      return ex;
    } catch (SecurityException e) {
      return ex;
    } catch (InvocationTargetException e) {
      return ex;
    } catch (IllegalArgumentException e) {
      return ex;
    } catch (IllegalAccessException e) {
      return ex;
    }
    if (b == null) {
      return ex;
    }
    return getRootException(b);
  }

  /**
   * Keeps the root cause only when the bundle has a title for its class; otherwise the dialog
   * describes the original exception.
   */
  private static Throwable getRootReadableException(Throwable ex) {
    if (ex == null) {
      return null;
    }
	Throwable rootExceptionClass = getRootException(ex);
    Class root =rootExceptionClass.getClass();
    String rootName = root.getName();
    if (!hasResourceString(rootName + ".title")) {
      rootExceptionClass = ex;
    }
    return rootExceptionClass;
  }

  /**
   * Returns {title, text}. The title is the .title resource or the simple class name; the text is
   * the .text resource, or else derived from getMessage, with a null message treated as empty.
   */
  public static String[] getReadableStringForException(Throwable ex) {
    String readableString = "";
    String title = null;
    Class exceptionClass = ex.getClass();
    String exceptionClassName = exceptionClass.getName();
    
    if (hasResourceString(exceptionClassName + ".title")) {
      title = getResourceString(exceptionClassName + ".title");
    }
    else {
      title = exceptionClass.getSimpleName();
    }

    if (hasResourceString(exceptionClassName + ".text")) {
      readableString = getResourceString(exceptionClassName + ".text");
    } else {
      String exceptionText = ex.getMessage();

      if (exceptionText == null) {
        exceptionText = "";
      }
      // With .isLocalText set, the message itself is used as a resource key and the value found
      // for it becomes the text.
      if("true".equalsIgnoreCase(getResourceString(exceptionClassName+".isLocalText"))) {
        readableString = getResourceString(exceptionText);
      } else {
        // Otherwise the message is soft-wrapped: once more than 100 characters have passed since
        // the last line break, the next space gets a newline appended after it. CR and LF reset
        // the count, and words are never split, so a line runs past 100 when no space follows.
        StringBuffer resultString = new StringBuffer("");
        int currentLineLength = 0;
        for (int i = 0; i < exceptionText.length(); i++) {
          char c = exceptionText.charAt(i);
          resultString.append(c);
          currentLineLength++;
          if (c == '\n') {
            currentLineLength = 0;
          }
          else if (c == '\r') {
            currentLineLength = 0;
          }
          else if (c == ' ' && currentLineLength > 100) {
            resultString.append('\n');
            currentLineLength = 0;
          }
        }
        readableString = resultString.toString();
      }
    }

    // The .showMessage flag appends the raw message on a new line unless the text already equals
    // it.
    if ("true".equalsIgnoreCase(getResourceString(exceptionClass.getName()+".showMessage"))) {
      String message = ex.getMessage() == null ? "" : ex.getMessage();
      if (!readableString.equals(message)) {
        readableString += "\n" + message;
      }
    }

    String[] result = new String[2];
    result[0] = title;
    result[1] = readableString;
    return result;
  }

  /**
   * Returns 0 when ex is null (no dialog) or after a dialog closed without quitting, 1 if the
   * thrown exception itself, not its cause, is a RemoteException, and 2 if quit was chosen while
   * quitting is not permitted. When quitting is permitted, choosing quit ends the JVM with status
   * -1 and the method never returns.
   */
  public int treatException(Window window, Throwable ex,
      boolean quitPossibleOnErrorDialog) {
    if (ex == null) {
      return 0;
    }
    
    // Setting the system property ch.dunes.debug.showstack to true prints the full trace of the
    // original exception before the dialog opens.
    if ("true".equalsIgnoreCase(System.getProperty("ch.dunes.debug.showstack"))) {
      ex.printStackTrace();
    }

    Throwable realEx = getRootReadableException(ex);
    Class exceptionClass = realEx.getClass();
    String exceptionClassName = exceptionClass.getName();
    String title = null;
    String text = null;
    // dialog actions: -1 continues, 1 quits
    int actionToDo = -1;
    String[] options = null;
    int[] actions = null;

    boolean quitFatalApplication = false;
    boolean remote = false;
    if (ex instanceof RemoteException) {
    	remote = true;
    }
	// Each button label is paired by index with the action code at the same position in actions.
	// If neither flag is true the dialog still offers continue, so it always has at least one
	// button.
	if("true".equalsIgnoreCase(getResourceString(exceptionClassName+".canContinue"))) {
		if("true".equalsIgnoreCase(getResourceString(exceptionClassName+".canQuit"))) {
			options = new String[] { getResourceString("CONTINUE"),
			                                 getResourceString("QUIT") }; 
			actions = new int[] { -1, 1 };
		} else {
			options = new String[] { getResourceString("CONTINUE") }; 
			actions = new int[] { -1 };
		}
	} else {
		if("true".equalsIgnoreCase(getResourceString(exceptionClassName+".canQuit"))) {
			options = new String[] { getResourceString("QUIT") }; 
			actions = new int[] { 1 };
		} else {
			options = new String[] { getResourceString("CONTINUE") }; 
			actions = new int[] { -1 };
		}
	}
    
    String[] strings = getReadableStringForException(realEx);
    title = strings[0];
    text = strings[1];
    // The result is compared below with 1, the code paired with the QUIT label.
    actionToDo = DunesDialog2.runErrorDialog(window, "", title, text, options, actions);
    if (quitFatalApplication || actionToDo == 1) {
      if(quitPossibleOnErrorDialog){
        System.exit(-1);
      } else {
        return 2;
      }
    }
    if (remote) {
      return 1;
    }
    return 0;
  }
  
  /**
   * All lookups share the one static Localizator, so every instance reads the same bundle.
   */
  private static boolean hasResourceString(String key) {
    return _localizator.hasKey(key);
  }

  private static String getResourceString(String key) {
    return _localizator.getResourceString(key);
  }
}
