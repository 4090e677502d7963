package ch.dunes.vso.configuration.web.commons.login;

/**
 * An account of the configuration application, read from its password file: the user name and
 * the MD5 digest of its password.
 */
public class User {

	private String username;
	private String password;

	public User() {
	}

	public User(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
