/*
 * Holds credentials for a remote operation: a user name, a password kept as a char array, and
 * free-form string properties. One such property is the cipher named by CIPHER_PROP.
 */
package ch.dunes.rcp;

import java.util.Properties;

/**
 * Class pour sotcker les différents information au près de des mots de passe ...
 *
 */
public class CmdAuthenticator {

	private String userName = null;
	/**
	 * getPassword returns this array itself, so a caller that overwrites it also changes what this
	 * object holds.
	 */
	private char[]password = null;
	private Properties props = new Properties();
	
	/**
	 * Cipher of password 
	 */
	public static final String CIPHER_PROP = "Cipher";
	
	
	public String getProperty(String key) {
		return props.getProperty(key);
	}


	public void setProperty(String key, String value) {
		props.setProperty(key, value);
	}


	public Properties getProperties() {
		return props;
	}


	/**
	 * Constructeur
	 * @param userName user name
	 * @param password password 
	 */
	public CmdAuthenticator(String userName, char[] password) {
		super();
		this.userName = userName;
		this.password = password;
	}
	
	/**
	 * Constructeur
	 * @param userName user name
	 * @param password password 
	 */
	public CmdAuthenticator(String userName, String password) {
		super();
		this.userName = userName;
		
		// A null password leaves the field null. Otherwise the characters are copied into a new
		// array of the same length.
		if (password != null) {
			this.password = new char[password.length()];
			password.getChars(0, password.length(), this.password, 0);
		}
	}

	/**
	 * Get the user name
	 * @return user name
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * Get the password
	 * @return password
	 */
	public char[] getPassword() {
		return password;
	}

	/**
	 * String Password
	 * @return password
	 */
	public String getStringPassword() {
		// A missing password gives an empty string, never null.
		if (password == null) return "";
		return new String(password);
	}
	
}
