package ch.dunes.workflow.signal.timer;

/**
 * Wakes waiting workflow tokens when their timer expires.
 */
public interface ITimerService {

	public void start();

	public void stop();

	public void addTimer(String wfTokenId, long timerExpiration);

	public boolean removeTimer(String wfTokenId);
}
