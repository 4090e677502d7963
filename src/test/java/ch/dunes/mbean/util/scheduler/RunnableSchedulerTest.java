/*
 * Checks that stopping the runnable scheduler ends its work. A task due after a short delay never
 * runs once stop is called, and the worker thread of a task already running when stop is called
 * ends afterwards. Recorder logs its name and counts down a latch when run, so each test waits on
 * the latch with a timeout.
 */
package ch.dunes.mbean.util.scheduler;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The scheduler under the task center and the workflow timers (whose order and removal rules
 * TimerSchedulerTest covers): once stopped it runs nothing more.
 */
class RunnableSchedulerTest {

	private static class Recorder extends SchedulableRunnable {
		private final String name;
		private final List<String> runs;
		private final CountDownLatch done;

		Recorder(String name, long delay, List<String> runs, CountDownLatch done) {
			this.name = name;
			this.runs = runs;
			this.done = done;
			// The first run time is absolute: now plus the requested delay in milliseconds.
			setNextRun(System.currentTimeMillis() + delay);
		}

		public void doRun() {
			runs.add(name);
			done.countDown();
		}
	}

	@Test
	void stoppedSchedulerRunsNothing() throws Exception {
		RunnableScheduler<Recorder> scheduler = new RunnableScheduler<Recorder>(2, Thread.NORM_PRIORITY);
		scheduler.start();
		// A Vector is synchronized, because the scheduler's thread appends to it while the test
		// reads it.
		List<String> runs = new Vector<String>();
		CountDownLatch done = new CountDownLatch(1);
		scheduler.add(new Recorder("timer", 200, runs, done));
		// Stopped about 200 ms before the task is due.
		scheduler.stop();
		// Waits 600 ms, three times the delay; the latch must still be closed.
		assertTrue(!done.await(600, TimeUnit.MILLISECONDS));
		assertTrue(runs.isEmpty());
	}

	@Test
	void aTaskRunningWhenTheSchedulerStopsEndsItsThread() throws Exception {
		RunnableScheduler<Recorder> scheduler = new RunnableScheduler<Recorder>(2, Thread.NORM_PRIORITY);
		scheduler.start();
		CountDownLatch started = new CountDownLatch(1);
		// A one-element array lets the anonymous subclass hand its worker thread out to the test.
		Thread[] worker = new Thread[1];
		// A delay of 0 makes the task due at once; it records its thread, releases the latch and
		// then sleeps 300 ms, so stop arrives while it is still running.
		scheduler.add(new Recorder("long", 0, new Vector<String>(), started) {
			public void doRun() {
				worker[0] = Thread.currentThread();
				super.doRun();
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
				}
			}
		});
		assertTrue(started.await(2, TimeUnit.SECONDS));
		scheduler.stop();
		// join waits at most 2 s, and the thread must then have ended, not merely gone idle.
		worker[0].join(2000);
		assertFalse(worker[0].isAlive());
	}
}
