package ch.dunes.workflow.signal.timer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dunes.workflow.signal.mbean.IWorkflowSignalScheduler;
import ch.dunes.workflow.signal.mbean.store.NullTimersStore;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The timers of waiting workflow tokens: the signal scheduler is told when each one is reached,
 * at once when it is already past, and never for a removed one.
 */
class TimerSchedulerTest {

	private final List<String> signals = new Vector<String>();

	private TimerScheduler scheduler;

	@BeforeEach
	void start() {
		IWorkflowSignalScheduler signalScheduler = (IWorkflowSignalScheduler) Proxy.newProxyInstance(getClass()
				.getClassLoader(), new Class<?>[] { IWorkflowSignalScheduler.class }, (proxy, method, args) -> {
			signals.add(method.getName() + ":" + ((SchedulableTimer) args[0]).getWfTokenId());
			return null;
		});
		scheduler = new TimerScheduler(signalScheduler, new NullTimersStore());
		scheduler.start();
	}

	@AfterEach
	void stop() {
		scheduler.stop();
	}

	@Test
	void timersFireWhenReachedAndPastOnesAtOnce() throws Exception {
		long now = System.currentTimeMillis();
		scheduler.addTimer("token-late", now + 600);
		scheduler.addTimer("token-soon", now + 200);
		scheduler.addTimer("token-past", now - 1000);
		assertEquals(List.of("timerHasTimeout:token-past"), signals);
		Thread.sleep(1200);
		assertEquals(List.of("timerHasTimeout:token-past", "timerReached:token-soon", "timerReached:token-late"),
				signals);
	}

	@Test
	void removedTimerNeverFires() throws Exception {
		scheduler.addTimer("token-1", System.currentTimeMillis() + 300);
		assertTrue(scheduler.removeTimer("token-1"));
		assertFalse(scheduler.removeTimer("token-1"));
		assertFalse(scheduler.removeTimer("unknown"));
		Thread.sleep(600);
		assertTrue(signals.isEmpty());
	}

	@Test
	void timerAddedAgainReplacesTheEarlierOne() throws Exception {
		long now = System.currentTimeMillis();
		scheduler.addTimer("token-1", now + 300);
		scheduler.addTimer("token-1", now + 400);
		assertTrue(scheduler.removeTimer("token-1"));
		Thread.sleep(700);
		assertTrue(signals.isEmpty());
	}
}
