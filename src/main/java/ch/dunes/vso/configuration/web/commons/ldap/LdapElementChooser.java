/*
 * Holds the LDAP connection settings given at construction and runs directory lookups with them.
 * Each lookup creates a LocalLdapFactory, which copies the outer settings into a Properties object
 * under ch.dunes.ldap.* keys, connects through LdapFactory, and then searches or resolves
 * elements. The inner factory reads the outer fields only when connect() runs, so search() can
 * normalise uSearch first. connect() must come before any search or lookup on a factory, because
 * it is what fills the factory's _factory field.
 */
package ch.dunes.vso.configuration.web.commons.ldap;

import ch.dunes.login.ldap.ILdapFactory;
import ch.dunes.login.ldap.LdapAuthenticationException;
import ch.dunes.login.ldap.LdapElement;
import ch.dunes.login.ldap.LdapFactory;
import ch.dunes.model.users.IUserManagementFactory;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.query.QueryExpressionLdap;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Properties;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * Utility used to connect to and query an LDAP directory with the
 * given connection settings.
 *
 */
public class LdapElementChooser
{
    private static Logger log = Logger.getLogger(LdapElementChooser.class);
    private String ldapSoftware;
    private String url;
    private String username;
    private String password;
    private String gSearch;
    private String uSearch;
    private boolean filter;
    private boolean deref;
    private int timeout;

    //the maximum number of elements returned by a search
    private static final int MAX_COUNT = 50;


    //-------------------------------------------------------------------------

    public LdapElementChooser( String ldapSoftware,
                            String url, String username, String password,
                            String gSearch, String uSearch,
                            boolean deref, boolean filter, int timeout)
    {
      this.ldapSoftware = ldapSoftware;
      this.url = url;
      this.username = username;
      this.password = password;
      this.gSearch = gSearch;
      this.uSearch = uSearch;
      this.deref = deref;
      this.filter = filter;
      this.timeout = timeout;
    }

    //-------------------------------------------------------------------------

   public DunesQueryResult search(int objectType)
      throws NamingException,
             LdapAuthenticationException,
             RemoteException,
             DunesServerException

   {
        LocalLdapFactory factory = new LocalLdapFactory();
        // A null uSearch becomes "" here. This field is later stored with Properties.setProperty,
        // which throws NullPointerException on a null value, and it is also the prefix of the
        // search pattern.
        if(uSearch == null)
        {
          uSearch = "";
        }
        // The pattern is the user-search text plus a trailing wildcard. For example, "adm" becomes
        // "adm*", and an empty prefix becomes "*", which matches everything up to MAX_COUNT
        // results.
        QueryExpressionLdap expression = new QueryExpressionLdap(objectType, uSearch + "*");
        DunesQuery query =  new DunesQuery(expression, MAX_COUNT);

        // The factory must be connected before the search, since searchLdapElements uses the
        // _factory that connect() assigns.
        factory.connect();

        return factory.searchLdapElements(query);
   }

   public Collection<LdapElement> chooseUserOrGroup()
        throws NamingException, LdapAuthenticationException
   {
       LocalLdapFactory factory = new LocalLdapFactory();
       factory.connect();


       return null;
   }
   //-------------------------------------------------------------------------

   public class LocalLdapFactory implements IUserManagementFactory
   {
        /**
         * Null until connect() runs; both lookup methods call through it.
         */
        ILdapFactory _factory;

        public void connect() throws NamingException, LdapAuthenticationException
        {
            Properties prop = new Properties();
            prop.setProperty("ch.dunes.ldap.ldap-software", LdapElementChooser.this.ldapSoftware);
            prop.setProperty("ch.dunes.ldap.group-search", LdapElementChooser.this.gSearch);
            prop.setProperty("ch.dunes.ldap.user-search", LdapElementChooser.this.uSearch);
            prop.setProperty("ch.dunes.ldap.principal", LdapElementChooser.this.username);
            prop.setProperty("ch.dunes.ldap.password", LdapElementChooser.this.password);
            prop.setProperty("ch.dunes.ldap.url", LdapElementChooser.this.url);
            prop.setProperty("ch.dunes.ldap.deref-link-in-search", Boolean.toString(LdapElementChooser.this.deref));
            prop.setProperty("ch.dunes.ldap.filter-attribute-in-search", Boolean.toString(LdapElementChooser.this.filter));
            // Booleans and the timeout are stored as their string forms, such as "true" or "30",
            // because Properties holds only strings.
            prop.setProperty("ch.dunes.ldap.timeout", Integer.toString(LdapElementChooser.this.timeout));


            // The factory built from these properties is itself connected before it is used.
            this._factory = LdapFactory.connect(prop);
            this._factory.connect();
        }

        public DunesQueryResult searchLdapElements(DunesQuery query)
                throws RemoteException, DunesServerException
        {
            try
            {
               return this._factory.searchElements(query);
            }
            catch (NamingException e)
            {
               // Only the NamingException's message text is carried into the DunesServerException,
               // prefixed with "LDAP ERROR : ".
               throw new DunesServerException("LDAP ERROR : " + e.getMessage());
            }
        }


        public LdapElement getLdapElement(String dn)
            throws RemoteException, DunesServerException
        {
            try
            {
               // Looks up one element by its distinguished name; naming failures are reported the
               // same way as in searchLdapElements.
               return this._factory.findElement(dn);
            }
            catch (NamingException e)
            {
               throw new DunesServerException("LDAP ERROR : " + e.getMessage());
            }
        }


   }//end local class
}
