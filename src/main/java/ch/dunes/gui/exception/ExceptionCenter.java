/*
 * Process-wide dispatcher that hands exceptions raised by GUI code to one IExceptionConsumer and
 * returns that consumer's integer result. An explicitly set consumer takes precedence; otherwise
 * the default consumer handles the call, so one of the two must be set before raisesException is
 * used.
 */
package ch.dunes.gui.exception;

import java.awt.Window;

public class ExceptionCenter {
  protected IExceptionConsumer m_defaultExceptionConsumer = null;
  protected IExceptionConsumer m_exceptionConsumer;
  
  public void setDefaultExceptionConsumer(IExceptionConsumer defaultExceptionConsumer) {
    m_defaultExceptionConsumer = defaultExceptionConsumer;
  }
  
  protected static ExceptionCenter s_exceptionCenter;
  /**
   * Created lazily on the first call and the same instance is returned afterwards.
   */
  public static ExceptionCenter getDefaultCenter() {
    if (s_exceptionCenter == null) {
      s_exceptionCenter = new ExceptionCenter();
    }
    return s_exceptionCenter;
  }  

  protected ExceptionCenter() {
    super();
  }

  /**
   * Replaces any previous consumer; only one is held at a time.
   */
  public void setExceptionConsumer(IExceptionConsumer cons) {
    m_exceptionConsumer = cons;
  }

  /**
   * Clears only when cons is the current consumer, so removing a consumer that was already
   * replaced leaves the newer one in place.
   */
  public void removeExceptionConsumer(IExceptionConsumer cons) {
    if (m_exceptionConsumer == cons) {
      m_exceptionConsumer = null;
    }
  }

  public int raisesException(Window window, Throwable ex,
      boolean quitPossibleOnErrorDialog) {
    return fireExceptionConsumers(window, ex, quitPossibleOnErrorDialog);
  }

  protected int fireExceptionConsumers(Window window, Throwable ex,
      boolean quitPossibleOnErrorDialog) {
    if (m_exceptionConsumer != null) {
      return m_exceptionConsumer.treatException(window, ex,
          quitPossibleOnErrorDialog);
    }
    
    return m_defaultExceptionConsumer.treatException(window, ex,
        quitPossibleOnErrorDialog);
  }

}
