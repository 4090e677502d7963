/*
 * Authenticator that has neither a user name nor a password.
 */
package ch.dunes.rcp;

/**
 * Authenticator vide
 */
public class EmptyAuthenticator extends CmdAuthenticator{

    public static void main(String[] args) {}

    public String getName() {
        return "local";
    }
    
	/**
	 * Constructeur 
	 * 
	 */
	public EmptyAuthenticator() {
		// The cast selects the String overload, which leaves the password null; a bare null would
		// be ambiguous between the two constructors.
		super(null, (String)null);
	}

}
