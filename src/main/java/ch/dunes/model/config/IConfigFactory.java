package ch.dunes.model.config;

import ch.dunes.model.annotation.VSOAllowedLicense;
import ch.dunes.model.annotation.VSOMethodId;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;
import java.util.Collection;

/**
 * Declares the remote operations for config categories and config items: insert, update and delete
 * of each, listing all, fetching the items of one category, the category of one item, and an item
 * by name. ConfigCategory.getConfigItems and ConfigItem.getConfigCategory reach these calls by
 * casting their object factory to this type. Each method carries a VSOMethodId annotation with its
 * own name, the read methods also carry VSOAllowedLicense, and every call can fail with
 * RemoteException or DunesServerException.
 */
public interface IConfigFactory {
	
	//--- BEGIN ConfigCategory methods---------------------------------------
	
	@VSOMethodId("insertConfigCategory")
	public ConfigCategory insertConfigCategory(ConfigCategory pobjConfigCategory) throws RemoteException, DunesServerException;

	@VSOMethodId("updateConfigCategory")
	public void updateConfigCategory(ConfigCategory pobjConfigCategory) throws RemoteException, DunesServerException;

	@VSOMethodId("deleteConfigCategory")
	public void deleteConfigCategory(ConfigCategory pobjConfigCategory) throws RemoteException, DunesServerException;

	@VSOMethodId("getAllConfigCategorys")
	@VSOAllowedLicense
	public Collection getAllConfigCategorys() throws RemoteException, DunesServerException;
	
	@VSOMethodId("getConfigCategory")
	@VSOAllowedLicense
	public ConfigCategory getConfigCategory(ConfigItem item) throws RemoteException, DunesServerException;
	
	//---- END ConfigCategory methods ---------------------------------------
	
	//-----BEGIN ConfigItem Methods-------------------------------------
	
	@VSOMethodId("getConfigItemForName")
	@VSOAllowedLicense
	public ConfigItem getConfigItemForName(String name) throws RemoteException, DunesServerException;
	
	/**
	 * Inserts hand back an object, unlike updates and deletes, which return void.
	 */
	@VSOMethodId("insertConfigItem")
	public ConfigItem insertConfigItem(ConfigItem pobjConfigItem) throws RemoteException, DunesServerException;

	@VSOMethodId("updateConfigItem")
	public void updateConfigItem(ConfigItem pobjConfigItem) throws RemoteException, DunesServerException;

	@VSOMethodId("deleteConfigItem")
	public void deleteConfigItem(ConfigItem pobjConfigItem) throws RemoteException, DunesServerException;

	@VSOMethodId("getAllConfigItems")
	@VSOAllowedLicense
	public Collection getAllConfigItems() throws RemoteException, DunesServerException;
	
	/**
	 * Used by ConfigCategory.getConfigItems, which then points every returned item back at that
	 * category.
	 */
	@VSOMethodId("getConfigItems")
	@VSOAllowedLicense
	public Collection getConfigItems(ConfigCategory configCategory) throws RemoteException, DunesServerException;
		
	//----END ConfigItem Methods--------------------------------------------

}
