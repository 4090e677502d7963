/*
 * Builds absolute paths to the server's files, directories and scripts by joining the install path
 * from VSOPathConstants with fixed relative paths, and holds the property keys, database driver
 * and type names, and LDAP and port keys used to read configuration. A few methods read
 * configuration from disk: vmo.properties and boot.properties give the bind address and ports that
 * lookupServerVersion uses for a JNDI lookup and getWebviewAddress uses to build a URL.
 * isPluginEnabled reads an XML properties file, and getServiceStatus asks ServiceManagerFactory
 * for a service manager. Every stream is opened in a try block and released through closeQuietly
 * in finally. Many public static fields are not final, and the getters read them on each call, so
 * reassigning one changes every later path built from it.
 */
package ch.dunes.vso.configuration.web.commons;

import ch.dunes.io.FileHelper;
import ch.dunes.util.StringUtil;
import ch.dunes.util.VSOPathConstants;
import ch.dunes.vso.configuration.web.commons.services.AbstractServiceManager;
import ch.dunes.vso.configuration.web.commons.services.ServiceManagerException;
import ch.dunes.vso.configuration.web.commons.services.ServiceManagerFactory;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class ConfigurationUtils {
    /**
     * Base for getServerBaseDir, which getTemporaryDirectories builds on in turn.
     */
    private final static String SERVER_BASE_DIR = "app-server/server/vmo";
    private final static String PLUGINS_PATH = "app-server/server/vmo/plugins";

    // Part of the path containing the plugins configuration files
    public static String PLUGIN_CONFIG_PATH = "app-server/server/vmo/conf/plugins";

    private final static String WEBAPPS_PATH = "configuration/jetty/webapps";
    private final static String CONTEXTS_PATH = "configuration/jetty/contexts";
    private final static String CONFIGURATION_LOG_PATH = "configuration/jetty/logs";
    private final static String LOG_DIRECTORY = "app-server/server/vmo/log";
    /**
     * Shared by getBootProperties, getServiceLogDirectory and the service install and uninstall
     * script getters, so changing it moves all of them.
     */
    public static String BIN_DIRECTORY = "app-server/bin";
    public static String FICHIER_BOOT_PROPERTIES = "boot.properties";
    public static String FICHIER_VERSION = "version/vmo-version.properties";
    public static String FICHIER_DB_XML = "app-server/server/vmo/deploy/vmo-server/vmo-ds.xml";
    public static String LICENSE_CONFIG_PATH = "app-server/server/vmo/conf/license.xml";
    public static String LDAP_PROPERTIES_FILE = "app-server/server/vmo/conf/ldap.properties";
    public static String DUNES_PROPERTIES_FILE = "app-server/server/vmo/conf/vmo.properties";
    public static String FICHIER_KEYSTORE = "jre/lib/security/jssecacerts";
    public static String FICHIER_LOG_XML = "app-server/server/vmo/conf/log4j.xml";
    public static String FICHIER_SERVER_LOG = "app-server/server/vmo/log/server.log";
    public static String FICHIER_BOOT_LOG = "app-server/server/vmo/log/boot.log";
    
    public static final String DB_POSTGRES_NAME = "PostgreSQL";
    public static final String DB_MYSQL_NAME = "MySQL";
    public static final String DB_ORACLE_NAME = "Oracle";
    public static final String DB_SQLSERVER_NAME = "SQLServer";
 // Keyword used to get the encrypted database password from configuration
    public static final String DB_VCO_ENCODED_PASSWORD_PROP="encoded.vco.db.password";
    /**
     * The same property name wrapped in "${...}" forms DB_VCO_DECODED_PASSWORD_KEYWORD below.
     */
    public static final String DB_VCO_DECODED_PASSWORD_PROP="vco.db.password";
    public static final String DB_VCO_DECODED_PASSWORD_KEYWORD="${vco.db.password}";

    /**
     * Driver class and type mapping names come in one pair per database: MySQL, PostgreSQL, Oracle
     * and SQL Server.
     */
    public static String DBMysqlDriverClassName = "com.mysql.jdbc.Driver";
    public static String DBPostgresqlDriverClassName = "org.postgresql.Driver";

    public static String DBMysqlTypeMapping = "mySQL";
    public static String DBPostgresqlTypeMapping = "PostgreSQL 8.0";
    
    public static String DBOracleTypeMapping = "Oracle8";
    public static String DBOracleDriverClassName = "oracle.jdbc.OracleDriver";

    public static String DBSQLServerDriverClassName = "net.sourceforge.jtds.jdbc.Driver";
    public static String DBSQLServerTypeMapping = "MS SQLSERVER";
    
    public static final String DBEnableUnsupportedProviders = "ch.dunes.config.enable-unsupported-db-providers";
 
    /**
     * Keys for the database connection settings: driver class, connection URL, user name and
     * password.
     */
    public static String DBDriverClass = "driver-class";
    public static String DBConnectionUrl = "connection-url";
    public static String DBUsername = "user-name";
    public static String DBPassword = "password";
    
    /**
     * LDAP settings use the ch.dunes.ldap prefix, except LDAPReferral, which is the standard JNDI
     * referral property, and LDAPEnableUnsupportedProviders.
     */
    public static final String LDAPRootURL = "ch.dunes.ldap.url";
    public static final String LDAPUsername = "ch.dunes.ldap.principal";
    public static final String LDAPPassword = "ch.dunes.ldap.password";
    public static final String LDAPGroupSearch = "ch.dunes.ldap.group-search";
    public static final String LDAPUserSearch = "ch.dunes.ldap.user-search";
    public static final String LDAPSoftware = "ch.dunes.ldap.ldap-software";
    public static String LDAPGroupNameVSOAdministrator = "ch.dunes.ldap.vso-admin-group";
    public static final String LDAPRequestTimeout = "ch.dunes.ldap.timeout";
    public static final String LDAPDereft = "ch.dunes.ldap.deref-link-in-search";
    public static final String LDAPFilter = "ch.dunes.ldap.filter-attribute-in-search";
    public static final String LDAPHostReachableTimeout = "ch.dunes.ldap.host-reachable-timeout";
    public static final String LDAPReferral = "java.naming.referral";
    public static final String LDAPEnableUnsupportedProviders = "ch.dunes.config.enable-unsupported-ldap-providers";

    /**
     * Read from boot.properties by lookupServerVersion and getWebviewAddress to find the server's
     * address.
     */
    public static String SERVER_BIND_ADDRESS = "jboss.bind.address";
    public static String RMI_BIND_ADDRESS = "java.rmi.server.hostname";    
    
    /**
     * Port keys read from vmo.properties: JNDILookupPort feeds lookupServerVersion and HTTPPort
     * feeds getWebviewAddress.
     */
    public static String JNDILookupPort = "ch.dunes.net.jboss-server.port";
    public static String RMILookupPort = "ch.dunes.net.rmi-server.port";
    public static String JMSUILPort = "ch.dunes.net.jms-uil-server.port";
    public static String HTTPPort = "ch.dunes.http-server.port";
    public static String HTTPSPort = "ch.dunes.https-server.port";
    public static String RMISSLPort = "ch.dunes.net.rmi-container.port";

    public static String MaxLog = "ch.dunes.max-log-events";
    public static String MaxWorkflow = "ch.dunes.task.max-workflow-tokens";
    public static String AutoLoginUserName = "ch.dunes.weboperator.autologin.user";
    public static String AutoLoginPassword = "ch.dunes.weboperator.autologin.password";

    public static final String WebViewCacheDisable = "org.apache.tapestry.disable-caching";
    public static final String WebViewDevPath = "ch.dunes.vso.webview.engine.webviews-folder-path";
    public static final String WebViewDisplayTab = "ch.dunes.config.display-webview-tab";

    public static String FICHIER_INSTALL_LINUX_SERVICE = "vcod";
    public static String FICHIER_INSTALL_NT_SERVICE = "Install-service-orchestrator.bat";
    public static String FICHIER_UNINSTALL_NT_SERVICE = "Uninstall-service-orchestrator.bat";
    public static final String NT_SERVICE_NAME = "VMwareOrchestrator";
    private final static String WEB_SERVER_PATH = "configuration/jetty";
    public static String FICHIER_LINUX_WEB_SERVER = "jettyd";
    public static String FICHIER_WIN_WEB_SERVER = "restart-jetty-service.bat";
    
    public static String APP_SUFFIX = ".vmoapp";
    public static String PLUGIN_SUFFIX = ".dar";
    
    /**
     * Path getters simply concatenate with "/" and do not normalise separators; for an install
     * path of "/opt/vmo" this returns "/opt/vmo/app-server/server/vmo/plugins".
     */
    public static String getPluginInstallPath() {
        return VSOPathConstants.getInstallPath() + "/" + PLUGINS_PATH;
    }

    public static String getPluginConfigurationPath() {
        return VSOPathConstants.getInstallPath() + "/" + PLUGIN_CONFIG_PATH;
    }

    // file holding the enabled/disabled state of the plugins
    public static String getPluginStateConfigurationFile() {
        // Only this getter and getPluginInstalledVersionFile turn backslashes into slashes, so an
        // install path of "C:\vmo" gives
        // "C:/vmo/app-server/server/vmo/conf/plugins/_VSOPluginState.xml".
        String path = getPluginConfigurationPath() + "/" + "_VSOPluginState.xml";
        path = path.replace('\\', '/');
        return path;
    }
    
    // file containing the installed plugins and their respective versions
    public static String getPluginInstalledVersionFile() {
        String path = getPluginConfigurationPath() + "/" + "_VSOPluginInstallationVersion.xml";
        path = path.replace('\\', '/');
        return path;
    }

    public static String getServerBaseDir() {
        return VSOPathConstants.getInstallPath() + "/" + SERVER_BASE_DIR;
    }

    /**
     * Only builds the path string and opens nothing, so whether the file exists is not checked
     * here.
     */
    public static String getVersionFichier() throws FileNotFoundException {
        return VSOPathConstants.getInstallPath() + "/" + FICHIER_VERSION;
    }

    public static String getFichierDBXml() {
        return VSOPathConstants.getInstallPath() + "/" + FICHIER_DB_XML;
    }

    public static String getLicenseXml() {
        return VSOPathConstants.getInstallPath() + "/" + LICENSE_CONFIG_PATH;
    }

    public static String getLdapPropertiesFile() {
        return VSOPathConstants.getInstallPath() + "/" + LDAP_PROPERTIES_FILE;
    }

    /**
     * Package-private; read by lookupServerVersion, getWebviewAddress and getDunesProperty.
     */
    static String getDunesPropertiesFile() {
        return VSOPathConstants.getInstallPath() + "/" + DUNES_PROPERTIES_FILE;
    }
    
    public static String getFichierKeystore() {
        return VSOPathConstants.getInstallPath() + "/" + FICHIER_KEYSTORE;
    }

    public static String getFichierLogXML() {
        return VSOPathConstants.getInstallPath() + "/" + FICHIER_LOG_XML;
    }

    public static String getFichierServerLog() {
        return VSOPathConstants.getInstallPath() + "/" + FICHIER_SERVER_LOG;
    }

    public static String getFichierBootLog() {
        return VSOPathConstants.getInstallPath() + "/" + FICHIER_BOOT_LOG;
    }

    public static String getLogDirectory() {
        return VSOPathConstants.getInstallPath() + "/" + LOG_DIRECTORY;
    }

    /**
     * The service log directory is the bin directory itself.
     */
    public static String getServiceLogDirectory() {
        return VSOPathConstants.getInstallPath() + "/" + BIN_DIRECTORY;
    }

    public static String getServerRelativePath(String add) {
        return FileHelper.appendToPath(VSOPathConstants.getInstallPath(), add);
    }

    /**
     * Two entries, "tmp" and "work", both under the server base directory.
     */
    public static String[] getTemporaryDirectories() {
        return new String[] { getServerBaseDir() + "/tmp", getServerBaseDir() + "/work" };
    }

    public static String getWebappsPath() {
        return VSOPathConstants.getInstallPath() + "/" + WEBAPPS_PATH;
    }

    public static String getContextsPath() {
        return VSOPathConstants.getInstallPath() + "/" + CONTEXTS_PATH;
    }

    public static String getConfigurationLogPath() {
        return VSOPathConstants.getInstallPath() + "/" + CONFIGURATION_LOG_PATH;
    }

    /**
     * Returns a fixed value and reads no configuration.
     */
    public static String getBestMatchingRootLDAP() {
        return "dc=example,dc=org";
    }

    public static String getBootProperties() {
        return VSOPathConstants.getInstallPath() + "/" + BIN_DIRECTORY + "/" + FICHIER_BOOT_PROPERTIES;
    }

    public static String getInstallLinuxServiceScript() {
        return VSOPathConstants.getInstallPath() + "/" + BIN_DIRECTORY + "/" + FICHIER_INSTALL_LINUX_SERVICE;
    }

    /**
     * Fixed absolute location rather than one under the install path, reusing the install script's
     * file name, so it gives "/etc/init.d/vcod".
     */
    public static String getLinuxSystemServiceScript() {
        //path of the system init script of the service
        return "/etc/init.d/" + FICHIER_INSTALL_LINUX_SERVICE;
    }
    
    public static String getLinuxWebServerScript() {
        return VSOPathConstants.getInstallPath() + "/" + WEB_SERVER_PATH + "/" + FICHIER_LINUX_WEB_SERVER;
    }

    public static String getInstallNSServiceBat() {
        return VSOPathConstants.getInstallPath() + "/" + BIN_DIRECTORY + "/" + FICHIER_INSTALL_NT_SERVICE;
    }

    public static String getUninstallNSServiceBat() {
        return VSOPathConstants.getInstallPath() + "/" + BIN_DIRECTORY + "/" + FICHIER_UNINSTALL_NT_SERVICE;
    }

    public static String getWinWebServerScript() {
        return VSOPathConstants.getInstallPath() + "/" + WEB_SERVER_PATH + "/" + FICHIER_WIN_WEB_SERVER;
    }

    /**
     * A ServiceManagerException from creating the manager or from querying it is reported as
     * NOT_A_SERVICE instead of being thrown.
     */
    public static int getServiceStatus() {
        try {
            return ServiceManagerFactory.createServiceManager().serviceStatus();
        } catch (ServiceManagerException e) {
            return AbstractServiceManager.NOT_A_SERVICE;
        }
    }

    /**
     * Reads vmo.properties and then boot.properties; any failure opening or parsing either one, a
     * missing file included, is rethrown as IllegalStateException with a fixed message.
     */
    public static String lookupServerVersion() throws NamingException, FileNotFoundException, IllegalStateException {
        // 1. Lookup server port
        Properties dunesProperties = new Properties();
        Properties boot = new Properties();
        FileInputStream dunesIn = null;
        FileInputStream bootIn = null;
        try {
            dunesIn = new FileInputStream(getDunesPropertiesFile());
            dunesProperties.load(dunesIn);
            bootIn = new FileInputStream(getBootProperties());
            boot.load(bootIn);
        } catch (Exception ex) {
            throw new IllegalStateException("Unable to load configuration files");
        } finally {
            // Both streams are closed whichever step failed, because closeQuietly skips the null
            // one.
            closeQuietly(dunesIn);
            closeQuietly(bootIn);
        }
        String jndiPort = dunesProperties.getProperty(ConfigurationUtils.JNDILookupPort);
        String ipAddress = boot.getProperty(ConfigurationUtils.SERVER_BIND_ADDRESS);

        String url = ipAddress + ":" + jndiPort;
        Properties props = new Properties();
        // A system property, when set, overrides the default JNP naming factory and the default
        // URL package prefixes.
        String initial = System.getProperty(Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory");
        props.setProperty(Context.INITIAL_CONTEXT_FACTORY, initial);

        String pkgs = System.getProperty(Context.URL_PKG_PREFIXES, "org.jboss.naming:org.jnp.interfaces");
        props.setProperty(Context.URL_PKG_PREFIXES, pkgs);

        if (url != null)
            props.setProperty(Context.PROVIDER_URL, url);

        // The context is closed in finally, so it is released even when the lookup throws or the
        // result is not a String.
        Context ctx = new InitialContext(props);
        try {
            return (String) ctx.lookup("dunes/vso/version");
        } finally {
            ctx.close();
        }
    }

    //checks whether plugin is enabled
    public static boolean isPluginEnabled(String pluginName) {
        // A missing file means enabled; an unreadable or malformed file is reported on stderr and
        // leaves the properties empty, which also means enabled.
        String pluginEnablePath = getPluginStateConfigurationFile();
        //assume true if file does not exist
        if (!new File(pluginEnablePath).exists()) return true;
        //load plugin enable configuration if any
        Properties properties = new Properties();
        FileInputStream in = null;
        try {
            in = new FileInputStream(pluginEnablePath);
            // Expects the java.util.Properties XML format, not the plain key=value format.
            properties.loadFromXML(in);
        } catch (Exception e) {
            System.err.println("Unable to open or process plugin state configuration file : " + e.getMessage());
        } finally {
            closeQuietly(in);
        }
        //plugin is disabled if 'pluginName.state'='disabled' in plugin state file
        String key = pluginName.toLowerCase() + ".state";
        String value = properties.getProperty(key);
        if (value != null) {
            return !value.toLowerCase().equals("disabled");
        }
        //assume true
        return true;
    }

    public static String getWebviewAddress() throws NamingException, FileNotFoundException, IllegalStateException {
        // 1. Lookup server port
        Properties dunesProperties = new Properties();
        Properties boot = new Properties();
        FileInputStream dunesIn = null;
        FileInputStream bootIn = null;
        try {
            dunesIn = new FileInputStream(getDunesPropertiesFile());
            dunesProperties.load(dunesIn);
            bootIn = new FileInputStream(getBootProperties());
            boot.load(bootIn);
        } catch (Exception ex) {
            throw new IllegalStateException("Unable to load configuration files");
        } finally {
            closeQuietly(dunesIn);
            closeQuietly(bootIn);
        }
        String httpPort = dunesProperties.getProperty(ConfigurationUtils.HTTPPort);
        String ipAddress = boot.getProperty(ConfigurationUtils.SERVER_BIND_ADDRESS);

        return "http://" + ipAddress + ":" + httpPort + "/vmo";
    }
    
    public static String getDunesProperty(String propertyName) throws IllegalStateException{
        // A blank name returns null before any file is read.
        if (StringUtil.isBlank(propertyName)){
            return null;
        }
        // vmo.properties is re-read on each call, so edits show up at once; a key that is absent
        // returns null.
        Properties dunesProperties = new Properties();
        String propsFileName = getDunesPropertiesFile();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(propsFileName);
            dunesProperties.load(fis);
        } catch (Exception ex) {
            throw new IllegalStateException("Unable to load configuration file: " + propsFileName);
        } finally {
            closeQuietly(fis);
        }
        return dunesProperties.getProperty(propertyName);
    }

    /**
     * Closes a stream opened by the configuration code; a failure to close is only logged.
     */
    public static void closeQuietly(Closeable in) {
        // Null is skipped so callers can pass a stream whose opening failed.
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                Logger.getLogger(ConfigurationUtils.class).debug(e);
            }
        }
    }
}
