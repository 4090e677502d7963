/*
 * Serves as the common base for the configuration web actions. Struts hands in the session map and
 * request parameters. prepare derives the title key, tab template and selected menu from the
 * subclass's package and class name, and execute picks a result by request type. A
 * VSOConfiguration kept in the session under "CONFIG" is created on demand by getConfig and read
 * by every entry getter. For ajax requests the entry getters also run validation, and the state
 * getters poll an entry for up to 20 seconds while it is testing.
 */
package ch.dunes.vso.configuration.web.commons;

import ch.dunes.util.StringUtil;
import ch.dunes.vso.configuration.web.commons.general.VSOAPPInstalller;
import ch.dunes.vso.configuration.web.commons.keystore.Config_KeyStore;
import ch.dunes.vso.configuration.web.commons.license.Config_License;
import ch.dunes.vso.configuration.web.commons.plugin.config.PluginConfigurationElement;
import ch.dunes.vso.sdk.conf.WebConfigurationAdaptor;
import ch.dunes.vso.sdk.helper.SDKHelper;

import com.opensymphony.xwork2.ActionSupport;
import com.opensymphony.xwork2.Preparable;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.apache.struts2.interceptor.ParameterAware;
import org.apache.struts2.interceptor.SessionAware;

/**
 * Tab, title and template values are derived per subclass, so one base class serves every
 * configuration page.
 */
public class BaseAction extends ActionSupport implements IHttpRequestAware,SessionAware, ParameterAware, Preparable {
	private static final long serialVersionUID = 1L;
	private static Logger log  = Logger.getLogger(BaseAction.class);
	private Map<String,?> session;
	/**
	 * A request type of 1 is treated as ajax and 2 as a plain HTTP request by isAjaxRequest and
	 * isHttpRequest, so by default an action counts as plain HTTP.
	 */
	private int requestType = 2;
	private int requestMethod = 3;
	private boolean multipartRequest = false;
	
	private String titleKey;
	private String templatePath;
	private String tabsTemplatePath;
	private String selectedTabName;
	private String selectedMenu;
	private boolean hasTabs;
	
	/**
	 * Caches entries fetched through getConfigurationEntry for the lifetime of this action
	 * instance, so validation runs at most once per name per request object.
	 */
	private HashMap<String,ConfigurationEntry> configEntryList = new HashMap<String, ConfigurationEntry>();

	/**
	 * Default Struts2 preparation. It is call before every other action function
	 */
	public void prepare() throws Exception {
		String packageName = this.getClass().getPackage().getName();
		// For a package ending in ".server", lastPackagePart is "server", and a class ServerAction
		// gives shortClassName "Server" and a tabs path of "/WEB-INF/pages/server/tabs.jsp";
		// replace removes every "Action" in the simple name, not only a suffix.
		String lastPackagePart = packageName.substring(packageName.lastIndexOf(".")+1);
		String shortClassName = this.getClass().getSimpleName().replace("Action", "");
		
		this.titleKey = lastPackagePart + "." + StringUtil.toPointCase(shortClassName) + ".title";
		this.tabsTemplatePath = "/WEB-INF/pages/" + lastPackagePart + "/tabs.jsp";
		this.hasTabs = true;
		this.selectedTabName = StringUtil.toUnderscoreCase(shortClassName);
		
		// A selectedMenu that is already set, for example by setParameters, is kept; otherwise the
		// menu defaults to the package's last segment.
		if (this.selectedMenu==null)
			this.selectedMenu = lastPackagePart;
		// check if VSO path is valid
		String path = ConfigurationUtils.getServerBaseDir();
		File f = new File(path);
		if (!f.exists()){
			log.debug("Invalid installation path");
			// Failing here aborts the action before execute runs whenever the server base
			// directory does not exist on disk.
			throw new InstallPathException("Invalid installation path");
		}	
	}
	
	/**
	 * Default Struts2 execute action. Should be override by child action class
	 */
	public String execute() throws Exception {
		// Any request type other than plain HTTP, including ajax, gets "success"; plain HTTP gets
		// "general".
		if (isHttpRequest())
			return "general";
		return "success";
	}
	
	
	/**
	 * get the current session configuration
	 * If no configuration in session, return a new one
	 */
	public VSOConfiguration getConfig(){
		VSOConfiguration vc = null;
		Map sessionAtts = this.getSession();
		if (sessionAtts != null)
			vc = (VSOConfiguration)sessionAtts.get("CONFIG");

		// A configuration flagged for reset is reset first; if the flag is still set afterwards, a
		// fresh configuration replaces it below.
		if (vc!=null && vc.isResetConfig())
			vc.resetConfiguration();
			
		if (vc==null || vc.isResetConfig()){
			log.debug("No config in context");
			vc = VSOConfiguration.getConfiguration();
			// The new configuration is stored back in the session so later calls in this and
			// following requests share it.
			sessionAtts.put("CONFIG", vc);
			this.setSession(sessionAtts);
		}	
		return vc;
	}
	
	/**
	 * save the configuration in the session
	 * @param config
	 */
	public void setConfig(VSOConfiguration config){
		Map sessionAtts = this.getSession();		
		sessionAtts.put("CONFIG", config);
		this.setSession(sessionAtts);
	}
	
	/**
	 * Save the current session in an object accessible from other method.
	 */
	public void setSession(Map session) {
		this.session = session;		
	}

	/**
	 * Return the current session
	 */
	public Map getSession(){		
		return session;
	}
	
	
	/**
	 * Return the configuration entries of the configurable plug-ins,
	 * waiting for running validations to finish
	 */
	public List<ConfigurationEntry> getPlugins() throws ClassNotFoundException, InstantiationException, IllegalAccessException, IOException{
		List<PluginConfigurationElement> plugins = getConfig().getAllConfigurationElement();
		// The first loop collects the entries of configurable plug-ins that have one and stamps
		// each with the plug-in's display name; plug-ins without an entry are silently skipped.
		Vector<ConfigurationEntry> pluginsEntries = new Vector<ConfigurationEntry>();
		for(PluginConfigurationElement plugin: plugins){
			if (plugin.isConfigurable()){
				ConfigurationEntry ce = getConfig().getConfigurationEntry(plugin.getConfigurationName());
				if (ce!=null){
					ce.setDisplayName(plugin.getDisplayName());
					pluginsEntries.add(ce);
					ce = null;
				}
			} else {
				log.debug("Plug-in " + plugin.getDisplayName() + " has no configuration interface.");
			}
		}
		
		// The second loop blocks per plug-in, polling every 100 ms, until its entry leaves the
		// testing state or 20 seconds pass, so the worst case is 20 seconds times the number of
		// plug-ins.
		for(PluginConfigurationElement plugin:plugins){
			Date startDate = new Date();
			long timer = 0;
			// 100 is the running validation state
			while (getConfig().getConfigurationEntry(plugin.getConfigurationName()) != null
					&& getConfig().getConfigurationEntry(plugin.getConfigurationName()).getState() == ConfigurationEntry.STATE_TESTING && timer < 20000){
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					log.error("Validation interrupted : " + e.getMessage());
				}
				// Elapsed time is measured from the wall clock, so an interrupted sleep still
				// counts toward the 20 second limit.
				timer = new Date().getTime() - startDate.getTime();
			}
		}
		return pluginsEntries;
	}
	
	/**
	 * Return the cached configuration entry with the given name.
	 * On first access, the entry is validated for ajax requests.
	 * @param name
	 * @return
	 */
	public ConfigurationEntry getConfigurationEntry(String name){
		// The entry is fetched and, for ajax, validated only on the first call for a name; later
		// calls return the cached object unchanged.
		if (!configEntryList.containsKey(name)){
			ConfigurationEntry ce = getConfig().getConfigurationEntry(name);
			if (isAjaxRequest()){
				ce.doValidation();
			}
			configEntryList.put(name, ce);
		}
		return configEntryList.get(name);
	}
	
	public int getState(String entry)
	{
		// Polls the entry's state every 100 ms; with a state that is not testing the loop is
		// skipped and the first reading is returned at once.
		int state = getConfig().getConfigurationEntry(entry).getState();
		
		Date startDate = new Date();
		long timer = 0;
		// wait up to 20 seconds while the validation is running (state 100)
		while (state == ConfigurationEntry.STATE_TESTING && timer < 20000){
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				log.error("Validation interrupted : " + e.getMessage());
			}
			state = getConfig().getConfigurationEntry(entry).getState();
			timer = new Date().getTime() - startDate.getTime();
		}		
		return state;
	}
	
	/**
	 * Unlike getLdapConfig, this bypasses the per-action cache, so every ajax call starts a new
	 * validation.
	 */
	public synchronized ConfigurationEntry getDatabaseConfig(){
		ConfigurationEntry ce = getConfig().getConfigurationEntry("database");
		if (isAjaxRequest()){
			ce.doValidation();
		}
		return ce;
	}

	public synchronized int getDatabaseConfigState(){
		return getState("database");
	}

	public synchronized ConfigurationEntry getLdapConfig(){
		return getConfigurationEntry("ldap");
	}
	
	public synchronized int getLdapConfigState(){
		return getState("ldap");
	}
	
	/**
	 * Clearing the loaded flag and reloading forces the keystore element to reread its
	 * configuration before validation, rather than reuse what an earlier request loaded.
	 */
	public ConfigurationEntry getKeystoreConfig(){
		ConfigurationEntry ce = getConfig().getConfigurationEntry("certificate");
		((Config_KeyStore)ce.getConfigElement()).setLoaded(false);
		((Config_KeyStore)ce.getConfigElement()).loadConfiguration(null);
		
		if (isAjaxRequest()){
			ce.doValidation();
		}
		return ce;
	}
	
	public synchronized int getKeystoreConfigState(){
		return getState("certificate");
	}

	/**
	 * Licenses are reloaded and handed the current plug-in list each call, so validation sees the
	 * plug-ins known to the SDK loader at that moment.
	 */
	public ConfigurationEntry getLicenseConfig(){
		ConfigurationEntry ce = getConfig().getConfigurationEntry("licenses");
		((Config_License)ce.getConfigElement()).setLoaded(false);
		((Config_License)ce.getConfigElement()).loadLicenses();
		((Config_License)ce.getConfigElement()).setPluginList(this.getConfig().getSdkLoader().getAllConfigurationElements());
		if (isAjaxRequest()){
			ce.doValidation();
		}
		return ce;
	}
	
	public synchronized int getLicenseConfigState(){
		return getState("licenses");
	}
	
	public ConfigurationEntry getNetworkConfig(){
		ConfigurationEntry ce = getConfig().getConfigurationEntry("network");
		if (isAjaxRequest()){
			ce.doValidation();
		}
		return ce;
	}
	
	public synchronized int getNetworkConfigState(){
		return getState("network");
	}
	
	public ConfigurationEntry getServerConfig(){
		ConfigurationEntry ce = getConfig().getConfigurationEntry("server");
		if (isAjaxRequest()){
			ce.doValidation();
		}
		return ce;
	}
	
	public synchronized int getServerConfigState(){
		return getState("server");
	}
	
	public ConfigurationEntry getPluginsConfig(){
		ConfigurationEntry ce = getConfig().getConfigurationEntry("plugins");
		if (isAjaxRequest()){
			ce.doValidation();
		}
		return ce;
	}

	public synchronized int getPluginsConfigState(){
		return getState("plugins");
	}
	
	/**
	 * Prepares every configurable plug-in entry (display name, adaptor class, configuration
	 * webapp), validates it for ajax requests, and then runs the core entry getters; an exception
	 * from one plug-in is logged and the loop moves on to the next.
	 */
	public synchronized void getStates() throws ClassNotFoundException, InstantiationException, IllegalAccessException, IOException{
		List<PluginConfigurationElement> plugins = getConfig().getAllConfigurationElement();
		for(Iterator<PluginConfigurationElement> i = plugins.iterator(); i.hasNext(); ){
			PluginConfigurationElement plugin = i.next();
			if (!plugin.isConfigurable()){
				log.info("Plug-in '"+plugin.getPluginName()+"' has no configuration interface");
				continue;
			}
			ConfigurationEntry ce = getConfig().getConfigurationEntry(plugin.getConfigurationName());
			if (ce==null){
				log.error("Plug-in '"+plugin.getDisplayName() + "' is configurable but has no configuration entry.");
				continue;
			}
			ce.setDisplayName(plugin.getDisplayName());
			try{			
				ce.setElementClassName(plugin.getConfigurationAdaptor().getClass().getName());
				log.debug("Plug-in adaptor class is "+ce.getElementClassName());
				// The webapp comes from the declared war first; only when that is null or empty is
				// a WebConfigurationAdaptor asked for its context.
				String webapp = plugin.getConfigurationWar();
				// no war declared, so try to read the webapp location from the adaptor instance.
				if(webapp == null || webapp.equals("")){										
					if(plugin.getConfigurationAdaptor() instanceof WebConfigurationAdaptor){
						try{
							webapp = ((WebConfigurationAdaptor)plugin.getConfigurationAdaptor()).getWebAppContext();
							// the plugin is configurable thru Web. 
							((WebConfigurationAdaptor)plugin.getConfigurationAdaptor()).setWebConfiguration(true);
							if(webapp != null && !webapp.equals("")){
								plugin.setConfigurationWar(webapp);
							}
						} catch(Exception e){
							// Any failure while asking the adaptor drops the webapp, so the
							// plug-in falls back to the generic "action" configuration below.
							webapp = null;
							log.warn("Unable to find the Web Application name for the vCO 4.0 plug-in '" + plugin.getPluginName() + "'", e);
						}						
					}
				}
				if (webapp != null && !webapp.equals("")){
					log.debug("Configuration Web Application (war) for the plug-in '" + plugin.getPluginName() + "' is '"+webapp+"'");

					// When a webapp is present its war is installed if needed and the entry's
					// validation is reset, so stale results from before installation are not
					// shown.
					VSOAPPInstalller.installWarIfNeeded(webapp, plugin);
					ce.resetValidation();
				} else{
					log.debug("Using the 'database' generic configuration for plug-in '" + plugin.getPluginName()+ "'");
					webapp = "action";
				}
				ce.setWebapp(webapp);
				// validation
				if (isAjaxRequest()){
					// The adaptor reloads its stored configuration only when the plug-in's
					// configuration file exists, so validation runs on current file contents.
					if (new File(SDKHelper.getConfigurationPathForPluginName(plugin.getConfigurationName())).exists())
						plugin.getConfigurationAdaptor().loadConfiguration(null);
					ce.doValidation();
				}
			} catch(Exception e){
				log.error("getStates() --> An error occurs with the plug-in '"+plugin.getPluginName()+"'", e);
			}
		}
		
		// The core entries are validated only after all plug-ins, and through their getters, so
		// keystore and license data are reloaded as part of this pass.
		if (isAjaxRequest()){
			getDatabaseConfig();
			getLdapConfig();
			getKeystoreConfig();
			getLicenseConfig();
			getNetworkConfig();
			getServerConfig();
			getPluginsConfig();
		}	
	}
	
	@Override
	public int getRequestType() {
		return requestType;
	}

	@Override
	public void setRequestType(int requestType) {
		this.requestType = requestType;
	}

	@Override
	public int getRequestMethod() {
		return requestMethod;
	}

	@Override
	public void setRequestMethod(int requestMethod) {
		this.requestMethod = requestMethod;
	}
	
	@Override
	public void setMultipartRequest(boolean multipart_post_request) {
		this.multipartRequest = multipart_post_request;
	}
	
	@Override
	public boolean isMultipartRequest(){
		return multipartRequest;
	}
	
	@Override
	public boolean isAjaxRequest(){
		return requestType == 1;
	}

	@Override
	public boolean isHttpRequest(){
		return requestType == 2;
	}

	public String getTitleKey() {
		return titleKey;
	}

	public void setTitleKey(String titleKey) {
		this.titleKey = titleKey;
	}

	public String getTitle() {
		return getText(titleKey);
	}
	
	/**
	 * The template path is computed lazily from the class name when no explicit path was set.
	 */
	public String getTemplatePath() {
		if (templatePath==null){
			setTemplatePath();
		}
		return templatePath;
	}
	
	public void setTemplatePath(){
		// For a class DatabaseAction the file name is the underscore form of "Database" plus
		// ".jsp", placed by the next overload under "/WEB-INF/pages/" plus the package's last
		// segment.
		String shortClassName = this.getClass().getSimpleName().replace("Action", "");
		setTemplatePath(StringUtil.toUnderscoreCase(shortClassName)+".jsp");
	}

	public void setTemplatePath(String fileName){
		String packageName = this.getClass().getPackage().getName();		
		String lastPackagePart = packageName.substring(packageName.lastIndexOf(".")+1);
		setTemplatePath("/WEB-INF/pages/"+lastPackagePart, fileName);
	}

	public void setTemplatePath(String folderPath, String fileName){
		this.templatePath = folderPath + "/" + fileName;
	}

	public String getTabsTemplatePath() {
		return tabsTemplatePath;
	}
	
	public void setTabsTemplatePath(String tabsTemplatePath){
		this.tabsTemplatePath = tabsTemplatePath;
	}

	public String getSelectedTabName() {
		return selectedTabName;
	}

	public void setSelectedTabName(String selectedTabName) {
		this.selectedTabName = selectedTabName;
	}
	
	public boolean hasTabs() {
		return hasTabs;
	}

	
	public void setHasTabs(boolean hasTabs) {
		this.hasTabs = hasTabs;
	}

	/**
	 * Messages are appended to the list kept in the session, so they remain available to later
	 * requests of the same session until removed.
	 */
	public void addMessage(String type, String message) {
		MessageList messages = defineMessages(); 
		messages.add(type, message);
	}
	
	/**
	 * Return a timestamp used as a prevent-cache parameter
	 * @return
	 */
	public String getPreventCache() {
		// The current time in milliseconds differs between calls, so appending it to a URL makes
		// each request URL distinct.
		long ts = new Date().getTime();
		return String.valueOf(ts);
	}

	/**
	 * Define MessageList object and return it.
	 * If MessageList already exist return the same instance else create a new one.
	 * @return MessageList object
	 */
	private MessageList defineMessages() {
		MessageList messages;
		// The message list is stored in the session on first use, so getMessages and addMessage
		// always work on the same instance within a session.
		if (getSession().containsKey("actionMessages")){
			messages = (MessageList) getSession().get("actionMessages");
		}else{
			messages = new MessageList();
			getSession().put("actionMessages", messages);
		}
		return messages;
	}
	
	public MessageList getMessages() {
		return defineMessages();
	}


	public String getSelectedMenu() {
		return selectedMenu;
	}

	
	public void setSelectedMenu(String selectedMenu) {
		this.selectedMenu = selectedMenu;
	}

	@SuppressWarnings("unchecked")
	public void setParameters(Map parameters) {
		// Struts supplies parameter values as String arrays; only the first selectedMenu value is
		// used.
		if (parameters.containsKey("selectedMenu"))
			selectedMenu = ((String[])parameters.get("selectedMenu"))[0];
	}	
	/**
	 * Return the dependencies of the entry whose final state is an error
	 * @param configurationEntry
	 * @return
	 */
	public Vector<ConfigurationEntry> checkDependencies(ConfigurationEntry configurationEntry){
		Vector<ConfigurationEntry> erroneous = new Vector<ConfigurationEntry>();
		for(String dep : configurationEntry.getDependencies()){
			ConfigurationEntry entry = this.getConfig().getConfigurationEntry(dep);
			// Only a final state below -1 counts as an error: a dependency with final state -2 is
			// returned, one with -1 is not; names with no entry are skipped.
			if(entry != null && entry.getFinalState() < -1)
				erroneous.add(entry);
		}
		return erroneous;
	}
	
	public boolean getDisplayWebviewTab()
	{
		// Boolean.parseBoolean returns true only for "true" in any letter case, so a value such as
		// "yes" or "1" hides the tab, as does a missing property.
		String sBool = ConfigurationUtils.getDunesProperty("ch.dunes.config.display-webview-tab");
		if (sBool == null)
			return false;
		try
		{
			return Boolean.parseBoolean(sBool);
		}
		catch(Exception ex)
		{
			return false;
		}
	}

}
