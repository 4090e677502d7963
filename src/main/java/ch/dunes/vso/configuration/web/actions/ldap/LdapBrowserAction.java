/*
 * Lets the user browse the LDAP directory to pick a value for a lookup base or the admin field.
 * Each request fills a new Config_Ldap from the form. execute decrypts the password and stores the
 * model in the session under "LDAP_CONFIG" for LdapAction to restore. It then either returns
 * "next" at once or searches from a query, which falls back to the current value of the field
 * named by paramNameToSet. Hits are read through getLdapElementList, and warnings or errors go to
 * the page messages along with a fresh validation against the stored LDAP entry.
 */
package ch.dunes.vso.configuration.web.actions.ldap;

import ch.dunes.login.ldap.LdapElement;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.util.EncryptHelper;
import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.Message;
import ch.dunes.vso.configuration.web.commons.ValidationElement;
import ch.dunes.vso.configuration.web.commons.ldap.Config_Ldap;
import ch.dunes.vso.configuration.web.commons.ldap.LdapElementChooser;

import com.opensymphony.xwork2.ModelDriven;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class LdapBrowserAction extends BaseAction implements ModelDriven<Config_Ldap>
{
    private static final long serialVersionUID = 1652294620847105217L;
    private static Logger log = Logger.getLogger(LdapBrowserAction.class);
    private Config_Ldap cl;
    private ConfigurationEntry ce;
    /**
     * Built for each search from the current model fields and the query.
     */
    private LdapElementChooser chooser;
    private DunesQueryResult dunesLdapQueryResult;
    private String query;
    private int objectType;
    /**
     * Typed copy of the search hits, filled on the first getLdapElementList call and reused
     * afterwards.
     */
    private List<LdapElement> resultList;
    private List<ValidationElement> validationErrors = null;
    /**
     * Only the exact string "true" makes execute return "next" without searching.
     */
    private String sub;
    private String chosenValue;

    // name of the field the browsed value is meant for: "ldapUserLookupBase", "ldapGroupLookupBase" or "vSOAdmin"
    private String paramNameToSet;

    public void prepare() throws Exception
    {
        super.prepare();
        this.ce = getLdapConfig();
        // A new model on every request, so all its values come from the submitted form rather than
        // from the session.
        this.cl = new Config_Ldap();
    }

    public String input() throws Exception
    {
        String result = super.input();
        validationErrors = cl.validateConfiguration(ce);
        return result;
    }

    /**
     * Browses the LDAP directory and if no results were found,
     * a warning message is presented (see also {@link #getLdapElementList()})
     * 
     */
    public String execute() throws Exception
    {
        log.debug("Executing LdapBrowserAction");
        cl.updateURL();
        if (cl.getEncPassword() != null && cl.getEncPassword().length() > 0)
        {
            cl.setLdapPassword(EncryptHelper.decrypt(cl.getEncPassword()));
        }
        Map sessionAtts = getSession();
        // Stored before any search or early return, so the "next" path and failed searches also
        // leave the form state for LdapAction.prepare and fromBrowser.
        sessionAtts.put("LDAP_CONFIG", cl);
        if (this.sub != null && sub.equals("true"))
        {
            return "next";
        }
        if (this.query == null)
        {
            // Example: paramNameToSet "ldapGroupLookupBase", no query and a group base of
            // "ou=groups" give query "ou=groups". A blank field or another name leaves query null.
            if (paramNameToSet != null && paramNameToSet.equals("ldapUserLookupBase") && cl.getLdapUserLookupBase() != null && cl.getLdapUserLookupBase().trim().length() > 0)
            {
                query = cl.getLdapUserLookupBase();
            }
            else if (paramNameToSet != null && paramNameToSet.equals("ldapGroupLookupBase") && cl.getLdapGroupLookupBase() != null && cl.getLdapGroupLookupBase().trim().length() > 0)
            {
                query = cl.getLdapGroupLookupBase();
            }
            else if (paramNameToSet != null && paramNameToSet.equals("vSOAdmin") && cl.getVSOAdmin() != null && cl.getVSOAdmin().trim().length() > 0)
            {
                query = cl.getVSOAdmin();
            }
        }
        // If query is still null, no search runs and the page is shown with "success" and no
        // search result.
        if (query != null)
        { 
            chooser = new LdapElementChooser(cl.getLdapSoftware(), cl.getLdapUrl(), cl.getLdapUsername(), cl.getLdapPassword(), cl.getLdapRoot(), query, cl.isDerefBox(), cl.isFilterBox(), cl.getLdapTimeoutInt());
            
            try
            {
                // objectType is handed to the chooser exactly as the request set it.
                dunesLdapQueryResult = chooser.search(objectType);
                // An empty hit list is not an error: a warning naming the query is added and the
                // action still returns "success".
                if (getLdapElementList().size() == 0)
                {
                	// add a message so the GUI can display it
                    ArrayList<String> args = new ArrayList<String>();
                    args.add(query);
                    addMessage(Message.WARNING, getText("ldap.browser.no.match.found", args));
                }
            }
            catch (Exception e)
            {
                // Any failure of the search becomes an error message carrying the exception text,
                // and the page is shown again with "error". The stack trace goes only to the debug
                // log.
                log.warn("Error while browsing LDAP: " + e.getMessage());
                log.debug(e.getMessage(), e);
                ArrayList<String> args = new ArrayList<String>();
                args.add(e.getLocalizedMessage());
                addMessage(Message.ERROR, getText("ldap.browse.error", args));
                validationErrors = cl.validateConfiguration(ce);
                return "error";
            }
        }
        validationErrors = cl.validateConfiguration(ce);
        return "success";
    }

    /**
     * Needs a search to have set dunesLdapQueryResult. Each element is cast to LdapElement once,
     * so an element of another type throws ClassCastException.
     */
    public Collection<LdapElement> getLdapElementList() throws Exception
    {
        if (this.resultList == null)
        {
            List<?> elements = this.dunesLdapQueryResult.getElements();

            this.resultList = new ArrayList<LdapElement>();
            for (Object e : elements)
            {
                this.resultList.add((LdapElement) e);
            }
        }
        return this.resultList;
    }

    public void setQuery(String query)
    {
        this.query = query;
    }

    public String getQuery()
    {
        return query;
    }

    /**
     * @return the name of the parameter we want to set afterwards ("ldapUserLookupBase", "ldapGroupLookupBase" or "vSOAdmin")
     */
    public String getParamNameToSet()
    {
        return paramNameToSet;
    }

    /**
     * @param paramNameToSet the name of the parameter we want to set afterwards ("ldapUserLookupBase", "ldapGroupLookupBase" or "vSOAdmin")
     */
    public void setParamNameToSet(String paramNameToSet)
    {
        this.paramNameToSet = paramNameToSet;
    }

    public int getObjectType()
    {
        return objectType;
    }

    public void setObjectType(int objectType)
    {
        this.objectType = objectType;
    }

    public Config_Ldap getModel()
    {
        return cl;
    }

    public int getGroupType()
    {
        return 1;
    }

    public List<ValidationElement> getValidationErrors()
    {
        return this.validationErrors;
    }

    public void setValidationErrors(List<ValidationElement> validationErrors)
    {
        this.validationErrors = validationErrors;
    }

    public int getValidationErrorsSize()
    {
        return validationErrors.size();
    }

    public String getSub()
    {
        return sub;
    }

    public void setSub(String sub)
    {
        this.sub = sub;
    }

    public String getChosenValue()
    {
        return chosenValue;
    }

    public void setChosenValue(String chosenValue)
    {
        this.chosenValue = chosenValue;
    }
}
