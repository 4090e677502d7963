package ch.dunes.login.ldap;

import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;

import java.net.URI;

import javax.naming.NamingException;
import javax.naming.ldap.InitialLdapContext;

/**
 * Interface for a LDAP-Factory object.
 * 
 */
public interface ILdapFactory {

    /**
     * Configuration property for URL property.
     */
    public static final String LDAP_URL = "ch.dunes.ldap.url";

    /**
     * Property name for the Name pattern.
     */
    public static final String LDAP_PRINCIPAL_PATTERN_PROPERTY = "ch.dunes.ldap.principal";

    /**
     * Property name for the Password pattern (read storage).
     */
    public static final String LDAP_PASSWORD_PATTERN_PROPERTY = "ch.dunes.ldap.password";

    /**
     * Property name for groups searchbase setting.
     */
    public static final String LDAP_GROUP_SEARCH_PATTERN_PROPERTY = "ch.dunes.ldap.group-search";

    /**
     * Default value for groups searchbase.
     */
    public static final String LDAP_GROUP_SEARCH_PATTERN_DEFAULT = "%base";

    /**
     * Property name for users searchbase setting.
     */
    public static final String LDAP_USER_SEARCH_PATTERN_PROPERTY = "ch.dunes.ldap.user-search";

    /**
     * Default value for user searchbase.
     */
    public static final String LDAP_USER_SEARCH_PATTERN_DEFAULT = "%base";

    /**
     * Cache disabled property name.
     */
    public static final String LDAP_CACHE_DISABLED = "ch.dunes.ldap.cache-disabled";

    /**
     * Property name for the fetch timeout.
     */
    public static final String LDAP_FETCH_TIMEOUT = "ch.dunes.ldap.timeout";

    /**
     * Property name for the deref-link setting.
     */
    public static final String LDAP_DEREF_LINK_IN_SEARCH = "ch.dunes.ldap.deref-link-in-search";

    /**
     * Property name for the filterAttribute setting.
     */
    public static final String LDAP_FILTER_ATTRIBUTE_IN_SEARCH = "ch.dunes.ldap.filter-attribute-in-search";

    /**
     * Property name for the pool-size setting.
     */
    public static final String LDAP_POOL_SIZE = "ch.dunes.ldap.pool.size";

    /**
     * Ldap software identifier.
     */
    public static final String LDAP_LDAP_SOFTWARE = "ch.dunes.ldap.ldap-software";

    /**
     * JAVA SDK Property for the autentification.
     */
    public static final String LDAP_SECURITY_AUTHENTICATION = "java.naming.security.authentication";

    /**
     * JAVA SDK Property for the referral setting.
     */
    public static final String LDAP_REFERRAL = "java.naming.referral";

    /**
     * Returns the LDAP host URIs
     * 
     * @return LDAP host URIs
     */
    URI[] getLdapUri();

    /**
     * Returns a formatted version of a namespace-row-id.
     * 
     * @param namespaceRowId
     *            namespace-row-id
     * @return formatted version (display name)
     */
    String getFormattedNamesapce(String namespaceRowId);

    /**
     * Reloads a LDAP element's attributes.
     * 
     * @param element
     *            element to reload
     * @throws NamingException
     *             connection or server error
     */
    void reloadElement(LdapElement element) throws NamingException;

    /**
     * Runs a query against the LDAP.
     * 
     * @param query
     *            the query
     * @return Dunes-query-result-list
     * @throws NamingException
     *             connection or server error
     */
    DunesQueryResult searchElements(DunesQuery query) throws NamingException;

    /**
     * Creates a ldap-data-object from a dn-row. Uses the given InitialLdapContext to
     * fetch data from the server.
     * 
     * @param ctx
     *            ldap-server connection
     * @param dn
     *            dn pointer in the ldap server
     * @return the created ldap object
     * @throws NamingException
     *             connection or serve error
     */
    LdapElement findLdapElement(InitialLdapContext ctx, String dn) throws NamingException;

    /**
     * Finds an element in the LDAP.
     * 
     * @param cn
     *            object's common name
     * @return the found object or null if not found
     * @throws NamingException
     *             connection or server error
     */
    LdapElement findElement(String cn) throws NamingException;

    /**
     * Finds a user in the LDAP.
     * 
     * @param cn
     *            user's common name
     * @return the found user or null if user not found
     * @throws NamingException
     *             connection or server error
     */
    LdapUser findUser(String cn) throws NamingException;

    /**
     * Finds a group in the LDAP.
     * 
     * @param cn
     *            groups common name
     * @return the found group or null if group not found
     * @throws NamingException
     *             connection or server error
     */
    LdapGroup findGroup(String cn) throws NamingException;

    /**
     * Tries to login a user with his password.
     * 
     * @param cn
     *            user name
     * @param password
     *            user password
     * @return logged in user element
     * @throws NamingException
     *             connection or server error
     * @throws LdapAuthenticationException
     *             failed login
     */
    LdapUser loginUser(String cn, char[] password) throws NamingException,
            LdapAuthenticationException;

    /**
     * Connect to the Factory.
     * 
     * @return connected factory
     * @throws NamingException
     *             connection or server error.
     * @throws LdapAuthenticationException
     *             auth errror
     */
    ILdapFactory connect() throws NamingException, LdapAuthenticationException;

    /**
     * Disconnect from the factory.
     * 
     * @throws NamingException
     *             ldap error
     */
    void disconnect() throws NamingException;

    /**
     * Returns the root domain of the directory.
     * 
     * @return base domain
     * @throws NamingException
     *             connection or server error
     */
    LdapDomain getRootDomain() throws NamingException;

    /**
     * Fetch an attribute of the given LDAP Element.
     * 
     * @param element
     *            to fetch attribute of
     * @param attribute
     *            to fetch
     * @param ctx
     *            connection to server
     * @return attribute value
     * @throws NamingException
     *             error
     */
    Object getAttribute(LdapElement element, String attribute, InitialLdapContext ctx)
            throws NamingException;

    /**
     * Sets attribute of the given LDAP Element.
     * 
     * @param element
     *            to set attribute on
     * @param attribute
     *            to set
     * @param value
     *            attribute value
     * @param ctx
     *            connection to server
     * @throws NamingException
     *             error
     */
    void setAttribute(LdapElement element, String attribute, Object value, InitialLdapContext ctx)
            throws NamingException;

    /**
     * Invalidates all internal caches for LDAP.
     * 
     * @throws NamingException
     *             error
     */
    void invalidate() throws NamingException;

    /**
     * Indicates if there are users for this factory instance.
     * 
     * @return indicator, if there are users in the ldap structure.
     */
    boolean hasUsers();

    /**
     * Sets the timeout.
     * 
     * @param milliseconds
     *            number of milliseconds
     */
    void setRequestTimeout(int milliseconds);

    /**
     * Returns the currently used timeout.
     * 
     * @return an integer number of milliseconds.
     */
    int getRequestTimeout();

}
