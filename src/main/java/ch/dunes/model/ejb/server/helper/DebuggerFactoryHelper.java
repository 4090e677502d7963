/*
 * Exposes the workflow debugger by forwarding each breakpoint, debug-location, stepping, script
 * evaluation and debug-mode call to a DebuggerInvoker, which reports failures as
 * DunesMBeanException. Each such failure is logged with full detail at error level and replaced by
 * a DunesServerException whose message only points to the server log. The stepping calls also log
 * the debug location id at debug level before forwarding. Only the debug-mode setter uses the
 * other collaborators: it reads the current mode, writes it only when it differs, and then
 * announces the server object as updated through the JMS helper.
 */
package ch.dunes.model.ejb.server.helper;

import ch.dunes.mbean.util.DunesMBeanException;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.debugger.Breakpoint;
import ch.dunes.model.debugger.DebugLocation;
import ch.dunes.model.debugger.IDebuggerFactory;
import ch.dunes.model.debugger.ScriptSlotEntry;
import ch.dunes.model.util.invokers.DebuggerInvoker;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.UserToken;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;

import org.jboss.logging.Logger;

public class DebuggerFactoryHelper implements IDebuggerFactory {
  private Logger log = Logger.getLogger(getClass().getName());
  /**
   * This is used only to get the server object whose id is reported when the debug mode changes.
   */
  private IVSOFactory factory;
  /**
   * Each helper builds its own invoker in the constructor, and the shown code never replaces it.
   */
  private DebuggerInvoker debuggerInvoker = null;
  private DunesObjectJMSHelper jmsHelper;

  /**
   * Constructor
   */
  public DebuggerFactoryHelper(IVSOFactory aFactory, DunesObjectJMSHelper aJmsHelper) {
    this.factory = aFactory;
    this.jmsHelper = aJmsHelper;
    debuggerInvoker = new DebuggerInvoker();
  }

  public Breakpoint addBreakpoint(String dunesObjectId, String dunesObjectType, String elementName,
      int lineNumber) throws RemoteException, DunesServerException {
    try {
      // The arguments go straight through, and the returned breakpoint comes from the invoker as
      // it is.
      return debuggerInvoker.addBreakpoint(dunesObjectId, dunesObjectType, elementName, lineNumber);
    } catch (DunesMBeanException ex) {
      log.error("Can't add breakpoint (Exception in MBean)", ex);
      // The new exception carries only a message, not the cause, so the stack trace is available
      // only in the server log. Every other wrapped call below follows the same pattern.
      throw new DunesServerException(
          "Can't add breakpoint (Exception in MBean, see server log for more details)");
    }
  }

  public List<Breakpoint> getAllBreakpoints() throws RemoteException, DunesServerException {
    try {
      // The list comes straight from the invoker, with no copy or filtering here.
      return debuggerInvoker.retrieveAllBreakpoints();
    } catch (DunesMBeanException ex) {
      log.error("Can't get all breakpoints (Exception in MBean)", ex);
      throw new DunesServerException(
          "Can't get all breakpoints (Exception in MBean, see server log for more details)");
    }
  }

  public void removeBreakpoint(String breakpointId) throws RemoteException, DunesServerException {
    try {
      // The id is forwarded without a null check, so the invoker decides how a null or unknown id
      // is treated.
      debuggerInvoker.removeBreakpoint(breakpointId);
    } catch (DunesMBeanException ex) {
      log.error("Can't remove breakpoint (Exception in MBean)", ex);
      throw new DunesServerException(
          "Can't remove breakpoint (Exception in MBean, see server log for more details)");
    }

  }

  public void removeAllBreakpoints() throws RemoteException, DunesServerException {
    try {
      debuggerInvoker.removeAllBreakpoints();
    } catch (DunesMBeanException ex) {
      log.error("Can't remove all breakpoints (Exception in MBean)", ex);
      throw new DunesServerException(
          "Can't remove all breakpoints (Exception in MBean, see server log for more details)");
    }
  }

  public void enableBreakpoint(String breakpointId) throws RemoteException, DunesServerException {
    try {
      debuggerInvoker.enableBreakpoint(breakpointId);
    } catch (DunesMBeanException ex) {
      log.error("Can't enable breakpoint (Exception in MBean)", ex);
      throw new DunesServerException(
          "Can't enable breakpoint (Exception in MBean, see server log for more details)");
    }
  }

  public void disableBreakpoint(String breakpointId) throws RemoteException, DunesServerException {
    try {
      debuggerInvoker.disableBreakpoint(breakpointId);
    } catch (DunesMBeanException ex) {
      log.error("Can't disable breakpoint (Exception in MBean)", ex);
      throw new DunesServerException(
          "Can't disable breakpoint (Exception in MBean, see server log for more details)");
    }
  }

  public List<DebugLocation> getAllDebugLocations() throws RemoteException, DunesServerException {
    try {
      return debuggerInvoker.retrieveAllDebugLocations();
    } catch (DunesMBeanException ex) {
      log.error("Can't get all debug locations (Exception in MBean)", ex);
      throw new DunesServerException(
          "Can't get all debug locations (Exception in MBean, see server log for more details)");
    }
  }

  public DebugLocation getDebugLocation(String workflowTokenId) throws RemoteException,
      DunesServerException {
    try {
      // The location is looked up by workflow token id, whereas the stepping methods below take a
      // debug location id.
      return debuggerInvoker.retrieveDebugLocation(workflowTokenId);
    } catch (DunesMBeanException ex) {
      log.error("Can't get debug location (Exception in MBean)", ex);
      throw new DunesServerException(
          "Can't get debug location (Exception in MBean, see server log for more details)");
    }
  }

  public List<ScriptSlotEntry> getScriptSlotEntries(String debugLocationId,
      String rootScriptSlotEntryId) throws RemoteException, DunesServerException {
    try {
      return debuggerInvoker.getScriptSlotEntries(debugLocationId, rootScriptSlotEntryId);
    } catch (DunesMBeanException ex) {
      log.error("Can't get script slot entries (Exception in MBean)", ex);
      throw new DunesServerException(
          "Can't get script slot entries (Exception in MBean, see server log for more details)");
    }
  }

  public WorkflowToken debugWorkflow(Workflow workflow, Collection attributes,
      UserToken userToken) throws RemoteException, DunesServerException {
    throw new DunesServerException("Not yet implemented");
  }

  public void goNextLine(String debugLocationId) throws RemoteException, DunesServerException {
    try {
      // The location id is logged before the call, so it appears in the log even when the step
      // fails.
      log.debug("--NextLine DebugLocation : '" + debugLocationId + "'");
      debuggerInvoker.goNextLine(debugLocationId);
    } catch (DunesMBeanException ex) {
      log.error("Can't got to next line (Exception in MBean)", ex);
      throw new DunesServerException(
          "Can't go to next line (Exception in MBean, see server log for more details)");
    }
  }

  public void goNextElement(String debugLocationId) throws RemoteException, DunesServerException {
    try {
      log.debug("--NextElement DebugLocation : '" + debugLocationId + "'");
      // This follows the same log-then-forward order as goNextLine, as do resume, suspend,
      // stepInto and stepReturn below.
      debuggerInvoker.goNextElement(debugLocationId);
    } catch (DunesMBeanException ex) {
      log.error("Can't got to next element (Exception in MBean)", ex);
      throw new DunesServerException(
          "Can't go to next element (Exception in MBean, see server log for more details)");
    }
  }

  public void resume(String debugLocationId) throws RemoteException, DunesServerException {
    try {
      log.debug("--Resuming DebugLocation : '" + debugLocationId + "'");
      debuggerInvoker.resume(debugLocationId);
    } catch (DunesMBeanException ex) {
      log.error("Can't resume debug location (Exception in MBean)", ex);
      throw new DunesServerException(
          "Can't resume debug location (Exception in MBean, see server log for more details)");
    }
  }

  public void suspend(String debugLocationId) throws RemoteException, DunesServerException {
    try {
      log.debug("--Suspending DebugLocation : '" + debugLocationId + "'");
      debuggerInvoker.suspend(debugLocationId);
    } catch (DunesMBeanException ex) {
      log.error("Can't suspend debug location (Exception in MBean)", ex);
      throw new DunesServerException(
          "Can't suspend debug location (Exception in MBean, see server log for more details)");
    }
  }

  public void stepInto(String debugLocationId) throws RemoteException, DunesServerException {
    try {
      log.debug("--StepInto DebugLocation : '" + debugLocationId + "'");
      debuggerInvoker.stepInto(debugLocationId);
    } catch (DunesMBeanException ex) {
      log.error("Can't stepInto debug location (Exception in MBean)", ex);
      throw new DunesServerException(
          "Can't stepInto debug location (Exception in MBean, see server log for more details)");
    }
  }

  public void stepReturn(String debugLocationId) throws RemoteException, DunesServerException {
    try {
      log.debug("--StepReturn DebugLocation : '" + debugLocationId + "'");
      debuggerInvoker.stepReturn(debugLocationId);
    } catch (DunesMBeanException ex) {
      log.error("Can't stepReturn debug location (Exception in MBean)", ex);
      throw new DunesServerException(
          "Can't stepReturn debug location (Exception in MBean, see server log for more details)");
    }
  }

  public String evalScript(String debugLocationId, String script) throws RemoteException,
      DunesServerException {
    try {
      String retVal = debuggerInvoker.evalScript(debugLocationId, script);
      // The evaluated script and its result are logged at debug level, and only after a successful
      // evaluation.
      log.debug("--EvalScript (" + script + ") = '" + retVal + "'");
      return retVal;
    } catch (DunesMBeanException ex) {
      log.error("Can't evalScript debug location (Exception in MBean)", ex);
      throw new DunesServerException(
          "Can't evalScript debug location (Exception in MBean, see server log for more details)");
    }
  }

  public boolean isInDebugMode() throws RemoteException, DunesServerException {
    try {
      String debugMode = debuggerInvoker.getDebugMode();
      // The invoker returns the mode as a string. Boolean.parseBoolean gives true only for "true"
      // in any letter case, so null or any other text reads as false.
      return Boolean.parseBoolean(debugMode);
    } catch (DunesMBeanException ex) {
      log.error("Can't get debug mode (Exception in MBean)", ex);
      throw new DunesServerException(
          "Can't get debug mode (Exception in MBean, see server log for more details)");
    }
  }

  public void setDebugMode(boolean value) throws RemoteException, DunesServerException {
    try {
      // Reading the mode first avoids writes and notifications when nothing changes; for example,
      // calling setDebugMode(true) twice sends one notification. A failure while reading surfaces
      // from isInDebugMode as its own DunesServerException, because only DunesMBeanException is
      // caught here.
      if (isInDebugMode() != value) {
        debuggerInvoker.setDebugMode(Boolean.toString(value));
        // This passes true as the second flag, unlike the notifications in the other helpers, and
        // names the server object as the updated parent.
        jmsHelper.notifyDunesParentObjectUpdated(factory.getServerObject().getId(), true);
      }
    } catch (DunesMBeanException ex) {
      log.error("Can't set debug mode (Exception in MBean)", ex);
      throw new DunesServerException(
          "Can't set debug mode (Exception in MBean, see server log for more details)");
    }

  }
}
