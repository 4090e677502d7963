package ch.dunes.workflow.engine.mbean.helper;

import ch.dunes.model.ar.AccessRightsHelper;
import ch.dunes.model.users.VSOUser;
import ch.dunes.model.util.VSOLoginHelper;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.util.InternalUserToken;
import ch.dunes.util.UserToken;

import org.jboss.logging.Logger;

/** Helper class defining methods for checking access rights on elements.
 */

public class AccessRightsChecker {

    //Logger
    private static final Logger log = Logger.getLogger(AccessRightsChecker.class);

    /**
     * Static method which tells if the user related to the user token can login in the system
     * @param userToken UserToken
     * @return boolean
     */
    public static boolean isUserValid(UserToken userToken) {

        // Defaults to false, so any failure during the LDAP login denies the user instead of
        // throwing to the caller.
        boolean retValue = false; //Default

        // An internal token is accepted before any LDAP call, so only external tokens ever reach
        // the directory.
        try {

            //*******************************************************************
            // Is it a local user ?
            //*******************************************************************
            if (userToken instanceof InternalUserToken) {
                //Local user
                return true;
            }

            //---------------------------------------------------------------
            //LDAP login
            //---------------------------------------------------------------
            VSOLoginHelper loginHelper = new VSOLoginHelper();
            // The returned user is ignored here; the user counts as valid only if loginLdap
            // returns without throwing.
            loginHelper.loginLdap(userToken);
            retValue = true; //If we reach this point, it's all OK!

        } catch (Exception ex) {
            retValue = false;
            // Only the message is logged at warn level; the full stack trace goes to debug.
            log.warn("Error while checking user ('" + ex.getMessage() + "')");
            log.debug("Error while checking user", ex);
        }

        return retValue;
    }

    /**
     * Static method which checks if the workflow can be executed by the user in its token
     * @param wf Workflow
     * @param userToken UserToken
     * @return boolean
     */
    public static boolean hasExecutionRights(Workflow wf, UserToken userToken) {

        boolean retValue = false; //Default

        try {

            //*******************************************************************
            // Is it a local user ?
            //*******************************************************************
            if (userToken instanceof InternalUserToken) {
                //Local user
                return true;
            }

            //---------------------------------------------------------------
            //LDAP login
            //---------------------------------------------------------------

            VSOLoginHelper loginHelper = new VSOLoginHelper();
            // An internal token returns true earlier and never gets a rights lookup. Any other
            // token must log in through LDAP first, and a login failure lands in the catch and
            // denies execution.
            VSOUser vsoUser = loginHelper.loginLdap(userToken);
            // 'x' is the execution right
            retValue = AccessRightsHelper.hasRights(wf, vsoUser, 'x');

        //Error case
        } catch (Exception ex) {
            retValue = false;
            log.warn("Error while checking a workflow rights ('" + ex.getMessage() + "')");
            log.debug("Error while checking a workflow rights", ex);
        }

        return retValue;
    }
}
