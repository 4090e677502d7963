/*
 * Checked exception that can carry an integer error code alongside its message or cause.
 */
package ch.dunes.util;

public class DunesServerException extends Exception
{

  private static final long serialVersionUID = 3L;

  public static final int ERROR_UNKNOWN = -1;
  public static final int ERROR_NOT_SERVER_EDITION = 10;
  public static final int ERROR_OPERATION_NOT_ALLOWED = 20;

  /**
   * Stays ERROR_UNKNOWN unless the code-and-message constructor is used; getErrorCode returns it.
   */
  private int m_errorCode = ERROR_UNKNOWN;

  public DunesServerException()
  {
  }

  public DunesServerException( final String mess)
  {
    super(mess);
  }

  public DunesServerException( final int errorCode, final String mess)
  {
    super(mess);
    m_errorCode = errorCode;
  }

  public DunesServerException( final String mess, final Throwable cause)
  {
    super(mess, cause);
  }

  public DunesServerException(final Throwable cause)
  {
    super(cause);
  }

  public int getErrorCode() {
    return m_errorCode;
  }
}
