package ch.dunes.login.ldap;

import java.io.Serializable;

/**
 * Exception for the ldap authorization.
 * 
 */
public class LdapAuthenticationException extends Exception implements Serializable {

    /**
     * Standard constructor.
     */
    public LdapAuthenticationException() {
        super();
    }

    /**
     * @param message
     *            exception message
     */
    public LdapAuthenticationException(String message) {
        super(message);
    }
}
