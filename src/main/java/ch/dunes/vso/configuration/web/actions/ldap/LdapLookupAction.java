/*
 * Saves the LDAP lookup settings by working on the Config_Ldap held by the stored LDAP
 * configuration entry rather than on a session copy. input and execute both finish by validating
 * that model against its entry. execute reports the result of saveState as a notice or error
 * message.
 */
package ch.dunes.vso.configuration.web.actions.ldap;

import ch.dunes.query.QueryExpressionLdap;
import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.Message;
import ch.dunes.vso.configuration.web.commons.ValidationElement;
import ch.dunes.vso.configuration.web.commons.ldap.Config_Ldap;

import com.opensymphony.xwork2.ModelDriven;

import java.util.List;

public class LdapLookupAction extends BaseAction implements ModelDriven<Config_Ldap>
{
    private static final long serialVersionUID = 39881136352446492L;
    private Config_Ldap cl;
    private ConfigurationEntry ce;
    private List<ValidationElement> validationErrors = null;

    public void prepare() throws Exception
    {
        super.prepare();
        this.ce = getLdapConfig();
        // The cast assumes the entry's element is a Config_Ldap.
        this.cl = (Config_Ldap)(ce.getConfigElement());
    }

    public String input() throws Exception
    {
        String result = super.input();
        validationErrors = cl.validateConfiguration(ce);
        return result;
    }

    public String execute() throws Exception
    {
        super.execute();
        // Both branches validate, so the page can list problems whether or not the save succeeded.
        if (cl.saveState())
        {
            addMessage(Message.NOTICE, getText("ldap.save.success"));
            validationErrors = cl.validateConfiguration(ce);
            return "success";
        }
        else
        {
            addMessage(Message.ERROR, getText("ldap.save.error"));
            validationErrors = cl.validateConfiguration(ce);
            return "error";
        }
    }

    public Config_Ldap getModel()
    {
        return cl;
    }

    public int getDomainOrOuType()
    {
        return QueryExpressionLdap.DOMAIN_AND_OU;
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
}
