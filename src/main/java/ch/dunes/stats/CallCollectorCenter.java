/*
 * Fans begin, end, dump and item-gathering calls out to a set of registered call collectors, and
 * keeps its own collection window and state. Collectors are keys of a weak map, so one that
 * nothing else references drops out without being unregistered. The fan-out methods other than the
 * name listing lock that map, so dumps, gathers and begin or end calls never interleave. The
 * center is itself an ICallCollector, so one center can be registered in another.
 */
package ch.dunes.stats;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;
import java.util.WeakHashMap;

import org.apache.log4j.Logger;

public class CallCollectorCenter implements ICallCollector {
   /**
    * Only the keys are ever read, so the map acts as a weakly held set; it is also the lock for
    * the fan-out methods.
    */
   private final WeakHashMap<ICallCollector, Object> registeredCollector = new WeakHashMap<>();
   /**
    * Process-wide center named "global", handed out by getSharedCenter.
    */
   private static final CallCollectorCenter _shared = new CallCollectorCenter("global");

   /**
    * Wall-clock milliseconds; stays 0 until beginCollection runs, which dumpToLogger reads as
    * never begun.
    */
   private long beginOfCollection;
   /**
    * Set to -1 while a collection is open and stamped by endCollection.
    */
   private long endOfCollection;
   private CallCollectorState state = CallCollectorState.idle;
   private String name;

   public CallCollectorCenter(String _name) {
      this.name = _name;
   }

   public static CallCollectorCenter getSharedCenter() {
      return _shared;
   }

   /**
    * A collector registered twice keeps one entry, being a map key; registering does not call
    * beginCollection on it, even while the center is collecting.
    */
   public void registerCallCollector(ICallCollector collector) {
      Logger.getLogger(getClass()).debug("Registering call collector : " + collector.getCollectorName());
      synchronized(registeredCollector) {
         registeredCollector.put(collector, "ok");
      }
   }

   public void unregisterCallCollector(ICallCollector collector) {
      // The collector's collection is ended before it leaves the set, whether or not one was
      // running.
      collector.endCollection();
      synchronized(registeredCollector) {
         registeredCollector.remove(collector);
      }

      Logger.getLogger(getClass()).debug("Unregistering call collector : " + collector.getCollectorName());
   }

   public void dumpToLogger(Logger logger) {
      synchronized(registeredCollector) {
         // The prior state is restored after the loop, so getState reports dumping only while the
         // dump runs.
         CallCollectorState oldState = state;

         this.state = CallCollectorState.dumping;

         // An open window is timed up to now, e.g. begun at 1000 ms and dumped at 4500 ms gives
         // 3500 ms; a begin of 0 means beginCollection never ran; otherwise the closed window from
         // begin to end is shown.
         if (oldState == CallCollectorState.collecting) {
            long now = System.currentTimeMillis();

            logger.info(
               (new StringBuilder())
                  .append(getCollectorName())
                  .append(": Dumping call ( in colection, should be stop first ) from '")
                  .append(new Date(beginOfCollection))
                  .append("' to '")
                  .append(new Date(now))
                  .append("' , duration : ")
                  .append(now - beginOfCollection)
                  .append(" ms")
                  .toString());
         } else if (beginOfCollection <= 0L) {
            logger.info((new StringBuilder()).append(getCollectorName()).append(": Dumping call (beginCollection never called)").toString());
         } else {
            logger.info(
               (new StringBuilder())
                  .append(getCollectorName())
                  .append(": Dumping call from '")
                  .append(new Date(beginOfCollection))
                  .append("' to '")
                  .append(new Date(endOfCollection))
                  .append("' , duration : ")
                  .append(endOfCollection - beginOfCollection)
                  .append(" ms")
                  .toString());
         }

         Iterator iterCollector = registeredCollector.keySet().iterator();

         while (iterCollector.hasNext()) {
            ICallCollector collector = (ICallCollector)iterCollector.next();

            // A collector that throws is logged with its message and the loop goes on with the
            // rest.
            try {
               collector.dumpToLogger(logger);
            } catch (Exception e) {
               logger.error((new StringBuilder()).append("Collector '").append(collector.getCollectorName()).append("' , dump error : ").append(e.getMessage()).toString());
            }
         }

         state = oldState;
      }
   }

   public Collection<CallCollectorItem> getCollectedItems() {
      Vector<CallCollectorItem> result = new Vector();
      synchronized(registeredCollector) {
         // Saved and restored around the loop, as in dumpToLogger.
         CallCollectorState newState = state;

         Iterator iterCollector = registeredCollector.keySet().iterator();

         state = CallCollectorState.dumping;

         while (iterCollector.hasNext()) {
            ICallCollector collector = (ICallCollector)iterCollector.next();

            // A collector that throws adds nothing and is not logged; a null result is skipped.
            try {
               Collection<CallCollectorItem> collected = collector.getCollectedItems();
               if (collected != null) {
                  result.addAll(collected);
               }
            } catch (Exception e) {
            }
         }

         state = newState;
         return result;
      }
   }

   public void beginCollection() {
      Logger.getLogger(getClass()).info("beginCollection()");
      synchronized(registeredCollector) {
         // State and start time are set before any collector is told, and endOfCollection returns
         // to -1 to mark the window open.
         state = CallCollectorState.collecting;
         beginOfCollection = System.currentTimeMillis();
         endOfCollection = -1L;
         Iterator iterCollector = registeredCollector.keySet().iterator();

         while (iterCollector.hasNext()) {
            ICallCollector collector = (ICallCollector)iterCollector.next();

            collector.beginCollection();
         }
      }
   }

   public void endCollection() {
      Logger.getLogger(getClass()).info("endCollection()");
      synchronized(registeredCollector) {
         Iterator iterCollector = registeredCollector.keySet().iterator();

         while (iterCollector.hasNext()) {
            ICallCollector collector = (ICallCollector)iterCollector.next();

            collector.endCollection();
         }

         // Taken after every collector has stopped, so the window includes their shutdown.
         endOfCollection = System.currentTimeMillis();
         state = CallCollectorState.idle;
      }
   }

   public String getCollectorName() {
      return name;
   }

   public CallCollectorState getState() {
      return state;
   }

   public Vector<String> getRegisteredCollector() {
      // Lists names in the weak map's unspecified iteration order.
      Vector<String> result = new Vector();
      Iterator iterCollector = registeredCollector.keySet().iterator();

      while (iterCollector.hasNext()) {
         ICallCollector collector = (ICallCollector)iterCollector.next();

         result.add(collector.getCollectorName());
      }

      return result;
   }
}
