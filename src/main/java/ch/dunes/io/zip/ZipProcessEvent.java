/*
 * Carries a type code and, for per-entry events, the zip entry affected from a ZipProcess to its
 * listeners; the source is always the process that fired the event.
 */
package ch.dunes.io.zip;

import java.util.EventObject;
import java.util.zip.ZipEntry;

/**
 * Event to pass to the ZipProcessListener class.
 */
public class ZipProcessEvent extends EventObject
{
  public static final int TYPE_NONE  = 0   ;
  
  public static final int TYPE_ENTRY_ZIP_START   = 10   ;
  public static final int TYPE_ENTRY_ZIP_END     = 11   ;
  
  public static final int TYPE_ENTRY_UNZIP_START = 20   ;
  public static final int TYPE_ENTRY_UNZIP_END   = 21   ;
  
  /**
   * Fired after run catches a failure; the exception itself is read through
   * getProcess().getError().
   */
  public static final int TYPE_ERROR = -1  ;

  public static final int TYPE_STARTED = 100 ;
  public static final int TYPE_ENDED   = 200 ;

  private int m_type = TYPE_NONE;
  private ZipEntry m_entry = null;

  /**
   * Package-private, so only code in this package, such as ZipProcess, can create events.
   */
  ZipProcessEvent(Object source, int type, ZipEntry entry)
  {
    super(source);
    m_type = type;
    m_entry = entry;
  }

  public ZipProcess getProcess()
  {
    // The cast assumes the source is a ZipProcess, which holds for every event that ZipProcess
    // fires.
    return (ZipProcess)getSource();
  }

  public ZipEntry getZipEntry()
  {
    // Null for the started, ended and error events, which are not tied to any one entry.
    return m_entry;
  }

  public int getType()
  {
    return m_type;
  }

}
