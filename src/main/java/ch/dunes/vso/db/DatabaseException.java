package ch.dunes.vso.db;

/**
 * <p>
 * DatabaseException is the exception class to use when an error occured with
 * the database
 * </p>
 * 
 */
public class DatabaseException extends Exception
{
   // ===========================================================================
   // Class fields
   // ===========================================================================
   private static final long serialVersionUID = 1L;

   // ---------------------------------------------------------------------------
   // public fields
   // ---------------------------------------------------------------------------
   public static final transient long ERRORCODE_UNKNOWN = 0;
   /**
    * NONEEDTOUPDATE, NEEDTOUPDATE and NEEDTOINSTALL report a database state found after a working
    * connection, not a connection failure.
    */
   public static final transient long ERRORCODE_UNSUPPORTEDDATABASE = 1;
   public static final transient long ERRORCODE_CANNOTCREATEFILES = 2;
   public static final transient long ERRORCODE_CANNOTCREATETABLES = 3;
   public static final transient long ERRORCODE_CANNOTUPDATETABLES = 4;
   public static final transient long ERRORCODE_NONEEDTOUPDATE = 5;
   public static final transient long ERRORCODE_CANNOTCONNECT = 6;
   public static final transient long ERRORCODE_CANNOTCOMPACTTABLES = 7;
   public static final transient long ERRORCODE_CANNOTCHECKDATABASE = 8;
   public static final transient long ERRORCODE_NEEDTOUPDATE = 9;
   public static final transient long ERRORCODE_NEEDTOINSTALL = 10;

   // ---------------------------------------------------------------------------
   // Private fields
   // ---------------------------------------------------------------------------
   private Exception originalEx = null;
   /**
    * Constructors without a code leave it at ERRORCODE_UNKNOWN (0).
    */
   private long errorCode = ERRORCODE_UNKNOWN;

   // ===========================================================================
   // Constructors
   // ===========================================================================

   /**
    * Constructor with an error code
    */
   public DatabaseException(long anErrorCode)
   {
      super();
      errorCode = anErrorCode;
   }

   /**
    * Constructor with an error code and a message
    */
   public DatabaseException(long anErrorCode, String message)
   {
      super(message);
      errorCode = anErrorCode;
   }

   /**
    * No error code constructor
    */
   public DatabaseException(String message)
   {
      super(message);
      errorCode = ERRORCODE_UNKNOWN;
   }

   /**
    * Constructor with an error code and the original exception
    */
   public DatabaseException(long anErrorCode, Exception orgEx)
   {
      // The original exception is kept only in originalEx and is not passed to super. So
      // getCause() stays null and printed stack traces omit it.
      super();
      errorCode = anErrorCode;
      originalEx = orgEx;
   }

   /**
    * Constructor with an error code, a message and the original exception
    */
   public DatabaseException(long anErrorCode, String message, Exception orgEx)
   {
      super(message);
      errorCode = anErrorCode;
      originalEx = orgEx;
   }

   /**
    * No error code constructor
    */
   public DatabaseException(String message, Exception orgEx)
   {
      super(message);
      errorCode = ERRORCODE_UNKNOWN;
      originalEx = orgEx;
   }

   // ===========================================================================
   // Methods
   // ===========================================================================

   public long getErrorCode()
   {
      return errorCode;
   }

   public Exception getOriginalException()
   {
      return originalEx;
   }

   @Override
   public String toString()
   {
      // Example: code 6 with message 'Cannot connect' gives 'ch.dunes.vso.db.DatabaseException:
      // Cannot connect - ErrorCode:6'. When a wrapped exception is kept, ' = TargetEx: ' and that
      // exception follow.
      String text = super.toString() + " - ErrorCode:" + errorCode;

      if (originalEx != null)
      {
         text = text + " = TargetEx: " + originalEx.toString();
      }

      return text;
   }
}
