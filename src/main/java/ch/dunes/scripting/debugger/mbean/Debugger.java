/*
 * Holds the state of a script debugging service run as a JBoss MBean and published in JNDI. It
 * keeps three in-memory tables: breakpoints per object, one debug location per workflow token, and
 * one scripting debugger per debug location. startService must run before any other call, because
 * it creates the tables that every method locks and reads, and stopService drops them again. The
 * step, resume, suspend and eval calls look up the scripting debugger registered for a location
 * and pass the request to it, or throw if none is registered.
 */
package ch.dunes.scripting.debugger.mbean;

import ch.dunes.model.debugger.Breakpoint;
import ch.dunes.model.debugger.DebugLocation;
import ch.dunes.model.debugger.IScriptingDebugger;
import ch.dunes.model.debugger.ScriptSlotEntry;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.UUID;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NamingException;

import org.jboss.naming.NonSerializableFactory;
import org.jboss.system.ServiceMBeanSupport;
import org.jboss.util.StringPropertyReplacer;

public class Debugger extends ServiceMBeanSupport implements DebuggerMBean {

   /**
    * Breakpoints grouped by the object id they belong to; each value is a Vector that
    * addBreakpoint creates on the first breakpoint for that object. Locking on this map also
    * guards the lists inside it.
    */
   private Map<String, Collection<Breakpoint>> breakpoints;
   /**
    * Keyed by workflow token id, so each token has at most one location; the location's own
    * generated id is a different value.
    */
   private Map<String, DebugLocation> debugLocations;
   /**
    * Keyed by the debug location's generated id, not by the workflow token id used in
    * debugLocations.
    */
   private Map<String, IScriptingDebugger> scriptingDebuggers;

   /**
    * Kept as a string and stored after system property substitution in setDebugMode.
    */
   private String debugMode = "false";

   public Debugger() {
   }

   @Override
   protected void startService() throws Exception {
      // init runs before bind so that any caller who finds this instance in JNDI already sees the
      // tables created; any failure is logged rather than thrown.
      try {
         init();
         bind();
         log.debug("Debugger started");
      } catch (Exception ex) {
         log.error("Unable to initialize the Debugger MBean", ex);
      }
   }

   @Override
   protected void stopService() throws Exception {
      // Unbinding first removes the JNDI entry before end() clears the tables and sets them to
      // null.
      unbind();
      end();
      log.debug("Debugger stopped");
   }

   public Breakpoint addBreakpoint(String dunesObjectId, String dunesObjectType,
      String elementName, int lineNumber) throws DunesServerException {
      // Each call builds a new enabled breakpoint with a fresh unique id; the private overload may
      // return an existing one instead.
      Breakpoint bp = new Breakpoint(UUID.getDunesUniqueId());
      bp.setDunesObjectId(dunesObjectId);
      bp.setDunesObjectType(dunesObjectType);
      bp.setElementName(elementName);
      bp.setLineNumber(lineNumber);
      bp.enableBreakpoint();
      return addBreakpoint(bp);
   }

   /**
    * Merges every object's list into one new Vector. It returns null, not an empty list, when no
    * object has a list; an object whose list has been emptied still counts, so a non-null but
    * empty list can come back.
    */
   public List<Breakpoint> retrieveAllBreakpoints() throws DunesServerException {
      List<Breakpoint> retList = null;
      synchronized (breakpoints) {
         Collection<Collection<Breakpoint>> col = breakpoints.values();
         if (col != null && col.size() > 0) {
            retList = new Vector<Breakpoint>();
            for (Collection<Breakpoint> currList : col) {
               retList.addAll(currList);
            }
         }
      }
      return retList;
   }

   public List<Breakpoint> retrieveBreakpoints(String dunesObjectId, String elementName) throws DunesServerException {
      List<Breakpoint> retList = null;
      synchronized (breakpoints) {
         Collection<Breakpoint> col = breakpoints.get(dunesObjectId);
         if (col != null && col.size() > 0) {
            retList = new Vector<Breakpoint>();
            for (Breakpoint breakpoint : col) {
               if (breakpoint.getElementName() == null) {
                  retList.add(breakpoint);
               } else {
                  if (breakpoint.getElementName().equals(elementName)) {
                     retList.add(breakpoint);
                  }
               }
            }
         }
      }
      return retList;
   }

   /**
    * Breakpoint ids are unique, so the search stops at the first match. An object's list can be
    * left empty, and its key stays in the map.
    */
   public void removeBreakpoint(String breakpointId) throws DunesServerException {
      synchronized (breakpoints) {
         Breakpoint bp;
         Set<String> keys = breakpoints.keySet();
         if (keys != null && keys.size() > 0) {
            for (String key : keys) {
               Collection<Breakpoint> bps = breakpoints.get(key);
               for (Iterator it = bps.iterator(); it.hasNext();) {
                  bp = (Breakpoint) it.next();
                  // The method returns right after removing, so the loop does not step the
                  // iterator again over the changed list.
                  if (bp.getId().equals(breakpointId)) {
                     bps.remove(bp);
                     return;
                  }
               }
            }
         }
      }
   }

   public void removeAllBreakpoints() throws DunesServerException {
      synchronized (breakpoints) {
         breakpoints.clear();
      }
   }

   /**
    * Enables the breakpoint in place, so every list that holds it sees the change; an unknown id
    * is ignored without error.
    */
   public void enableBreakpoint(String breakpointId) throws DunesServerException {
      synchronized (breakpoints) {
         Breakpoint bp;
         Set<String> keys = breakpoints.keySet();
         if (keys != null && keys.size() > 0) {
            for (String key : keys) {
               Collection<Breakpoint> bps = breakpoints.get(key);
               for (Iterator it = bps.iterator(); it.hasNext();) {
                  bp = (Breakpoint) it.next();
                  if (bp.getId().equals(breakpointId)) {
                     bp.enableBreakpoint();
                     return;
                  }
               }
            }
         }
      }
   }

   /**
    * Same search as enableBreakpoint; only the enabled flag changes and the breakpoint stays
    * stored.
    */
   public void disableBreakpoint(String breakpointId) throws DunesServerException {
      synchronized (breakpoints) {
         Breakpoint bp;
         Set<String> keys = breakpoints.keySet();
         if (keys != null && keys.size() > 0) {
            for (String key : keys) {
               Collection<Breakpoint> bps = breakpoints.get(key);
               for (Iterator it = bps.iterator(); it.hasNext();) {
                  bp = (Breakpoint) it.next();
                  if (bp.getId().equals(breakpointId)) {
                     bp.disableBreakpoint();
                     return;
                  }
               }
            }
         }
      }
   }

   /**
    * Returns a new list, or null when no location is stored.
    */
   public List<DebugLocation> retrieveAllDebugLocations() throws DunesServerException {
      List<DebugLocation> retList = null;
      synchronized (debugLocations) {
         Collection<DebugLocation> col = debugLocations.values();
         if (col != null && col.size() > 0) {
            retList = new Vector<DebugLocation>();
            retList.addAll(col);
         }
      }
      return retList;
   }

   /**
    * Looks up by workflow token id, not by the location's own id.
    */
   public DebugLocation retrieveDebugLocation(String workflowTokenId) throws DunesServerException {
      synchronized (debugLocations) {
         return debugLocations.get(workflowTokenId);
      }
   }

   public DebugLocation addDebugLocation(String workflowTokenId,
      String dunesObjectId, String dunesObjectType, String elementName,
      int lineNumber) throws DunesServerException {
      DebugLocation debugLoc;
      synchronized (debugLocations) {
         // Only one location may exist per workflow token, so a second add for the same token
         // fails until the first is removed.
         if (debugLocations.containsKey(workflowTokenId)) {
            throw new DunesServerException("DebugLocation for object '" + dunesObjectType + ":" + dunesObjectId + "' already exists");
         }
         debugLoc = new DebugLocation(UUID.getDunesUniqueId());
         debugLoc.setWorkflowTokenId(workflowTokenId);
         debugLoc.setDunesObjectId(dunesObjectId);
         debugLoc.setDunesObjectType(dunesObjectType);
         debugLoc.setElementName(elementName);
         debugLoc.setLineNumber(lineNumber);
         debugLocations.put(workflowTokenId, debugLoc);
      }
      return debugLoc;
   }

   /**
    * The argument is the location's generated id. A linear scan is needed because the map is keyed
    * by workflow token. The scripting debugger registered under that id is removed first, while
    * the debugLocations lock is held.
    */
   public void removeDebugLocation(String debugLocationId) throws DunesServerException {
      synchronized (debugLocations) {
         DebugLocation loc;
         Collection<DebugLocation> locs = debugLocations.values();
         if (locs != null && locs.size() > 0) {
            for (Iterator it = locs.iterator(); it.hasNext();) {
               loc = (DebugLocation) it.next();
               if (loc.getId().equals(debugLocationId)) {
                  removeScriptingDebugger(debugLocationId);
                  debugLocations.remove(loc.getWorkflowTokenId());
                  return;
               }
            }
         }
      }
   }

   /**
    * Clears the debuggers before the locations; each table is locked on its own, and the locks are
    * not nested.
    */
   public void removeAllDebugLocations() throws DunesServerException {
      synchronized (scriptingDebuggers) {
         scriptingDebuggers.clear();
      }
      synchronized (debugLocations) {
         debugLocations.clear();
      }
   }

   public IScriptingDebugger retrieveScriptingDebugger(String debugLocationId) throws DunesServerException {
      synchronized (scriptingDebuggers) {
         return scriptingDebuggers.get(debugLocationId);
      }
   }

   /**
    * Replaces any debugger already registered under the same location id.
    */
   public void addScriptingDebugger(String debugLocationId, IScriptingDebugger scriptingDebugger) throws DunesServerException {
      synchronized (scriptingDebuggers) {
         scriptingDebuggers.put(debugLocationId, scriptingDebugger);
      }
   }

   public void removeScriptingDebugger(String debugLocationId) throws DunesServerException {
      synchronized (scriptingDebuggers) {
         scriptingDebuggers.remove(debugLocationId);
      }
   }

   /**
    * Like the other step and eval methods, this fails with DunesServerException when no scripting
    * debugger is registered for the location, and otherwise hands the request to it.
    */
   public void goNextLine(String debugLocationId) throws DunesServerException {
      IScriptingDebugger scriptingDebugger = retrieveScriptingDebugger(debugLocationId);
      if (scriptingDebugger == null) {
         throw new DunesServerException("Can't find scripting debugger, unable to go to next line");
      } else {
         scriptingDebugger.nextLine();
      }
   }

   public void goNextElement(String debugLocationId) throws DunesServerException {
      IScriptingDebugger scriptingDebugger = retrieveScriptingDebugger(debugLocationId);
      if (scriptingDebugger == null) {
         throw new DunesServerException("Can't find scripting debugger, unable to go to next element");
      } else {
         scriptingDebugger.nextElement();
      }
   }

   public void resume(String debugLocationId) throws DunesServerException {
      IScriptingDebugger scriptingDebugger = retrieveScriptingDebugger(debugLocationId);
      if (scriptingDebugger == null) {
         throw new DunesServerException("Can't find scripting debugger, unable to resume");
      } else {
         scriptingDebugger.resume();
      }
   }

   public void suspend(String debugLocationId) throws DunesServerException {
      IScriptingDebugger scriptingDebugger = retrieveScriptingDebugger(debugLocationId);
      if (scriptingDebugger == null) {
         throw new DunesServerException("Can't find scripting debugger, unable to suspend");
      } else {
         scriptingDebugger.suspend();
      }
   }

   public void stepInto(String debugLocationId) throws DunesServerException {
      IScriptingDebugger scriptingDebugger = retrieveScriptingDebugger(debugLocationId);
      if (scriptingDebugger == null) {
         throw new DunesServerException("Can't find scripting debugger, unable to stepInto");
      } else {
         scriptingDebugger.stepInto();
      }
   }

   public void stepReturn(String debugLocationId) throws DunesServerException {
      IScriptingDebugger scriptingDebugger = retrieveScriptingDebugger(debugLocationId);
      if (scriptingDebugger == null) {
         throw new DunesServerException("Can't find scripting debugger, unable to stepReturn");
      } else {
         scriptingDebugger.stepReturn();
      }
   }

   public String evalScript(String debugLocationId, String script) throws DunesServerException {
      IScriptingDebugger scriptingDebugger = retrieveScriptingDebugger(debugLocationId);
      if (scriptingDebugger == null) {
         throw new DunesServerException("Can't find scripting debugger, unable to eval script");
      } else {
         return scriptingDebugger.evalScript(script);
      }
   }

   public List<ScriptSlotEntry> getScriptSlotEntries(String debugLocationId, String rootScriptSlotEntryId) throws DunesServerException {
      IScriptingDebugger scriptingDebugger = retrieveScriptingDebugger(debugLocationId);
      if (scriptingDebugger == null) {
         throw new DunesServerException("Can't find scripting debugger, unable to get script slot entries");
      } else {
         // The location id is passed on as well as the root entry id, so the scripting debugger
         // receives both.
         return scriptingDebugger.getScriptSlotEntries(debugLocationId, rootScriptSlotEntryId);
      }
   }

   /**
    * Returns the debug mode
    */
   public String getDebugMode() {
      return debugMode;
   }

   /**
    * Sets the debug mode
    */
   public void setDebugMode(String value) {
      // Placeholders such as ${name} are resolved from system properties before the value is
      // stored.
      debugMode = StringPropertyReplacer.replaceProperties(value);
   }

   /**
    * Returns the "Name" attribute of the object name
    */
   public String getName() {
      return "Debugger";
   }

   /**
    * Registers under OBJECT_NAME when the MBean server is given no name.
    */
   protected ObjectName getObjectName(MBeanServer server, ObjectName name)
      throws MalformedObjectNameException {
      return name == null ? OBJECT_NAME : name;
   }

   /**
    * NonSerializableFactory lets JNDI lookups in the same VM get this live instance instead of a
    * serialized copy; the last argument allows missing subcontexts of JNDI_NAME to be created.
    */
   private void bind() throws NamingException {
      InitialContext rootCtx = new InitialContext();
      Name fullName = rootCtx.getNameParser("").parse(JNDI_NAME);
      NonSerializableFactory.rebind(fullName, this, true);
   }

   /**
    * Removes both the JNDI entry and the factory's stored reference; a naming failure is only
    * logged, so stopService goes on to end().
    */
   private void unbind() {
      try {
         InitialContext rootCtx = new InitialContext();
         rootCtx.unbind(JNDI_NAME);
         NonSerializableFactory.unbind(JNDI_NAME);
      } catch (NamingException ex) {
         log.error("Failed to unbind", ex);
      }
   }

   /**
    * Hashtable is synchronized per call; the explicit synchronized blocks elsewhere cover the
    * multi-step reads and searches.
    */
   private void init() {
      breakpoints = new Hashtable<String, Collection<Breakpoint>>();
      debugLocations = new Hashtable<String, DebugLocation>();
      scriptingDebuggers = new Hashtable<String, IScriptingDebugger>();
   }

   /**
    * Each table is cleared and then set to null; the null checks let this run even if init never
    * ran.
    */
   private void end() {
      if (scriptingDebuggers != null) {
         scriptingDebuggers.clear();
         scriptingDebuggers = null;
      }
      if (debugLocations != null) {
         debugLocations.clear();
         debugLocations = null;
      }
      if (breakpoints != null) {
         breakpoints.clear();
         breakpoints = null;
      }
   }

   private void registerEndDeployementNotification() {
      try {
         ObjectName deployer = new ObjectName("jboss.system:type=Server");
         ObjectName target = getServiceName();
         getServer().addNotificationListener(deployer, target, null, this.getClass().getName() + "-listener");
      } catch (Exception ex) {
         log.error("Unable to add a notification listener");
      }
   }

   private void unregisterEndDeployementNotification() {
      try {
         ObjectName deployer = new ObjectName("jboss.system:type=Server");
         ObjectName target = getServiceName();
         getServer().removeNotificationListener(deployer, target, null, this.getClass().getName() + "-listener");
      } catch (Exception ex) {
         log.error("Unable to remove a notification listener");
      }
   }

   /**
    * Stores the given breakpoint under its object id.
    * If a breakpoint with the same element name and line number is already
    * defined on the same object, that one is enabled and returned instead.
    */
   private Breakpoint addBreakpoint(Breakpoint bp) {
      synchronized (breakpoints) {
         Breakpoint currBp;
         // All breakpoints of one object share the list found under its id.
         Collection<Breakpoint> bps = breakpoints.get(bp.getDunesObjectId());
         if (bps != null) {
            for (Iterator it = bps.iterator(); it.hasNext();) {
               currBp = (Breakpoint) it.next();
               // Two breakpoints count as the same when their element names are equal, with two
               // nulls also equal, and their line numbers match. For example, adding ("1",
               // "item0", 10) a second time returns the first breakpoint, enabled again, and
               // stores nothing new.
               if ((currBp.elementName == null ? bp.getElementName() == null : currBp.elementName.equals(bp.getElementName())) && currBp.lineNumber == bp.lineNumber) {
                  currBp.enableBreakpoint();
                  return currBp;
               }
            }
            bps.add(bp);
            return bp;
         } else {
            // The first breakpoint on an object creates its list.
            Vector<Breakpoint> newBps = new Vector<Breakpoint>();
            newBps.add(bp);
            breakpoints.put(bp.getDunesObjectId(), newBps);
            return bp;
         }
      }

   }

   private DebugLocation findDebugLocation(String debugLocationId) throws DunesServerException {
      DebugLocation debugLoc = null;
      List<DebugLocation> locs = retrieveAllDebugLocations();
      if (locs != null && locs.size() > 0) {
         for (DebugLocation location : locs) {
            if (debugLocationId.equals(location.getId())) {
               debugLoc = location;
               break;
            }
         }
      }
      return debugLoc;
   }

   private IScriptingDebugger getScriptingDebugger(String debugLocationId) throws DunesServerException {
      IScriptingDebugger scriptingDebugger = retrieveScriptingDebugger(debugLocationId);
      if (scriptingDebugger == null) {
         throw new DunesServerException("Can't find scripting debugger");
      }
      return scriptingDebugger;
   }

   /**
    * Test debugger
    *
    * @param args Unused
    */
   public static void main(String[] args) {
      // Runs the tables without JNDI: init alone is enough. Object "1" ends with three breakpoints
      // and object "2" with one, because the second ("1", "item0", 10) reuses the first.
      // retrieveAllBreakpoints therefore gives four, and after removing the item1 breakpoint it
      // gives three. Three locations are then added under tokens "1" to "3", one is removed by its
      // generated id, and removeAllDebugLocations leaves retrieveAllDebugLocations returning null.
      try {
         Collection<Breakpoint> bpsList = null;
         Collection<DebugLocation> debugLocsList = null;
         Breakpoint bpToRemove = null;
         DebugLocation debugLocToRemove = null;
         Debugger debugger = new Debugger();
         debugger.init();
         debugger.addBreakpoint("1", "Workflow", "item0", 10);
         debugger.addBreakpoint("2", "Workflow", "item0", 10);
         debugger.addBreakpoint("1", "Workflow", "item0", 11);
         bpToRemove = debugger.addBreakpoint("1", "Workflow", "item1", 10);
         debugger.addBreakpoint("1", "Workflow", "item0", 10);

         bpsList = debugger.retrieveAllBreakpoints();
         bpsList = debugger.retrieveBreakpoints("1", "item0");

         debugger.disableBreakpoint(bpToRemove.getId());
         bpsList = debugger.retrieveAllBreakpoints();

         debugger.removeBreakpoint(bpToRemove.getId());
         bpsList = debugger.retrieveAllBreakpoints();
         debugger.removeAllBreakpoints();
         bpsList = debugger.retrieveAllBreakpoints();

         debugger.addDebugLocation("1", "1", "Workflow", "item2", 14);
         debugger.addDebugLocation("2", "1", "Workflow", "item1", 11);
         debugLocToRemove = debugger.addDebugLocation("3", "1", "Workflow", "item0", 2);
         debugLocsList = debugger.retrieveAllDebugLocations();

         debugger.removeDebugLocation(debugLocToRemove.getId());
         debugLocsList = debugger.retrieveAllDebugLocations();
         debugger.removeAllDebugLocations();
         debugLocsList = debugger.retrieveAllDebugLocations();
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }
}
