/*
 * Contract for starting and stopping a user-interaction service and for adding or removing
 * interactions by workflow token id.
 */
package ch.dunes.workflow.signal.userinteraction;

public interface IUserInteractionService {

	public void start() throws Exception;

	public void stop();

	public void addUserInteraction(UserInteraction userInteraction);

	public boolean removeUserInteraction(String wfTokenId);
}
