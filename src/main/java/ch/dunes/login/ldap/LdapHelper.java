/*
 * Static helpers that turn URIs and system properties into LDAP base and search namespaces, and
 * build the DunesQuery objects used to search the directory. Namespace expressions use the
 * placeholders %base, %usearch and %gsearch. %base is the path of a mandant URI, and the two
 * search namespaces come from system properties that may themselves contain %base. The query
 * builders produce prefix searches on names and an escaped equality filter for finding the groups
 * that list a member DN.
 */
package ch.dunes.login.ldap;

import ch.dunes.query.DunesQuery;
import ch.dunes.query.QueryExpressionLdap;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.StringTokenizer;

public class LdapHelper
{
    /**
     * Plain holder for the two results of getConnectionInformationForElementUri; ldapUri may be
     * null.
     */
    public static class LdapElementInfo
    {

        public URI ldapUri;
        public String distinguishedName;

        public LdapElementInfo()
        {
        }
    }


    /**
     * Splits an element URI into the full DN, which is the path without its leading slash, and a
     * server URI. The server URI keeps scheme, user info, host and port, and its path holds only
     * components whose type token reads as OU or DC. If that URI cannot be built, the exception is
     * swallowed and ldapUri stays null.
     */
    public static LdapElementInfo getConnectionInformationForElementUri(URI uri)
    {
        String dn = uri.getPath();
        dn = dn.substring(1);
        StringTokenizer st = new StringTokenizer(dn);
        StringBuffer Server_DN_LDAP = new StringBuffer();
        do
        {
            if(!st.hasMoreElements())
                break;
            // The tokenizer's delimiter set is switched on each call, alternating '=' for the type
            // token and ',' for the value token.
            String element = st.nextToken("=,");
            String element_dn = st.nextToken(",").substring(1);
            if(element.equalsIgnoreCase("OU") || element.equalsIgnoreCase("DC"))
            {
                if(Server_DN_LDAP.length() > 0)
                    Server_DN_LDAP.append(",");
                Server_DN_LDAP.append(element + "=" + element_dn);
            }
        } while(true);
        URI ldapUri = null;
        try
        {
            ldapUri = new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(), "/" + Server_DN_LDAP.toString(), null, null);
        }
        catch(URISyntaxException e) { }
        LdapElementInfo eleInfo = new LdapElementInfo();
        eleInfo.ldapUri = ldapUri;
        eleInfo.distinguishedName = dn;
        return eleInfo;
    }

    /**
     * Returns the URI path without its leading slash; a URI with an empty path makes substring
     * throw.
     */
    private static String getBaseNamespace(String mandantUri)
        throws URISyntaxException
    {
        URI uri = new URI(mandantUri);
        String basedn = uri.getPath();
        return basedn.substring(1);
    }

    /**
     * Reads the ch.dunes.ldap.user-search system property, which defaults to %base alone, and
     * expands %base. For example, OU=Users,%base with mandant path /DC=ex,DC=com gives
     * OU=Users,DC=ex,DC=com. The base is used as a replaceAll replacement string, so a '$' or
     * backslash in it is interpreted specially.
     */
    public static String getUsersSearchNamespace(String mandantUri)
        throws URISyntaxException
    {
        String searchNamepsace = System.getProperty("ch.dunes.ldap.user-search");
        if(searchNamepsace == null)
            searchNamepsace = "%base";
        String baseNamespace = getBaseNamespace(mandantUri);
        searchNamepsace = searchNamepsace.replaceAll("%base", baseNamespace);
        return searchNamepsace;
    }

    /**
     * Works like getUsersSearchNamespace but reads ch.dunes.ldap.group-search.
     */
    public static String getGroupsSearchNamespace(String mandantUri)
        throws URISyntaxException
    {
        String searchNamepsace = System.getProperty("ch.dunes.ldap.group-search");
        if(searchNamepsace == null)
            searchNamepsace = "%base";
        String baseNamespace = getBaseNamespace(mandantUri);
        searchNamepsace = searchNamepsace.replaceAll("%base", baseNamespace);
        return searchNamepsace;
    }

    /**
     * %base is replaced first. The search namespaces are substituted already expanded, so every
     * placeholder resolves in one pass.
     */
    public static String getFormattedNamesapce(String mandantUri, String namespaceExpr)
        throws URISyntaxException
    {
        String searchNamepsace = namespaceExpr.replaceAll("%base", getBaseNamespace(mandantUri));
        searchNamepsace = searchNamepsace.replaceAll("%usearch", getUsersSearchNamespace(mandantUri));
        searchNamepsace = searchNamepsace.replaceAll("%gsearch", getGroupsSearchNamespace(mandantUri));
        return searchNamepsace;
    }

    /**
     * A null or empty name searches for everything with *, and any other name becomes the prefix
     * match name*. The name is not escaped, so filter characters in it keep their meaning. Only
     * the numeric first argument differs among these three builders.
     */
    public static DunesQuery createLdapGroupQuery(String name, long offset)
    {
        String q = "*";
        if(name != null && name.length() != 0)
            q = name + "*";
        QueryExpressionLdap qe = new QueryExpressionLdap(QueryExpressionLdap.GROUP, q);
        return new DunesQuery(qe, offset);
    }

    public static DunesQuery createLdapUserQuery(String name, long offset)
    {
        String q = "*";
        if(name != null && name.length() != 0)
            q = name + "*";
        QueryExpressionLdap qe = new QueryExpressionLdap(QueryExpressionLdap.USERWITHOUTCOMPUTER, q);
        return new DunesQuery(qe, offset);
    }

    public static DunesQuery createContainerElementQuery(String name, long offset)
    {
        String q = "*";
        if(name != null && name.length() != 0)
            q = name + "*";
        QueryExpressionLdap qe = new QueryExpressionLdap(QueryExpressionLdap.CONTAINER, q);
        return new DunesQuery(qe, offset);
    }

    /**
     * Unlike the builders above, this one escapes the name; objectClass is inserted as given. For
     * objectClass group and name a(b, the filter is (&(objectClass=group)(name=a\28b*)).
     */
    public static DunesQuery createLdapElementQuery(String objectClass, String name, long offset)
    {
        String q = "*";
        if(name != null && name.length() != 0)
            q = escapeFilterValue(name) + "*";
        String filter = "(&(objectClass=" + objectClass + ")(name=" + q + "))";
        QueryExpressionLdap qe = new QueryExpressionLdap(filter);
        return new DunesQuery(qe, offset);
    }

    /**
     * Builds an equality filter on LdapFactory.GENERIC_MEMBER_TAG against the escaped DN, with no
     * enclosing parentheses; LdapGroup and LdapUser use it to find the groups that list a DN as a
     * member.
     */
    public static DunesQuery findGroupForUser(String userDn)
    {
        String filter = LdapFactory.GENERIC_MEMBER_TAG + "=" + escapeFilterValue(userDn);
        QueryExpressionLdap qe = new QueryExpressionLdap(filter);
        return new DunesQuery(qe);
    }

    /**
     * Replaces backslash, asterisk, parentheses and NUL with a backslash plus two hex digits, in
     * the RFC 4515 form; null stays null. The value is escaped in a single pass, so the
     * backslashes this method emits are never escaped again.
     */
    private static String escapeFilterValue(String value)
    {
        if(value == null)
            return null;
        StringBuffer sb = new StringBuffer(value.length());
        for(int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch(c)
            {
            case '\\':
                sb.append("\\5c");
                break;
            case '*':
                sb.append("\\2a");
                break;
            case '(':
                sb.append("\\28");
                break;
            case ')':
                sb.append("\\29");
                break;
            case '\0':
                sb.append("\\00");
                break;
            default:
                sb.append(c);
                break;
            }
        }
        return sb.toString();
    }
}
