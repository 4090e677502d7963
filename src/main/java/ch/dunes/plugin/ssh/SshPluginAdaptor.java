/*
 * Plugin entry point that builds a new SshPluginFactory on each createPluginFactory call, passing
 * the login credentials, the notification handler and the stored plugin name. The license,
 * event-publisher, watcher and publisher callbacks do nothing.
 */
package ch.dunes.plugin.ssh;

import ch.dunes.vso.sdk.api.IPluginAdaptor;
import ch.dunes.vso.sdk.api.IPluginEventPublisher;
import ch.dunes.vso.sdk.api.IPluginFactory;
import ch.dunes.vso.sdk.api.IPluginNotificationHandler;
import ch.dunes.vso.sdk.api.IPluginPublisher;
import ch.dunes.vso.sdk.api.PluginLicense;
import ch.dunes.vso.sdk.api.PluginLicenseException;
import ch.dunes.vso.sdk.api.PluginWatcher;

import javax.security.auth.login.LoginException;

import org.apache.log4j.Logger;

public class SshPluginAdaptor implements IPluginAdaptor {

	protected static Logger log = Logger.getLogger(SshPluginAdaptor.class);
	protected String pluginName;
	
	public SshPluginAdaptor() {
	}
	
	/**
	 * Synchronized with uninstallPluginFactory. pluginName is read here, so setPluginName must run
	 * first or the factory is built with a null plugin name.
	 */
	@Override
	public synchronized IPluginFactory createPluginFactory(String sessionID, String username, String password, IPluginNotificationHandler notificationHandler) throws SecurityException, LoginException {
		return new SshPluginFactory(username, password, notificationHandler, pluginName);
	}

	@Override
	public void setPluginName(String pluginName) {
		this.pluginName = pluginName;
	}

	@Override
	public void installLicenses(PluginLicense[] licenseText) throws PluginLicenseException {
	}

	@Override
	public void registerEventPublisher(String type, String id, IPluginEventPublisher publisher) {
	}

	@Override
	public void unregisterEventPublisher(String type, String id, IPluginEventPublisher publisher) {
	}

	@Override
	public void addWatcher(PluginWatcher watcher) {
	}

	@Override
	public void removeWatcher(String id) {
	}

	@Override
	public void setPluginPublisher(IPluginPublisher pluginPublisher) {
	}

	/**
	 * The cast throws ClassCastException for any other IPluginFactory implementation; for an
	 * SshPluginFactory it disconnects that factory's pooled sessions.
	 */
	@Override
	public synchronized void uninstallPluginFactory(IPluginFactory plugin) {
		((SshPluginFactory)plugin).uninstall();
	}
}
