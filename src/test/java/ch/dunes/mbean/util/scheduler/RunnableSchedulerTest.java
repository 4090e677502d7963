package ch.dunes.mbean.util.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The scheduler under the task center and the workflow timers: runs each element once its time
 * is reached, earliest first, and never one that was removed.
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
			setNextRun(System.currentTimeMillis() + delay);
		}

		public void doRun() {
			runs.add(name);
			done.countDown();
		}
	}

	@Test
	void runsDueElementsInTimeOrderAndSkipsRemovedOnes() throws Exception {
		RunnableScheduler<Recorder> scheduler = new RunnableScheduler<Recorder>(2, Thread.NORM_PRIORITY);
		scheduler.start();
		try {
			List<String> runs = new Vector<String>();
			CountDownLatch done = new CountDownLatch(3);
			Recorder removed = new Recorder("removed", 300, runs, done);
			scheduler.add(new Recorder("late", 600, runs, done));
			scheduler.add(removed);
			scheduler.add(new Recorder("soon", 200, runs, done));
			scheduler.add(new Recorder("past", -1000, runs, done));
			assertTrue(scheduler.remove(removed));

			assertTrue(done.await(5, TimeUnit.SECONDS));
			Thread.sleep(200);
			assertEquals(List.of("past", "soon", "late"), runs);
			assertEquals(0, scheduler.size());
		} finally {
			scheduler.stop();
		}
	}

	@Test
	void stoppedSchedulerRunsNothing() throws Exception {
		RunnableScheduler<Recorder> scheduler = new RunnableScheduler<Recorder>(2, Thread.NORM_PRIORITY);
		scheduler.start();
		List<String> runs = new Vector<String>();
		CountDownLatch done = new CountDownLatch(1);
		scheduler.add(new Recorder("timer", 200, runs, done));
		scheduler.stop();
		assertTrue(!done.await(600, TimeUnit.MILLISECONDS));
		assertTrue(runs.isEmpty());
	}
}
