/*
 * Backs a configuration page for the server's operating-system service. It asks ConfigurationUtils
 * for the service status, turns it into a localized message and sets five flags that say which of
 * start, stop, restart, install and uninstall are offered. Actions go through the manager from
 * ServiceManagerFactory: install and uninstall run synchronously and then refresh the flags, while
 * remote start and stop run on a background thread. The stream, save and validation hooks of
 * ConfigurationElement do no work beyond refreshing status on load.
 */
package ch.dunes.vso.configuration.web.commons.server;

import ch.dunes.util.Localizator;
import ch.dunes.vso.configuration.web.commons.ConfigurationElement;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.ConfigurationUtils;
import ch.dunes.vso.configuration.web.commons.ValidationElement;
import ch.dunes.vso.configuration.web.commons.services.AbstractServiceManager;
import ch.dunes.vso.configuration.web.commons.services.ServiceManagerException;
import ch.dunes.vso.configuration.web.commons.services.ServiceManagerFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

public class Config_Server implements ConfigurationElement
{
	private static Logger log = Logger.getLogger(Config_Server.class);

	/**
	 * Action flags exposed through the getters; refreshStatus sets all five together from one
	 * status reading.
	 */
	private boolean startService;
	private boolean stopService;
	private boolean restartService;
	private boolean uninstallAsService;
	private boolean installAsService;

	static Localizator _local = new Localizator(Config_Server.class.getClassLoader()
			, "ch/dunes/vso/configuration/web/commons/resources/Configuration");

	/**
	 * Returns the fixed string at once, before the stop has finished; a failure is only logged
	 * from the worker thread and never reaches the caller.
	 */
	public String stopServerRemotely() throws ServiceManagerException
	{
		Runnable r = new Runnable()
		{
			public void run() {
				try {
						ServiceManagerFactory.createServiceManager().stopService();
								
				} catch (ServiceManagerException e) {
					log.error("Error stopping vCO service " + e.getMessage());
				}
			}
		};

		Thread t = new Thread(r, "Stopping vCO service");
		t.start();
		return "Stopped ok";
	}

	/**
	 * Same pattern as stopServerRemotely, with startService running on the worker thread.
	 */
	public String startServerRemotely( )
	{
		Runnable r = new Runnable()
		{
			public void run() {
				try {
						ServiceManagerFactory.createServiceManager().startService();
								
				} catch (ServiceManagerException e) {
					log.error("Error starting vCO service " + e.getMessage());
				}
			}
		};

		Thread t = new Thread(r, "Starting vCO service");
		t.start();
		return "Started ok";
	}

	public void saveToStream(OutputStream outStream)
	{
	}

	public boolean saveState()
	{
		return true;
	}

	/**
	 * The stream is ignored; loading only recomputes the flags from the live service status.
	 */
	public void loadFromStream(InputStream inStream)
	{
		refreshStatus();
	}

	public List<ValidationElement> validateConfiguration(
			ConfigurationEntry entry)
	{
		return new Vector<ValidationElement>();
	}

	public void initialize(ConfigurationEntry entry)
	{
	}

	public void willStartValidation()
	{
	}

	public String refreshStatus()
	{
		// All flags start false, so STARTING and STOPPING, which have no flag setters of their
		// own, offer no action at all.
		setStartService(false);
		setStopService(false);
		setRestartService(false);
		setUninstallAsService(false);

		int status = -1; 
		
		
		status =  ConfigurationUtils.getServiceStatus();
		
		String message;

		
		// Trace: NOT_A_SERVICE offers only install; RUNNING offers stop and restart; STOPPED
		// offers start and uninstall; any other value, e.g. 0, shows UNKNOWN with nothing offered.
		if (status == AbstractServiceManager.NOT_A_SERVICE)
		{
			message = _local.getResourceString("UNKNOWN");
			
			setInstallAsService(true);
		}
		else
		{
			setInstallAsService(false);
			
			if (status == AbstractServiceManager.RUNNING)
			{
				message = _local.getResourceString("RUNNING");
				setStopService(true);
				setRestartService(true);
				setStartService(false);
			}
			else if (status == AbstractServiceManager.STOPPED)
			{
				message = _local.getResourceString("STOPPED");
				setStopService(false);
				setRestartService(false);
				setStartService(true);
				setUninstallAsService(true);
			}
			
			else if (status == AbstractServiceManager.STARTING)
			{
				message = _local.getResourceString("STARTING");
			}
			else if (status == AbstractServiceManager.STOPPING)
			{
				message = _local.getResourceString("STOPPING");
			}

			else
				message = _local.getResourceString("UNKNOWN");
		}
		
		return message;
	}
	
	/**
	 * Returns the raw status code without touching the flags or the message.
	 */
	public int refreshRemoteStatus()
	{
		return ConfigurationUtils.getServiceStatus();
	}

	public void installAsService() throws ServiceManagerException
	{
		// If installation throws, the refresh is skipped and the flags keep their previous values.
		ServiceManagerFactory.createServiceManager().installAsService();
		refreshStatus();
	}
	
	public void uninstallAsService() throws ServiceManagerException
	{
		ServiceManagerFactory.createServiceManager().uninstallAsService();
		refreshStatus();
	}
	
	public boolean getInstallAsService()
	{
		return installAsService;
	}

	public void setInstallAsService(boolean installAsService)
	{
		this.installAsService = installAsService;
	}

	public boolean getRestartService()
	{
		return restartService;
	}

	public void setRestartService(boolean restartService)
	{
		this.restartService = restartService;
	}

	public boolean getStartService()
	{
		return startService;
	}

	public void setStartService(boolean startService)
	{
		this.startService = startService;
	}

	public boolean getStopService()
	{
		return stopService;
	}

	public void setStopService(boolean stopService)
	{
		this.stopService = stopService;
	}

	public boolean getUninstallAsService()
	{
		return uninstallAsService;
	}

	public void setUninstallAsService(boolean uninstallAsService)
	{
		this.uninstallAsService = uninstallAsService;	
	}
}
