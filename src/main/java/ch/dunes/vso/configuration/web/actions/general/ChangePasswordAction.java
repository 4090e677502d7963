/*
 * Lets the logged-in user change their own password. prepare obtains the UserFactory; if that
 * fails the error is only logged, so execute must check the field for null. The framework supplies
 * the principal proxy, whose remote user name is looked up in the factory to find the current
 * user. execute runs its checks in a fixed order: old password present, factory available, old
 * password accepted, new password and confirmation present and equal. Only then does it change the
 * password through a factory fetched again. Every failed check adds an error message and returns
 * "input".
 */
package ch.dunes.vso.configuration.web.actions.general;

import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.Message;
import ch.dunes.vso.configuration.web.commons.login.User;
import ch.dunes.vso.configuration.web.commons.login.UserFactory;

import org.apache.log4j.Logger;
import org.apache.struts2.interceptor.PrincipalAware;
import org.apache.struts2.interceptor.PrincipalProxy;

/**
 * Action class for the change password form
 */
public class ChangePasswordAction extends BaseAction implements PrincipalAware {

    private static final long serialVersionUID = 5407021194063435729L;

    /**
     * Filled from the submitted form through the public setters before execute runs; a field left
     * out of the request stays null.
     */
    private String oldPassword;
    private String newPassword;
    private String newPasswordConfirmation;

    /**
     * Set by the framework through setPrincipalProxy because the class implements PrincipalAware;
     * getUser reads the authenticated user name from it.
     */
    private PrincipalProxy principal;

    private static Logger log = Logger.getLogger(ChangePasswordAction.class);

    private UserFactory userFactory;

    // -----------------------------------------------------------------------------------
    // Getter / Setter
    // -----------------------------------------------------------------------------------

    /**
     * Gets the authenticated user
     * 
     * @return The authenticated user
     */
    public User getUser() {
        // The name comes from the request's authenticated principal, not from the form, so a user
        // can only act on their own account; the lookup relies on prepare having set userFactory.
        String username = this.principal.getRemoteUser();
        return this.userFactory.find(username);
    }

    // -----------------------------------------------------------------------------------
    // Overridden methods
    // -----------------------------------------------------------------------------------

    /**
     * This method gets the user factory when this action is called.
     */
    @Override
    public void prepare() throws Exception {
        super.prepare();

        try {
            // The exception is logged and not rethrown, which leaves userFactory null; execute
            // turns that into a form error instead of a failure inside prepare.
            this.userFactory = UserFactory.getFactory();
        } catch (Exception e) {
            log.error("Cannot get user file.", e);
        }
    }

    /**
     * Authenticates the current user with the given password
     * 
     * @param password
     *            Its password
     * @return Returns <tt>true</tt> if the credentials are valid
     */
    public boolean authenticate(String password) {
        String username = this.getUser().getUsername();
        // A non-null result from the factory means the name and password were accepted; null means
        // they were rejected.
        return this.userFactory.authenticate(username, password) != null;
    }

    /**
     * This method is the one executed by default when the <code>ChangePasswordAction</code> is called.
     */
    @Override
    public String execute() {
        // Null and empty are treated alike, so a blank form field gives the same "required"
        // message as a missing one.
        if (this.getOldPassword() == null || this.getOldPassword().length() == 0) {
            addMessage(Message.ERROR, getText("general.change.password.old.required"));
            return "input";
        }

        // This must come before authenticate, which dereferences userFactory.
        if (this.userFactory == null) {
            addMessage(Message.ERROR, "Cannot get user file.");
            return "input";
        }

        // Authenticate with the old password
        if (!authenticate(this.getOldPassword())) {
            addMessage(Message.ERROR, getText("general.change.password.old.invalid"));
            return "input";
        }

        if (this.getNewPassword() == null || this.getNewPassword().length() == 0) {
            addMessage(Message.ERROR, getText("general.change.password.new.required"));
            return "input";
        }

        if (this.getNewPasswordConfirmation() == null || this.getNewPasswordConfirmation().length() == 0) {
            addMessage(Message.ERROR, getText("general.change.password.confirmation.required"));
            return "input";
        }

        // Both values are known to be non-empty here; the comparison is exact and case-sensitive,
        // so "Secret1" against "secret1" is rejected.
        if (!this.getNewPassword().equals(this.getNewPasswordConfirmation())) {
            addMessage(Message.ERROR, getText("general.change.password.not.equal"));
            return "input";
        }

        // Assert the user is still is in the factory ...
        User user = this.getUser();

        // ... then update it
        try {
            // The old password is sent again with the new one; any exception from getFactory or
            // changePassword is logged and shown to the user through its localized message, and
            // the form is shown again.
            UserFactory.getFactory().changePassword(user.getUsername(), this.oldPassword, this.newPassword);
            addMessage(Message.NOTICE, getText("general.password.updated.successfully"));
            return "success";
        } catch (Exception e) {
            log.error("Could not get UserFactory: " + e.getMessage(), e);
            addMessage(Message.ERROR, e.getLocalizedMessage());
            return "input";
        }
    }

    public String getOldPassword() {
        return oldPassword;
    }

    public void setOldPassword(String oldPassword) {
        this.oldPassword = oldPassword;
    }

    public String getNewPassword() {
        return newPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

    public String getNewPasswordConfirmation() {
        return newPasswordConfirmation;
    }

    public void setNewPasswordConfirmation(String newPasswordConfirm) {
        this.newPasswordConfirmation = newPasswordConfirm;
    }

    @Override
    public void setPrincipalProxy(PrincipalProxy principalProxy) {
        this.principal = principalProxy;
    }

}
