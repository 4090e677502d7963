/*
 * Timer store that keeps nothing: archive and restore calls do nothing.
 */
package ch.dunes.workflow.signal.mbean.store;

import ch.dunes.workflow.signal.timer.SchedulableTimer;

import java.util.List;

public class NullTimersStore implements ITimersStore {

	public void addTimerToArchive(SchedulableTimer stimer) {
		;
	}

	public void removeTimerFromArchive(String timerId) {
		;
	}

	/**
	 * Returns null rather than an empty list.
	 */
	public List<SchedulableTimer> getAllArchivedTimers() {
		return null;
	}

	public void restoreTimers() {
		;
	}
}
