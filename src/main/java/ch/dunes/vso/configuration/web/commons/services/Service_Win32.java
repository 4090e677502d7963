/*
 * Manages the Windows service by running external commands and reading their output: batch files
 * from ConfigurationUtils for install and uninstall, net start and net stop for control, and sc
 * query for status. Each method blocks on waitFor and turns a nonzero exit code, rejected output,
 * or an I/O or interrupt failure into a ServiceManagerException. serviceStatus is the exception,
 * mapping every failure to NOT_A_SERVICE.
 */
package ch.dunes.vso.configuration.web.commons.services;

import ch.dunes.vso.configuration.web.commons.ConfigurationUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Service_Win32 extends AbstractServiceManager{
	
	/**
	 * Written to the log by restartWebserver; it has no other use here.
	 */
	private static String RESTART_SERVICE_TRIGGER = "restartVMOConfigurationTrigger";
	
	// Install Orchestrator service
	public void installAsService() throws ServiceManagerException {
		
		try {
			Process proc = Runtime.getRuntime().exec(ConfigurationUtils.getInstallNSServiceBat());
			
			// A nonzero exit code fails before any output is read.
			if(proc.waitFor() != 0)
			{
				throw new ServiceManagerException("Unable to install service");
			}
			
			// Gathering the command output
			InputStream in = proc.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int c = in.read();
			while (c != -1)
			{
				out.write(c);
				c = in.read();
			}
			
			String text = new String(out.toByteArray()) ;
			
			String mess = null;
			
			// The offset 10 is the length of "wrapper  |", so mess holds the text after the first
			// such marker; output with no marker counts as a failure.
			int index = text.indexOf("wrapper  |");
	    	if (index!=-1)
	    	{
	    		mess = text.substring(index + 10);
	    	}
	    	
	    	if (mess == null)
	    	{
	    		throw new ServiceManagerException("Unable to install service");
	    	}
	    	else
	    	{
	    		// Any "0x" in the text after the marker is treated as an error and becomes the
	    		// exception message.
	    		if (mess.indexOf("0x") != -1)
	    		{
	    			throw new ServiceManagerException(mess);
	    		}
	    	}

			
		} catch (InterruptedException ex) {
			throw new ServiceManagerException("Unable to install service (Interrupted)");
		} catch (IOException ex) {
			throw new ServiceManagerException("Unable to install service",ex);
		}
		
	}
	
	// Uninstall Orchestrator service
	public void uninstallAsService() throws ServiceManagerException {
		
		try {
			Process proc = Runtime.getRuntime().exec(ConfigurationUtils.getUninstallNSServiceBat());
			
			if( proc.waitFor() != 0 )
			{
				throw new ServiceManagerException("Unable to uninstall service");
			}
					
			// Gathering the command output
			InputStream in = proc.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int c = in.read();
			while (c != -1)
			{
				out.write(c);
				c = in.read();
			}
			
			String text = new String(out.toByteArray()) ;
			
			String mess = null;
			
			int index = text.indexOf("wrapper  |");
	    	if (index!=-1)
	    		mess = text.substring(index + 10);
		    			
			// Same marker and "0x" checks as installAsService.
			if (mess==null)			
				throw new ServiceManagerException("Unable to uninstall  service");
			if (mess.indexOf("0x")!=-1)
				throw new ServiceManagerException(mess);			
			
		} catch (InterruptedException ex) {
			throw new ServiceManagerException("Unable to uninstall service (Interrupted)");
		} catch (IOException ex) {
			throw new ServiceManagerException("Unable to uninstall service",ex);
		}		
	}
	
	// Start Orchestrator service
	public void startService() throws ServiceManagerException {
		
		try
		{
			Process procStop = Runtime.getRuntime().exec("net start VMwareOrchestrator");
			
			int resultStop = procStop.waitFor();
			
			// Reading the command's error output
			InputStream is = procStop.getErrorStream();
			
			BufferedReader fluxLecture = new BufferedReader(new InputStreamReader(is));
			
	        if(resultStop != 0)
	        {
	        	// Only the first error line is reported; String.valueOf turns a missing line
	        	// (null) into the text "null".
	        	String err = String.valueOf(fluxLecture.readLine());
	        	log.error("Error while starting the server :" + err);
	        	throw new ServiceManagerException(err);
	        }
		}
		catch(IOException e)
		{	
			throw new ServiceManagerException("Unable to start service", e);
		}
		catch(InterruptedException e)
		{
			throw new ServiceManagerException("Unable to start service (Interrupted)");
		}
	}
	
	// Stop Orchestrator service
	public void stopService() throws ServiceManagerException {
		
		try
		{
			Process procStop = Runtime.getRuntime().exec("net stop VMwareOrchestrator");
			
			int resultStop = procStop.waitFor();
			
			// Reading the command's error output
			InputStream is = procStop.getErrorStream();
			
			BufferedReader fluxLecture = new BufferedReader(new InputStreamReader(is));
			
	        if(resultStop != 0)
	        {
	        	String err = String.valueOf(fluxLecture.readLine());
	        	log.error("Error while stopping the server :" + err);
	        	throw new ServiceManagerException(err);
	        }
		}
		catch(IOException e)
		{	
			throw new ServiceManagerException("Unable to stop service", e);
		}
		catch(InterruptedException e)
		{
			throw new ServiceManagerException("Unable to stop service (Interrupted)");
		}
	}
	
	// return service status
	public int serviceStatus() throws ServiceManagerException {
		try
		{
	        Process proc = Runtime.getRuntime().exec("sc query VMwareOrchestrator");
	        
	        
	        // A nonzero exit from sc query is reported as NOT_A_SERVICE.
	        if( proc.waitFor() != 0 )
	        {
	        	return NOT_A_SERVICE;
	        }
	        
			// Gathering the command output
			InputStream in = proc.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int c = in.read();
			
			while (c != -1)
			{
				out.write(c);
				c = in.read();
			}
				
			String text = new String(out.toByteArray()) ;
			
			// Output containing "1060:" is also reported as NOT_A_SERVICE.
			if( text.indexOf("1060:") != -1 )
			{
				return NOT_A_SERVICE;
			}
			else
			{
				int indexState = text.indexOf("STATE");
				
				if( indexState == -1 )
					return NOT_A_SERVICE;
				
				indexState = text.indexOf(": ", indexState);
				
				if( indexState == -1 )
					return NOT_A_SERVICE;
				
				// Reads the single character two places after the first ": " that follows STATE,
				// e.g. "STATE : 4 ..." yields 4, which equals RUNNING; a non-digit makes parseInt
				// throw and the catch below returns NOT_A_SERVICE.
				return Integer.parseInt(text.substring(indexState + 2, indexState + 3));
			}
		}
		catch(Exception e)
		{
			log.error(e);
			return NOT_A_SERVICE; 
		}
	}

	public void openUrl(String url) throws ServiceManagerException {
		try {
			// Spaces and double quotes are percent-encoded so the URL stays one quoted argument;
			// the empty "" before it fills the window-title argument that start reads first.
			url = url.replace(" ", "%20").replace("\"", "%22");
			String cmd = "cmd.exe /c start \"\" \"" + url + "\"";
			
			Runtime.getRuntime().exec(cmd);
		} catch (IOException e1) {
			// Failures are only logged, so callers never get an exception from here.
			log.error(e1);
		}
		
		return;
	}

	public void restartWebserver() throws ServiceManagerException
	{	
		log.debug("Restarting the web server");
		// Logs the trigger string at error level and performs no restart itself.
		log.error(RESTART_SERVICE_TRIGGER);
	}
}
