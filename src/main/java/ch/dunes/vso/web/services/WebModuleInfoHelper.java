/*
 * Reads icon bytes that modules store in their ModuleInfo data under keys starting with "icon:",
 * either the image of one module or an image that any module registers for a type.
 */
package ch.dunes.vso.web.services;

import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.sdk.ModuleInfo;

import org.jboss.logging.Logger;

public class WebModuleInfoHelper
{
	protected static final Logger log = Logger.getLogger(WebModuleInfoHelper.class);

	private static byte[] getModulImageForName(ModuleInfo mi, String name)
	{
		String iconName = "icon:" + name;
		Object ret = mi.getCache(iconName);
		if(ret == null)
		{
			byte[] imgData = mi.getData(iconName);
			if (imgData != null)
			{
				return imgData;
			}
		}
		return null;
	}

	public static byte[] getModuleIcon(ModuleInfo mi)
	{
		return getModulImageForName(mi, "moduleImage");
	}
	public static byte[] getImageForType(IVSOFactoryClient factory, String type)
	{
		//retrieve icon from ModuleInfo
		String key = "type:" + type;
		
		try
		{
			ModuleInfo[] infos = factory.getAllModuleInfo();
			if(infos != null)
			{
				for (int i = 0; i < infos.length; i++)
				{
					ModuleInfo info = infos[i];
					// For type "a:B", the key checked is "icon:type:a:B". The image comes from the
					// first module, in array order, that holds data under that key.
					if(info.getData("icon:" + key) != null)
					{
						return getModulImageForName(info, key);
					}
				}
				return null;
			}
			return null;
		}
		catch (Exception e)
		{
			log.debug("Error : " + e.getMessage());
			return null;
		}
	}
}
