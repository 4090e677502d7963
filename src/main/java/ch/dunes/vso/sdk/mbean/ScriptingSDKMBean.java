package ch.dunes.vso.sdk.mbean;

import ch.dunes.model.sdk.FinderAttribute;
import ch.dunes.model.sdk.FinderEvent;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.sdk.ModuleInfo;
import ch.dunes.model.sdk.SDKFinderException;
import ch.dunes.model.sdk.SDKModuleExecuteCommandException;
import ch.dunes.model.sdk.SDKModuleLicenseException;
import ch.dunes.model.sdk.SDKNoSuchTypeException;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.webview.WebviewComponentsLibrary;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.URI;
import ch.dunes.util.UserToken;
import ch.dunes.vso.sdk.api.PluginLicense;
import ch.dunes.vso.sdk.api.PluginWatcher;

import java.rmi.RemoteException;
import java.util.List;

import javax.management.ObjectName;

import org.jboss.mx.util.ObjectNameFactory;
import org.jboss.system.ServiceMBean;

/**
 * Management interface of ScriptingSDK. Under the standard MBean naming rule these methods are the
 * exposed operations, and getRootPath/setRootPath form the RootPath attribute.
 */
public interface ScriptingSDKMBean extends ServiceMBean {

  public static final ObjectName OBJECT_NAME = ObjectNameFactory.create("dunes.sops:name=ScriptingSDK");

  /**
   * Return the module path as it was set.
   * 
   * @return absolute file path
   */
  public abstract String getRootPath();

  /**
   * Set up the file path which contains all plugins.
   * 
   * @param value
   */
  public abstract void setRootPath(String value);

  public abstract DunesQueryResult find(String sessionID, String type, String query, ConvertorContext context)
      throws SDKNoSuchTypeException, SDKFinderException, RemoteException, DunesServerException;

  public abstract Object findForId(String sessionID, String type, String id, ConvertorContext context)
      throws SDKNoSuchTypeException, SDKFinderException, RemoteException, DunesServerException;

  /**
   * The raw List element type is whatever the module factory returns.
   */
  public abstract List findRelation(String sessionID, String parentType, String parentId, String relation,
      ConvertorContext context) throws SDKNoSuchTypeException, SDKFinderException;

  /**
   * Returns the int value of a HasChildrenResult; the implementation maps a missing result to
   * Unknown.
   */
  public abstract int hasChildrenInRelation(String sessionID, String parentType, String parentId, String relation)
      throws SDKNoSuchTypeException, SDKFinderException;

  public abstract String[] getAvailableTypes() throws RemoteException, DunesServerException;

  public abstract FinderAttribute[] getAttributesForType(String sessionID, String type) throws SDKNoSuchTypeException,
      RemoteException, DunesServerException;

  public abstract FinderEvent[] getEventsForType(String type) throws SDKNoSuchTypeException, RemoteException,
      DunesServerException;

  public abstract byte[] getImageDataForType(String type) throws SDKNoSuchTypeException, RemoteException,
      DunesServerException;

  public abstract ModuleInfo[] getAllModuleInfo() throws RemoteException, DunesServerException;

  /**
   * create a SDK session for later reusage
   * 
   * @param sessionID
   */
  public abstract void createSDKSession(String sessionID, UserToken user) throws RemoteException, DunesServerException;

  /**
   * destroy a SDK session when we know that we do not need it anymore
   * 
   * @param sessionID
   */
  public abstract void destroySDKSession(String sessionID) throws RemoteException, DunesServerException;

  /**
   * add uri to watched uri.
   * 
   * @param uri
   */
  public abstract void addWatchedUri(URI uri) throws RemoteException, DunesServerException;

  /**
   * remove a uri from the watch list
   * 
   * @param uri
   */
  public abstract void removeWatchedUri(URI uri) throws RemoteException, DunesServerException;

  /**
   * execute a plugin commandline
   * 
   * @param moduleName
   */
  public abstract void executePluginCommand(String sessionID, String moduleName, String cmd)
      throws SDKModuleExecuteCommandException;

  /**
   * Deprecated in the implementation; licenses are otherwise installed at start through the
   * license warden.
   */
  public abstract void registerPluginLicenses(String moduleName, PluginLicense[] licenses)
      throws SDKModuleLicenseException;

  public abstract void invalidateSDKObject(String sessionID, String type, String id) throws SDKNoSuchTypeException,
      SDKFinderException;

  public abstract void invalidateSDKPlugin(String sessionID, String plugin) throws SDKNoSuchTypeException,
      SDKFinderException;

  /**
   * PluginServerInstaller invokes this by name with no arguments once ServerChecker reports the
   * server valid, so renaming it breaks that call.
   */
  public abstract void performPluginServerInstallation() throws RemoteException, DunesServerException;

  /**
   * Never null; empty when no module provides a library.
   */
  public abstract WebviewComponentsLibrary[] getWebviewComponentsLibraries();

  /**
   * @param source
   * @return
   * @throws SDKFinderException
   * @wrap-result true
   */
  public abstract List<FinderResult> convertToFinderResults(List source) throws SDKFinderException;

  /**
   * @param any
   * @return
   * @throws SDKFinderException
   * @wrap-result true
   */
  public abstract FinderResult convertToFinderResult(Object any) throws SDKFinderException;

  /**
   * Register a plugin watcher through the MBean.
   * 
   * @param watcher
   */
  public abstract void addWatcher(PluginWatcher watcher);

  /**
   * Counterpart of addWatcher.
   */
  public abstract void removeWatcher(PluginWatcher watcher);
}
