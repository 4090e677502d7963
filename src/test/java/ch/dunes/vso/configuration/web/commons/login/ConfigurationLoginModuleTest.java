/*
 * Tests the JAAS login of the configuration application against a temporary properties file that
 * maps user vmware to the MD5 digest of secret. UserFactory is shared, so each test destroys it,
 * rebuilds it from that file and destroys it again afterwards. Logins go through a real
 * LoginContext with an in-memory Configuration that names ConfigurationLoginModule as REQUIRED. A
 * callback handler supplies the user name and passes the password in an ObjectCallback.
 */
package ch.dunes.vso.configuration.web.commons.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.dunes.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Properties;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mortbay.jetty.plus.jaas.callback.ObjectCallback;

/**
 * The login of the configuration application: its JAAS module checks the user and password
 * against the MD5 digests of the password file, and a password change is kept in the file.
 */
class ConfigurationLoginModuleTest {

	@TempDir
	Path dir;

	private File passwd;

	@BeforeEach
	void createPasswordFile() throws Exception {
		passwd = dir.resolve("passwd.properties").toFile();
		Properties users = new Properties();
		users.setProperty("vmware", StringUtil.toMd5("secret"));
		FileOutputStream out = new FileOutputStream(passwd);
		users.store(out, null);
		out.close();
		// The factory is destroyed first in case an earlier test left one built on another file.
		UserFactory.destroyFactory();
		UserFactory.buildFactory(passwd.getPath());
	}

	@AfterEach
	void dropFactory() {
		UserFactory.destroyFactory();
	}

	private static void login(String user, String password) throws LoginException {
		Configuration config = new Configuration() {
			public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
				return new AppConfigurationEntry[] { new AppConfigurationEntry(ConfigurationLoginModule.class.getName(),
						AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, new HashMap<String, Object>()) };
			}
		};
		// A NameCallback gets the user and an ObjectCallback gets the password as a plain String;
		// any other callback is left unanswered.
		LoginContext context = new LoginContext("configuration", null, callbacks -> {
			for (Callback c : callbacks) {
				if (c instanceof NameCallback)
					((NameCallback) c).setName(user);
				else if (c instanceof ObjectCallback)
					((ObjectCallback) c).setObject(password);
			}
		}, config);
		context.login();
	}

	@Test
	void theRightPasswordLogsInAndAWrongOneOrAnUnknownUserIsRefused() throws Exception {
		login("vmware", "secret");
		assertThrows(LoginException.class, () -> login("vmware", "wrong"));
		assertThrows(LoginException.class, () -> login("nobody", "secret"));
	}

	@Test
	void aChangedPasswordIsWrittenAndOnlyWithTheOldPassword() throws Exception {
		UserFactory factory = UserFactory.getFactory();
		// A wrong old password leaves the stored one untouched, so secret still authenticates.
		factory.changePassword("vmware", "wrong", "other");
		assertNotNull(factory.authenticate("vmware", "secret"));

		factory.changePassword("vmware", "secret", "other");
		assertNull(factory.authenticate("vmware", "secret"));
		assertEquals("vmware", factory.authenticate("vmware", "other").getUsername());

		// Rebuilding the factory from the file shows that the new password was written to disk,
		// not only held in memory.
		UserFactory.destroyFactory();
		UserFactory.buildFactory(passwd.getPath());
		login("vmware", "other");
	}
}
