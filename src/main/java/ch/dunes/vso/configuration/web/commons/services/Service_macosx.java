/*
 * Service operations and restartWebserver are empty, so calling them on this platform succeeds
 * without any effect; only openUrl does work, handing the URL to the open command.
 */
package ch.dunes.vso.configuration.web.commons.services;

import java.io.IOException;

public class Service_macosx extends AbstractServiceManager
{
	public void installAsService() throws ServiceManagerException
	{
	}
	
	public void uninstallAsService() throws ServiceManagerException
	{
	}
	
	public void startService() throws ServiceManagerException
	{
	}
	
	public void stopService() throws ServiceManagerException
	{
		
	}
	
	// Always reported as not running as a service on this platform
	public int serviceStatus() throws ServiceManagerException
	{
		return NOT_A_SERVICE;
	}

	public void openUrl(String url) throws ServiceManagerException
	{
		try
		{
			// Only spaces are encoded, and an IOException from exec is logged rather than thrown.
			url = url.replace(" ", "%20");
			String cmd = "open "+url;
			
			Runtime.getRuntime().exec(cmd);
		}
		catch (IOException e1)
		{
			log.error(e1);
		}
		
		return;
	}

	public void restartWebserver() throws ServiceManagerException
	{
	
	}
}
