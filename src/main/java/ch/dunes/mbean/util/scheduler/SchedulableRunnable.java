package ch.dunes.mbean.util.scheduler;

/**
 * A piece of work that a RunnableScheduler runs once its next run time (epoch milliseconds) is
 * reached. Subclasses put the work in doRun.
 */
public abstract class SchedulableRunnable implements Runnable {

    private long nextRun;

    public long getNextRun() {
        return nextRun;
    }

    public void setNextRun(long nextRun) {
        this.nextRun = nextRun;
    }

    /**
     * The work itself.
     */
    public abstract void doRun();

    public void run() {
        doRun();
    }
}
