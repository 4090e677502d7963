/*
 * Holds the LDAP connection settings of a configuration page, reads them from a properties stream
 * or the LDAP properties file, writes them back, and checks them against the directory server.
 * loadFromStream splits the stored URL into scheme, hosts, port and root, and updateURL rebuilds
 * lUrl from those fields; setters for the SSL and global-catalog flags also rebuild it, so lUrl
 * always follows the fields. testLogin, validateUser and validateConfiguration each copy the
 * current fields into a fresh Properties, build an LdapFactory from it, connect, and then check
 * login, users and the admin group. The password stays plain in memory and is encrypted with
 * EncryptHelper only when written out; validation results go to a ValidationElement list and the
 * hasError flag.
 */
package ch.dunes.vso.configuration.web.commons.ldap;

import ch.dunes.login.ldap.LdapAuthenticationException;
import ch.dunes.login.ldap.LdapElement;
import ch.dunes.login.ldap.LdapFactory;
import ch.dunes.login.ldap.LdapGroup;
import ch.dunes.login.ldap.LdapUser;
import ch.dunes.net.InetAddressChecker;
import ch.dunes.util.EncryptHelper;
import ch.dunes.util.Localizator;
import ch.dunes.vso.configuration.web.commons.ConfigurationElement;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.ConfigurationUtils;
import ch.dunes.vso.configuration.web.commons.VSOConfiguration;
import ch.dunes.vso.configuration.web.commons.ValidationElement;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.naming.CommunicationException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.ldap.InitialLdapContext;
import javax.net.ssl.SSLHandshakeException;

import org.apache.log4j.Logger;

import sun.security.validator.ValidatorException;

/**
 * Instances keep mutable per-page state; only loadFromStream and saveToStream are synchronized, so
 * the other methods rely on callers not sharing an instance across threads.
 */
public class Config_Ldap implements ConfigurationElement {

    private static Logger log = Logger.getLogger(Config_Ldap.class);
    /**
     * Ordered map of display label to the value stored under ch.dunes.ldap.ldap-software;
     * insertion order is kept, so the order of the constructor's put calls is the order callers
     * see.
     */
    private LinkedHashMap<String, String> softwares = new LinkedHashMap<String, String>();

    /** Fields for the Ldap section */
    private String ldapSoftware;
    /**
     * Primary host; loadFromStream and the setter replace null with a placeholder name, so it is
     * never null after construction.
     */
    private String primarytfLdaphost = "";
    /**
     * Empty string means no secondary host: updateURLForScheme and isHostReachable both test for
     * emptiness rather than null.
     */
    private String secondarytfLdaphost = "";
    private String tfLdapPort;
    private String tfLdapRoot;
    /**
     * Derived value: one URL, or two URLs separated by a single space when a secondary host is
     * set; every call to updateURL overwrites it.
     */
    private String lUrl;
    private String tfUsername;
    /**
     * Plain-text password as used for connecting; saveLdapProperties and saveToStream encrypt it
     * only at write time.
     */
    private String tfPassword;
    private String tfGroupbase;
    private String tfUserbase;
    private String tfVsoadmin;
    /**
     * Kept as typed text; getLdapTimeoutInt turns it into milliseconds with a 5000 fallback.
     */
    private String tfLdapTimeout;
    private boolean sslBox;
    private boolean globalCatalogBox;
    private boolean derefBox;
    private boolean filterBox;
    private boolean ignoreReferralModeBox;
    /**
     * Encrypted form computed by setLdapPassword for each non-empty password.
     */
    private String encPassword;
    /**
     * Text value; when it parses to a number above zero, validateUser and validateConfiguration
     * run isHostReachable before connecting.
     */
    private String hostReachableTimout;

    /**
     * The two values written to the JNDI property java.naming.referral; on load only an exact
     * "ignore" turns the referral box on.
     */
    private static String REFERRAL_IGNORE = "ignore";
    private static String REFERRAL_FOLLOW = "follow";

    /** Ldap properties */
    private Properties ldapProperties;

    static Localizator _local = new Localizator(Config_Ldap.class.getClassLoader(),
            "ch/dunes/vso/configuration/web/commons/resources/Configuration");

    /**
     * Source of the localized messages used in the feedback text and validation elements.
     */
    static Localizator _localldap = new Localizator(Config_Ldap.class.getClassLoader(),
            "ch/dunes/vso/configuration/web/commons/ldap/LDAP");

    /** Fields for the testing form */
    private String testUsername;
    /**
     * Credentials typed into the test form; only testLogin reads the username and password fields.
     */
    private String testPassword;

    /**
     * Set by initialize; applyChanges dereferences it, so initialize must run before applyChanges.
     */
    private ConfigurationEntry configEntry;

    private boolean hasError = false;

    /**
     * Builds the provider list first, because setLdapSoftware, called during loading, takes its
     * default from that map.
     */
    public Config_Ldap() {

    	/** List of supported LDAP providers */
        softwares.put("Active Directory", "Active Directory");

        /** Add unsupported LDAP providers if enabled */
        if (getEnableUnsupportedLdapProviders())
        {
        	// Added only when the dunes property enables unsupported providers, so this entry's
        	// position in the list depends on that setting.
        	softwares.put("OpenLdap", "OpenLdap");
        }

        softwares.put("eDirectory", "eDirectory");
		softwares.put("Sun One Directory", "Sun Java System Directory Server");

		// With a null stream, loadFromStream reads the LDAP properties file if it exists, so a new
		// instance starts from the saved settings.
		loadFromStream(null);

    }

    /**
     * @return Instance of the properties file.
     */
    private Properties getLdapConfigFile() {
        // Loaded lazily once and cached; revertState clears the cache so the next call rereads the
        // file.
        if (ldapProperties == null) {
            ldapProperties = new Properties();
            try {
                // Any failure to open or read is swallowed, leaving an empty Properties; saving
                // then writes only the keys set by saveLdapProperties.
                FileInputStream in = new FileInputStream(ConfigurationUtils
                        .getLdapPropertiesFile());
                try {
                    ldapProperties.load(in);
                } finally {
                    in.close();
                }
            } catch (Exception ex) {
            }
        }
        // saveLdapProperties writes into this cached object, so keys in the file that this class
        // does not manage are kept when the file is rewritten.
        return ldapProperties;
    }

    /**
     * @return the enableUnsuportedLdapProviders flag.
     */
    private boolean getEnableUnsupportedLdapProviders()
    {
    	// A missing property means false, so unsupported providers stay hidden by default.
    	String sBool = ConfigurationUtils.getDunesProperty("ch.dunes.config.enable-unsupported-ldap-providers");
    	if (sBool == null) { return false; }

    	try
    	{
    		// parseBoolean does not throw; it returns true only for "true" in any letter case, so
    		// "yes" or "1" gives false.
    		return Boolean.parseBoolean(sBool);
    	}
    	catch (Exception ex)
    	{
    		return false;
    	}
    }

    /**
     * Update the URL form the component.
     */
    public void updateURL() {
        // Only the SSL flag picks the scheme; the global-catalog flag changes the port elsewhere
        // but never the scheme.
        String url = null;
        if (isSslBox()) {
            url = updateURLSSL();
        }
        else {
            url = updateURLNOSSL();
        }
        setLdapUrl(url);
    }

    /**
     * Update the non SSL url.
     */
    public String updateURLNOSSL() {
        return updateURLForScheme("ldap");
    }

    /**
     * Update the SSL url.
     */
    public String updateURLSSL() {
        return updateURLForScheme("ldaps");
    }

    /**
     * Generic url updates
     *
     * @param scheme
     *            the scheme (either "ldap" or "ldaps")
     */
    private String updateURLForScheme(String scheme) {
        Object[] arguments = { scheme + "://", ":", "/" };
        String result = MessageFormat.format(
                "{0}" + primarytfLdaphost + "{1}" + tfLdapPort + "{2}"
                        + tfLdapRoot, arguments);
        // Spaces are encoded because a plain space separates the primary and secondary URLs; a
        // root of ou=My Org becomes ou=My%20Org, and loadFromStream decodes it back.
        result = result.replace(" ", "%20");

        // The secondary URL reuses the primary port and root; only the host differs, and the two
        // URLs are joined with one space.
        if (!secondarytfLdaphost.equalsIgnoreCase("")) {
            String result2 = MessageFormat.format(
            "{0}" + secondarytfLdaphost + "{1}" + tfLdapPort + "{2}" + tfLdapRoot,
            arguments);
            result2 = result2.replace(" ", "%20");
            result = result + " " + result2;
        }
 
        return result;
    }

    /**
     * Test the LDAP Connection with the user/password and return the feedback
     * message.
     */
    public String testLogin() {

        // Variable initialization.
        StringBuffer errorBuffer = new StringBuffer();
        // Error text and success text are collected separately; any error text at the end replaces
        // the success text entirely.
        StringBuffer successBuffer = new StringBuffer();
        try {
            int index = 0;

            // Only connection, credentials and search bases are passed here; the deref, filter and
            // referral settings are not included in this test.
            Properties prop = new Properties();

            prop.setProperty("ch.dunes.ldap.ldap-software", getLdapSoftware());
            prop.setProperty("ch.dunes.ldap.url", getLdapUrl());
            prop.setProperty("ch.dunes.ldap.principal", getLdapUsername());
            prop.setProperty("ch.dunes.ldap.password", getLdapPassword());
            prop.setProperty("ch.dunes.ldap.user-search", getLdapUserLookupBase());
            prop.setProperty("ch.dunes.ldap.group-search", getLdapGroupLookupBase());
            // connect and look for the test user
            LdapFactory ldapFactory = new LdapFactory(prop);
            // The request timeout comes from getLdapTimeoutInt, so an unparsable timeout text
            // still yields 5000 ms.
            ldapFactory.setRequestTimeout(getLdapTimeoutInt());

            // A connection failure jumps to the outer catch blocks, where it is turned into an
            // error message.
            ldapFactory.connect();

            LdapUser user = null;

            // Try to log the user
            try {
                // Authentication and missing-user failures are caught right here, so the method
                // records them and continues instead of leaving through the outer catches.
                user = ldapFactory.loginUser(testUsername,
                        testPassword.toCharArray());
            } catch (LdapAuthenticationException ex) {
                errorBuffer.append(ex.getMessage());
                index++;
                this.setHasError(false);
                log.error("Error while testing the connection", ex);
            } catch (NameNotFoundException e) {
                errorBuffer.append(_localldap.getResourceString("ERROR_NO_USER_FOUND")
                        + " : " + e.getMessage());
                index++;
                this.setHasError(false);
                log.error("Error while testing the connection", e);
            }

            // take care that the user is found and the password is correct
            if (user == null && errorBuffer.length() == 0) {
                errorBuffer.append(_localldap.getResourceString("ERROR_NO_USER_FOUND"));
                index++;
                this.setHasError(false);
                log.error("Error while testing the connection : Develop group not found");
            } else {
                // The instanceof test is also false for null, so a null user with an error already
                // recorded adds no success text.
                if (user instanceof LdapUser) {
                    LdapUser loggedUser = user;
                    successBuffer.append(_localldap.getResourceString("LOGIN_SUCCESS")
                            + " : " + testUsername);

                    // The cast raises ClassCastException when the element is not a group; the
                    // final catch turns that into the generic error text.
                    LdapGroup adminGroup = (LdapGroup) ldapFactory
                    .findElement(tfVsoadmin);

                    // When the admin group is not found, the result holds only the login success
                    // line, with nothing about membership.
                    if (adminGroup != null) {
                        if (loggedUser.isMemberOfGroup(adminGroup)) {
                            successBuffer
                            .append("\n" + _localldap.getResourceString("USER_MEMBER_OF_ADMIN"));
                        } else {
                            successBuffer
                            .append("\n" + _localldap.getResourceString("USER_NOT_MEMBER_OF_ADMIN"));
                        }
                    }
                }
            }
        } catch (CommunicationException e) {
            // CommunicationException and NameNotFoundException are JNDI subclasses of
            // NamingException, so they have to be caught before it to get their own messages.
            errorBuffer
            .append(_localldap.getResourceString("ERROR_CONNECTION_LDAP") + " : "
                    + e.getMessage());
            this.setHasError(false);
            log.error("Error while testing the connection", e);
        } catch (NameNotFoundException e) {
            errorBuffer.append(_localldap.getResourceString("ERROR_BAD_GROUP_USER_SEARCH")
                    + " : " + e.getMessage());
            this.setHasError(false);
            log.error("Error while testing the connection", e);
        } catch (LdapAuthenticationException e) {
            errorBuffer.append(_localldap.getResourceString("ERROR_BAD_USERNAME_PASSWORD")
                    + " : " + e.getMessage());
            this.setHasError(false);
            log.error("Error while testing the connection", e);
        } catch (NamingException e) {
            errorBuffer.append(_localldap.getResourceString("ERROR_BAD_USERNAME_PASSWORD")
                    + " : " + e.getMessage());
            this.setHasError(false);
            log.error("Error while testing the connection", e);
        } catch (Exception e) {
            errorBuffer.append(_localldap.getResourceString("ERROR_TEXT") + " : "
                    + e.getMessage());
            this.setHasError(false);
            log.error("Error while testing the connection", e);
        }
        // Example: a wrong test password gives only the authentication message; a good one gives
        // the success line plus an optional membership line on a new line.
        if (errorBuffer.length() > 0)
            return errorBuffer.toString();
        return successBuffer.toString();
    }

    /**
     * Change the url when update the SSL checkbox.
     */
    public void changeSSL() {
        // Sets the standard port for the chosen scheme, 636 for ldaps and 389 for ldap,
        // overwriting any custom port, and then rebuilds the URL.
        if (isSslBox()) {
            this.setLdapPort("636");
        } else {
            this.setLdapPort("389");
        }
        updateURL();
    }

    /**
     * Change the url when update the GlobalCatalog checkbox.
     */
    public void changeGC() {
        // 3268 is the global-catalog port; turning the flag off goes back to 389 whatever the SSL
        // flag is, and the URL is rebuilt with the current scheme.
        if (isGlobalCatalogBox()) {
            this.setLdapPort("3268");
        } else {
            this.setLdapPort("389");
        }
        updateURL();
    }

    /**
     * Store LDAP settings in the LDAP properties file.
     */
    protected void saveLdapProperties() throws IOException {
        // Properties rejects null values, so each getter used here must return non-null; the
        // setters supply defaults for that purpose.
        getLdapConfigFile().setProperty("ch.dunes.ldap.ldap-software",
                getLdapSoftware());
        getLdapConfigFile().setProperty("ch.dunes.ldap.url", getLdapUrl());
        getLdapConfigFile().setProperty("ch.dunes.ldap.principal",
                getLdapUsername());
        // Only the encrypted password is written; loadFromStream decrypts it when reading.
        getLdapConfigFile().setProperty("ch.dunes.ldap.password",
                EncryptHelper.encrypt(getLdapPassword()));
        getLdapConfigFile().setProperty("ch.dunes.ldap.user-search",
                getLdapUserLookupBase());
        getLdapConfigFile().setProperty("ch.dunes.ldap.group-search",
                getLdapGroupLookupBase());
        getLdapConfigFile().setProperty(ConfigurationUtils.LDAPGroupNameVSOAdministrator,
                getVSOAdmin());
        getLdapConfigFile().setProperty("ch.dunes.ldap.timeout", getLdapTimeout());
        getLdapConfigFile().setProperty("ch.dunes.ldap.deref-link-in-search",
        		Boolean.toString(isDerefBox()));
        getLdapConfigFile().setProperty("ch.dunes.ldap.filter-attribute-in-search",
        		Boolean.toString(isFilterBox()));
        getLdapConfigFile().setProperty("ch.dunes.ldap.host-reachable-timeout",
        		getHostReachableTimout());
        // The referral mode is always written explicitly, so a saved file holds either ignore or
        // follow.
        if (isIgnoreReferralModeBox()) {
        	getLdapConfigFile().setProperty("java.naming.referral", REFERRAL_IGNORE);
        } else {
        	getLdapConfigFile().setProperty("java.naming.referral", REFERRAL_FOLLOW);
        }
        // The file is opened only after all values are set, so if writing fails the cached
        // Properties already hold the new values until revertState clears the cache.
        FileOutputStream out = new FileOutputStream(
                ConfigurationUtils.getLdapPropertiesFile());
        try {
            getLdapConfigFile().store(out, null);
        } finally {
            out.close();
        }
    }

    /**
     * Load LDAP settings from an Iputstream.
     */
    @Override
    public synchronized void loadFromStream(InputStream stream) {

        // Every value read here goes through a setter, so missing keys get the setters' defaults
        // instead of staying null.
        Properties prop = new Properties();
        try {

            // Open the LDAP properties file
            InputStream ownStream = null;
            // The file is opened only when the caller passed no stream; ownStream records that, so
            // only a stream opened here is closed and a caller's stream is left open.
            if (stream == null
                    && new File(ConfigurationUtils.getLdapPropertiesFile())
                    .exists())
                stream = ownStream = new FileInputStream(
                        ConfigurationUtils.getLdapPropertiesFile());

            if (stream != null) {
                try {
                    prop.load(stream);
                } finally {
                    if (ownStream != null)
                        ownStream.close();
                }
            }

            // ****************** LDAP Config **************************

            // Parse the ldap url and retrieve host, port, root

            String result = prop.getProperty("ch.dunes.ldap.url");

            if (result == null) {
                result = prop.getProperty("ldap-url");
            }

            // The stored URL passes through LdapUrlMigrationHelper before it is parsed.
            result = LdapUrlMigrationHelper.migrateLdapUrl(result);

            // f1 reads one URL and f2 reads two separated by a space; MessageFormat stops each
            // field at the next literal, so the host ends at the colon, the port at the slash, and
            // in f2 the first root ends at the space.
            MessageFormat f1 = new MessageFormat("{0}://{1}:{2}/{3}");
            MessageFormat f2 = new MessageFormat("{0}://{1}:{2}/{3} {4}://{5}:{6}/{7}");

            Object[] arg = null;
            try {
            	if (result != null && result.contains(" "))
            	{
            		arg = f2.parse(result);
            	}
            	else
            	{
                    arg = f1.parse(result);
            	}
            } catch (ParseException ex) {
                // An unparsable URL gives null arguments, so the else branch below applies the
                // default host, port and root.
                arg = null;
                log.debug("Error while loading parsing the url", ex);
            }

            if (arg != null) {
                // Any scheme containing ldaps turns SSL on; a plain ldap scheme turns it off.
                if (arg[0].toString().indexOf("ldaps") != -1) {
                    this.setSslBox(true);
                } else {
                    this.setSslBox(false);
                }
                this.setPrimaryLdapHost(arg[1].toString());
                this.setLdapPort(arg[2].toString());
                // Only the root is decoded from %20; the host and port are taken as they are.
                this.setLdapRoot(arg[3].toString().replace("%20", " "));
                
                // The second parsed host is used only when the URL held a space, which is the same
                // test that chose f2.
                if(result.contains(" "))
	                this.setSecondaryLdapHost(arg[5].toString());
                else
	                this.setSecondaryLdapHost("");
            } else {
                // Null values make the setters fall back to the placeholder host, port 389 and the
                // best-matching root from ConfigurationUtils.
                this.setSslBox(false);
                this.setPrimaryLdapHost(null);
                this.setLdapPort(null);
                this.setLdapRoot(null);
            }

            // setSslBox already rebuilt the URL while the host and port were still old; this call
            // builds it from the complete set of parsed fields.
            updateURL();

            String txtusername = prop.getProperty("ch.dunes.ldap.principal");

            if (txtusername == null) {
                txtusername = prop.getProperty("ldap-username");
            }

            this.setLdapUsername(txtusername);

            String txtpassword = prop.getProperty("ch.dunes.ldap.password");

            if (txtpassword == null) {
                txtpassword = prop.getProperty("ldap-password");
            }
            // A value that EncryptHelper cannot decrypt becomes null, and setLdapPassword stores
            // that as an empty password.
            if (txtpassword != null) {
                try {
                    txtpassword = EncryptHelper.decrypt(txtpassword);
                } catch (IllegalArgumentException ex) {
                    txtpassword = null; // Empty password
                    log.debug("Error while loading the password", ex);
                }
            }

            this.setLdapPassword(txtpassword);

            String txtuserbase = prop.getProperty("ch.dunes.ldap.user-search");

            if (txtuserbase == null) {
                txtuserbase = prop.getProperty("ldap-user-lookup-base");
            }
            this.setLdapUserLookupBase(txtuserbase);

            String txtgroupbase = prop.getProperty("ch.dunes.ldap.group-search");

            // fall back to the legacy property name
            if (txtgroupbase == null) {
                txtgroupbase = prop.getProperty("ldap-group-lookup-base");
            }
            this.setLdapGroupLookupBase(txtgroupbase);

            String txtvsoadmin = prop
                    .getProperty(ConfigurationUtils.LDAPGroupNameVSOAdministrator);

            if (txtvsoadmin == null) {
                txtvsoadmin = prop.getProperty("ldap-vso-admin-group");
            }
            this.setVSOAdmin(txtvsoadmin);

            String timeoutValue = prop.getProperty("ch.dunes.ldap.timeout");

            // A missing timeout becomes "5000" through the setter.
            this.setLdapTimeout(timeoutValue);

            String derefValue = prop.getProperty("ch.dunes.ldap.deref-link-in-search");

            // new Boolean(String) is true only for "true" in any case; null or anything else gives
            // false.
            this.setDerefBox(new Boolean(derefValue).booleanValue());

            String filterValue = prop.getProperty("ch.dunes.ldap.filter-attribute-in-search");

            this.setFilterBox(new Boolean(filterValue).booleanValue());

            String referralValue = prop.getProperty("java.naming.referral");

            // Only an exact, case-sensitive "ignore" enables the box; any other value, or none,
            // means follow, and the next save writes follow.
            if (referralValue != null && referralValue.equals(REFERRAL_IGNORE)) {
            	this.setIgnoreReferralModeBox(true);
            } else {
            	this.setIgnoreReferralModeBox(false);
            }

            String ldapSoftware = prop
                    .getProperty("ch.dunes.ldap.ldap-software");
            this.setLdapSoftware(ldapSoftware);
            
            String hostReachableTimeoutString = prop
            .getProperty("ch.dunes.ldap.host-reachable-timeout");
            // A missing or blank value becomes "20000" through the setter.
            this.setHostReachableTimout(hostReachableTimeoutString);

            // Auto-enable GC, if port 3268 is used
        	
        	if (this.getLdapPort().equals("3268"))
        	{
        		this.setGlobalCatalogBox(true);
        	}
        	else
        	{
        		this.setGlobalCatalogBox(false);
        	}
        	
        } catch (Exception e) {
            log.debug("Error while loading the LDAP values", e);
        }

    }

    /**
     * Save LDAP settings to an OutputStream.
     */
    @Override
    public synchronized void saveToStream(OutputStream stream) {

        try {
            // Unlike saveLdapProperties this starts from an empty Properties, so only the keys set
            // below are written; the stream is not closed here.
            Properties prop = new Properties();

            prop.setProperty("ch.dunes.ldap.ldap-software", getLdapSoftware());
            prop.setProperty("ch.dunes.ldap.url", getLdapUrl());
            prop.setProperty("ch.dunes.ldap.principal", getLdapUsername());
            // The password is encrypted before it is written, matching the decrypt step in
            // loadFromStream.
            prop.setProperty("ch.dunes.ldap.password",
                    EncryptHelper.encrypt(getLdapPassword()));
            prop.setProperty("ch.dunes.ldap.user-search",
                    getLdapUserLookupBase());
            prop.setProperty("ch.dunes.ldap.group-search",
                    getLdapGroupLookupBase());
            prop.setProperty(ConfigurationUtils.LDAPGroupNameVSOAdministrator,
                    getVSOAdmin());
            prop.setProperty("ch.dunes.ldap.timeout", getLdapTimeout());
            prop.setProperty("ch.dunes.ldap.deref-link-in-search",
            		Boolean.toString(isDerefBox()));
            prop.setProperty("ch.dunes.ldap.filter-attribute-in-search",
            		Boolean.toString(isFilterBox()));
            prop.setProperty("ch.dunes.ldap.host-reachable-timeout",
            		getHostReachableTimout());
            if (isIgnoreReferralModeBox()) {
            	prop.setProperty("java.naming.referral", REFERRAL_IGNORE);
            } else {
            	prop.setProperty("java.naming.referral", REFERRAL_FOLLOW);
            }

            prop.store(stream, null);

        } catch (Exception e) {
            // Failures are only logged at debug level; the caller cannot tell whether the stream
            // was written.
            log.debug("Error while loading the LDAP values", e);
        }

    }

    /**
     * Check if the demo mode is enabled otherwise test if the user/password is
     * ok
     *
     * @param username
     * @param password
     * @throws Exception - LdapAuthenticationException
     *             thrown if user is not a member of the vco admin group or if
     *             the authentication fails
     */
    public void validateUser(String username, char[] password) throws Exception {

        // When the demo property is true, validation is skipped and every user is accepted.
        String demoMode = VSOConfiguration.getConfiguration().getDunesProperty(
        "ch.dunes.ldap.demo");
        if (demoMode != null && Boolean.parseBoolean(demoMode))
            return;

        // Unlike testLogin, this passes the deref, filter and referral settings, so the login
        // behaves as it would with the saved configuration.
        Properties prop = new Properties();

        prop.setProperty("ch.dunes.ldap.ldap-software", getLdapSoftware());
        prop.setProperty("ch.dunes.ldap.url", getLdapUrl());
        prop.setProperty("ch.dunes.ldap.principal", getLdapUsername());
        prop.setProperty("ch.dunes.ldap.password", getLdapPassword());
        prop.setProperty("ch.dunes.ldap.user-search", getLdapUserLookupBase());
        prop.setProperty("ch.dunes.ldap.group-search", getLdapGroupLookupBase());
        prop.setProperty("ch.dunes.ldap.deref-link-in-search",
        		Boolean.toString(isDerefBox()));
        prop.setProperty("ch.dunes.ldap.filter-attribute-in-search",
        		Boolean.toString(isFilterBox()));
        if (isIgnoreReferralModeBox()) {
        	prop.setProperty("java.naming.referral", REFERRAL_IGNORE);
        } else {
        	prop.setProperty("java.naming.referral", REFERRAL_FOLLOW);
        }
        LdapFactory ldapFactory = new LdapFactory(prop);

        ldapFactory.setRequestTimeout(getLdapTimeoutInt());

        // The timeout value only decides whether the check runs, since isHostReachable does not
        // receive it; its exception ends validation before any connect.
        if (getHostReachableTimoutInt() > 0) {
        	isHostReachable();
        }

        // Failures from connect, login and the group lookup all propagate to the caller.
        ldapFactory.connect();

        LdapUser user = ldapFactory.loginUser(username, password);

        // look for the admin group
        LdapGroup grp = (LdapGroup) ldapFactory.findElement(getVSOAdmin());

        // A login that succeeds is still rejected when the user does not belong to the configured
        // admin group.
        if (!user.isMemberOfGroup(grp)) {
            throw new LdapAuthenticationException("User '" + username + "'"
                    + " is NOT a member of vCO Administration group");
        }
    }

    /**
     * Test the LDAP connection settings.
     */
    @Override
    public List<ValidationElement> validateConfiguration(ConfigurationEntry entry) {
        // The returned list holds one element for each problem found, and hasError is set to
        // match.
        Vector<ValidationElement> errors = new Vector<ValidationElement>();

        String demoMode = null;
        demoMode = VSOConfiguration.getConfiguration().getDunesProperty(
        "ch.dunes.ldap.demo");
        // Demo mode yields one warning and skips every server check.
        if (demoMode != null && Boolean.parseBoolean(demoMode)) {
            entry.createWarningValidationElement(errors, "LDAP in demo mode",
            "LDAP in demo mode");
            return errors;
        }

        try {
            // Counts the problems found in the checks below; zero at the end clears hasError.
            int index = 0;

            Properties prop = new Properties();

            prop.setProperty("ch.dunes.ldap.ldap-software", getLdapSoftware());
            prop.setProperty("ch.dunes.ldap.url", getLdapUrl());
            prop.setProperty("ch.dunes.ldap.principal", getLdapUsername());
        	prop.setProperty("ch.dunes.ldap.password", getLdapPassword());
            prop.setProperty("ch.dunes.ldap.user-search", getLdapUserLookupBase());
            prop.setProperty("ch.dunes.ldap.group-search", getLdapGroupLookupBase());
            prop.setProperty("ch.dunes.ldap.deref-link-in-search",
            		Boolean.toString(isDerefBox()));
            prop.setProperty("ch.dunes.ldap.filter-attribute-in-search",
            		Boolean.toString(isFilterBox()));
            if (isIgnoreReferralModeBox()) {
            	prop.setProperty("java.naming.referral", REFERRAL_IGNORE);
            } else {
            	prop.setProperty("java.naming.referral", REFERRAL_FOLLOW);
            }

        	// connect to the LDAP server
        	LdapFactory ldapFactory = new LdapFactory(prop);
        	ldapFactory.setRequestTimeout(getLdapTimeoutInt());

        	// The reachability check runs only for a positive timeout; its plain Exception goes to
        	// the final catch, and an UnknownHostException to its own handler.
        	if (getHostReachableTimoutInt() > 0) {
        		isHostReachable();
        	}

        	ldapFactory.connect();

            // check connetion
            try {
                // Taking a context and handing it straight back proves that the pool can open a
                // working connection.
                InitialLdapContext context = ldapFactory.retainLdapContext();
                ldapFactory.releaseLdapContext(context);
            } catch (NamingException e) {
                entry.createErrorValidationElement(errors, _localldap.getResourceString("ERROR_CONNECTION_LDAP"),e.getMessage());
                index++;
                log.error("Error while testing the connection", e);
                this.setHasError(true);
                // InterruptedException is used as an internal exit: the error is already recorded,
                // and the matching catch below skips the remaining checks without adding anything.
                throw new InterruptedException("local");
            }

            // check user existence
            if (!ldapFactory.hasUsers()) {
                entry.createErrorValidationElement(errors, _localldap
                        .getResourceString("ERROR_NO_USER"), _localldap
                        .getResourceString("ERROR_NO_USER"));
                log
                .error("Error while testing the connection : No user found");
                index++;
                this.setHasError(true);
            }

            // check if admin group exist
            LdapElement elm = null;
            try {
                elm = ldapFactory.findElement(getVSOAdmin());

                // this should be an administrator group
                if (!(elm instanceof LdapGroup)) {
                    // instanceof is false for null too, so when no element is found this error is
                    // recorded and the null check below adds ERROR_NO_ADMIN as well, giving two
                    // errors.
                    entry
                    .createErrorValidationElement(
                            errors,
                            _localldap
                            .getResourceString("ERROR_NOT_GROUP"),
                            _localldap.getResourceString("ERROR_NOT_GROUP"));
                    log
                    .error("Error while testing the connection : Selected admin group is not a group or the selected LDAP client type selected is not appropriate.");
                    index++;
                    this.setHasError(true);
                }
                // group need at least one member
                else if (((LdapGroup) elm).getMembers() == null
                        || ((LdapGroup) elm).getMembers().isEmpty()) {
                    // An admin group whose member list is null or empty counts as a problem,
                    // because then no user could pass validateUser.
                    entry
                    .createErrorValidationElement(
                            errors,
                            _localldap
                            .getResourceString("ERROR_NO_ADMIN_MEMBER"),
                            _localldap
                            .getResourceString("ERROR_NO_ADMIN_MEMBER"));
                    log
                    .error("Error while testing the connection : No member of admin group found");
                    index++;
                    this.setHasError(true);
                }
            } catch (NameNotFoundException e) {
                // The admin group lookup failed for a name the server does not know; the error is
                // recorded and the later checks are skipped.
                entry.createErrorValidationElement(errors, _localldap
                        .getResourceString("ERROR_NO_ADMIN"), e
                        .getMessage());
                index++;
                log.error("Error while testing the connection", e);
                this.setHasError(true);
                throw new InterruptedException("local");
            }
            if (elm == null) {
                entry.createErrorValidationElement(errors, _localldap
                        .getResourceString("ERROR_NO_ADMIN"), _localldap
                        .getResourceString("ERROR_NO_ADMIN"));
                index++;
                log
                .error("Error while testing the connection : Admin group not found");
                this.setHasError(true);
            }

            // the configuration is ok
            if (index == 0) {
                // Only a run with no recorded problem resets the flag; each problem path above has
                // already set it to true.
                this.setHasError(false);
            }

        } catch (CommunicationException e) {
            // handles SSL handshake exceptions
            Throwable sslCause = e.getCause();
            // An SSL handshake failure is reported by the cause nested inside it: a
            // ValidatorException becomes a certificate error and an EOFException becomes a port
            // error.
            if (sslCause != null
                    && sslCause instanceof SSLHandshakeException) {

                // certificate errors
                Throwable nestedCause = sslCause.getCause();
                if (nestedCause != null) {

                    if (nestedCause instanceof ValidatorException) {
                        entry.createErrorValidationElement(errors, _localldap.getResourceString("ERROR_SSL_HANDSHAKE_CERT"), nestedCause.getMessage());
                        this.setHasError(true);
                        log.error("SSL certificate error while testing the connection",e);
                    }

                    // invalid SSL port error
                    else if (nestedCause instanceof EOFException) {
                        entry.createErrorValidationElement(errors, _localldap.getResourceString("ERROR_SSL_HANDSHAKE_PORT"), nestedCause.getMessage());
                        this.setHasError(true);
                        log.error("SSL port error while testing the connection",e);
                    }
                } else {
                    // A handshake failure with no nested cause gets the general SSL handshake
                    // message.
                    entry.createErrorValidationElement(errors, _localldap.getResourceString("ERROR_SSL_HANDSHAKE"), sslCause.getMessage());
                    this.setHasError(true);
                    log.error("SSL Handshake error while testing the connection",e);
                }
            } else {
                // The root cause usually carries the more specific message; when there is none,
                // the exception's own message is used.
                Throwable ex = e.getRootCause();
                ex = ex == null ? e : ex;
                entry.createErrorValidationElement(errors, _localldap
                        .getResourceString("ERROR_CONNECTION_LDAP"), ex.getMessage());
                this.setHasError(true);
                log.error("Error while testing the connection",e);
            }

        } catch (NameNotFoundException e) {
            // Caught before NamingException, its superclass, and reported as a bad user or group
            // search base.
            entry.createErrorValidationElement(errors, _localldap.getResourceString("ERROR_BAD_GROUP_USER_SEARCH"),
            		e.getMessage());
            this.setHasError(true);
            log.error("Error while testing the connection", e);
        } catch (LdapAuthenticationException e) {
            // A message containing this marker text is reported under the SSL message key; any
            // other authentication failure is reported as bad username or password.
            if (e.getMessage().contains("DSID-0C090169")) {
                entry.createErrorValidationElement(errors, _localldap
                        .getResourceString("ERROR_SSL"), e.getMessage());
            } else {
                entry.createErrorValidationElement(errors, _localldap
                        .getResourceString("ERROR_BAD_USERNAME_PASSWORD"), e
                        .getMessage());
            }

            this.setHasError(true);
            log.error("Error while testing the connection", e);
        } catch (NamingException e) {
            // The same marker test is applied to other naming failures.
            if (e.getMessage().contains("DSID-0C090169")) {
                entry.createErrorValidationElement(errors, _localldap
                        .getResourceString("ERROR_SSL"), e.getMessage());
            } else {
                entry.createErrorValidationElement(errors, _localldap
                        .getResourceString("ERROR_BAD_USERNAME_PASSWORD"), e
                        .getMessage());
            }

            this.setHasError(true);
            log.error("Error while testing the connection", e);
        } catch (InterruptedException e) {
            // error already reported
        } catch (UnknownHostException e) {
                    // Raised for example by the secondary-host lookup in isHostReachable, which
                    // sits outside that method's inner try.
                    entry.createErrorValidationElement(errors, _localldap
                                    .getResourceString("ERROR_UNKNOWN_HOST"), e.getMessage());

                    this.setHasError(true);
                    log.error("Error while testing the connection", e);
        } catch (Exception e) {
            // The generic message is prefixed with ERROR_TEXT in the title and kept without the
            // prefix in the detail.
            entry.createErrorValidationElement(errors, _localldap
                    .getResourceString("ERROR_TEXT")
                    + " : " + e.getMessage(), e.getMessage());
            this.setHasError(true);
            log.error("Error while testing the connection", e);
        }

        return errors;
    }

    /**
     * @return Indicates if validation raised an error.
     */
    public boolean hasError() {
        // Reflects the last validateConfiguration or testLogin run, not the current field values.
        return hasError;
    }public void setHasError(boolean flag) {
        this.hasError = flag;
    }

    /**
     * Save the LDAP settings.
     * @return True is saved ok.
     */
    @Override
    public boolean saveState() {
        // store it into the ldap properties file
        try {
            // Any exception, including a missing or unwritable file, is reported only as false.
            this.saveLdapProperties();
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * Revert the last state;
     */
    public void revertState() {
        // reset the ldap properties cache
        this.ldapProperties = null;
        // do an initial loading
        this.loadFromStream(null);
    }

    /**
     * Initialize the module.
     */
    @Override
    public void initialize(ConfigurationEntry configEntry) {
        // Kept so applyChanges can forward to the entry later.
        this.configEntry = configEntry;
    }

    /**
     * Apply the changes of the configuration entry.
     */
    protected void applyChanges() {
        configEntry.applyChanges();
    }

    /** Data access getters/setters **/

    public String getLdapSoftware() {
        return ldapSoftware;
    }

    public void setLdapSoftware(String value) {
        // Null falls back to the value stored under the key the constructor adds first.
        if (value == null)
            value = softwares.get("Active Directory");
        ldapSoftware = value;
    }

    public void setPrimaryLdapHost(String hostname) {
        // Null becomes a placeholder host name, which lets the URL still be built before any host
        // is entered.
        if (hostname == null)
            hostname = "myDomainController";
        this.primarytfLdaphost = hostname;
    }

    public String getPrimaryLdapHost() {
        return primarytfLdaphost;
    }

    public void setSecondaryLdapHost(String hostname) {
        if (hostname == null)
            hostname = "";
        this.secondarytfLdaphost = hostname;
    }

    public String getSecondaryLdapHost() {
        return secondarytfLdaphost;
    }

    public void setLdapPort(String port) {
        // Null becomes the standard LDAP port 389; loadFromStream also compares this value to
        // 3268, so it must not be null.
        if (port == null)
            port = "389";
        this.tfLdapPort = port;
    }

    public String getLdapPort() {
        return tfLdapPort;
    }

    public void setLdapRoot(String root) {
        // Null asks ConfigurationUtils for the best-matching root.
        if (root == null)
            root = ConfigurationUtils.getBestMatchingRootLDAP();
        this.tfLdapRoot = root;
    }

    public String getLdapRoot() {
        return tfLdapRoot;
    }

    public void setLdapUrl(String url) {
        // Stored without checks; the next updateURL call replaces it.
        this.lUrl = url;
    }

    public String getLdapUrl() {
        return lUrl;
    }

    public void setLdapUsername(String username) {
        // Null is stored as an empty string, so building Properties from it never passes null.
        if (username != null)
            this.tfUsername = username;
        else
            this.tfUsername = "";
    }

    public String getLdapUsername() {
        return this.tfUsername;
    }

    public void setLdapTimeout(String timeout) {
        // Null becomes "5000"; other text is stored as given, so an empty or non-numeric value is
        // handled later by getLdapTimeoutInt.
        if (timeout != null)
            this.tfLdapTimeout = timeout;
        else
            this.tfLdapTimeout = "5000";
    }

    public String getLdapTimeout() {
        return this.tfLdapTimeout;
    }

    public int getLdapTimeoutInt() {
        int timeout = 5000;
        try {
            // parseInt throws NumberFormatException, a RuntimeException, so "abc" or "" gives
            // 5000.
            timeout = Integer.parseInt(this.tfLdapTimeout);
        } catch (RuntimeException e1) {
            timeout = 5000;
        }
        return timeout;
    }

    public void setLdapPassword(String value) {
        // Null and empty both store an empty password.
        if (value != null && value.length() > 0){
            this.tfPassword = value;
            encPassword = EncryptHelper.encrypt(value);
        } else
            this.tfPassword = "";
    }

    public String getLdapPassword() {
        return this.tfPassword;
    }

    public String getLdapPasswordDisp() {
        // Shows one asterisk per character, so "secret" becomes "******"; an empty or null
        // password returns null.
        if (this.tfPassword != null && this.tfPassword.length() > 0) {
            StringBuffer ldapPasswordDisp = new StringBuffer();
            for (int i = 0; i < this.tfPassword.length(); i++) {
                ldapPasswordDisp.append("*");
            }
            return ldapPasswordDisp.toString();
        }
        return null;
    }

    public void setLdapUserLookupBase(String value) {
        // Null is stored as an empty string, so the search base written to Properties is never
        // null.
        if (value != null)
            this.tfUserbase = value;
        else
            this.tfUserbase = "";
    }

    public String getLdapUserLookupBase() {
        return this.tfUserbase;
    }

    public void setLdapGroupLookupBase(String value) {
        if (value != null)
            this.tfGroupbase = value;
        else
            this.tfGroupbase = "";
    }

    public String getLdapGroupLookupBase() {
        return this.tfGroupbase;
    }

    public void setVSOAdmin(String value) {
        // Null becomes an empty string; validateConfiguration then searches for that empty name
        // and reports the group as missing.
        if (value != null)
            this.tfVsoadmin = value;
        else
            this.tfVsoadmin = "";
    }

    public String getVSOAdmin() {
        return this.tfVsoadmin;
    }

    /**
     * A list of supported LDAP softwares.
     */
    public LinkedHashMap<String, String> getSoftwares() {
        // Returns the internal map itself, so changes made by a caller also change the list and
        // setLdapSoftware's default.
        return softwares;
    }

    public boolean isSslBox() {
        return sslBox;
    }

    public void setSslBox(boolean sslBox) {
        // Rebuilds the URL with the new scheme but keeps the port; changeSSL is the path that also
        // switches the port.
        this.sslBox = sslBox;
        updateURL();
    }

    public boolean isGlobalCatalogBox() {
        return globalCatalogBox;
    }

    public void setGlobalCatalogBox(boolean globalCatalogBox) {
        // Rebuilds the URL so it reflects any field changed since the last rebuild; the flag
        // itself does not alter the URL.
        this.globalCatalogBox = globalCatalogBox;
        updateURL();
    }

    public boolean isDerefBox() {
        return derefBox;
    }

    public void setDerefBox(boolean derefBox) {
        this.derefBox = derefBox;
    }

    public boolean isFilterBox() {
        return filterBox;
    }

    public void setFilterBox(boolean filterBox) {
        this.filterBox = filterBox;
    }

    public boolean isIgnoreReferralModeBox() {
		return ignoreReferralModeBox;
	}

	public void setIgnoreReferralModeBox(boolean ignoreReferralModeBox) {
		this.ignoreReferralModeBox = ignoreReferralModeBox;
	}

	/**
	 * The selection and validation hooks do nothing for this element.
	 */
	public void didDeselectElement() {
    }

    public void didEndValidation() {
    }

    public void didSelectElement() {
    }

    @Override
    public void willStartValidation() {
    }

    public String getTestPassword() {
        return testPassword;
    }

    public void setTestPassword(String testPassword) {
        this.testPassword = testPassword;
    }

    public String getTestUsername() {
        return testUsername;
    }

    public void setTestUsername(String testUsername) {
        this.testUsername = testUsername;
    }

    /**
     * @return the encPassword
     */
    public String getEncPassword() {
        return encPassword;
    }

    /**
     * @param encPassword the encPassword to set
     */
    public void setEncPassword(String encPassword) {
        this.encPassword = encPassword;
    }

    /**
     * Check that the host is reachable and throw an exception if not
     *
     */
    private void isHostReachable() throws Exception {
        // A missing primary host fails at once, without trying the secondary host.
        if (primarytfLdaphost == null || primarytfLdaphost.length() == 0) {
            log.error("Error while testing the connection : No LDAP host specified");
            throw new Exception("No LDAP host specified");
        }
        try {
            InetAddress iNetAddress = InetAddress.getByName(primarytfLdaphost);
            // Any failure here, including a port that does not parse, moves on to the secondary
            // host when one is set.
            InetAddressChecker.isReachable(iNetAddress, Integer.parseInt(tfLdapPort), sslBox);
        } catch (Exception e) {
        	if(secondarytfLdaphost != null && secondarytfLdaphost.length() > 0) {
	        	// This lookup is outside the inner try, so an unknown secondary host leaves as
	        	// UnknownHostException instead of the combined message.
	        	InetAddress iNetAddress = InetAddress.getByName(secondarytfLdaphost);
	        	try {
	            	// Reaching the secondary host counts as success; the method only logs a
	            	// warning and returns normally.
	            	InetAddressChecker.isReachable(iNetAddress, Integer.parseInt(tfLdapPort), sslBox);
	        		log.warn("Error while testing the connection : Primary ("
	                    + primarytfLdaphost + ") LDAP host not reachable on port "
	                    + tfLdapPort + ". Succeeded with secondary host.");
	        	}
	        	catch(Exception ex) {
	                log.error("Error while testing the connection : Primary ("
	                        + primarytfLdaphost + ") and secondary (" + secondarytfLdaphost + ") LDAP hosts not reachable on port "
	                        + this.getLdapPort());
	                // Both hosts failed, and the message names both with the shared port.
	                throw new Exception("Primary ("
	                        + primarytfLdaphost + ") and secondary (" + secondarytfLdaphost +") LDAP hosts not reachable on port "
	                        + tfLdapPort);
	        	}
        	}
        	else {
                log.error("Error while testing the connection : LDAP host ("
                        + primarytfLdaphost + ") not reachable on port "
                        + tfLdapPort);
                // With no secondary host, the primary failure ends the check with this message.
                throw new Exception("LDAP host ("
                        + primarytfLdaphost + ") not reachable on port "
                        + tfLdapPort);
        	}
        }
    }

    public String getHostReachableTimout() {
        return this.hostReachableTimout;
    }

    public void setHostReachableTimout(String hostReachableTimout) {
        // The trim is used only for the blank test; the value is stored untrimmed, so " 0 " is
        // kept and getHostReachableTimoutInt later falls back to 20000 for it.
        if (hostReachableTimout != null && hostReachableTimout.trim().length() > 0)
            this.hostReachableTimout = hostReachableTimout;
        else
            this.hostReachableTimout = "20000";
    }

    public int getHostReachableTimoutInt() {
        // A value of 0 or below disables the reachability check in validateUser and
        // validateConfiguration; text that does not parse gives 20000, which keeps it on.
        int timeout = 20000;
        try {
        	timeout = Integer.parseInt(this.hostReachableTimout);
        } catch (RuntimeException e1) {
        	timeout = 20000;
        }
        return timeout;
    }

}
