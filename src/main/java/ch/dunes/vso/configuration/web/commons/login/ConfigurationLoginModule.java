/*
 * Jetty JAAS login module that looks users up in the shared UserFactory and gives every known user
 * the single role "admin". The stored password is already a digest, so it is wrapped with the
 * "MD5:" prefix rather than passed as plain text.
 */
package ch.dunes.vso.configuration.web.commons.login;

import java.util.Vector;

import javax.security.auth.spi.LoginModule;

import org.mortbay.jetty.plus.jaas.spi.AbstractLoginModule;
import org.mortbay.jetty.plus.jaas.spi.UserInfo;
import org.mortbay.jetty.security.Credential;

public class ConfigurationLoginModule extends AbstractLoginModule implements LoginModule {
	private static org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(ConfigurationLoginModule.class);
	
	public ConfigurationLoginModule() {
		super();
	}
	
	public UserInfo getUserInfo(String username) throws Exception {
		UserFactory userFactory = UserFactory.getFactory();
		User user = userFactory.find(username);
		log.debug("Get User Info");
		if (user != null) {
			Vector<String> roles = new Vector<String>();
			roles.add("admin");
			Credential c = Credential.getCredential("MD5:"+user.getPassword());
			return new UserInfo(user.getUsername(),c, roles);
		}
		// Unknown usernames return null.
		return null;
	}
}
