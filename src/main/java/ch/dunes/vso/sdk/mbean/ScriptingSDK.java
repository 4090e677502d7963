/*
 * Runs the plugin module system as a JMX service and exposes it as MBean operations, almost all of
 * which delegate straight to one ModulesFactory. startService builds everything in a fixed order:
 * notification publisher, event publisher, factory, module load, event connection, mappers,
 * licenses, then type descriptions. stopService tears down in roughly reverse order and nulls the
 * factory, so the delegating operations work only while the service is started. The root path must
 * be set before start, because it is read once when the factory is constructed.
 */
package ch.dunes.vso.sdk.mbean;

import ch.dunes.jms.LocalPublisher;
import ch.dunes.model.license.jdbc.JdbcLicenseWarden;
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
import ch.dunes.scripting.jsmodel.Definitions;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.URI;
import ch.dunes.util.UserToken;
import ch.dunes.vso.sdk.ModulesFactory;
import ch.dunes.vso.sdk.SDKModuleDescription;
import ch.dunes.vso.sdk.api.HasChildrenResult;
import ch.dunes.vso.sdk.api.PluginLicense;
import ch.dunes.vso.sdk.api.PluginWatcher;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.naming.InitialContext;

import org.jboss.system.ServiceMBeanSupport;
import org.jboss.util.StringPropertyReplacer;

public class ScriptingSDK extends ServiceMBeanSupport implements ScriptingSDKMBean {

  /**
   * Holds the plugin directory after property substitution; changing it after start has no effect
   * on the already built factory.
   */
  private String m_rootPath;
  private transient ModulesFactory modulFactory;
  private transient ScriptingSDKEventPublisher eventPublisher;
  private transient LocalPublisher sdkNotificationPublisher;

  /**
   * Start the module. Load all modules and install their licenses
   */
  @Override
  protected void startService() throws Exception {
    super.startService();
    // Must run before the factory is constructed, because the factory receives the publisher field
    // created here.
    this.connectSDKNotificationSender();
    // The event publisher's connection is opened further down by start(), after the modules have
    // loaded.
    this.eventPublisher = new ScriptingSDKEventPublisher("internal");
    this.modulFactory = new ModulesFactory(m_rootPath, this.sdkNotificationPublisher, this.eventPublisher);
    this.modulFactory.load();
    this.eventPublisher.start();
    // Mappers are loaded only after the modules, so definitions contributed by the loaded plugins
    // exist at this point.
    Definitions.getSharedDefinition().loadMappers();
    InitialContext rootCtx = new InitialContext();
    // If the JNDI name is not bound, the lookup throws and the whole service start fails after
    // modules are already loaded.
    JdbcLicenseWarden warden = (JdbcLicenseWarden) rootCtx.lookup("java:/dunes/LicenseWarden");
    this.modulFactory.installPluginLicenses(warden);
    this.modulFactory.registerSDKTypeDesciption();
  }

  @Override
  protected void stopService() throws Exception {
    // The event publisher is disconnected before modules unload, and the notification publisher,
    // which the factory was built with, is disconnected last.
    eventPublisher.stop();
    modulFactory.unload();
    modulFactory = null;
    disconnectSDKNotificationSender();
    super.stopService();
  }

  protected void connectSDKNotificationSender() {
    // Connects to the topic that the factory uses for SDK notifications; the publisher is owned
    // here and released in disconnectSDKNotificationSender.
    sdkNotificationPublisher = new LocalPublisher("SDKNotificationTopic", false);
    sdkNotificationPublisher.connect();
  }

  protected void disconnectSDKNotificationSender() {
    sdkNotificationPublisher.disconnect();
    sdkNotificationPublisher = null;
  }

  /**
   * Return the module path as it was set.
   * 
   * @return absolute file path
   */
  @Override
  public String getRootPath() {
    return m_rootPath;
  }

  /**
   * Set up the file path which contains all plugins.
   * 
   * @param value
   */
  @Override
  public void setRootPath(String value) {
    // ${name} references are replaced by system property values, for example
    // "${user.home}/plugins" becomes that home directory followed by "/plugins".
    m_rootPath = StringPropertyReplacer.replaceProperties(value);
  }

  @Override
  public DunesQueryResult find(String sessionID, String type, String query, ConvertorContext context)
      throws SDKNoSuchTypeException, SDKFinderException {
    return modulFactory.find(sessionID, type, query, context);
  }

  @Override
  public Object findForId(String sessionID, String type, String id, ConvertorContext context)
      throws SDKNoSuchTypeException, SDKFinderException {
    return modulFactory.findForId(sessionID, type, id, context);
  }

  @Override
  public List findRelation(String sessionID, String parentType, String parentId, String relation,
      ConvertorContext context) throws SDKNoSuchTypeException, SDKFinderException {
    return modulFactory.findRelation(sessionID, parentType, parentId, relation, context);
  }

  @Override
  public int hasChildrenInRelation(String sessionID, String parentType, String parentId, String relation)
      throws SDKNoSuchTypeException, SDKFinderException {
    HasChildrenResult ret = modulFactory.hasChildrenInRelation(sessionID, parentType, parentId, relation);
    // A null result from the factory is reported as the Unknown value rather than as an error.
    if (ret != null) {
      return ret.getValue();
    }
    return HasChildrenResult.Unknown.getValue();
  }

  @Override
  public String[] getAvailableTypes() {
    return modulFactory.getAvailableTypes();
  }

  @Override
  public FinderAttribute[] getAttributesForType(String sessionID, String type) throws SDKNoSuchTypeException {
    return modulFactory.getAttributesForType(sessionID, type);
  }

  @Override
  public FinderEvent[] getEventsForType(String type) throws SDKNoSuchTypeException {
    return modulFactory.getEventsForType(type);
  }

  @Override
  public byte[] getImageDataForType(String type) throws SDKNoSuchTypeException {
    return modulFactory.getImageDataForType(type);
  }

  @Override
  public ModuleInfo[] getAllModuleInfo() {
    return modulFactory.getAllModuleInfo();
  }

  /**
   * create a SDK session for later reusage
   * 
   * @param sessionID
   */
  @Override
  public void createSDKSession(String sessionID, UserToken user) throws RemoteException, DunesServerException {
    modulFactory.createSDKSession(sessionID, user);
  }

  /**
   * destroy a SDK session when we know that we do not need it anymore
   * 
   * @param sessionID
   */
  @Override
  public void destroySDKSession(String sessionID) throws RemoteException, DunesServerException {
    modulFactory.destroySDKSession(sessionID);
  }

  /**
   * add uri to watched uri.
   * 
   * @param uri
   */
  @Override
  public void addWatchedUri(URI uri) throws RemoteException, DunesServerException {
    modulFactory.addWatchedUri(uri);
  }

  /**
   * remove a uri from the watch list
   * 
   * @param uri
   */
  @Override
  public void removeWatchedUri(URI uri) throws RemoteException, DunesServerException {
    modulFactory.removeWatchedUri(uri);
  }

  /**
   * execute a plugin commandline
   * 
   * @param moduleName
   */
  @Override
  public void executePluginCommand(String sessionID, String moduleName, String cmd) throws SDKModuleExecuteCommandException {
    modulFactory.executePluginCommand(sessionID, moduleName, cmd);
  }

  @Override
  @Deprecated
  public void registerPluginLicenses(String moduleName, PluginLicense[] licenses) throws SDKModuleLicenseException {
    // Kept only for the interface; licenses are otherwise installed at start from the license
    // warden.
    modulFactory.registerPluginLicenses(moduleName, licenses);
  }

  @Override
  public void invalidateSDKObject(String sessionID, String type, String id) throws SDKNoSuchTypeException,
      SDKFinderException {
    modulFactory.invalidateSDKObject(sessionID, type, id);
  }

  @Override
  public void invalidateSDKPlugin(String sessionID, String plugin) throws SDKNoSuchTypeException, SDKFinderException {
    modulFactory.invalidateSDKPlugin(sessionID, plugin);
  }

  @Override
  public void performPluginServerInstallation() throws RemoteException, DunesServerException {
    try {
      modulFactory.performPluginServerInstallation();
    } catch (Exception ex) {
      // Any failure is rewrapped with just its message, so the original cause and stack trace are
      // not carried to the caller.
      throw new DunesServerException("Unable to perform plug-in installation, reason : " + ex.getMessage());
    }
  }

  @Override
  public WebviewComponentsLibrary[] getWebviewComponentsLibraries() {
    ArrayList<WebviewComponentsLibrary> libraries = new ArrayList<WebviewComponentsLibrary>();
    // Each key is looked up again in the module map, and modules without a webview library are
    // skipped.
    Iterator<String> iter = modulFactory.getModules().keySet().iterator();

    while (iter.hasNext()) {
      String moduleName = iter.next();
      SDKModuleDescription moduleDescription = modulFactory.getModules().get(moduleName);
      WebviewComponentsLibrary library = moduleDescription.getWebviewComponentLibrary();
      if (library != null) {
        libraries.add(library);
      }
    }

    // The array is sized to the collected libraries, so it is empty rather than null when no
    // module supplies one.
    WebviewComponentsLibrary[] response = new WebviewComponentsLibrary[libraries.size()];
    for (int i = 0; i < libraries.size(); i++) {
      response[i] = libraries.get(i);
    }
    return response;
  }

  @Override
  public List<FinderResult> convertToFinderResults(List source) throws SDKFinderException {
    return modulFactory.convertToFinderResults(source);
  }

  @Override
  public FinderResult convertToFinderResult(Object any) throws SDKFinderException {
    return modulFactory.convertToFinderResult(any);
  }

  @Override
  public void addWatcher(PluginWatcher watcher) {
    modulFactory.addWatcher(watcher);
  }

  @Override
  public void removeWatcher(PluginWatcher watcher) {
    modulFactory.removeWatcher(watcher);
  }
}
