/*
 * Exception for remote operation failures. It carries a numeric error code, the affected file
 * path, the protocol name and a host name. Its message is not free text but a key built by
 * getErrorValue: the prefix "10" followed by the code padded to four digits. The host comes from
 * the protocol's destination, or from the local machine's canonical name when only a protocol name
 * is given.
 */
package ch.dunes.rcp;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * RCPException class is an exception containing all informations about an error that occured in the
 * RCP interface.
 * 
 */
public class RCPException extends Exception {

  /**
   * Error code of the RCPException instance
   */
  private int errorCode = 0;

  /**
   * Path to the file that cause this exception
   */
  private String fileSource = null;

  /**
   * The protocol name.
   */
  private String protocol = null;

  /**
   * The host name.
   */
  private String hostName = null;

  /**
   * Default prefix for error codes
   */
  private final static String baseErrorCode = "10";

  /**
   * Authentication error
   */
  public final static transient int ERROR_BAD_LOGIN = 530;

  /**
   * Protocol does not exist
   */
  public transient final static int ERROR_NO_SUCH_PROTOCOL = 900;
  
  /**
   * Unable to create a temporary file
   */
  public transient final static int ERROR_UNABLE_TO_CREATE_FILE = 901;
  
  /**
   * Uncatchable exception occured
   */
  public final static transient int UNKNOWN_EXCEPTION = 0;

  /**
   * File not found
   */
  public final static transient int ERROR_FILE_NOT_FOUND = 902;

  /**
   * File unreadable
   */
  public final static transient int ERROR_FILE_UNREADABLE = 910;

  /**
   * Cannot get File informations
   */
  public transient final static int ERROR_CANNOT_GET_FILE_INFO = 911;

  /**
   * Cannot delete the file
   */
  public transient final static int ERROR_CANNOT_DELETE_FILE = 920;

  /**
   * Unable to copy file
   */
  public transient final static int ERROR_UNABLE_TO_COPY_FILE = 930;

  /**
   * Max startups excedeed
   */
  public transient final static int ERROR_MAX_STARTUPS_EXCEDED = 931;
  
  /**
   * Cannot connect to server
   */
  public transient final static int ERROR_CANNOT_CONNECT = 980;

  /**
   * Unable to initialize protocol
   */
  public transient final static int ERROR_CANNOT_INIT_PROTOCOL = 990;

  /**
   * Cannot Open Connection
   */
  public transient final static int ERROR_CANNOT_OPEN_CONNECTION = 801;

  /**
   * Too many connection
   */
  public transient final static int ERROR_TOO_MANY_CONNECTION = 802;

  /**
   * Cannot send datas to HOST
   */
  public transient final static int ERROR_CANNOT_SEND_DATAS = 803;

  /**
   * Connection closed by the server
   */
  public transient final static int ERROR_CONNECTION_CLOSED_BY_SERVER = 810;

  /**
   * The serial version UID
   */
  private static final long serialVersionUID = 1L;

  /**
   * Class constructor
   * 
   * @param e The Target CmdProtocol
   * @param f File source
   * @param errorCode The error code
   */
  public RCPException(CmdProtocol e, String f, int errorCode) {
    super();
    
    // The CmdProtocol must be non-null because its name and destination fields are read directly.
    // A missing destination gives the host name "UnknownHost".
    if (e.destination != null) {
    	hostName = e.destination.getHostName();
    } else {
    	hostName = "UnknownHost";
    }
    
    this.protocol = e.name;
	this.fileSource = f;
	this.errorCode = errorCode;
  }

  
  
  /**
   * Class constructor
   * 
   * @param protoName The protocol name
   * @param f File source
   * @param errorCode The error code
   */
  public RCPException(String protoName, String f, int errorCode) {
    super();

    try {
    	// Resolving the local host can fail, in which case the same "UnknownHost" placeholder is
    	// used.
    	hostName = InetAddress.getLocalHost().getCanonicalHostName();
    } catch (UnknownHostException e) {
    	hostName = "UnknownHost";
    }
	this.fileSource = f;
    this.errorCode = errorCode;
    this.protocol = protoName;
  }


  
  /**
   * Get the full error value of this class. it is basically a concatenation of the base error code
   * (a constant value) and the specific error code of this instance. This value must be directly
   * converted into i18n load parameter for getting the localized error description
   * 
   * @return The complete formatted error value.
   */
  public String getErrorValue() {
    // The code is left-padded with zeros to 6 minus the prefix length, which is 4 digits. For
    // example, 530 becomes "0530" and then "100530", and 0 becomes "100000". Codes with more than
    // four digits are not cut, so 12345 gives "1012345".
    String out = "" + errorCode;

    // Complete given error code with 0 to a total length of 6 with the base error code
    while (out.length() < (6 - baseErrorCode.length())) {
      out = "0" + out;
    }
    return baseErrorCode + out;
  }

  /**
   * Getter of exception message
   * 
   * @return The exception message
   */
  public String getMessage() {
    // Because getMessage is overridden, Throwable's default toString also shows only this key. The
    // host, file and protocol are not included.
    return getErrorValue();
  }

  /**
   * Getter of error code
   * 
   * @return The error code
   */
  public int getErrorCode() {
    return errorCode;
  }
  /**
   * Getter of file source
   * 
   * @return The file source
   */
  public String getFileSource() {
    return fileSource;
  }
  
  



}
