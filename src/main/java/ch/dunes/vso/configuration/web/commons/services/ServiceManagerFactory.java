/*
 * Picks the service manager that matches the running operating system, using the JVM's os.name
 * property.
 */
package ch.dunes.vso.configuration.web.commons.services;

public class ServiceManagerFactory {

	private ServiceManagerFactory(){

	}

	public static AbstractServiceManager createServiceManager() throws ServiceManagerException{

		String osName = System.getProperty("os.name");
		
		// Matching is a lowercase substring test done in this order, so "Mac OS X" becomes "mac os
		// x" and selects Service_macosx.
		if (osName.toLowerCase().contains("windows")){
			return new Service_Win32();
		}
		else if (osName.toLowerCase().contains("linux")){
			return new Service_linux();
		}
		else if (osName.toLowerCase().contains("mac os")){
			return new Service_macosx();
		}

		// Any other OS name ends up here, with the unmatched name quoted in the message.
		throw new ServiceManagerException("OS '" + osName + "', not supported for service");

	}
}
