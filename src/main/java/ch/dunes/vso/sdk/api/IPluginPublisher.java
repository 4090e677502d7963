package ch.dunes.vso.sdk.api;

import java.util.Properties;

/** Where a plug-in tells that the condition of one of its watchers was reached. */
public interface IPluginPublisher {

	void pushWatcherEvent(String id, Properties properties);
}
