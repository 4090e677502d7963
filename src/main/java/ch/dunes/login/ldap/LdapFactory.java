/*
 * Connects to an LDAP directory (Active Directory, OpenLdap, eDirectory or Sun One Directory),
 * authenticates users against it, searches and reads its entries, and wraps each entry as a user,
 * group, domain, organizational unit or generic element. The constructor reads the settings table
 * once. It picks the object classes and filter fragments for the configured directory software,
 * starts an ehcache region of elements keyed by name, and parses the connection URL into one or
 * two host URIs that share a single base DN. Every operation opens its own context through
 * createNewLdapContext, bound as the configured principal, and closes it when done; the exception
 * is the retain/release pair, where the caller owns the context. Searches run through searchLdap,
 * which builds the filter, walks the results and turns each one into a cached element through
 * findOrCreateElement, while lookups by DN check the cache before reading attributes from the
 * server.
 */
package ch.dunes.login.ldap;

import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.query.QueryExpressionLdap;
import ch.dunes.stats.CallCollectorCenter;
import ch.dunes.stats.CallTracer;
import ch.dunes.util.StringUtil;

import com.sun.jndi.ldap.LdapName;
import com.sun.jndi.toolkit.url.UrlUtil;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.ServiceUnavailableException;
import javax.naming.SizeLimitExceededException;
import javax.naming.TimeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.Rdn;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.management.ManagementService;

import org.apache.log4j.Logger;

public class LdapFactory implements ILdapFactory {

    /**
     * The GENERIC_ names are placeholders that mask-0 and unknown-mask query filters may contain;
     * searchLdap swaps them for the directory-specific group class, user class and membership
     * attribute.
     */
    public static String     GENERIC_USER_OBJECT_CLASS       = "_dunes_user";
    public static String     GENERIC_GROUP_OBJECT_CLASS      = "_dunes_group";
    public static String     GENERIC_MEMBER_TAG              = "_dunes_member";
    
    /**
     * These object class names, DOMAIN_OBJECT_CLASS, MEMBER_TAG, idPart and m_ldapSoftware are
     * static but rewritten by every constructor call, so all factories in the process share the
     * values of the most recently constructed one. The initial values match the Active Directory
     * branch of the constructor.
     */
    public static String     USER_OBJECT_CLASS               = "user";
    public static String     GROUP_OBJECT_CLASS              = "group";
    public static String     MEMBER_TAG                      = "member";
    
    /**
     * These class names are fixed for every directory. computer is excluded from user searches on
     * Active Directory only, and organizationalUnit also decides which entries become
     * LdapOrganizationalUnit.
     */
    public static final String     COMPUTER_OBJECT_CLASS           = "computer";
    public static final String     OU_OBJECT_CLASS                 = "organizationalUnit";
    
    public static String     DOMAIN_OBJECT_CLASS             = "domain";
    
    public static final String     CONTAINER_OBJECT_CLASS          = "container";
    
    private static final String[] ORGANIZATION_UNIT_OBJECT_CLASS;
    private static final String[] ORGANIZATION_OBJECT_CLASS; 

	/**
	 * These are the attribute lists sent to the server as returning attributes when
	 * filter-attribute-in-search is on; getLdapSearchAttributes picks one by m_ldapSoftware.
	 */
	private static final String[] LDAP_OPENLDAP_USED_ATTRIBUTES;
	private static final String[] LDAP_AD_USED_ATTRIBUTES;
	private static final String[] LDAP_EDIRECTORY_USED_ATTRIBUTES;
	private static final String[] LDAP_SUN_ONE_DIRECTORY_USED_ATTRIBUTES;

    static {
        ORGANIZATION_UNIT_OBJECT_CLASS = new String[]{ OU_OBJECT_CLASS };
        ORGANIZATION_OBJECT_CLASS      = new String[]{ "organization" };
        
    	// Includes objectSid, which getBaseLdapEnvironment declares binary, so its values come
    	// back as byte arrays rather than text.
    	LDAP_AD_USED_ATTRIBUTES = new String[] {
    			"objectClass",
    			"dn",
    			"cn",
    			"description",
    			"sn",
    			"givenName",
    			"userPrincipalName",
    			"sAMAccountName",
    			"displayName", 
    			"mail",
    			"memberOf",
    			"",
    			"objectSid"
    	}; 
    	LDAP_OPENLDAP_USED_ATTRIBUTES = new String[] {
    			"objectClass",
    			"dn",
    			"cn",
    			"description",
    			"sn",
    			"uid",
    			"mail",
    			"member",
    			""
    	};
    	LDAP_EDIRECTORY_USED_ATTRIBUTES = new String[] {
    			"objectClass",
    			"dn",
    			"cn",
    			"givenName",
    			"mail",
    			"member",
    			"",
    			"uid",
    			"sn"
    	};
    	// Lists uniqueMember rather than member, matching the groupOfUniqueNames group class the
    	// constructor selects for this directory.
    	LDAP_SUN_ONE_DIRECTORY_USED_ATTRIBUTES = new String[] {
    			"objectClass",
    			"dn",
    			"cn",
    			"description",
    			"sn",
    			"uid",
    			"mail",
    			"uniqueMember",
    			""
    	};

    }      
    
    
    /**
     * These are the standard LDAP and LDAPS ports.
     */
    public final static int    DEFAULT_LDAP_PORT       = 389;
    public final static int    DEFAULT_LDAP_SSL_PORT   = 636;

    /**
     * Names the single ehcache region that holds every element; the constructor adds it with
     * default settings when the loaded configuration does not define it.
     */
    public static final String LDAP_CACHE_NAME_USERS   = "ldap-elements";
    private final static boolean        DEBUG                   = false;

    /**
     * Holds the settings passed to the constructor. They are read through getEnvironement for the
     * ch.dunes.ldap keys and also supply the authentication and referral modes of each context.
     */
    private Hashtable          m_environement;
    /**
     * Holds the space-separated, URL-encoded host URLs built by the constructor; this string is
     * the provider URL of every context.
     */
    private String             m_connectionUrl;
    /**
     * Holds the base DN shared by all host URLs; it is substituted for %base in the principal and
     * in the search namespaces.
     */
    private String             m_base;
    /**
     * Starts true. The constructor sets it false when the cache is disabled by system property or
     * fails to start, and every cache access checks it first.
     */
    private boolean            isUsingCache            = true;
    private CacheManager       ldapCacheManager; 
	private Vector             m_invalidElements       = new Vector();	
    
    /**
     * Holds the directory software name. It is null until a factory is constructed, then either
     * the configured value or Active Directory.
     */
    public static String		m_ldapSoftware			= null;
    /**
     * Holds the filter fragment that matches an entry's identifying attributes against $INPUT;
     * searchLdap wraps it in parentheses and replaces $INPUT with the escaped search text.
     */
    public static String 		idPart					= "";
    private URI[] 				m_uri;
    /**
     * Holds the root domain remembered by getRootDomain, used only while the cache is off.
     */
    private LdapDomain 			m_ldapDomain = null;
    private boolean 			m_useSsl;
    
    
    // default timeout is 120 seconds by default
    private int requestTimeout = 120000;

    /**
     * @return the requestTimeout
     */
    public int getRequestTimeout() {
        return requestTimeout;
    }

    /**
     * @param requestTimeout the requestTimeout to set
     */
    public void setRequestTimeout(int requestTimeout) {
    	
    	// Values below one second are raised to one second with a warning; for example 500 becomes
    	// 1000.
    	if (requestTimeout < 1000) {
    		log.warn("Try to set a ldap timeout value smaller than 1000ms, value set to 1000ms");
    		requestTimeout = 1000;
    	}
    	
        this.requestTimeout = requestTimeout;
    }
    
    
    private boolean useJndiPoolOnly = true;
    
    

    protected static Logger         log = Logger.getLogger(LdapFactory.class); 
    
    /**
     * A call timing collector shared by all instances and registered once with the central
     * registry when the class loads; loginUser, searchLdap and attribute reads mark begin and end
     * on it.
     */
    protected static LdapCallCollector collector = new LdapCallCollector();
    static {
    	CallCollectorCenter.getSharedCenter().registerCallCollector(collector);
    }
    
    
    
    /**
     * Reads every setting at construction. A missing or badly formed ch.dunes.ldap.url, or hosts
     * with different bases, make it throw RuntimeException, while cache failures only turn the
     * cache off.
     */
    public LdapFactory(Hashtable env) {
        m_environement = env;

        // init the correct AD or Open Ldap object classes
        m_ldapSoftware = getEnvironement( "ch.dunes.ldap.ldap-software" );
        // A missing ldap-software setting means Active Directory. Names are compared ignoring
        // case, and a name that matches none of the four branches leaves the static class names as
        // they were.
        if ( m_ldapSoftware == null )
        	// default 
        	m_ldapSoftware = "Active Directory";
        
        
        if ( m_ldapSoftware.equalsIgnoreCase("Active Directory") ) {
        	DOMAIN_OBJECT_CLASS = "domain";
        	USER_OBJECT_CLASS = "user";
        	GROUP_OBJECT_CLASS = "group";
        	// For Active Directory a search term matches either the name or the sAMAccountName of
        	// an entry.
        	idPart = "|(name=$INPUT)(sAMAccountName=$INPUT)";
        	MEMBER_TAG = "member";
        
        } else if ( m_ldapSoftware.equalsIgnoreCase("OpenLdap") ) {
	    	DOMAIN_OBJECT_CLASS = "dcObject";
	    	USER_OBJECT_CLASS = "inetOrgPerson";
	    	GROUP_OBJECT_CLASS = "groupOfNames";
	    	idPart = "|(name=$INPUT)(uid=$INPUT)";
            MEMBER_TAG = "member";
        
        } else if ( m_ldapSoftware.equalsIgnoreCase("eDirectory") ) {
	    	DOMAIN_OBJECT_CLASS = "domain";
	    	USER_OBJECT_CLASS = "inetOrgPerson";
	    	GROUP_OBJECT_CLASS = "groupOfNames";
	    	idPart = "|(cn=$INPUT)(ou=$INPUT)(dc=$INPUT)(sn=$INPUT)(uid=$INPUT)";
            MEMBER_TAG = "member";
        
        } else if ( m_ldapSoftware.equalsIgnoreCase("Sun One Directory") ) {
	    	DOMAIN_OBJECT_CLASS = "domain";
	    	USER_OBJECT_CLASS = "inetorgperson";
	    	GROUP_OBJECT_CLASS = "groupOfUniqueNames";
	    	idPart = "|(uid=$INPUT)(cn=$INPUT)(ou=$INPUT)(dc=$INPUT)";
            // Sun One groups list their members under uniqueMember, so membership uses that
            // attribute here.
            MEMBER_TAG = "uniqueMember";
        }
		
// --------------------------------------------------  CACHE --------------------------------------------------
        if (Boolean.getBoolean("ch.dunes.ldap.cache-disabled")) {
        	// CACHE is disabled
            isUsingCache = false;
            log.info("LDAP Cache is disabled by the property 'ch.dunes.ldap.cache-disabled', this may slow down vCO Server !");
        } else {
            try {
                // The cache config file is looked up under the server home directory system
                // property, or under the working directory when that property is unset or empty.
                String jbossHome = System.getProperty("jboss.server.home.dir");
                if (jbossHome == null || jbossHome.equals("")) {
                    jbossHome = "./";
                }
                try {
                	ldapCacheManager = new CacheManager(jbossHome + "/conf/caches/ldap-cache.xml");
                } catch (CacheException ex) {
					CacheConfiguration defaultCacheConfiguration = null;
                	// A missing file is logged with its path; any other load failure is logged
                	// generically, and both fall back to the same defaults.
                	if (ex.getCause() instanceof FileNotFoundException) {
                		log.info("Unable to load LDAP cache config file '"+ex.getCause().getMessage() + "': setting the default values programmatically");
                	} else {
                		log.info("Unable to initialize LDAP cache from a config file : setting the default values programmatically");
                	}
                	
                	// Fallback on a default config
                	defaultCacheConfiguration=new CacheConfiguration();
					// Fallback values: up to 200 elements in memory, each dropped after five
					// minutes idle or five minutes after creation, least recently used evicted
					// first, nothing written to disk.
					defaultCacheConfiguration.setMaxElementsInMemory(200);
					defaultCacheConfiguration.setEternal(false);
					defaultCacheConfiguration.setTimeToIdleSeconds(5 * 60);
					defaultCacheConfiguration.setTimeToLiveSeconds(5 * 60);
					defaultCacheConfiguration.setMemoryStoreEvictionPolicy("LRU");
					defaultCacheConfiguration.setOverflowToDisk(false);
					
					//Create a CacheManager using defaults 
					net.sf.ehcache.config.Configuration defaultCacheManagerConfiguration = new net.sf.ehcache.config.Configuration();
					defaultCacheManagerConfiguration.setDefaultCacheConfiguration(defaultCacheConfiguration);
					
					ldapCacheManager = new CacheManager(defaultCacheManagerConfiguration);                	
                }
                // The region is added with the manager's default settings when absent, so later
                // getCache calls on this name never return null while the cache is on.
                if (ldapCacheManager.getCache(LdapFactory.LDAP_CACHE_NAME_USERS) == null) {
                	ldapCacheManager.addCache(LdapFactory.LDAP_CACHE_NAME_USERS);
                }
				try {
					// register the ehcache MBeans for statistics
					MBeanServer mBeanServer = MBeanServerFactory.findMBeanServer(null).iterator().next();
					ManagementService.registerMBeans(ldapCacheManager, mBeanServer, true, true, true, true);
				} catch (Exception e) {
					log.debug("LdapFactory() --> Unable to register ehcache 'statistics' MBean");
				}
                isUsingCache = true;
            } catch (Exception e) {
                isUsingCache = false;
                log.warn("Unable to initialize LDAP cache, this may slow down vCO Server !", e);
            }
        }
        
        
// --------------------------------------------------  URL --------------------------------------------------
        
        // URL looks like this : "ldap://203.0.113.10:389/ou=example,dc=example,dc=local ldap://203.0.113.20:389/ou=example,dc=example,dc=local"
        // all urls must share the same base
        String url = getEnvironement( "ch.dunes.ldap.url" );
        if (url!=null) {
	        try {
		        m_base=null;
		        
	        	// getLdapHosts splits the setting into one or two hosts and turns %20 back into
	        	// spaces; encode then URL-encodes each host and joins them with one space, which
	        	// is the separator the tokenizer below splits on.
	        	m_connectionUrl = encode(getLdapHosts(url));    	        	
	        	StringTokenizer strk = new StringTokenizer(m_connectionUrl," ",false);
	        	m_uri = new URI[strk.countTokens()];
	        	int index=0;
	        	while(strk.hasMoreElements()) {
	        		String token=strk.nextToken();
	        		m_uri[index] = new URI(token);
	            	String base=m_uri[index].getPath().substring(1);
	                // The first host fixes the base; every later host must have exactly the same
	                // base string, or construction fails.
	                if (m_base==null) m_base = base;
	                else {
	                	// all base must be the same
	                	if (!m_base.equals(base)) {
	                		throw new RuntimeException("ch.dunes.ldap.url not the same base : " + m_base + " != " + base);
	                	}
	                }
	                index++;
	        	}
	        	
	        } catch (URISyntaxException e) {
	        	throw new RuntimeException("ch.dunes.ldap.url bad format : " + url);
	        }
	        
        } else {
        	throw new RuntimeException("ch.dunes.ldap.url not set !");
	    }        

    }


    /**
     *  Get a parameter in m_environement (options)
     * 
     * @param key
     * @return
     */
    private String getEnvironement(String key) {
        // Returns null when the key is absent.
        String result = (String)m_environement.get(key);
        
        return result;
    }

    /**
     * Get the principal user string from ch.dunes.ldap.principal option, with %base and %usearch replaced by correct strings
     * 
     * @return
     */
    private String getPrincipalUser() {
        String instName = "ch.dunes.ldap.principal";

        String result = getEnvironement(instName); 

        if (result==null) throw new RuntimeException("ch.dunes.ldap.principal not set !");

		// Example: a principal cn=svc,%usearch, with no user-search setting and base
		// dc=example,dc=local, becomes cn=svc,dc=example,dc=local. A missing principal setting is
		// an error, not an anonymous bind.
		return result.replaceAll("%base", m_base).replaceAll("%usearch", getUsersSearchNamespace());
    }
    
    /**
     * Returns the user search namespace which is in option ch.dunes.ldap.user-search (with %base replace by correct string)
     * 
     * @return
     */
    public String getUsersSearchNamespace() {
        String uBase = getEnvironement("ch.dunes.ldap.user-search");
        // Without ch.dunes.ldap.user-search, users are searched from the base itself.
        if (uBase==null) uBase = "%base";

        return uBase.replaceAll("%base", m_base);
    }

    /**
     * Returns the group search namespace which is in option ch.dunes.ldap.group-search (with %base replace by correct string)
     * 
     * @return
     */
    public String getGroupsSearchNamespace() {
        String gBase = getEnvironement("ch.dunes.ldap.group-search");
        // Without ch.dunes.ldap.group-search, groups are searched from the base itself.
        if (gBase==null) gBase = "%base";
        
        return gBase.replaceAll("%base", m_base);
    }
    
    
    /**
     * Expands %usearch, then %gsearch, then %base. The first two already have %base expanded, so
     * the last step only touches a %base written directly in the input. Example: CN=g,%gsearch
     * with no group-search setting becomes CN=g followed by the base.
     */
    public String getFormattedNamesapce(String namespace) {
    	return namespace
    			.replaceAll("%usearch", getUsersSearchNamespace())
    			.replaceAll("%gsearch", getGroupsSearchNamespace())
    			.replaceAll("%base", m_base);
    }

    
    public String getConnectionString() {
        return m_connectionUrl;
    }

    /**
     * Return environement properties Hashtable to create a ldap context
     * 
     * @return
     */
    private Hashtable<?, ?> getBaseLdapEnvironment() {

        // System properties act only as Properties defaults, so getProperty falls back to them
        // while entries put here take precedence.
        Properties default_env = new Properties(System.getProperties());

        // ---- essential jndi stuff
        default_env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        // The provider URL may hold two space-separated hosts, which the JNDI LDAP provider tries
        // in turn.
        default_env.put(Context.PROVIDER_URL, getConnectionString()); 

		// Attribute required when managing objectSid in AD
		default_env.put("java.naming.ldap.attributes.binary", "objectSid");

		// The authentication mode and referral handling come from the settings table when present;
		// otherwise a simple bind is used and referrals are followed.
		if ( m_environement.get( Context.SECURITY_AUTHENTICATION ) != null ) {
			default_env.put(Context.SECURITY_AUTHENTICATION, m_environement.get(Context.SECURITY_AUTHENTICATION));
			log.info( "LDAP SECURITY AUTHENTICATION mode is " + default_env.getProperty(Context.SECURITY_AUTHENTICATION ) );
		} else {
			default_env.put(Context.SECURITY_AUTHENTICATION, "simple");
		}
		
		if ( m_environement.get( Context.REFERRAL ) != null ) {
			default_env.put(Context.REFERRAL, m_environement.get(Context.REFERRAL));
		} else {
			default_env.put(Context.REFERRAL, "follow");
		}

        // Enables JNDI connection pooling for contexts built from this table.
        default_env.put("com.sun.jndi.ldap.connect.pool", "true");
        
        // The pool timeout and maximum size are JVM-wide system properties. They are set only when
        // absent, so values given at startup win; 300000 ms is five minutes.
        if (System.getProperty("com.sun.jndi.ldap.connect.pool.timeout") == null) {
            log.info("Set 'com.sun.jndi.ldap.connect.pool.timeout' system property to 300000 ms");
            System.setProperty("com.sun.jndi.ldap.connect.pool.timeout", "300000");
        }
        if (System.getProperty("com.sun.jndi.ldap.connect.pool.maxsize") == null) {
            log.info("Set 'com.sun.jndi.ldap.connect.pool.maxsize' system property to 20");
            System.setProperty("com.sun.jndi.ldap.connect.pool.maxsize", "20");
        }

        return default_env;
    }
    
    /**
     * Returns the factory itself and opens no connection, because each operation creates its own
     * context.
     */
    public ILdapFactory connect() throws NamingException, LdapAuthenticationException {
        return this;
    }

    /**
     * Create a new Ldap context, use to connect to the Ldap with proper environement options, principal and credentials.
     * 
     * @return
     * @throws NamingException
     */
    private final InitialLdapContext createNewLdapContext() throws NamingException {
        // Holds the last retryable failure, which is rethrown if every attempt fails.
        NamingException e = null;
        String principal = getPrincipalUser();
        String password = getEnvironement("ch.dunes.ldap.password");

        Hashtable ldapEnv = this.getBaseLdapEnvironment();
        // Binds as the configured service principal; no credentials entry is added when the
        // password setting is absent.
        ldapEnv.put(Context.SECURITY_PRINCIPAL, principal);
        if (password!=null)
            ldapEnv.put(Context.SECURITY_CREDENTIALS, password);

        
        InitialLdapContext ldapContext = null;

        /*
         * Try to create the InitialLdapContext
         */
        boolean success = false;
        int tries = 0;
        int maxTries = 3;
        do {
            e = null;
            try {
                // Create the initial directory context
                ldapContext = new InitialLdapContext(ldapEnv, null);
                // reconnect(null) re-establishes the connection with this environment, so an
                // unreachable server or a failed bind surfaces here rather than at the first
                // search.
                ldapContext.reconnect(null);
                
                success = true;
            } catch (CommunicationException ex) {
                e = ex;
            } catch (ServiceUnavailableException ex) {
                e = ex;
            } finally {
                if (!success && ldapContext != null) {
                    closeQuietly(ldapContext);
                    ldapContext = null;
                }
            }
            if (e != null) {
                // Wait 1 second and re-try to connect to LDAP.
                tries++;
                log.warn("LDAP connection retry : ( " + tries + " / " + maxTries + " ) reason : " + e
                        .getClass().getSimpleName() + ":" + e.getMessage());
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
            
        } while (tries <= maxTries && !success);
        
        if( !success ) {
            throw e;
        }

        return ldapContext;
    }

    // Closes a context, ignoring any failure while closing it
    private static void closeQuietly(InitialLdapContext ctx) {
        try {
            ctx.close();
        } catch (NamingException ignore) {
        }
    }

    /**
     * Nothing is held between calls, because the methods that open contexts also close them.
     */
    public void disconnect() {
    }

    /**
     * Authenticate a dunes user against Ldap.
     *
     * 
     * @param userName
     * @param password
     * @return
     * @throws NamingException
     * @throws LdapAuthenticationException
     */
    public LdapUser loginUser(String userName, char[] password)
            throws NamingException, LdapAuthenticationException {
        LdapUser user = null;
        InitialLdapContext loginLdapContext = null;
        String principal = null;
        
        // An LDAP simple bind with an empty password is an unauthenticated bind, which servers may
        // accept, so blank passwords are refused before any connection is opened.
        if (StringUtil.isBlank(password)) {
            throw new LdapAuthenticationException("Cannot login user : " + userName + ", empty password not allowed");
        }
        
        // grab a new Ldap Context
        loginLdapContext = createNewLdapContext();
        
        // increment call counter
        CallTracer.CallWatcher watcher = collector.markBegin("LdapFactory.loginUser()");
        try {
            // search ldap context to get dn of user
            user = searchLoginUser(loginLdapContext, userName);
            // An unknown login is reported the same way as a failed bind, as
            // LdapAuthenticationException.
            if (user == null) {
                throw new LdapAuthenticationException("Cannot login user : " + userName + ", user unknown");
            }
            principal = user.getDistinguishedName();
            
            // distinguishedName of user is the principal for login
            loginLdapContext.addToEnvironment(Context.SECURITY_PRINCIPAL, principal);
            loginLdapContext.addToEnvironment(Context.SECURITY_CREDENTIALS, new String(password));
            // trigger authentication of user
            loginLdapContext.reconnect(null);
        } catch (AuthenticationException e) {
            // Only a failed bind is turned into LdapAuthenticationException carrying the server's
            // message; other naming errors propagate unchanged.
            throw new LdapAuthenticationException("Cannot login user : "+principal+" (reason : "+e.getMessage()+")");
        } finally {
            // The watcher is ended and the context closed on every path, including failed binds.
            watcher.end();
            loginLdapContext.close();
        }
        return user;
    }

    
	/**
	 *  Create or find an existing LdapElement
	 * 
	 * @param attrs
	 * @param name
	 * @param ldapContext
	 * @return
	 * @throws NamingException
	 */
    private LdapElement findOrCreateElement(Attributes attrs, Name name, InitialLdapContext ldapContext)
            throws NamingException {
        return findOrCreateElement_simple(attrs, name, ldapContext);
    }
    
    
    /**
     * Is the cache support active
     * @return
     */
    private boolean isUsingCache() {
    	return isUsingCache;
    }
    
    /**
     * Returns the cached element for the name, or builds, caches and initialises a new one. The
     * lock on the factory makes the check and the insert one step, so two threads cannot create
     * two elements for the same name.
     */
    private LdapElement findOrCreateElement_simple(Attributes attrs, Name name,
            InitialLdapContext ldapContext) throws NamingException {
        Element element = null;
        LdapElement result = null;

            synchronized(this) {
            result = getObjectInCache(name);

            if (result==null) {
            	result = createLdapElement(attrs);
            	
            	// if it's not in cache, create it 
            	if (isUsingCache()) {
                	// The element is stored before initElement runs, so any lookup of the same
                	// name made on this thread during initialisation finds this instance instead
                	// of creating another.
                	element = new Element(name,result);
                	ldapCacheManager.getCache(LDAP_CACHE_NAME_USERS).put(element);
                }

            	// Runs only for new elements; an element found in the cache keeps the attributes
            	// it was built with, even when attrs differ.
            	try {
            		result.initElement(ldapContext, attrs, name, true);
            	} catch (NamingException ex) {
            		if (element != null) {
            			ldapCacheManager.getCache(LDAP_CACHE_NAME_USERS).remove(name);
            		}
            		throw ex;
            	}
            }
            }
        
        return result;
    }

    private LdapElement getObjectInCache(Name name) {

   	 	// With the cache off every lookup misses, so callers always read from the server.
   	 	if (!isUsingCache()) return null;
   	 
        Element element = null;                                     
        LdapElement result = null;

        
        synchronized(this) {
        element = ldapCacheManager.getCache(LDAP_CACHE_NAME_USERS).get(name);
        // An expired entry is treated as missing; the caller then builds a new element, whose put
        // replaces it.
        if (element == null || element.isExpired()) {
            element = null;
        } else {
            result = (LdapElement) element.getValue();
        }
        }
        
       return result;
    }

    /**
     * Picks the element type from the entry's objectClass values in a fixed order: user, group,
     * domain, organizational unit, then generic. An entry carrying both the user and group classes
     * becomes a user, and an Active Directory computer entry, which also carries the user class,
     * becomes LdapUser.
     */
    private LdapElement createLdapElement(Attributes attrs) throws NamingException {
    	LdapElement result = null;
    	
        if (isMatchingObjectClass(attrs, USER_OBJECT_CLASS)) {
            result = new LdapUser(this); 
        } else if (isMatchingObjectClass(attrs, GROUP_OBJECT_CLASS)) {
            result = new LdapGroup(this); 
        } else if (isMatchingObjectClass(attrs, DOMAIN_OBJECT_CLASS)) {
            result = new LdapDomain(this); 
        } else if (isMatchingObjectClass(attrs, OU_OBJECT_CLASS)) {
            result = new LdapOrganizationalUnit(this); 
        } else {
            result = new LdapElementGeneric(this);
        }
        return result;
    }

    private boolean isMatchingObjectClass(Attributes attrs, String objectClass)
            throws NamingException {
        return isMatchingAnyObjectClass(attrs, objectClass);
    }

    private boolean isMatchingAnyObjectClass(Attributes attrs, String objectClass)
            throws NamingException {
        // Every objectClass value is compared ignoring case. For example, the values top, person
        // and User match user, and an entry with no objectClass attribute matches nothing.
        Attribute ldapObjectClass = attrs.get("objectClass");
        if (ldapObjectClass != null) {
            NamingEnumeration ldapObjectClassEnum = ldapObjectClass.getAll();
            try {
                while (ldapObjectClassEnum.hasMoreElements()) {
                    if (ldapObjectClassEnum.nextElement().toString().equalsIgnoreCase(objectClass)) {
                        return true;
                    }
                }
                return false;
            } finally {
                // The enumeration is closed even on the early return from inside the loop.
                ldapObjectClassEnum.close();
            }
        } else {
            return false;
        }
    }


    /**
     * Gives the search time limit in milliseconds: the system property first, then the same key in
     * the settings, then requestTimeout. An unparsable value also falls back, so "abc" gives
     * 120000 by default.
     */
    public int getLdapTimeLimit() {
        String timeout = System.getProperty("ch.dunes.ldap.timeout");
        if (timeout == null && m_environement != null) {
            timeout = (String)m_environement.get("ch.dunes.ldap.timeout");
        }
        if (timeout != null) {
            try {
                return Integer.parseInt(timeout);
            } catch (Exception e) {
                return requestTimeout;
            }
        }
        return requestTimeout;
    }
    
    /**
     * Defaults to true when the key is set in neither place. Boolean.parseBoolean never throws and
     * gives false for anything but "true" ignoring case, so "yes" turns dereferencing off.
     */
    private boolean getDerefLinkInSearch(){
    	String found = System.getProperty("ch.dunes.ldap.deref-link-in-search");
    	if (found == null) {
    		found = (String)m_environement.get("ch.dunes.ldap.deref-link-in-search");
    	}
        if (found != null) {
        	try {
        		return Boolean.parseBoolean(found);
        	} catch (Exception ex) {
        		return true;
        	}
        }
        return true;
    }
    
    /**
     * Uses the same lookup order but defaults to false, so unless configured the searches and
     * attribute reads return every attribute.
     */
    private boolean getUseAttributeFilterInSearch() {
    	String found = System.getProperty("ch.dunes.ldap.filter-attribute-in-search");
    	if (found == null) {
    		found = (String)m_environement.get("ch.dunes.ldap.filter-attribute-in-search");
    	}
        if (found != null) {
        	try {
        		return Boolean.parseBoolean(found);
        	} catch (Exception ex) {
        		return false;
        	}
        } 
        return false;
    }
	
	/**
	 * Return all LDAP attributes searched in every LDAP search done by LdapFactory
	 */
	protected String[] getLdapSearchAttributes () {
		// Names are compared ignoring case, as in the constructor; any name other than the first
		// three gets the Sun One list.
		if (m_ldapSoftware.equalsIgnoreCase("Active Directory") ) {
			return LDAP_AD_USED_ATTRIBUTES;
		}
		else if (m_ldapSoftware.equalsIgnoreCase("OpenLdap") ) {
			return LDAP_OPENLDAP_USED_ATTRIBUTES;
		}
		else if (m_ldapSoftware.equalsIgnoreCase("eDirectory") ) {
			return LDAP_EDIRECTORY_USED_ATTRIBUTES;
		}
		else {
			// LDAP_SUN_ONE_DIRECTORY_TYPE
			return LDAP_SUN_ONE_DIRECTORY_USED_ATTRIBUTES;
		}
	}
	
	
	/**
	 * Run the LDAP search described by the query under the given search base.
	 * The query element must be a QueryExpressionLdap, its mask selects the filter used.
	 * @param query
	 * @return
	 */
	private DunesQueryResult searchLdap(DunesQuery query, String searchBase, InitialLdapContext ldapContext) throws NamingException {

		// Only QueryExpressionLdap queries are accepted; anything else fails with RuntimeException
		// before the server is contacted.
		if ( !(query.getQueryElement() instanceof QueryExpressionLdap) ) 
			throw new RuntimeException("QueryElement != QueryExpressionLdap");
			
		String filter = query.getQueryElement().toString();			// getQuery
		int mask = ((QueryExpressionLdap) query.getQueryElement()).getMask();
		String input = ((QueryExpressionLdap) query.getQueryElement()).getInputText();
		
 
		String result = null;
		// The mask picks the filter. Mask 0 and unknown masks use the query text with the generic
		// placeholders swapped; the others build a filter from object classes and idPart and
		// ignore the query text. Example: on Active Directory, mask 1 gives
		// (&(objectClass=group)((|(name=$INPUT)(sAMAccountName=$INPUT)))).
		switch (mask) {
			case QueryExpressionLdap.NONE:
				// query is a valid LDAP query, return with class attributes
				result = filter.replace(GENERIC_GROUP_OBJECT_CLASS, GROUP_OBJECT_CLASS).replace(GENERIC_USER_OBJECT_CLASS, USER_OBJECT_CLASS).replace(GENERIC_MEMBER_TAG, MEMBER_TAG);
				break;
			case QueryExpressionLdap.GROUP:
				// group
				result = "(&(objectClass=" + GROUP_OBJECT_CLASS + ")(" + idPart + "))" ;
				break;
			case QueryExpressionLdap.USER:
				// User who aren't an AD computer
				if (m_ldapSoftware.equalsIgnoreCase("Active Directory")) {
					// On Active Directory, computer entries also carry the user class, so they are
					// excluded explicitly.
					result = "(&(objectClass=" + USER_OBJECT_CLASS + ")(" + idPart + ")(!(objectClass="+COMPUTER_OBJECT_CLASS+")))"  ;
				} else {
					result = "(&(objectClass=" + USER_OBJECT_CLASS + ")(" + idPart + "))"  ; 
				}
				break;
			case QueryExpressionLdap.USER_AND_GROUP:
				// User and Group
				result = "(&(|(objectClass=" + GROUP_OBJECT_CLASS +")(objectClass="+USER_OBJECT_CLASS+"))(" + idPart + "))" ;
				break;
			case QueryExpressionLdap.OU:
				// Ou
				result = "(&(objectClass=" + OU_OBJECT_CLASS + ")(" + idPart + "))"  ;
				break;
			case QueryExpressionLdap.USERWITHOUTCOMPUTER:
				// User who aren't an AD computer
				if (m_ldapSoftware.equalsIgnoreCase("Active Directory")) {
					result = "(&(objectClass=" + USER_OBJECT_CLASS + ")(" + idPart + ")(!(objectClass="+COMPUTER_OBJECT_CLASS+")))"  ;
				} else {
					result = "(&(objectClass=" + USER_OBJECT_CLASS + ")(" + idPart + "))"  ; 
				}
				break;
			case 6:
				// User and Ou
				result = "(&(|(objectClass=" + USER_OBJECT_CLASS +")(objectClass="+OU_OBJECT_CLASS+"))(" + idPart + "))" ;
				break;
				
			case QueryExpressionLdap.DOMAIN:
				// Domain
				result = "(&(objectClass=" + DOMAIN_OBJECT_CLASS + ")(" + idPart + "))"  ;
				break;
			case QueryExpressionLdap.DOMAIN_AND_OU:
			    // Domain and Ou
				result = "(&(|(objectClass=" + DOMAIN_OBJECT_CLASS +")(objectClass="+OU_OBJECT_CLASS+"))(" + idPart + "))" ;
				break;
			case QueryExpressionLdap.CONTAINER:
				// Container
				result = "(&(objectClass=" + CONTAINER_OBJECT_CLASS + ")(" + idPart + "))"  ;
				break;
			default:
				log.warn("Doesn't know this query");
				result = filter.replace(GENERIC_GROUP_OBJECT_CLASS, GROUP_OBJECT_CLASS).replace(GENERIC_USER_OBJECT_CLASS, USER_OBJECT_CLASS).replace(GENERIC_MEMBER_TAG, MEMBER_TAG);
				break;
		}
	    
		// Each $INPUT becomes the escaped input; for example a(b becomes a\28b. The '*' character
		// is kept, so an input like adm* still matches by prefix.
		result = result.replace("$INPUT", escapeSearchText(input));

		
		SearchControls ctrl = new SearchControls();

		// A max count of zero or less sets no count limit here, leaving the server's own limit.
		if(query.getQueryMaxCount()>0) ctrl.setCountLimit( query.getQueryMaxCount() );

		ctrl.setTimeLimit(getLdapTimeLimit());
		// Subtree scope covers the search base and every entry below it.
		ctrl.setSearchScope(SearchControls.SUBTREE_SCOPE);
		ctrl.setDerefLinkFlag(getDerefLinkInSearch());

		if (getUseAttributeFilterInSearch()){
			ctrl.setReturningAttributes(getLdapSearchAttributes());
		}

		// The search base is turned into a name relative to the context's own namespace before
		// searching.
		NamingEnumeration result_list = ldapContext.search(
		                getNameInCurrentNamespace(searchBase, ldapContext),
		                result,
		                ctrl);
		// search results
        CallTracer.CallWatcher watcher = collector.markBegin("LdapFactory.searchLdap()");		
		List results=new Vector();
		
		DunesQueryResult drs = new DunesQueryResult(results,0);

        
        boolean gotAllResults = true;
        try { 
    		while (result_list != null && result_list.hasMore()) {
                try {
                    SearchResult sr = (SearchResult) result_list.next();
                    // The full DN of each result becomes the cache key for its element.
                    String curName = sr.getNameInNamespace();
                    LdapName name = new LdapName(curName);
    
                    Attributes attrs = sr.getAttributes();
                    LdapElement element = findOrCreateElement(attrs, name, ldapContext);
                    if (element != null) {
                        results.add(element);
                    }
    
                    // Reaching the count limit stops reading and marks the result incomplete.
                    // Example: with a limit of 1, the loop stops after the first element and the
                    // total count is set to -1.
                    if (ctrl.getCountLimit()>0 && results.size() >= ctrl.getCountLimit()){
                    	gotAllResults = false ;
                        break;
                    }

                } catch (Exception e) {
                    // A failure on one result is logged at debug, that entry is skipped and the
                    // walk goes on.
                    log.debug("Error during traversing search results", e);
                }
            }
        } catch (PartialResultException e) {
            // for AD, no log
        	if (!m_ldapSoftware.equalsIgnoreCase("Active Directory")) {
            	log.debug("searchLdap() : PartialResultException");
            }
            // A partial result returns the elements gathered so far with total count -1, which
            // marks the list as incomplete; on Active Directory this case is not logged.
            drs.setTotalCount(results.size());
            drs.setTotalCount(-1L);
            return drs;
        } catch (SizeLimitExceededException e) {
			log.debug("searchLdap() : SizeLimitExceededException");
			// Hitting the server's size limit likewise returns what was gathered, with total count
			// -1.
			drs.setTotalCount(-1L);
            return drs;
        } catch (TimeLimitExceededException tlive) {
			tlive.printStackTrace();
			// Time limit and other naming failures are printed and rethrown to the caller.
			throw tlive;
        } catch (NamingException e) {
			e.printStackTrace();
			throw e;
        } finally {
            // The watcher ends and the enumeration closes on every exit, including the early
            // returns above.
            watcher.end();
			result_list.close();

        }
        // A complete walk reports the number of elements as the total count.
        if (gotAllResults) drs.setTotalCount(results.size());
        else drs.setTotalCount(-1L);
		return drs;
    }

	
    /**
     * Search Ldap Elements, use a query expression value or not
     * 
     * @param query
     * 				Query with the object which described Expression String
     * @return
     * 			the elements found under the base namespace
     */	
	public DunesQueryResult searchElements(DunesQuery query) throws NamingException {
	 	// Searches from the base in a fresh context, which is closed afterwards even on failure.
	 	InitialLdapContext ldapContext = createNewLdapContext();
		try {
			return searchLdap(query, getFormattedNamesapce("%base"), ldapContext);
		} finally {
			ldapContext.close();
		}
 	}
	
	/**
	 *  Search a User corresponding to loginName
	 * @param loginName
	 * 		User name
	 * @return	
	 * 		User 
	 */	
	public LdapUser searchLoginUser( InitialLdapContext ldapContext, String loginName) throws NamingException {
		try {
			// Define login types
			String login = loginName;
			String userId = login;
			
			// Strips a domain part from the login to get a short id. Example: name@domain keeps
			// name@domain as login and gives userId name; DOMAIN\name gives userId name.
			if ( userId.indexOf('@')!=-1 )  {
				userId = userId.substring(0, userId.indexOf('@')) ;
			}
			if ( userId.indexOf('\\')!=-1) {
				userId = userId.substring(userId.indexOf('\\')+1) ;
			}

			// escapeFilterValue also escapes '*', so a login can only match its own literal value
			// and never acts as a wildcard.
			login = escapeFilterValue(login);
			userId = escapeFilterValue(userId);
			
			String idCondition = "" ;
			if (m_ldapSoftware.equalsIgnoreCase("Active Directory")) {
				// On Active Directory, either the full login as userPrincipalName or the short id
				// as sAMAccountName matches. The other three directories match uid against the
				// short id.
				idCondition = "|(userPrincipalName="+login+")(sAMAccountName="+userId+")" ;
			}
			else if (m_ldapSoftware.equalsIgnoreCase("OpenLdap")) {
				idCondition = "uid="+userId ;
	 		}
			else if (m_ldapSoftware.equalsIgnoreCase("eDirectory")) {
				idCondition = "uid="+userId ;
	 		}
			else if (m_ldapSoftware.equalsIgnoreCase("Sun One Directory")) {
				idCondition = "uid="+userId ;
	 		}
			
			// Ldap Query : the user with this login
			String query = "(&(objectClass="+USER_OBJECT_CLASS+")("+idCondition+"))";
	
			DunesQuery dunesQ = new DunesQuery(new QueryExpressionLdap(query), -1L);
			// Only one match is needed, so the count limit of one stops the walk after the first
			// entry.
			dunesQ.setQueryMaxCount(1L);
	
			// Searches under the user namespace, not the base.
			DunesQueryResult queryResult = searchLdap(dunesQ, getUsersSearchNamespace(),  ldapContext);
			if (queryResult.getElements().size() <= 0) {
				return null;
			}
			// The filter requires the user object class, which createLdapElement maps to LdapUser
			// ahead of every other type.
			return (LdapUser) queryResult.getElements().get(0);
		
		} catch (NamingException e){
			throw e;
		}
	}

	// Escapes the filter syntax characters in a search text, keeping '*' as a wildcard
	private static String escapeSearchText(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder escaped = new StringBuilder();
		for (char c : value.toCharArray()) {
			switch (c) {
				case '\\': escaped.append("\\5c"); break;
				case '(': escaped.append("\\28"); break;
				case ')': escaped.append("\\29"); break;
				case '\0': escaped.append("\\00"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}

	// Escapes the characters that have a special meaning in an LDAP search filter value
	private static String escapeFilterValue(String value) {
		// Escapes like escapeSearchText but also turns '*' into \2a, so the value matches only
		// literally; for example a*b becomes a\2ab.
		StringBuilder escaped = new StringBuilder();
		for (char c : value.toCharArray()) {
			switch (c) {
				case '\\': escaped.append("\\5c"); break;
				case '*': escaped.append("\\2a"); break;
				case '(': escaped.append("\\28"); break;
				case ')': escaped.append("\\29"); break;
				case '\0': escaped.append("\\00"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}

	
    /**
     * The root domain is the element for the entry at the base DN.
     */
    public LdapDomain getRootDomain() throws NamingException {
    	
        if (!isUsingCache()) {
            // no cache, return the object
            if (m_ldapDomain == null) {
                m_ldapDomain = (LdapDomain)findElement(m_base);
            }
            return m_ldapDomain;
        }
        
        // with cache activated
        Cache cache = ldapCacheManager.getCache(LDAP_CACHE_NAME_USERS);
        // With the cache on, the domain is stored under the base string rather than an LdapName
        // key, and it expires like any other entry, after which it is fetched again.
        Element element = cache.get(m_base);

        if (element == null || element.isExpired()) {
            LdapDomain domain = (LdapDomain) findElement(m_base);
            element = new Element(m_base, domain);
            cache.put(element);
        }

        return (LdapDomain) element.getValue();
    }
	
    /**
     *  Finds an user, group, domain or OU
     *  @param ldapContext - The Ldap Context true parameter to perfom the search
     * @param distinguishedName - the distinguishedName identifier of this LdapElement
     * @return ldapElement - the LdapElement requested
     * @throws NamingException thrown from the Ldap Naming
     */
    public LdapElement findLdapElement(InitialLdapContext ldapContext , String distinguishedName) throws NamingException {
		return findElementWithDistinguishedName(ldapContext, distinguishedName);
    }

    /**
	 *  Get a Ldap Element from a distinguished name ( DN )
	 *  @param distinguishedName
     * @throws NamingException 
	 */
    public LdapElement findElement(String distinguishedName) throws NamingException {
    	
		// A cache hit returns without opening a context; on a miss, a fresh context is opened and
		// always closed.
		LdapElement cacheResult = getObjectInCache( new LdapName(distinguishedName));
        if (cacheResult!=null) return cacheResult; 
        
        InitialLdapContext ldapContext = createNewLdapContext();   
         try {
             return findElementWithDistinguishedName(ldapContext, distinguishedName);
         } finally {
             ldapContext.close();
         }
    }

    public LdapUser findUser(String distinguishedName) throws NamingException {
        // If the entry is of another kind, the cast throws ClassCastException.
        return (LdapUser) findElement(distinguishedName);
    }

    public LdapGroup findGroup(String distinguishedName) throws NamingException {
        return (LdapGroup) findElement(distinguishedName);
    }

    /**
     * Empty the element cache
     */
    public void invalidate() throws NamingException {
        // Clears every cached element, including the root domain entry; with the cache off it does
        // nothing.
        if (isUsingCache()) {
            synchronized (this) {
                ldapCacheManager.getCache(LDAP_CACHE_NAME_USERS).removeAll();
            }
        }
    }

    public URI[] getLdapUri() {
        return m_uri;
    }
     
    /**
     * Searching a LDAP Element with his distinguished name
     * @param ldapContext - The Ldap Context true parameter to perfom the search
     * @param distinguishedName - the distinguishedName identifier of this LdapElement
     * @return ldapElement - the LdapElement requested
     * @throws NamingException thrown from the Ldap Naming
     */
    private LdapElement findElementWithDistinguishedName(InitialLdapContext ldapContext, String distinguishedName) throws NamingException {
        long start = 0;
        long end = 0;
    	LdapName ldapName = new LdapName(distinguishedName);

        // Returns the cached element when present; otherwise it reads the entry's attributes and
        // builds the element through findOrCreateElement. Only the attribute read is timed.
        try {            
            // grab the object in cache (if any)
            LdapElement result = getObjectInCache(ldapName);
            if (result != null) {
            	// found in cache, not exhaust LDAP server
            } else {
                Attributes attributes = null;

             	// the object is not in cache, so we need to search it in ldap
            	CallTracer.CallWatcher watcher = collector.markBegin("LdapFactory.getAttributes()");	
                try {
	                attributes = getAttributes(distinguishedName, ldapContext);
                } finally {
                    watcher.end();
                }
                // When no attributes come back, the method returns null.
                if (attributes!=null) {
                    return findOrCreateElement(attributes, new LdapName(distinguishedName), ldapContext);
                    
                }
                // if attribute is null, just exit --> result is null
            }
            return result;
        } catch (NamingException e) {
            throw e;
        }
    }
    
    private Attributes getAttributes(String distinguishedName, InitialLdapContext ldapContext) throws NamingException {
        // Reads either the configured attribute list or all attributes, with the DN made relative
        // to the context's namespace.
        Name searchBase = getNameInCurrentNamespace(distinguishedName, ldapContext);
        Attributes result = null;
        
        if (getUseAttributeFilterInSearch()) {
        	result = ldapContext.getAttributes(searchBase, getLdapSearchAttributes());
        }
        else {
        	result = ldapContext.getAttributes(searchBase);
        }
        
        return result;
    }
    
    
    
    /**
	 *  URL-encode one or two ldap hosts and join them with a space,
	 *  which is the form used as the connection string.
	 *  @result
	 *		String
	 */
    public String encode(String[] configuration_uri) {
    	String result = null ;
    	try {
	    	// Encodes a single host, or the first two hosts joined by one space, which is the form
	    	// the constructor tokenizes.
	    	if (configuration_uri.length==1) {
	    		result = UrlUtil.encode(configuration_uri[0], "UTF-8");
	    	}
	    	else {
	    		result = UrlUtil.encode(configuration_uri[0], "UTF-8")+" "+UrlUtil.encode(configuration_uri[1], "UTF-8");
	    	}
    	}
    	catch(UnsupportedEncodingException e) {
    		Logger.getLogger(LdapFactory.class).debug("The encoding is not supported", e) ;
    	}
    	return result ;
    }
    
    /**
	 *  Split the configured url into one or two ldap hosts, with %20 decoded to spaces
	 *  @result
	 *		String[]
	 */
    public String[] getLdapHosts(String configuration_uri) { 
    	int indexStart = 0 ;
    	int indexEnd = 0 ;
    	
		if ( configuration_uri.indexOf("ldap://") != -1 ) {
			indexStart = configuration_uri.indexOf("ldap://") ;
			indexEnd = configuration_uri.lastIndexOf("ldap://") ;
		}
		else {
			indexStart = configuration_uri.indexOf("ldaps://") ;
			indexEnd = configuration_uri.lastIndexOf("ldaps://");
		}
		
		boolean isSplitable = false ;
		if( indexStart != indexEnd ) {
			isSplitable = true ;
		}
	
		String[] result = null ;
		if (!isSplitable) {
			result = new String[1] ;
			// just the first one...
			result[0] = configuration_uri.replaceAll("%20", " ");
		}
		else {
			result = new String[2] ;
			// ... and the second one...
			result[0] = configuration_uri.substring(0, indexEnd-1).replaceAll("%20"," ") ;
			result[1] = configuration_uri.substring(indexEnd, configuration_uri.length()).replaceAll("%20", " ") ;
		}
		
		return result ;
    }
   
    
    /**
	 *  Get the correct name in the current connected namespace
	 *  @result
	 *		Name object
	 */
	public Name getNameInCurrentNamespace(String dn, InitialLdapContext ldapContext) throws NamingException {
		Name result = null;
        LdapName name = new LdapName(dn);
        LdapName currentNamespace = new LdapName(ldapContext.getNameInNamespace());
        
        // assert tested name is in the current namespace
        int nsCpt = 0, nsNamespaceSize = currentNamespace.size();
        // Each component of the context's namespace must equal, ignoring case, the current first
        // component of the DN, which is then removed. A mismatch, or a DN shorter than the
        // namespace, throws NameNotFoundException. Example: a context rooted at
        // dc=example,dc=local turns cn=a,dc=example,dc=local into cn=a.
        while (nsCpt < nsNamespaceSize) {
        	// need to have object to verify
        	if (name.size()>0) {
	        	if ( !name.get(0).equalsIgnoreCase(currentNamespace.get(nsCpt)) ) {
	        		throw new NameNotFoundException(dn);
	        	}
	        	else {
	        		name.remove(0);
	        	}
        	}
        	else throw new NameNotFoundException(dn);
        	nsCpt++;
        }
		result = name;
		
		return result;
	}
    
    /**
     * Reload a ldapElement from the LDAP server
     * @param ldapElement
     */
    public void reloadElement(LdapElement ldapElement) throws NamingException {
        // Reads fresh attributes in a new context and re-initialises the given element in place,
        // so the cached instance sees them; the element is left unchanged when no attributes come
        // back.
        InitialLdapContext ldapContext = createNewLdapContext();
        try {
	        String name = ldapElement.getDistinguishedName();
	        Attributes attribs = getAttributes(name, ldapContext);
	        if (attribs!=null)
	            ldapElement.init(ldapContext, attribs);
        } catch (NamingException e) {
            throw e;
        } finally{
        	ldapContext.close();
        }
	}

    public Object getAttribute(LdapElement ldapElement, String attributeName, InitialLdapContext ldapContext) throws NamingException {
        // Returns only the first value of a multi-valued attribute, and null when the entry lacks
        // the attribute.
        Attribute attribute = ldapContext.getAttributes(getNameInCurrentNamespace(ldapElement.getDistinguishedName(), ldapContext), new String[] { attributeName }).get(attributeName);
        if (attribute != null) {
            return attribute.get();
        }
        return null;
    }

    /**
     * Replace the attribute value if the attribute exists, add it otherwise
     */
    public void setAttribute(LdapElement ldapElement, String attributeName, Object value, InitialLdapContext ldapContext) throws NamingException {
        // The current attributes are read first to choose between replace and add; either way a
        // single value is written.
        Attribute attribute = ldapContext.getAttributes(getNameInCurrentNamespace(ldapElement.getDistinguishedName(), ldapContext), new String[] { attributeName }).get(attributeName);
        Name name = getNameInCurrentNamespace(ldapElement.getDistinguishedName(), ldapContext);
        if (attribute != null) {
            ModificationItem[] items = new ModificationItem[1];
            items[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(attributeName, value));
            ldapContext.modifyAttributes(name, items);
        } else {
            ModificationItem[] items = new ModificationItem[1];
            items[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute(attributeName, value));
            ldapContext.modifyAttributes(name, items);
        }
    }

    /**
     * Create a group in the group search namespace
     */
    public LdapGroup createWindowsGroup(String groupName, String description) throws NamingException {
        InitialLdapContext ldapContext = createNewLdapContext();
        try {
            // Builds the group DN from the name and the group namespace; for example, admins with
            // no group-search setting becomes CN=admins followed by the base.
            String dn = getFormattedNamesapce("CN=" + Rdn.escapeValue(groupName) + ",%gsearch");
            BasicAttributes attrs = new BasicAttributes();
            BasicAttribute objectClass = new BasicAttribute("objectClass");
            objectClass.add("top");
            objectClass.add("group");
            attrs.put(objectClass);
            attrs.put("distinguishedName", dn);
            attrs.put("cn", groupName);
            attrs.put("description", description);
            attrs.put("sAMAccountName", groupName);
            attrs.put("groupType", "-2147483646");
            // The entry is created relative to the context, then read back in the same context, so
            // the returned group is built from the server's stored attributes, or taken from the
            // cache if that name is already cached.
            ldapContext.createSubcontext(getNameInCurrentNamespace(dn, ldapContext), attrs);
            return (LdapGroup) findLdapElement(ldapContext, dn);
        } catch (NamingException e) {
            throw e;
        } finally {
            ldapContext.close();
        }
    }

    public static ILdapFactory connect(Properties properties) throws NamingException, LdapAuthenticationException {
        // Builds a factory from the properties, with the same construction rules and failures, and
        // returns it.
        return new LdapFactory(properties).connect();
    }

    /**
     * Check that at least one user exists in the user search namespace
     */
    public boolean hasUsers() {
        SearchControls ctrl = new SearchControls();
        // Only presence matters, so a single result and a five-second limit are enough.
        ctrl.setCountLimit(1);
        ctrl.setTimeLimit(5000);
        ctrl.setSearchScope(SearchControls.SUBTREE_SCOPE);
        try {
            InitialLdapContext ldapContext = createNewLdapContext();
            try {
                String filter = "(objectClass=" + USER_OBJECT_CLASS + ")";
                NamingEnumeration result_list = ldapContext.search(
                        getNameInCurrentNamespace(getUsersSearchNamespace(), ldapContext), filter, ctrl);
                try {
                    return result_list != null && result_list.hasMore();
                } finally {
                    result_list.close();
                }
            } catch (Exception e) {
                // Any failure, including a failed bind or a missing namespace, reads as no users.
                return false;
            } finally {
                ldapContext.close();
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Text for the sub code of an LDAP error 49 (invalid credentials)
     */
    public static String getLdap49ErrorCode(String code) {
        // Sub-codes are compared after upper-casing, so 52e and 52E give the same text; unknown
        // codes are echoed back in the message.
        if (code.toUpperCase().equals("525")) {
            return "User not found";
        }
        if (code.toUpperCase().equals("52E")) {
            return "Invalid credentials";
        }
        if (code.toUpperCase().equals("530")) {
            return "Not permitted to logon at this time";
        }
        if (code.toUpperCase().equals("531")) {
            return "Not permitted to logon from this workstation";
        }
        if (code.toUpperCase().equals("532")) {
            return "Password expired";
        }
        if (code.toUpperCase().equals("533")) {
            return "Account disabled";
        }
        if (code.toUpperCase().equals("701")) {
            return "Account expired";
        }
        if (code.toUpperCase().equals("773")) {
            return "User must reset password";
        }
        if (code.toUpperCase().equals("775")) {
            return "Account locked out";
        }
        return "Unknown Error code : " + code;
    }

    public String getLdapSoftware() {
        return m_ldapSoftware;
    }

    private int getPoolSize() {
        // Pool size: the system property first, then the settings, then 20; an unparsable value
        // also gives 20.
        int defaultSize = 20;
        String size = System.getProperty("ch.dunes.ldap.pool.size");
        if (size == null && m_environement != null) {
            size = (String) m_environement.get("ch.dunes.ldap.pool.size");
        }
        if (size != null) {
            log.debug("property 'ch.dunes.ldap.pool.size' found in System with value " + size
                    + "ms , ldap center will use it.");
            try {
                return Integer.parseInt(size);
            } catch (Exception e) {
                return defaultSize;
            }
        }
        return defaultSize;
    }

    public static void main(String[] args) {
        try {
            // The base here contains %20, which exercises the space decoding and re-encoding of
            // getLdapHosts and encode across two hosts.
            String url = "ldap://ldap1.example:389/dc=qa,dc=example%201,dc=intranet ldap://ldap2.example:389/dc=qa,dc=example%201,dc=intranet";
            Properties properties = new Properties();
            properties.setProperty("ch.dunes.ldap.url", url);
            URI[] ldapUri = new LdapFactory(properties).getLdapUri();
            for (int i = 0; i < ldapUri.length; i++) {
                System.out.println("URI[" + i + "]='" + ldapUri[i] + "'");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public InitialLdapContext retainLdapContext() throws NamingException {
        // Hands the caller a new bound context. The caller owns it and must pass it to
        // releaseLdapContext, which only closes it.
        return createNewLdapContext();
    }

    public void releaseLdapContext(InitialLdapContext ldapContext) throws NamingException {
        ldapContext.close();
    }

}
