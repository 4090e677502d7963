/*
 * Base type for per-platform managers that install, uninstall, start, stop and query a system
 * service, open a URL and restart a web server; the constants are the status codes that
 * Config_Server compares serviceStatus results against.
 */
package ch.dunes.vso.configuration.web.commons.services;

import org.apache.log4j.Logger;

public abstract class AbstractServiceManager
{
	public static final int NOT_A_SERVICE = -1;
	public static final int STOPPED = 1;
	public static final int STARTING = 2;
	public static final int STOPPING = 3;
	public static final int RUNNING = 4;

	protected Logger log;
	
	public AbstractServiceManager()
	{
		// getClass names the logger after the concrete subclass rather than this base class.
		log = Logger.getLogger(this.getClass());
	}

	public abstract void installAsService() throws ServiceManagerException;
	public abstract void uninstallAsService() throws ServiceManagerException;
	public abstract void startService() throws ServiceManagerException;
	public abstract void stopService() throws ServiceManagerException;
	public abstract int serviceStatus() throws ServiceManagerException;
	public abstract void openUrl(String url) throws ServiceManagerException;
	public abstract void restartWebserver() throws ServiceManagerException;
}
