package ch.dunes.mbean.util.scheduler;

import java.util.Stack;

import org.jboss.logging.Logger;

// A Thread Pool of reusable worker threads.
// There can be only one piece of work outstanding per worker at a time.

public class ThreadPool
{
    private Logger log = null;
    private Stack<Worker> pool = null;
    /**
     * Caps only the number of idle workers kept. run() starts a new thread whenever none is idle,
     * so busy threads are not limited by this.
     */
    private int maxSize = 100;
    /**
     * The pool starts inactive. A worker's loop exits at once while inactive, so setActive(true)
     * must come before run(), otherwise the work is never executed.
     */
    private boolean active = false;
    private boolean daemon = true;
    private int priority = Thread.NORM_PRIORITY;

    //---------------------------------------------------------
    public ThreadPool(int maxThreadsNb)
    {
        log = Logger.getLogger(getClass().getName());
        pool = new Stack<Worker>();
        setMaximumSize(maxThreadsNb);
    }

    //---------------------------------------------------------
    public ThreadPool(int maxThreadsNb, int aPriority)
    {
        log = Logger.getLogger(getClass().getName());
        pool = new Stack<Worker>();
        setMaximumSize(maxThreadsNb);
        setPriority(aPriority);
    }

    //---------------------------------------------------------
    /**
     * Set the maximum number of idle threads kept in the pool
     *
     * @param size an integer.
     */
    public void setMaximumSize(int size)
    {
        maxSize = size;
    }

    //---------------------------------------------------------
    /**
     * Get the maximum number of idle threads kept in the pool
     *
     * @return an integer.
     */
    public int getMaximumSize()
    {
        return maxSize;
    }

    //---------------------------------------------------------
    /**
     * Set the priority of the threads
     *
     * @param value an integer
     */
    public void setPriority(int value)
    {
        priority = value;
    }

    //---------------------------------------------------------
    /**
     * Get the thread priority
     *
     * @return the integer value.
     */
    public int getPriority()
    {
        return priority;
    }

    //---------------------------------------------------------
    /**
     * Set the thread pool's active status
     *
     * @param status boolean which determines the active or de-active status of the pool.
     */
    public synchronized void setActive(boolean status)
    {
        active = status;
        // Only idle workers in the pool are stopped here. Each one is woken by die() and leaves
        // its loop.
        if (!active) {
            while (pool.size() > 0) {
                Worker w = pool.pop();
                w.die();
            }
        }
    }

    //---------------------------------------------------------
    /**
     * Get the thread pool's active status
     *
     * @return true if active.
     */
    public boolean isActive()
    {
        return active;
    }

    //---------------------------------------------------------
    /**
     * Set the thread pool's daemon status
     *
     * @param value boolean which determines if the threads are to be daemon threads.
     */
    public void setDaemonThreads(boolean value)
    {
        daemon = value;
    }

    //---------------------------------------------------------
    /**
     * Get the thread pool's daemon status.
     *
     * @return true if the threads are daemon threads.
     */
    public boolean getDaemonThreads()
    {
        return daemon;
    }

    //---------------------------------------------------------
    /**
     * Runs the work on an idle worker, or on a new one if none is idle.
     *
     * @param work a Runnable to execute.
     */
    public synchronized void run(Runnable work)
    {
        // A new worker receives its work through the constructor and joins the pool only after
        // finishing it.
        if (pool.size() == 0) {
            // create a new worker.
            new Worker(work);
        }
        else {
            // get available worker.
            Worker worker = pool.pop();
            try {
                // Worker.run throws IllegalStateException if the popped worker still holds work.
                // The new work is then logged and dropped.
                worker.run(work);
            }
            catch (IllegalStateException ex) {
                log.error("A thread cannot be started (max threads in pool has been reached).");
            }
        }
    }

    //---------------------------------------------------------
    /**
     * Return a worker to the pool.
     * Called by the worker's thread.
     *
     * @param worker a Worker.
     */
    private synchronized void returnWorker(Worker worker)
    {
        // Called from the worker's own thread after each job. Workers beyond maxSize idle are told
        // to stop instead of being kept.
        if (active && pool.size() < maxSize) {
            pool.push(worker);
        }
        else {
            worker.die();
        }
    }

    //---------------------------------------------------------
    // The Worker class represents a single thread.
    class Worker extends Thread
    {
        boolean running = true;
        Runnable work;

        //-----------------------------------------------------
        Worker(Runnable work)
        {
            // Daemon flag and priority must be set before start(), and they are read at creation,
            // so later changes to the pool affect only new workers.
            this.work = work;
            setDaemon(daemon);
            setPriority(priority);
            start();
        }

        //-----------------------------------------------------
        public synchronized void die()
        {
            running = false;
            notify();
        }

        //-----------------------------------------------------
        public synchronized void run(Runnable work)
        {
            // Keeps the one-job-per-worker rule: a worker that has not finished its previous work
            // refuses new work.
            if (this.work != null) {
                throw new IllegalStateException("Worker already has work to do.");
            }
            this.work = work;
            notify();
        }

        //-----------------------------------------------------
        public void run()
        {
            // Exceptions from the work are swallowed so one failing task does not end the thread.
            // Errors still propagate and end it.
            while (active && running) {
                if (work != null) {
                    try {
                        work.run();
                    }
                    catch (Exception ignored) {
                    }
                    work = null;
                }
                // The worker returns itself before waiting. If run(work) is called in between, the
                // check below sees work set under the lock, so the notify is not lost.
                returnWorker(this);
                synchronized (this) {
                    // The loop re-checks after every wake-up. Interrupts are ignored, so only
                    // die() or new work ends the wait.
                    while (running && work == null) {
                        try {
                            wait();
                        }
                        catch (InterruptedException ignored) {
                        }
                    }
                }
            }
        }
    }
}
