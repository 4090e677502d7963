/*
 * Lazily built singleton that holds user names and password digests from a properties file, by
 * default under the directory in system property ch.dunes.install-path. getFactory builds it on
 * first use, and buildFactory can choose another file only before that. authenticate and find read
 * the in-memory Properties, while changePassword updates them and rewrites the whole file. destroy
 * clears the singleton, so the next getFactory reloads from disk.
 */
package ch.dunes.vso.configuration.web.commons.login;

import ch.dunes.util.StringUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class UserFactory {
	private static org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(UserFactory.class);
	private static UserFactory uf;
	private Properties userList;
	private String propertyFileName;
	
	private UserFactory(String propertyFileName) throws Exception {
		this.propertyFileName = propertyFileName;
		create();
	}
	
	private UserFactory() throws Exception{
		this.propertyFileName = System.getProperty("ch.dunes.install-path") + "/configuration/jetty/etc/passwd.properties";
		create();
	}
	
	
	private void create() throws Exception {
		userList = new Properties();
		// reload throws when the file cannot be read, so construction fails, uf stays null, and a
		// later getFactory call tries again.
		reload();
	}
	
	public static synchronized UserFactory getFactory() throws Exception{
		if ( uf == null ) {
			uf = new UserFactory();
		}
		return uf;
	}
	
	public static void buildFactory( String propertyFileName ) throws Exception {
		// Fails if any factory, default or custom, already exists.
		if ( uf != null ) throw new Exception("Factory already initialized");
		if ( uf == null ) {
			uf = new UserFactory(propertyFileName);
		}
	}
	
	/**
	 * Builds the factory first if none exists, then clears it; any exception, such as an
	 * unreadable file, is swallowed.
	 */
	public static void destroyFactory() {
		try {
			getFactory().destroy();
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * The old password must authenticate, otherwise nothing changes and no error is reported.
	 * store replaces the file with every entry plus the comment line. A write failure is only
	 * logged, and the in-memory change remains.
	 */
	public void changePassword( String username, String oldPassword, String newPassword ) {
		User user = authenticate(username,oldPassword);
		if ( user != null ) {
			userList.setProperty(user.getUsername(), StringUtil.toMd5(newPassword));
			try {
				FileOutputStream outStream = new FileOutputStream(this.propertyFileName);
				try {
					userList.store(outStream, "Changed password");
				} finally {
					outStream.close();
				}
			} catch (IOException e1) {
				log.error("Error while modifying password: " + e1 );
			}
		}
	}
	
	/**
	 * Compares the digest of the given password with the stored value. It returns a User with only
	 * the username set, or null for an unknown name or a wrong password.
	 */
	public User authenticate( String username, String password ) {
		String checkPwd = StringUtil.toMd5(password);
		String cryptedPassword = (String) userList.get(username);
		if ( (cryptedPassword != null ) && (cryptedPassword.equals(checkPwd) )) {
			User u = new User();
			u.setUsername(username);
			return u;
		}
		return null;
	}
	
	public User find( String username ) {
		if ( userList.containsKey(username) ) {
			// The returned User carries the stored digest, not a plain password.
			return new User(username,userList.get(username).toString());
		}
		return null;
	}
	
	public void destroy() {
		uf = null;
	}
	
	/**
	 * load adds to the existing Properties, so entries removed from the file stay in memory until
	 * the factory is rebuilt. Any read error is rethrown as FileNotFoundException.
	 */
	public void reload() throws FileNotFoundException {
		InputStream inStream;
		try {
			inStream = new FileInputStream(this.propertyFileName);
			try {
				userList.load(inStream);
			} finally {
				inStream.close();
			}
		} catch (IOException e) {
			String msg = "User account file not found at location: " + this.propertyFileName;
			log.error(msg);
			throw new FileNotFoundException(msg);
		}

	}
}
