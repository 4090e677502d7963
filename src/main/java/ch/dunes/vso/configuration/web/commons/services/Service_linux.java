/*
 * Manages the Linux service through shell scripts whose paths come from ConfigurationUtils, and
 * judges success by each command's exit code as returned by runCommand. Install and uninstall also
 * register or unregister the script with chkconfig when usesChkConfig finds it, and uninstall
 * stops the service first. openUrl tries a fixed list of browsers and falls back to a Swing dialog
 * that shows the URL.
 */
package ch.dunes.vso.configuration.web.commons.services;

import ch.dunes.vso.configuration.web.commons.ConfigurationUtils;

import java.io.IOException;

import javax.swing.JOptionPane;

public class Service_linux extends AbstractServiceManager
{
	// Install Orchestrator service
	public void installAsService() throws ServiceManagerException
	{
		String scriptFilename = ConfigurationUtils.getInstallLinuxServiceScript();
		try
		{
			// A nonzero exit code of the script fails the install; the chkconfig exit code is ignored.
			if(runCommand(scriptFilename + " --install-as-service") != 0)
			{
				throw new ServiceManagerException("Unable to install service.");
			}
			
			if(usesChkConfig())
			{
				runCommand("chkconfig --add " + ConfigurationUtils.FICHIER_INSTALL_LINUX_SERVICE);
			}
			
		}
		catch(IOException e)
		{
			throw new ServiceManagerException("Unable to install service.");
		}
		catch(InterruptedException e)
		{
			throw new ServiceManagerException("Unable to install service (thread interrupted)");
		}
	}
	
	// Uninstall Orchestrator service
	public void uninstallAsService() throws ServiceManagerException
	{
		String scriptFilename = ConfigurationUtils.getInstallLinuxServiceScript();

		// stopService runs first, and its exception aborts the uninstall before chkconfig or the
		// script is touched.
		stopService();
		
		try
		{
			if(usesChkConfig())
			{
				runCommand("chkconfig --del " + scriptFilename);
			}
			
			if(runCommand(scriptFilename + " --uninstall-service") != 0)
			{
				throw new ServiceManagerException("Unable to uninstall service.");
			}
		}
		catch(IOException e)
		{
			throw new ServiceManagerException("Unable to uninstall service.");
		}
		catch(InterruptedException e)
		{
			throw new ServiceManagerException("Unable to uninstall service (thread interrupted)");
		}
	}
	
	// Start Orchestrator service
	public void startService() throws ServiceManagerException
	{
		String scriptFilename = ConfigurationUtils.getLinuxSystemServiceScript();
		int returnValue = 0;
		
		try
		{
			returnValue = runCommand(scriptFilename + " start");
		}
		catch(Exception e)
		{
			// If runCommand throws, returnValue has not been assigned, so this message reports
			// code 0.
			throw new ServiceManagerException("Unable to start service (command exited with code " + returnValue+")", e);
		}
		if(returnValue != 0)
		{
			throw new ServiceManagerException("Unable to start service (command exited with code " + returnValue+")");
		}
	}
	
	// Stop Orchestrator service
	public void stopService() throws ServiceManagerException
	{
		String scriptFilename = ConfigurationUtils.getLinuxSystemServiceScript();
		int returnValue = 0;
		
		try
		{
			returnValue = runCommand(scriptFilename + " stop");
		}
		catch(Exception e)
		{
			throw new ServiceManagerException("Unable to stop service (command exited with code " + returnValue+")", e);
		}
		if(returnValue != 0)
		{
			throw new ServiceManagerException("Unable to stop service (command exited with code " + returnValue+")");
		}
		
	}
	
	// return service status
	public int serviceStatus() throws ServiceManagerException
	{
		String scriptFilename = ConfigurationUtils.getLinuxSystemServiceScript();
	
		int returnValue = -99;
		
		try
		{
			returnValue = runCommand(scriptFilename + " status");
			
			// Any exit code except 127 is returned as the status itself, so the script's codes
			// must match the AbstractServiceManager constants to be read correctly; 127 maps to
			// NOT_A_SERVICE.
			if(returnValue != 127)
			{
				return returnValue;
			}
			
		}
		catch(Exception e)
		{
			throw new ServiceManagerException("Unable to get service status",e);
		}
		
		return NOT_A_SERVICE;
	}

	public void openUrl(String url) throws ServiceManagerException
	{
		try
		{
			// Browsers are tried in order and the first that exits with 0 wins; a missing browser
			// makes exec throw IOException, which skips the remaining ones and goes straight to
			// the dialog.
			if(tryBrowser("firefox",url) || tryBrowser("opera",url) || tryBrowser("konqueror",url))
			{
				return;
			}
			else
			{
				throw new ServiceManagerException("Cannot find webbrowser");	
			}
		}
		catch(Exception e)
		{
			// Also catches the "Cannot find webbrowser" exception, so openUrl never throws and
			// shows the URL in a dialog instead.
			JOptionPane.showMessageDialog(null, "Could not find the system's default browser.\nThe help URL you requested is:\n" + url);
		}
	}

	public int runCommand(String command) throws IOException,
			InterruptedException
	{
		// Blocks until the process ends and returns its exit code.
		Process proc = Runtime.getRuntime().exec(command);
		return proc.waitFor();
	}

	private boolean tryBrowser(String browserName, String url) throws IOException, InterruptedException
	{
		Process procStatus = Runtime.getRuntime().exec(browserName +" "+ url);
		return procStatus.waitFor() == 0;
	}
	
	public void restartWebserver() throws ServiceManagerException
	{
		String scriptFilename = ConfigurationUtils.getLinuxWebServerScript();
		int returnValue = 0;
		
		try
		{
			returnValue = runCommand(scriptFilename + " restart");
		}
		catch(Exception e)
		{
			throw new ServiceManagerException("Unable to restart web server (command exited with code " + returnValue+")", e);
		}		
		if(returnValue != 0)
		{
			throw new ServiceManagerException("Unable to restart web server (command exited with code " + returnValue+")");
		}
	}
	
	private boolean usesChkConfig()
	{
		try
		{
			// Only whether chkconfig can be launched matters; its exit code is ignored, and a
			// launch failure returns false.
			runCommand("chkconfig");
			return true;
		} 
		catch(Exception e)
		{
			//not installed
			return false;
		}
	}
}
