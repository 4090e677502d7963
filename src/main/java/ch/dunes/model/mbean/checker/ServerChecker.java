/*
 * Validates the essential server components once the JBoss server reports it has started, and may
 * end the process when one is missing or invalid. Starting the service subscribes this MBean to
 * the server MBean's notifications and copies decrypted settings from vmo.properties into system
 * properties. When the started notification arrives, checkServer tests the database, license,
 * certificate and LDAP in that order and records the outcome in serverValid and reason. Unless
 * continue-on-error is set, a failure ends the JVM; otherwise the installed version is bound in
 * JNDI and a server-valid notification goes to registered listeners. Stopping removes the binding
 * and the subscription.
 */
package ch.dunes.model.mbean.checker;

import ch.dunes.crypto.KeyStoreManager;
import ch.dunes.login.ldap.LdapElement;
import ch.dunes.mbean.util.DatasourceConnectionInternal;
import ch.dunes.model.ejb.client.sessions.VSOFactory;
import ch.dunes.model.ejb.client.sessions.VSOFactoryHome;
import ch.dunes.model.util.VersionReader;
import ch.dunes.model.util.invokers.LdapCenterInvoker;
import ch.dunes.net.NetworkPort;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.EncryptHelper;
import ch.dunes.util.InternalUserToken;
import ch.dunes.util.LicenseException;
import ch.dunes.util.jdbc.DatasourceConnection;

import com.vmware.vmo.licensecheck.ejb.client.ILicenseCheckerWs;
import com.vmware.vmo.licensecheck.ejb.client.LicenseCheckerWsHome;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;

import javax.ejb.CreateException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationBroadcaster;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;
import javax.security.auth.login.LoginException;

import org.jboss.mx.util.JBossNotificationBroadcasterSupport;
import org.jboss.naming.Util;
import org.jboss.system.ServiceMBeanSupport;

/**
 * Listens to the JBoss server MBean and also broadcasts its own notification, handing listener
 * bookkeeping to the broadcaster field.
 */
public class ServerChecker 
    extends ServiceMBeanSupport
    implements ServerCheckerMBean, NotificationListener, NotificationBroadcaster {
    /**
     * False until a checkServer call in which all four checks pass; if checkServer throws before
     * assigning it, the previous value stays.
     */
    private boolean                           serverValid      = false;
    /**
     * Only assigned when a check fails and never cleared, so after a later successful check it
     * still holds the last failure message; null if no check has failed yet.
     */
    private String                            reason;
    /**
     * Holds the listeners added through addNotificationListener and carries the server-valid
     * notification sent by handleNotification.
     */
    private final JBossNotificationBroadcasterSupport broadcaster = new JBossNotificationBroadcasterSupport();
    
    protected void startService()
    throws Exception {
        // Failures are logged and swallowed, so the service still counts as started; because the
        // listener is registered first, a missing vmo.properties still leaves the check subscribed
        // to the started notification.
        try {
            registerEndDeployementNotification();
            decodeEncodedProperties();
            log.debug("ServerChecker started");
        }
        catch (Exception ex) {
            log.error("Unable to initialize the ServerChecker MBean", ex);
        }
    }
    
    protected void stopService()
    throws Exception {
        // Reverses startService: removes the version binding, then the server subscription; both
        // helpers log and swallow their own errors.
        unbind();
        unregisterEndDeployementNotification();
        log.debug("ServerChecker stopped");
    }
    
    public boolean getServerValid() {
        return serverValid;
    }
    
    public String getReason() {
        return reason;
    }
    
    public void checkServer() {
        DatasourceConnection dc = null;
        try {
            log.info("Checking server components...");
            
            dc = retrieveDatabaseConnection();
            // The && chain short-circuits, so checking stops at the first failure and reason names
            // that component; for example, a database version mismatch means license, certificate
            // and LDAP are never queried.
            serverValid = hasDatabase(dc) && 
                            hasValidLicense() && 
                                hasCertificate(dc) && hasLdap();
            
            log.info("Checking server components done.");
        }
        catch (Exception ex) {
            log.error("Unable to check server components (Reason : " + ex.getMessage() + ")");
            log.debug("Unable to check server components", ex);
        }
        finally {
            // Closed in finally so the connection is released whether the checks passed, failed or
            // threw.
            if (dc != null) {
                dc.close();
            }
        }
    }
    
    private boolean hasDatabase(DatasourceConnection dc) {
        try {
            log.debug("Checking database...");
            
            // checkDatabase returns false for a missing row or a version mismatch and throws on
            // SQL errors; both end as false here, but with different reason texts.
            boolean hasDb = checkDatabase(dc.getConnection());
            if (!hasDb) {
                reason = "Server has no database properly configured.";
                log.debug(reason);
            }
            else {
                log.debug("Server has a valid database.");
            }
            
            return hasDb;
        }
        catch (Exception ex) {
            reason = "Unable to check database, assuming database is not properly configured.";
            log.fatal(reason, ex);
            return false;
        }
    }

    private boolean hasLdap() {
        try {
            log.debug("Checking LDAP...");
            
            // checkLDAP throws when the admin-group property is unset, which lands in the catch
            // below with the 'Unable to check LDAP' reason.
            boolean hasLdap = checkLDAP();
            if (!hasLdap) {
                reason = "Server has no LDAP properly configured.";
                log.debug(reason);
            }
            else {
                log.debug("Server has a valid LDAP.");
            }
            
            return hasLdap;
        }
        catch (Exception ex) {
            reason = "Unable to check LDAP, assuming LDAP is not properly configured.";
            log.fatal(reason, ex);
            return false;
        }
    }
    
    private boolean hasCertificate(DatasourceConnection dc) {
        try {
            log.debug("Checking server certificate...");
            
            // Builds a host:port provider URL from the JBoss bind address and server port, so the
            // lookup uses a naming client pointed at this server.
            String localServer = System.getProperty("jboss.bind.address");
            int port = NetworkPort.getJbossServerPort();
            String url = localServer + ":" + port;
            
            InitialContext ctx = getServerJndiContext(url);
            // If nothing is bound at this name, lookup throws a NamingException, which the catch
            // turns into false with the 'Unable to check' reason.
            KeyStoreManager ksm = 
                (KeyStoreManager)ctx.lookup("java:/dunes/KeystoreManager");
            
            boolean hasKeystore = (ksm != null); 
            if (!hasKeystore) {
                reason = "Server has no certificate.";
                log.debug(reason);
            }
            else {
                log.debug("Server has a valid certificate.");
            }
            
            return hasKeystore;
        }
        catch (Exception ex) {
            reason = "Unable to check server certificate, assuming certificate is not properly configured.";
            log.fatal(reason, ex);
            return false;
        }
    }
    
    private boolean hasValidLicense() {
        try{
            // Obtains the license checker through its EJB home: look up the reference, narrow it
            // to the home interface, then create a bean instance.
            InitialContext context = new InitialContext();
            Object ref = context.lookup("vco/LicenseCheckerWs");
            LicenseCheckerWsHome home = (LicenseCheckerWsHome) PortableRemoteObject.narrow(ref,LicenseCheckerWsHome.class);
            ILicenseCheckerWs licenseChecker = home.create();
            // checkLicense signals failure by throwing; returning normally is taken as a valid
            // license.
            licenseChecker.checkLicense();
            log.debug("Server has a valid license.");
            return true;
        }
        catch(LicenseException ex) {
            reason = "Server has no valid license.";
            log.debug(reason, ex);
            return false;
    }
        catch (Exception ex) {
        reason = "Unable to check server license, assuming server has no valid license.";
        log.fatal(reason, ex);
        return false;
    }
    }
    
    public String getName() {
        return "ServerChecker";
    }
    
    protected ObjectName getObjectName(MBeanServer server, ObjectName name)
    throws MalformedObjectNameException {
        // Registers under dunes:name=ServerChecker unless the deployer supplies an explicit name.
        return name == null ?
                ServerCheckerMBean.OBJECT_NAME : name;
    }

    public void handleNotification(Notification notif, Object handback) {
        // Reacts only to the server-started notification, matched case-insensitively; all other
        // notification types from the server MBean are ignored.
        if (notif.getType().equalsIgnoreCase(
                "org.jboss.system.server.started")) {
            try {
                checkServer();
                // If the continue-on-error property is true, control falls through, so the version
                // is still bound and the server-valid notification is still sent even though
                // serverValid is false.
                if (!serverValid) {
                    log.fatal("**************************************************************************************");
                    log.fatal("**  An essential server component is missing or invalid, the server will be shutdown");
                    // reason is null only if no check has ever failed, e.g. when building the
                    // database connection threw before any check ran.
                    if (reason != null) {
                        log.fatal("**  " + reason);
                    }
                    log.fatal("**************************************************************************************");
                    
                    // shut down unless the server is told to continue on error
                    if (!Boolean.getBoolean("com.vmware.o11n.server-continue-on-error")) {
                        shutdownServer();
                    }
                }
                
                // Publishes the installed version, or 'Unknown' when it can't be read, at
                // dunes/vso/version.
                bind(getInstalledVersion());
                log.info("Server components are valid.");
                // The type string matches the one advertised by getNotificationInfo; the source is
                // this MBean's fixed object name.
                Notification notification = new Notification("com.vmware.vco.server-valid",
                        ServerCheckerMBean.OBJECT_NAME,
                        System.currentTimeMillis());
                broadcaster.sendNotification(notification);
            }
            catch (Exception ex) {
                log.warn("Unable to check server status", ex);
            }
        }
    }

    public void addNotificationListener(NotificationListener listener,
            NotificationFilter filter, Object handback)
            throws IllegalArgumentException {
        broadcaster.addNotificationListener(listener, filter, handback);
    }

    public void removeNotificationListener(NotificationListener listener)
            throws ListenerNotFoundException {
        broadcaster.removeNotificationListener(listener);
    }

    /**
     * Advertises the single notification type this MBean emits, built fresh on each call.
     */
    public MBeanNotificationInfo[] getNotificationInfo() {
        return new MBeanNotificationInfo[] { new MBeanNotificationInfo(
                new String[] { "com.vmware.vco.server-valid" },
                Notification.class.getName(),
                "Server valid notification.") };
    }

    private void registerEndDeployementNotification() {
        try {
            // Subscribes this service, by its own ObjectName, to notifications from the JBoss
            // server MBean, which include the started event handled in handleNotification.
            ObjectName deployer = new ObjectName("jboss.system:type=Server");
            ObjectName target = getServiceName();
            // The handback string, built from the class name, must be identical in
            // unregisterEndDeployementNotification, since removal matches on listener, filter and
            // handback together.
            getServer().addNotificationListener(deployer, target, null,
                    this.getClass().getName() + "-listener");
        }
        catch (Exception ex) {
            log.error("Unable to add a notification listener");
        }
    }
    
    private void unregisterEndDeployementNotification() {
        try {
            ObjectName deployer = new ObjectName("jboss.system:type=Server");
            ObjectName target = getServiceName();
            // Uses the same listener name, null filter and handback as registration so the MBean
            // server finds the matching subscription.
            getServer().removeNotificationListener(deployer, target, null,
                    this.getClass().getName() + "-listener");
        }
        catch (Exception ex) {
            log.error("Unable to remove a notification listener");
        }
    }
    
    private void shutdownServer() {
        try {
            System.exit(-1);
        }
        catch (Exception ex) {
            log.error("Unable to shutdown server, will use exit");
            System.exit(-1);
        }
    }
    
    private DatasourceConnection retrieveDatabaseConnection()
    throws IOException, NamingException {
        // Each call creates a new connection, which checkServer closes when done.
        return new DatasourceConnectionInternal();
    }

    private boolean checkDatabase(Connection connection) throws SQLException {
        // Reads the schema version stored in the config table; the expected value comes from
        // VersionReader.
        String SQL_SELECT_DB_VERSION = "select itemValue from VMO_ConfigItem where id = 'item_db_version'";
        String SQL_DB_VERSION_COLUMN = "itemValue";
        
        PreparedStatement  statement = null;
        ResultSet          result = null;
        
        try {
            statement = connection.prepareStatement(SQL_SELECT_DB_VERSION);
            result = statement.executeQuery();
            // An empty result, meaning no version row, counts as an unconfigured database.
            if (result.next()) {
                String dbVersion = result.getString(SQL_DB_VERSION_COLUMN);
                log.debug("Using database version '" + dbVersion + "'");
                
                String expectedDbVersion = VersionReader.getDbVersion();
                // When the expected version can't be read, any stored version is accepted;
                // otherwise an exact, case-sensitive string match is required.
                if (expectedDbVersion != null) {
                    // A null stored value never equals a non-null expected version, so it fails
                    // here.
                    boolean res = expectedDbVersion.equals(dbVersion); 
                    if (!res) {
                        log.fatal("Database version mismatch, found database version '" + dbVersion + "', was expected '" + expectedDbVersion + "'.");
                    }
                    
                    return res;
                }

                log.debug("Unable to read db-version from manifest, assuming database version is correct.");
                return true;
            }
            else {
                return false;
            }
        }
        catch (SQLException ex) {
            // Rethrown unchanged so hasDatabase reports it as a check failure; the finally block
            // still closes the result set and statement.
            throw ex;
        }
        finally {
            // The result set is closed before its statement, and close errors are ignored so they
            // can't replace the outcome or the original SQLException.
            if (result != null) {
                try {
                    result.close();
                }
                catch (Exception ex) {
                    // Ignore
                }
            }
            
            if (statement != null) {
                try {
                    statement.close();
                }
                catch (Exception ex) {
                    // Ignore
                }
            }
        }
    }
    
    private boolean checkLDAP() throws Exception {
        
        // new Boolean(String) yields true only for 'true' in any letter case and false when the
        // property is unset, so demo mode must be enabled explicitly.
        boolean ldapDemo = new Boolean(System.getProperty("ch.dunes.ldap.demo"));
        
        // Demo mode skips the directory lookup entirely.
        if (ldapDemo) {
            return true;
        }
        
        String adminGroup = System.getProperty("ch.dunes.ldap.vso-admin-group");
        // A missing group name throws rather than returning false, so hasLdap reports it as
        // 'Unable to check LDAP'.
        if (adminGroup == null) {
            throw new IllegalStateException("Property 'ch.dunes.ldap.vso-admin-group' no set");
        }
        
        LdapCenterInvoker ldapCenter = new LdapCenterInvoker();
        // The check passes when the lookup for the admin group returns an element; null means it
        // was not found.
        LdapElement elt = ldapCenter.getLdapElement(adminGroup);
        if (elt != null) {
            return true;
        }
        else {
            return false;
        }
    }
    
    private String getInstalledVersion() {
        String version = VersionReader.getVersion();
        // Falls back to 'Unknown' so bind always receives a non-null value.
        return version != null ? version : "Unknown";
    }
    
    private void bind(String stringToBind) {
        try {
            InitialContext rootCtx = new InitialContext();
            
            Name fullName = rootCtx.getNameParser("").parse(
                    "dunes/vso/version");
            
            // Creates any missing contexts along the path so rebind doesn't fail for a missing
            // parent; rebind then replaces whatever value an earlier start left there.
            Util.createSubcontext(rootCtx, fullName);
            rootCtx.rebind(fullName, stringToBind);
        }
        catch (Exception ex) {
            log.error("Unable to bind vso version", ex);
        }
    }
    
    private void unbind() {
        try {
            InitialContext rootCtx = new InitialContext();
            // Logged only at debug, since the name may never have been bound, e.g. when the
            // server-started notification never arrived.
            rootCtx.unbind("dunes/vso/version");
        }
        catch (Exception ex) {
            log.debug("Unable to unbind vso version (Ex : " + ex + ")");
        }
    }
    
    private VSOFactory connectFactory()
    throws NamingException, RemoteException, LoginException, CreateException, DunesServerException {
        String localServer = System.getProperty("jboss.bind.address");
        int port = NetworkPort.getJbossServerPort();

        String url = localServer + ":" + port;
        InitialContext ctx = getServerJndiContext(url);
        Object ref = ctx.lookup("vso/VSOFactory");
        
        VSOFactoryHome vsoFactoryHome = (VSOFactoryHome)PortableRemoteObject.narrow(ref,
                                                                                    VSOFactoryHome.class);
        
        return vsoFactoryHome.create(new InternalUserToken(), true);
    }
    
    private void disconnectFactory(VSOFactory factory) {
        if (factory != null) {
            try {
                factory.remove();
            }
            catch (Exception ex) {
                // Ignore ...
            }
            
            factory = null;
        }
    }
    
    private InitialContext getServerJndiContext(String url)
    throws NamingException {
        // Settings come from system properties, with JBoss naming defaults; a null url leaves the
        // provider URL unset.
        Properties props = new Properties();
        
        String initial = System.getProperty("java.naming.factory.initial",
                                            "org.jnp.interfaces.NamingContextFactory");
        
        props.setProperty("java.naming.factory.initial", initial);

        String pkgs = System.getProperty("java.naming.factory.url.pkgs",
                                         "org.jboss.naming:org.jnp.interfaces");
        
        props.setProperty("java.naming.factory.url.pkgs", pkgs);
        
        if (url != null) {
            props.setProperty("java.naming.provider.url", url);
        }

        return new InitialContext(props);
    }
 
    private void decodeEncodedProperties() throws IOException {
        final String ENCODED_KEYWORD = "encoded.";
    
        String vmoPropertiesFile = System.getProperty("jboss.server.home.dir") + "/conf/vmo.properties";
    
        // A missing file throws, which startService catches and logs, so no encoded properties are
        // decoded.
        if (!(new File(vmoPropertiesFile).exists())) {
            throw new FileNotFoundException("vmo.properties not found : " + vmoPropertiesFile);
        }
    
        Properties vmoProperties = new Properties();
        vmoProperties.load(new FileInputStream(vmoPropertiesFile));
    
        // properties prefixed with "encoded." are decrypted into system properties without the prefix
        Enumeration<?> keys = vmoProperties.keys();
        while(keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
    
            if (key != null) {
                // Example: 'encoded.db.password' has its 8-character prefix removed by substring,
                // giving 'db.password'; keys without the prefix are skipped.
                if (key.startsWith(ENCODED_KEYWORD)) {
                    String encodedVal = vmoProperties.getProperty(key);
                    String newKey = key.substring(ENCODED_KEYWORD.length());
                    // Overwrites any existing system property of that name.
                    System.setProperty(newKey, EncryptHelper.decrypt(encodedVal));
                }
            }
        }
    }

}
