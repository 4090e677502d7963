/*
 * Merges nineteen parent interfaces into one type and adds calls for sessions, queries, licensed
 * server types, server actions, debug mode and admin messages. Every method declares
 * RemoteException, so any call can fail in transport as well as with DunesServerException. The one
 * exception is getVSOUser, which declares only RemoteException. Each method carries a VSOMethodId
 * equal to its own name. All but disconnect also carry VSOAllowedLicense.
 */
package ch.dunes.model;

import ch.dunes.model.annotation.VSOAllowedLicense;
import ch.dunes.model.annotation.VSOMethodId;
import ch.dunes.model.annotation.VSOServerType;
import ch.dunes.model.ar.IAccessRightsFactory;
import ch.dunes.model.authorization.IAuhtorizationFactory;
import ch.dunes.model.config.IConfigFactory;
import ch.dunes.model.configuration.IConfigurationElementFactory;
import ch.dunes.model.debugger.IDebuggerFactory;
import ch.dunes.model.dunes.IDunesObjectFactory;
import ch.dunes.model.dunes.IDunesObjectFinder;
import ch.dunes.model.pkg.IPackageFactory;
import ch.dunes.model.pkg.impexp.IPackageImportFactory;
import ch.dunes.model.resource.IResourceElementFactory;
import ch.dunes.model.sdk.ISDKModuleFactory;
import ch.dunes.model.task.ITaskFactory;
import ch.dunes.model.users.IUserManagementFactory;
import ch.dunes.model.users.VSOUser;
import ch.dunes.model.webview.IWebViewFactory;
import ch.dunes.model.workflow.IWorkflowFactory;
import ch.dunes.model.x509.ICertificateFactory;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * An implementation must supply every method of all nineteen parents as well as the ones declared
 * below.
 */
public interface IVSOFactory extends IObjectFactory, IDunesObjectFactory,
		IWorkflowFactory, IConfigFactory, ITaskFactory, ISDKModuleFactory,
		IAccessRightsFactory, IUserManagementFactory, IWebViewFactory,IPackageFactory,IPackageImportFactory,ICertificateFactory, ICustomPropertyFactory, IConfigurationElementFactory, IResourceElementFactory, IAuhtorizationFactory,IDebuggerFactory,ILockingServiceRemote,IDunesObjectFinder {

	@VSOMethodId("getTopicJndiName")
	@VSOAllowedLicense
	public String getTopicJndiName() throws RemoteException, DunesServerException;

	@VSOMethodId("getSessionID")
	@VSOAllowedLicense
	public String getSessionID() throws RemoteException, DunesServerException;

	/**
	 * Unlike every other method here, disconnect has no VSOAllowedLicense annotation.
	 */
	@VSOMethodId("disconnect")
	public void disconnect() throws RemoteException, DunesServerException;

	/** 
	 * Returns the VSOUser for the current session.
	 */
	@VSOMethodId("getVSOUser")
	@VSOAllowedLicense
	public VSOUser getVSOUser() throws RemoteException ; 
	
	/**
	 * Same parameters and result type as findForQuery below; objectType selects the kind of model
	 * object the query runs against.
	 */
	@VSOMethodId("testQuery")
	@VSOAllowedLicense
	public DunesQueryResult testQuery(String objectType, DunesQuery query) throws RemoteException, DunesServerException;

	/**
	 * Find the model objects of the given objectType which match the DunesQuery query
	 * 
	 * @param objectType
	 * @param query
	 * @throws RemoteException
	 * @throws DunesServerException
	 */
	@VSOMethodId("findForQuery")
	@VSOAllowedLicense
	public DunesQueryResult findForQuery( String objectType, DunesQuery query) throws RemoteException, DunesServerException;
	
	/**
	 * Returns a raw Collection, so callers must cast each element themselves.
	 */
	@VSOMethodId("findAll")
	@VSOAllowedLicense
	public Collection findAll(String objectType) throws RemoteException, DunesServerException;

	@VSOMethodId("getLicensedServerTypes")
	@VSOAllowedLicense
	public Set<String> getLicensedServerTypes() throws RemoteException, DunesServerException;

	/**
	 * Arguments go in as a StringRepresentation array and the result comes back as a single
	 * StringRepresentation; the action is selected by objectType together with actionName.
	 */
	@VSOMethodId("executeServerAction")
	@VSOAllowedLicense
	public StringRepresentation executeServerAction(String objectType,String actionName, StringRepresentation args[], int timeOut, boolean async) throws DunesServerException,RemoteException;
	


	/****************** 	Debugging section	****************/
	/** 
	 * @return true, if debugger mode is enabled.
	 */
	@VSOMethodId("isInDebugMode")
	@VSOAllowedLicense
	public boolean isInDebugMode() throws RemoteException, DunesServerException; 
	
	/**
	 * This is the only method here whose VSOAllowedLicense names a server type,
	 * VSOServerType.SERVER. isInDebugMode above uses the annotation's default.
	 */
	@VSOMethodId("setDebugMode")
	@VSOAllowedLicense(VSOServerType.SERVER)	
	public void setDebugMode(boolean debugMode) throws RemoteException, DunesServerException; 
	
	
	/**
	 * Being void, it can signal anything to the caller only by throwing.
	 */
	@VSOMethodId("checkIfMethodAllowed")
	@VSOAllowedLicense
	public void checkIfMethodAllowed(String methodKey) throws RemoteException, DunesServerException; 
	
	/**
	 * type is a plain int, and no constants for its values are defined in this interface.
	 */
	@VSOMethodId("sendAdminMessage")
	@VSOAllowedLicense
	public void sendAdminMessage(int type, String message) throws RemoteException, DunesServerException;


	@VSOMethodId("getActiveSessions")
	@VSOAllowedLicense
    public List<String> getActiveSessions()throws RemoteException, DunesServerException;




}
