/*
 * Remote interface of a module factory, covering lookups (by search string, by id, through a named
 * relation), type metadata (type names, attributes, events, image bytes), cache invalidation,
 * module information and plugin command execution. Every method declares RemoteException and
 * DunesServerException, so callers must handle both on each call. Each method carries a
 * VSOMethodId annotation whose value is its own name, plus VSOAllowedLicense. Only
 * executePluginCommand lists server types, SERVER and PLAYER, in that annotation.
 */
package ch.dunes.model.sdk;

import ch.dunes.model.annotation.VSOAllowedLicense;
import ch.dunes.model.annotation.VSOMethodId;
import ch.dunes.model.annotation.VSOServerType;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;
import java.util.List;

/**
 * Lookups and type metadata also declare SDKNoSuchTypeException, and the lookups and invalidations
 * SDKFinderException, so callers can tell an unknown type from a failed search.
 */
public interface ISDKModuleFactory  {
	/**
	 * 
	 * 
	 * @param type the VSO DataType
	 * @param searchString
	 * @param context
	 * @return the query result
	 * @throws SDKNoSuchTypeException
	 * @throws SDKFinderException
	 * @throws DunesServerException 
	 * @throws RemoteException 
	 */
	@VSOMethodId("find")
	@VSOAllowedLicense
	public DunesQueryResult find(String type, String searchString, ConvertorContext context) throws SDKNoSuchTypeException, SDKFinderException, RemoteException, DunesServerException ;

	/**
	 * Find an object given its type and id
	 * @param type
	 * @param id
	 * @param context
	 * @throws SDKNoSuchTypeException
	 * @throws SDKFinderException
	 * @throws RemoteException 
	 * @throws DunesServerException 
	 */
	@VSOMethodId("findForId")
	@VSOAllowedLicense
	public Object findForId  (String type, String id, ConvertorContext context) throws SDKNoSuchTypeException, SDKFinderException, RemoteException, DunesServerException ;
	
	/**
	 * Find the objects in the given relation of an object
	 * @param type
	 * @param relationName
	 * @param id
	 * @param context
	 * @throws SDKNoSuchTypeException
	 * @throws SDKFinderException
	 * @throws RemoteException 
	 * @throws DunesServerException 
	 */
	@VSOMethodId("findRelation")
	@VSOAllowedLicense
	public List findRelation(String type, String relationName, String id, ConvertorContext context) throws SDKNoSuchTypeException, SDKFinderException, RemoteException, DunesServerException ;
	
	/**
	 * Unlike findRelation, this takes no ConvertorContext and returns an int rather than the
	 * related objects.
	 */
	@VSOMethodId("hasChildrenInRelation")
	@VSOAllowedLicense
	public int hasChildrenInRelation(String type, String relationName, String id) throws SDKNoSuchTypeException, SDKFinderException, RemoteException, DunesServerException;
	
	/**
	 * @param id plugin name
	 * @throws SDKNoSuchTypeException
	 * @throws SDKFinderException
	 */
	@VSOMethodId("invalidateSDKPlugin")
	@VSOAllowedLicense
	public void invalidateSDKPlugin(String id) throws SDKNoSuchTypeException, SDKFinderException, RemoteException, DunesServerException ;
	
	/**
	 * invalidate cached in the sdk plugin object
	 * @param id
	 * @throws SDKFinderException           
	 * @throws SDKNoSuchTypeException
	 */
	@VSOMethodId("invalidateSDKObject")
	@VSOAllowedLicense
	public void invalidateSDKObject  (String className, String id) throws SDKNoSuchTypeException, SDKFinderException, RemoteException, DunesServerException ;

    /**
     * 
     * @return all installed type names
     */
	@VSOMethodId("getAvailableTypes")
	@VSOAllowedLicense
    public String [] getAvailableTypes() throws RemoteException, DunesServerException ;

    /**
     * 
     * @param type
     * @return all the attributes defined for the given type
     * @throws SDKNoSuchTypeException
     */
	@VSOMethodId("getAttributesForType")
	@VSOAllowedLicense
    public FinderAttribute [] getAttributesForType(String type) throws SDKNoSuchTypeException, RemoteException, DunesServerException ;

    /**
     * 
     * @param type
     * @return the events declared for the given type
     * @throws SDKNoSuchTypeException
     */
	@VSOMethodId("getEventsForType")
	@VSOAllowedLicense
    public FinderEvent [] getEventsForType(String type) throws SDKNoSuchTypeException, RemoteException, DunesServerException ;

    /**
     * 
     * @param type
     * @return the image data attached to the given type
     * @throws SDKNoSuchTypeException
     */
	@VSOMethodId("getImageDataForType")
	@VSOAllowedLicense
    public byte [] getImageDataForType(String type) throws SDKNoSuchTypeException, RemoteException, DunesServerException;

	/**
	 * @return Collect all information concerning all plugins declared from this factory
	 */
	@VSOMethodId("getAllModuleInfo")
	@VSOAllowedLicense
	public ModuleInfo [] getAllModuleInfo() throws RemoteException, DunesServerException ;

	/**
	 * @param command
	 * @param arguments
	 */
	@VSOMethodId("executePluginCommand")
	@VSOAllowedLicense({VSOServerType.SERVER, VSOServerType.PLAYER})
	public void executePluginCommand(String command, String arguments) throws SDKModuleExecuteCommandException, RemoteException, DunesServerException;
}
