package ch.dunes.workflow.signal.event;

import ch.dunes.vso.sdk.api.PluginWatcher;

/**
 * Watches plug-in events for waiting workflow tokens until the watched condition is reached,
 * the watcher is removed or it times out.
 */
public interface IEventHandlerService {

	public void start() throws Exception;

	public void stop();

	public void addWatcher(PluginWatcher watcher);

	public boolean removeWatcher(String watcherId);
}
