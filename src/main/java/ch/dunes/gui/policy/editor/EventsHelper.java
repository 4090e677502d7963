/*
 * Derives the event lists the policy editor offers from an SDK module factory. All events a type
 * declares are gathered, two lifecycle events are appended, and the result is split by FinderEvent
 * type, 0 for triggers and 1 for gauges. The fixed lists for policies and scheduled items are
 * built once and cached in static fields.
 */
package ch.dunes.gui.policy.editor;

import ch.dunes.model.sdk.FinderEvent;
import ch.dunes.model.sdk.ISDKModuleFactory;
import ch.dunes.model.sdk.SDKNoSuchTypeException;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Collections;
import java.util.Vector;

public class EventsHelper {
  private static Collection<FinderEvent> policyEvents;
  private static Collection<FinderEvent> scheduledEvents;

  /**
   * Keeps only types whose getEventsForType returns at least one event. A failure on any type is
   * printed and makes the whole result null rather than partial.
   */
  public static String[] getTypesGeneratingEvents(ISDKModuleFactory modulefactory) {
    try {
      Collection<String> c = new Vector<String>();
      String[] types = modulefactory.getAvailableTypes();
      for (String type : types) {
        FinderEvent fe[] = modulefactory.getEventsForType(type);
        if (fe != null && fe.length > 0)
          c.add(type);
      }
      return c.toArray(new String[c.size()]);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Returns null when the type declares no events, so OnInit and OnExit are only added to types
   * that already have events. For example, a type with three events yields five.
   */
  public static Collection<FinderEvent> getPossibleEventsForType(ISDKModuleFactory modulefactory,
      String type) throws RemoteException, SDKNoSuchTypeException, DunesServerException {
    FinderEvent[] events = modulefactory.getEventsForType(type);
    Collection<FinderEvent> res = null;
    if (events != null && events.length > 0) {
      res = new Vector<FinderEvent>(events.length);
      Collections.addAll(res, events);

      // The appended lifecycle events use type 0, so they appear among triggers and never among
      // gauges.
      FinderEvent event = new FinderEvent(0, "OnInit");
      event.setDescription("Called when a object is initialized in a policy");
      res.add(event);
      event = new FinderEvent(0, "OnExit");
      event.setDescription("Called when a object is about to exit in a policy");
      res.add(event);
    }
    return res;
  }

  /**
   * Unlike the gauge variant, lookup errors are printed and turned into null. A type with no
   * events gives an empty collection.
   */
  public static Collection<FinderEvent> getPossibleTriggersForType(ISDKModuleFactory modulefactory,
      String type) {
    try {
      Collection<FinderEvent> possible = getPossibleEventsForType(modulefactory, type);
      Collection<FinderEvent> triggers = new Vector<FinderEvent>();
      if (possible != null) {
        for (FinderEvent e : possible)
          if (e.getType() == 0)
            triggers.add(e);
      }
      return triggers;
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Errors propagate to the caller. A type with no events yields an empty collection, and because
   * the lifecycle events are type 0, the result holds only events the module declared.
   */
  public static Collection<FinderEvent> getPossibleGaugesForType(ISDKModuleFactory modulefactory,
      String type) throws RemoteException, SDKNoSuchTypeException, DunesServerException {
    Collection<FinderEvent> possible = getPossibleEventsForType(modulefactory, type);
    Collection<FinderEvent> gauges = new Vector<FinderEvent>();

    if (possible != null) {
      for (FinderEvent e : possible)
        if (e.getType() == 1)
          gauges.add(e);
    }
    return gauges;
  }

  public static Collection<FinderEvent> getPolicyEvents() {
    if (policyEvents == null) {
      policyEvents = new Vector<FinderEvent>();

      FinderEvent event = new FinderEvent(0, "OnInit");
      event.setDescription("Called when a policy is started");
      policyEvents.add(event);
      event = new FinderEvent(0, "OnExit");
      event.setDescription("Called when a policy is about to exit");
      policyEvents.add(event);
    }
    // A copy is returned, so callers can add or remove entries without altering the cached list.
    return new Vector<FinderEvent>(policyEvents);
  }

  public static Collection<FinderEvent> getScheduledEvents() {
    if (scheduledEvents == null) {
      scheduledEvents = new Vector<FinderEvent>();

      FinderEvent event = new FinderEvent(0, "OnExecute");
      event.setDescription("Called when a timer is raised");
      scheduledEvents.add(event);
    }
    // Unlike getPolicyEvents, this returns the cached list itself, so a caller's changes persist
    // into later calls.
    return scheduledEvents;
  }
}
