/*
 * Keeps pending entries in an unsorted list guarded by the scheduler's monitor. start launches the
 * loop thread. add, remove and removeAll each call notifyAll so a waiting loop rescans the list,
 * and stop clears running and wakes the loop so it exits. On each pass the loop either takes out
 * the due entry or waits, then dispatches to the pool outside the monitor.
 */
package ch.dunes.mbean.util.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.jboss.logging.Logger;

/**
 * Runs SchedulableRunnable objects at their next run time. One daemon thread waits for the
 * earliest entry, takes it out of the schedule and hands it to a ThreadPool of the given size and
 * priority. An entry runs once; to run again it is added again.
 */
public class RunnableScheduler<T extends SchedulableRunnable> {

    private final Logger log = Logger.getLogger(getClass().getName());

    private final List<T> scheduled = new ArrayList<T>();

    private final ThreadPool pool;

    private final int priority;

    private Thread thread;

    private volatile boolean running;

    public RunnableScheduler(int maxThreadsNb, int priority) {
        // Clamped to the thread priority range, so 15 becomes Thread.MAX_PRIORITY (10) and 0
        // becomes Thread.MIN_PRIORITY (1).
        this.priority = Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, priority));
        this.pool = new ThreadPool(maxThreadsNb, this.priority);
    }

    public synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        pool.setActive(true);
        thread = new Thread(new Runnable() {
            public void run() {
                loop();
            }
        }, "RunnableScheduler");
        thread.setDaemon(true);
        thread.setPriority(priority);
        thread.start();
    }

    public synchronized void stop() {
        running = false;
        pool.setActive(false);
        notifyAll();
        thread = null;
    }

    public synchronized void add(T runnable) {
        scheduled.add(runnable);
        notifyAll();
    }

    public synchronized boolean remove(T runnable) {
        boolean removed = scheduled.remove(runnable);
        notifyAll();
        return removed;
    }

    public synchronized void removeAll() {
        scheduled.clear();
        notifyAll();
    }

    public synchronized int size() {
        return scheduled.size();
    }

    private void loop() {
        while (running) {
            T due = null;
            synchronized (this) {
                T next = null;
                for (T item : scheduled) {
                    // The strict comparison keeps the entry added first when two entries share a
                    // run time.
                    if (next == null || item.getNextRun() < next.getNextRun()) {
                        next = item;
                    }
                }
                long wait = next == null ? 0 : next.getNextRun() - System.currentTimeMillis();
                if (next != null && wait <= 0) {
                    scheduled.remove(next);
                    due = next;
                } else {
                    try {
                        // With an empty list, wait(0) sleeps until notified; otherwise, for a run
                        // 5000 ms ahead, it waits 5000 ms or until an add wakes it to rescan.
                        wait(next == null ? 0 : wait);
                    } catch (InterruptedException ex) {
                        return;
                    }
                }
            }
            // An entry taken out just as stop ran is dropped rather than handed to the stopped
            // pool.
            if (due != null && running) {
                try {
                    pool.run(due);
                } catch (RuntimeException ex) {
                    log.warn("Unable to run a scheduled element", ex);
                }
            }
        }
    }
}
