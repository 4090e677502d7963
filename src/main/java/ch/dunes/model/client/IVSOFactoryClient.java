/*
 * Client-side contract that joins the factory, keep-alive and unnotified-object interfaces into
 * one connection handle. A caller connects with a user name and token, or through connectInternal
 * with a URL. It can then read the session's token, user and connection state, look up script
 * modules, module info, SDK type descriptions and access rights, and clear cached data. A small
 * key-to-object store lets callers attach their own objects to the client.
 */
package ch.dunes.model.client;

import ch.dunes.model.IKeepAliveAdapter;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.sdk.ModuleInfo;
import ch.dunes.model.sdk.SDKNoSuchTypeException;
import ch.dunes.model.sdk.SDKTypeDescription;
import ch.dunes.model.users.VSOUser;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.UserToken;

import java.rmi.RemoteException;
import java.util.Collection;

import javax.security.auth.login.LoginException;

/**
 *
 * IVSOFactoryClient PUBLIC interface for VSOFactory 
 * 
 */
public interface IVSOFactoryClient extends IVSOFactory ,IKeepAliveAdapter,IUnnotifiedManager{

	public String getConnectionUrl();
	public void connect(String username,UserToken token) throws RemoteException,LoginException,DunesServerException ;
	public void connectInternal(String url,UserToken userToken) throws RemoteException,LoginException,DunesServerException ;
	public UserToken getUserToken();
	public VSOUser getVSOUser();
	public ScriptModule getScriptModule(String url,String moduleName) throws RemoteException,DunesServerException ;
	public Collection fetchAccessRightsForOwnerId(String oid) throws RemoteException,DunesServerException ;
	public ModuleInfo getModuleInfoForName(String moduleName) throws RemoteException,DunesServerException ;
	public SDKTypeDescription getSDKTypeDescription(String url) throws RemoteException, DunesServerException, SDKNoSuchTypeException ;
	public boolean isConnected();
	public void clearCache();
	
	/*
	 * Custom objects 
	 */
	public void setCusomObject(String key,Object customObject);
	/**
	 * Returns what setCusomObject stored under the same key.
	 */
	public Object getCustomObject(String key);
	
	public boolean isLoggedUser(String userName);
}
