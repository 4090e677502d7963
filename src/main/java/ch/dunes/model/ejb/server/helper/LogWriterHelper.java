package ch.dunes.model.ejb.server.helper;

import ch.dunes.model.AlreadyRegisteredException;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.URIGenerator;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.util.invokers.LogEventWriterInvoker;

import org.jboss.logging.Logger;

public class LogWriterHelper {

  private Logger log = Logger.getLogger(getClass().getName()) ;

  private IVSOFactory factory ;

  private LogEventWriterInvoker logWriter ;

  public LogWriterHelper(IVSOFactory aFactory) {
    factory = aFactory ;
    logWriter = new LogEventWriterInvoker() ;
  }

  /**
   * convenience method for logging actions. Failures are logged and not
   * propagated.
   *
   * @param dunesObj
   *          DunesObject on which the action took place.
   * @param shortDesc
   *          a short description of the logged action.
   * @param longDesc
   *          a long description of the logged action.
   */
  public void logAction(DunesObject dunesObj, String shortDesc, String longDesc) {
    // Every failure here, including a null dunesObj, ends in the warning below and is never thrown
    // to the caller.
    try {
      try {
        // An object that is already registered is still logged. The exception only means no new
        // registration was needed.
        dunesObj.register(factory) ;
      } catch (AlreadyRegisteredException ex) {
        // already registered with the factory
      }

      logWriter.insertLogEvent(0, shortDesc, longDesc,
                               URIGenerator.toUri(dunesObj).toString(),
                               factory.getVSOUser().getDisplayName(),
                               dunesObj.getId()) ;
    } catch (Exception ex) {
      // The warning carries only the message. The full stack trace is written at debug level.
      log.warn("Unable to log an action (Reason : " + ex.getMessage() + ")") ;
      log.debug("Unable to log an action", ex) ;
    }
  }
}
