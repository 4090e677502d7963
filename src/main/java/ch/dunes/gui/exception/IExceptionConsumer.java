package ch.dunes.gui.exception;

import java.awt.Window;

/**
 * Handles an exception raised in the GUI, typically by showing it to the user.
 */
public interface IExceptionConsumer {
  /**
   * @return the user's answer (for instance 1 when the user chose to quit or reconnect), 0 when
   * nothing was asked
   */
  public int treatException(Window window, Throwable ex, boolean quitPossibleOnErrorDialog);
}
