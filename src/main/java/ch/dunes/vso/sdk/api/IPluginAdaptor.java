package ch.dunes.vso.sdk.api;

import javax.security.auth.login.LoginException;

/**
 * The entry point of a plug-in, one for each plug-in: it creates the factory of each session and
 * takes the licences, event publishers and watchers that the server hands on.
 */
public interface IPluginAdaptor {

	IPluginFactory createPluginFactory(String sessionID, String username, String password, IPluginNotificationHandler notificationHandler)
			throws SecurityException, LoginException, PluginLicenseException;

	void uninstallPluginFactory(IPluginFactory plugin);

	void setPluginName(String pluginName);

	void installLicenses(PluginLicense[] licenses) throws PluginLicenseException;

	void registerEventPublisher(String type, String id, IPluginEventPublisher publisher);

	void unregisterEventPublisher(String type, String id, IPluginEventPublisher publisher);

	void setPluginPublisher(IPluginPublisher pluginPublisher);

	void addWatcher(PluginWatcher watcher);

	void removeWatcher(String watcherId);
}
