/*
 * Reports two modes for a factory client: user mode only means a factory is present, while
 * administrator mode also needs that factory's user to be present and to hold admin rights.
 */
package ch.dunes.vso.app;

import ch.dunes.model.client.VSOFactoryClient;

public class VSOHelper
{
	public static boolean isUserMode(VSOFactoryClient a_factory)
	{
		boolean isUserMode = false;

		if (a_factory != null)
		{
			isUserMode = true;
		}		
		
		return isUserMode;
	}
	
	public static boolean isAdministratorMode(VSOFactoryClient a_factory)
	{
		boolean isAdminMode = false;
		if (a_factory != null && a_factory.getVSOUser() != null)
		{
				isAdminMode = a_factory.getVSOUser().hasAdminRights();		
		}
		return isAdminMode;
	}
}
