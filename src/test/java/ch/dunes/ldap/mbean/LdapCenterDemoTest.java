/*
 * Runs the LDAP center in demo mode and checks login results against the demo directory. The tests
 * cover the demo admin's groups, a script reading a group's users through the scripting model, a
 * common name taken from display-name in a custom demo file, and refusal of a wrong password or an
 * unknown user. The center is started once for all tests and stopped afterwards. The demo system
 * property is set before the center is built and cleared at the end.
 */
package ch.dunes.ldap.mbean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dunes.ldap.demo.DemoLdapFactory;
import ch.dunes.login.ldap.LdapAuthenticationException;
import ch.dunes.login.ldap.LdapGroup;
import ch.dunes.login.ldap.LdapUser;
import ch.dunes.scripting.jsmodel.Definitions;
import ch.dunes.util.UserToken;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

/**
 * The login the session bean asks of the LDAP center, in demo mode (the directory of
 * demo-ldap.xml).
 */
class LdapCenterDemoTest {

	/**
	 * Shared by all tests; created and started in startCenter and stopped in stopCenter.
	 */
	private static LdapCenter center;

	@BeforeAll
	static void startCenter() throws Exception {
		System.setProperty("ch.dunes.ldap.demo", "true");
		center = new LdapCenter();
		File file = File.createTempFile("ldap", ".properties");
		file.deleteOnExit();
		Properties properties = new Properties();
		// The admin group name goes into a temporary properties file that the center is pointed
		// at.
		properties.setProperty("ch.dunes.ldap.vso-admin-group", "vcoadmins");
		try (FileOutputStream out = new FileOutputStream(file)) {
			properties.store(out, null);
		}
		// The path is set before start; the first test then finds the file's value as a system
		// property, so starting the center publishes these properties that way.
		center.setLdapPropertiesPath(file.getPath());
		center.start();
	}

	@AfterAll
	static void stopCenter() {
		center.stop();
		System.clearProperty("ch.dunes.ldap.demo");
	}

	@Test
	void demoUserLogsInWithItsGroups() throws Exception {
		LdapUser user = center.loginUser(new UserToken("vcoadmin", "vcoadmin".toCharArray()));
		assertNotNull(user);
		assertEquals("vcoadmins", System.getProperty("ch.dunes.ldap.vso-admin-group"));
		boolean inAdminGroup = false;
		for (LdapGroup group : user.getGroups()) {
			// Compares each group's common name with the configured admin group; |= keeps the
			// match once it is found.
			inAdminGroup |= "vcoadmins".equals(group.getCommonName());
		}
		assertTrue(inAdminGroup);
		assertNotNull(center.getLdapDomain());
	}

	@Test
	void aScriptReadsTheUsersOfAGroup() throws Exception {
		LdapUser user = center.loginUser(new UserToken("vcoadmin", "vcoadmin".toCharArray()));
		// Takes the user's first group as the admin group, which holds while the demo admin has
		// that group first.
		LdapGroup admins = user.getGroups().iterator().next();
		Context cx = Context.enter();
		try {
			ScriptableObject scope = cx.initStandardObjects();
			// Defines the model in the scope, then wraps the group so the script can read
			// group.users as an array.
			Definitions.defineModelInScope(scope);
			scope.put("group", scope, Definitions.newScriptableObject(scope, admins));
			// The expected 1:vcoadmin means one member, whose common name is the demo admin's.
			Object users = cx.evaluateString(scope, "group.users.length + ':' + group.users[0].commonName", "users", 1, null);
			assertEquals("1:vcoadmin", Context.toString(users));
		} finally {
			Context.exit();
		}
	}

	@Test
	void aDemoUserWhoseDisplayNameDiffersFromItsCnLogsIn() throws Exception {
		File file = File.createTempFile("ldap", ".xml");
		file.deleteOnExit();
		Files.writeString(file.toPath(), "<ldap-demo base=\"dc=vmo,dc=local\">"
				+ "<user cn=\"jdoe\" username=\"jdoe\" password=\"pw\" display-name=\"John Doe\"/></ldap-demo>");
		// The demo factory reads its directory from this system property; the finally block clears
		// it so later tests use the default directory.
		System.setProperty("ch.dunes.ldap.demo-config-path", file.getPath());
		try {
			// The user's cn and display-name differ, and the common name returned comes from
			// display-name.
			assertEquals("John Doe", new DemoLdapFactory().loginUser("jdoe", "pw".toCharArray()).getCommonName());
		} finally {
			System.clearProperty("ch.dunes.ldap.demo-config-path");
		}
	}

	@Test
	void wrongPasswordOrUnknownUserIsRefused() {
		// A known user with a wrong password and an unknown user both give the same exception
		// type.
		assertThrows(LdapAuthenticationException.class, () -> center.loginUser(new UserToken("vcoadmin", "x"
				.toCharArray())));
		assertThrows(LdapAuthenticationException.class, () -> center.loginUser(new UserToken("nobody", "x"
				.toCharArray())));
	}
}
