/*
 * Measures how often and how long named calls take and, when a debug logger is set, records each
 * thread's nested calls as a tree to log. begin finds or creates a StatisticElement per method
 * name and gets from it a CallWatcher stamped with the start time; end on that watcher reaches the
 * element's markEnd, which stamps the end, folds the duration into count, min, max and total, and
 * pops the thread's stack. The per-thread stacks are static and shared by all tracers; when a
 * thread's outermost call ends its whole tree is printed with times relative to its start.
 * Statistics can be logged as padded columns or exported as CallCollectorItem records.
 */
package ch.dunes.stats;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;
import java.util.WeakHashMap;

import org.apache.log4j.Logger;

public class CallTracer {
   /**
    * One element per method name; its monitor also guards lazy creation in begin.
    */
   private final Hashtable<String, StatisticElement> callTable = new Hashtable<>();
   /**
    * Top StackInfo of each thread's open calls; weak keys let entries of unreferenced threads go
    * away.
    */
   private static final WeakHashMap<Thread, StackInfo> perThreadStack = new WeakHashMap<>();
   private static Logger stackTraceLogger;
   /**
    * Formats offsets from the root call's start as minutes, seconds and milliseconds.
    */
   private static DateFormat format = new SimpleDateFormat("mm:ss.SSS");
   private String name;
   /**
    * Minimum root duration in ms for a trace to be printed; the default -1 lets every trace of
    * zero or more ms through.
    */
   private static long MinTime = -1L;

   // Watcher whose end() does nothing
   public static final CallWatcher NullWatcher = new CallWatcher(null) {
      // Its element is null, so end must stay overridden, since the base end calls markEnd on the
      // element.
      @Override
      public void end() {
      }
   };

   public CallTracer() {
   }

   public CallTracer(String _name) {
      this.name = _name;
   }

   public CallWatcher begin(String method) {
      // Lookup and insertion under one lock, so two threads starting the same new method share one
      // element.
      synchronized(callTable) {
         StatisticElement element = callTable.get(method);
         if (element == null) {
            element = new StatisticElement(name, method);
            callTable.put(method, element);
         }

         CallWatcher watcher = element.markBegin();

         // Pushed onto the calling thread's stack only when stack tracing is enabled.
         beginStackWatcher(watcher);

         return watcher;
      }
   }

   public Iterator<StatisticElement> currentIterator() {
      // Iterates a copy, so callers can walk it while other threads add methods.
      Vector<StatisticElement> elements = new Vector(callTable.values());
      return elements.iterator();
   }

   public long getElementSize() {
      return callTable.size();
   }

   public void clear() {
      // Watchers already handed out keep pointing at their old elements.
      callTable.clear();
   }

   public void dumpStatistics(String prefix, Logger logger) {
      StringBuilder buffer = new StringBuilder();
      Iterator iter = currentIterator();

      while (iter.hasNext()) {
         buffer.setLength(0);
         StatisticElement element = (StatisticElement)iter.next();
         // Fixed-width columns: prefix 30, method 80, count 13, concurrency 26, timing 25, with
         // overlong text cut from the left.
         appendString(buffer, prefix, 30);
         buffer.append(" --> ");
         appendString(buffer, element.getMethod(), 80);
         appendString(buffer, (new StringBuilder()).append(" count=").append(element.getCount()).append(";").toString(), 13);
         appendString(buffer, (new StringBuilder()).append(" max-conc.=").append(element.getMaxConcurence()).append(" ;").toString(), 26);
         // Prints min < mean > max in ms; an element with no ended call shows min as
         // Long.MAX_VALUE.
         appendString(
            buffer, (new StringBuilder()).append(" (").append(element.getMin()).append(" < ").append(element.getMean()).append(" > ").append(element.getMax()).append(") ").toString(), 25
         );
         logger.info(buffer.toString());
      }
   }

   public Collection<CallCollectorItem> getCollectedItems(String prefix) {
      Vector<CallCollectorItem> result = new Vector();
      Iterator iter = currentIterator();

      while (iter.hasNext()) {
         StatisticElement item = (StatisticElement)iter.next();

         result.add(createItem(prefix, item));
      }

      return result;
   }

   /**
    * Owner is the caller's prefix, action the method, and the counters go under count, min, max,
    * mean and max-concurence.
    */
   CallCollectorItem createItem(String prefix, StatisticElement item) {
      CallCollectorItem result = new CallCollectorItem(prefix, item.getMethod());
      result.put("count", Integer.valueOf(item.getCount()));
      result.put("min", Long.valueOf(item.getMin()));
      result.put("max", Long.valueOf(item.getMax()));
      result.put("mean", Long.valueOf(item.getMean()));
      result.put("max-concurence", Integer.valueOf(item.getMaxConcurence()));
      return result;
   }

   private void appendString(StringBuilder buffer, String str, int tabWidth) {
      // Short text is padded, e.g. 20 characters in width 30 get 10 spaces; text as long as
      // tabWidth or longer keeps its last tabWidth-3 characters after "...", e.g. 35 characters in
      // 30 drop the first 8 so the result is exactly 30 wide.
      int emptyLenght = tabWidth - str.length();
      if (emptyLenght < 1) {
         buffer.append("...");
         buffer.append(str.substring(-(emptyLenght - 3)));
      } else {
         buffer.append(str);
         for (int i = 0; i < emptyLenght; i++) {
            buffer.append(' ');
         }
      }
   }

   public static void setStackTraceLogger(Logger stackTraceLogger) {
      CallTracer.stackTraceLogger = stackTraceLogger;
   }

   public static boolean stackTraceEnabled() {
      // Checked on every begin and end, so toggling the level mid-call changes which pushes and
      // pops happen.
      return stackTraceLogger != null && stackTraceLogger.isDebugEnabled();
   }

   private static void beginStackWatcher(CallWatcher watcher) {
      if (!stackTraceEnabled()) {
         return;
      }

      synchronized(perThreadStack) {
         Thread key = Thread.currentThread();
         StackInfo info = perThreadStack.get(key);
         // The new frame links to the thread's current top as parent and adds itself to that
         // parent's children, building the call tree.
         if (info == null) {
            info = new StackInfo(null, watcher);
         } else {
            info = new StackInfo(info, watcher);
         }

         perThreadStack.put(key, info);
      }
   }

   private static void endStackWatcher(CallWatcher watcher) {
      if (!stackTraceEnabled()) {
         return;
      }

      synchronized(perThreadStack) {
         Thread key = Thread.currentThread();
         StackInfo info = perThreadStack.get(key);
         if (info == null) {
            Logger.getLogger(CallTracer.class).error("Try to end a call trace, without starting it");
            return;
         }

         // Ends must come in reverse order of begins on a thread; a mismatch is logged and the
         // stack left as is.
         if (info.watcher != watcher) {
            Logger.getLogger(CallTracer.class).error("Try to end a call trace, with a different caller");
            return;
         }

         // Ending the outermost call prints the tree and clears the thread's entry; an inner end
         // only pops back to the parent, which keeps it as a child for printing.
         if (info.isRoot()) {
            dumpStackTrace(info);
            perThreadStack.remove(key);
         } else {
            StackInfo parentInfo = info.parent;
            perThreadStack.put(key, parentInfo);
         }
      }
   }

   private static void dumpStackTrace(StackInfo root) {
      // With a threshold of 50, a 30 ms root is not printed, and neither are its children.
      if (root.watcher.end - root.watcher.begin >= MinTime) {
         StringBuilder buffer = new StringBuilder();
         buffer.append("\n");

         try {
            dumpStackTrace(buffer, 0, root, root.watcher.begin);
            stackTraceLogger.debug(buffer);
         } catch (Exception e) {
            stackTraceLogger.error("Error printing stack trace", e);
         }
      }
   }

   /**
    * Writes a + line at the start offset, each child one level deeper, then a - line at the end
    * offset; each level indents five spaces and offsets are measured from refTime, the root's
    * begin.
    */
   private static void dumpStackTrace(Appendable appendable, int tabLevel, StackInfo root, long refTime) throws Exception {
      appendable.append((new StringBuilder()).append("(").append(format.format(new Date(root.watcher.begin - refTime))).append(")").toString());

      for (int i = 0; i < tabLevel; i++) {
         appendable.append("     ");
      }

      appendable.append(" + ");
      // The tracer name is prefixed only for tracers built with one.
      if (root.watcher.element.name != null) {
         appendable.append((new StringBuilder()).append(root.watcher.element.name).append(": ").toString());
      }

      appendable.append(root.watcher.element.method);
      appendable.append("\n");

      Iterator iter = root.children.iterator();
      while (iter.hasNext()) {
         StackInfo child = (StackInfo)iter.next();
         dumpStackTrace(appendable, tabLevel + 1, child, refTime);
      }

      appendable.append((new StringBuilder()).append("(").append(format.format(new Date(root.watcher.end - refTime))).append(")").toString());

      for (int i = 0; i < tabLevel; i++) {
         appendable.append("     ");
      }

      appendable.append(" - ");
      if (root.watcher.element.name != null) {
         appendable.append((new StringBuilder()).append(root.watcher.element.name).append(": ").toString());
      }

      appendable.append(root.watcher.element.method);
      appendable.append("\n");
   }

   public static long getMinTime() {
      return MinTime;
   }

   public static void setMinTime(long minThreshold) {
      MinTime = minThreshold;
   }

   static {
      // A system property can preset MinTime at class load; a value that is not a long is logged
      // and leaves the default.
      format.setTimeZone(TimeZone.getTimeZone("UTC"));
      String s = System.getProperty("com.vmware.debug.call-tracer.log-time-threshold");
      if (s != null) {
         try {
            Logger.getLogger(CallTracer.class).info((new StringBuilder()).append("com.vmware.debug.call-tracer.log-time-threshold=").append(s).toString());
            MinTime = Long.parseLong(s);
         } catch (Exception e) {
            Logger.getLogger(CallTracer.class).error("com.vmware.debug.call-tracer.log-time-threshold");
         }
      }
   }

   /**
    * One timed run of a method; begin and end are wall-clock ms, and end stays 0 until markEnd
    * stamps it.
    */
   public static class CallWatcher {
      StatisticElement element;
      long begin;
      long end;

      public CallWatcher(StatisticElement _element) {
         this.element = _element;
      }

      public void begin() {
         this.begin = System.currentTimeMillis();
      }

      public void end() {
         this.element.markEnd(this);
      }

      /**
       * Called only from markEnd and only while the watcher is pending, so the first end fixes the
       * end time.
       */
      private void _end() {
         this.end = System.currentTimeMillis();
      }
   }

   private static class StackInfo {
      private StackInfo parent;
      private CallWatcher watcher;
      /**
       * Kept in the order they began, which is the order they are printed.
       */
      private final List<StackInfo> children = new Vector();

      public StackInfo(StackInfo _parent, CallWatcher _watcher) {
         this.parent = _parent;
         this.watcher = _watcher;
         if (_parent != null) {
            _parent.children.add(this);
         }
      }

      public boolean isRoot() {
         return parent == null;
      }
   }

   public static class StatisticElement {
      String method;
      String name;
      long min;
      long max;
      int count;
      int maxConcurence;
      /**
       * Watchers begun but not yet ended; its size at each begin is the current concurrency, e.g.
       * a third overlapping call raises maxConcurence to 3.
       */
      private Vector<CallWatcher> pendingWatcher = new Vector();
      long total;

      public StatisticElement(String _name, String _method) {
         // Starts at Long.MAX_VALUE so the first ended call always becomes the minimum.
         min = 9223372036854775807L;
         method = _method;
         name = _name;
      }

      public int getMaxConcurence() {
         return maxConcurence;
      }

      public long getMean() {
         if (count > 0) {
            // Integer division in ms, e.g. total 10 over 3 calls gives 3.
            return total / count;
         }

         return 0L;
      }

      public CallWatcher markBegin() {
         CallWatcher watcher = null;
         synchronized(pendingWatcher) {
            watcher = new CallWatcher(this);
            pendingWatcher.add(watcher);
            int currentConcurence = pendingWatcher.size();
            maxConcurence = currentConcurence > maxConcurence ? currentConcurence : maxConcurence;
            watcher.begin();
            return watcher;
         }
      }

      public void markEnd(CallWatcher watcher) {
         synchronized(pendingWatcher) {
            // Only a still pending watcher gets its end stamp and is popped from the thread's stack.
            if (pendingWatcher.contains(watcher)) {
               pendingWatcher.remove(watcher);
               watcher._end();
               endStackWatcher(watcher);
            } else {
               return;
            }

            // This duration in ms updates the running min, max, count and total that getMean divides.
            long timeDiff = watcher.end - watcher.begin;
            min = timeDiff < min ? timeDiff : min;
            max = timeDiff > max ? timeDiff : max;
            count++;
            total += timeDiff;
         }
      }

      public long getMin() {
         return min;
      }

      public long getMax() {
         return max;
      }

      public int getCount() {
         return count;
      }

      public long getTotal() {
         return total;
      }

      public String getMethod() {
         return method;
      }
   }
}
