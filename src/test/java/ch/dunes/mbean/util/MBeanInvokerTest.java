/*
 * Uses the JVM's platform MBean server to check how services reach each other. It covers
 * MBeanInvoker error codes, finding registered names by exact name or pattern, server validity
 * read from a checker bean, and system property substitution in attribute strings. Test beans go
 * into the dunes domain, and every name in that domain is unregistered after each test so the
 * shared platform server carries nothing from one test into the next.
 */
package ch.dunes.mbean.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dunes.model.mbean.checker.IServerChecker;
import ch.dunes.scripting.server.util.AuthenticationAttributeHelper;
import ch.dunes.util.UserToken;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * How the services reach each other through the MBean server: the error codes of
 * DunesMBeanException, the lookup of registered services and the server validity they all ask
 * before resuming work.
 */
class MBeanInvokerTest {

	/**
	 * Standard MBean interface: by the JMX naming convention, Echo plus the MBean suffix lets
	 * registerMBean accept an Echo instance directly.
	 */
	public interface EchoMBean {
		String echo(String text);
	}

	public static class Echo implements EchoMBean {
		public String echo(String text) {
			// Empty input throws, giving the bean an operation that can fail inside it.
			if (text.isEmpty()) {
				throw new IllegalArgumentException("empty");
			}
			return "echo " + text;
		}
	}

	/** What the services read of the ServerChecker: its ServerValid attribute. */
	public static class Checker implements IServerChecker {
		/**
		 * Fixed at construction; decides both getServerValid and whether getReason returns a
		 * reason or null.
		 */
		private final boolean valid;

		Checker(boolean valid) {
			this.valid = valid;
		}

		public boolean getServerValid() {
			return valid;
		}

		public String getReason() {
			return valid ? null : "licence refused";
		}

		public void checkServer() {
		}
	}

	/**
	 * The platform server is process-wide, which is why cleanup runs after each test.
	 */
	private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();

	private final ObjectName echoName = objectName("dunes:name=EchoTest");

	/**
	 * Turns the checked exception of the ObjectName constructor into an unchecked one, which the
	 * field initializer above needs.
	 */
	private static ObjectName objectName(String name) {
		try {
			return new ObjectName(name);
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	@AfterEach
	void unregister() throws Exception {
		// Removes every bean in the dunes domain, whichever test registered it.
		for (ObjectName name : server.queryNames(new ObjectName("dunes:*"), null)) {
			server.unregisterMBean(name);
		}
	}

	@Test
	void invocationFailuresCarryTheirCode() throws Exception {
		// A null server is refused at construction.
		assertThrows(DunesMBeanException.class, () -> new MBeanInvoker(null));
		MBeanInvoker invoker = new MBeanInvoker(server);

		DunesMBeanException notRegistered = assertThrows(DunesMBeanException.class, () -> invoker.invokeMBean(
				echoName, "echo", new Object[] { "a" }));
		// The invoker reports a call to an unregistered name with error code 2.
		assertEquals(2L, notRegistered.getErrorCode());

		server.registerMBean(new Echo(), echoName);
		assertEquals("echo a", invoker.invokeMBean(echoName, "echo", new Object[] { "a" }));
		DunesMBeanException noOperation = assertThrows(DunesMBeanException.class, () -> invoker.invokeMBean(
				echoName, "shout", new Object[] { "a" }));
		// An unknown operation on a registered bean gives code 5 and keeps the underlying
		// exception.
		assertEquals(5L, noOperation.getErrorCode());
		assertTrue(noOperation.getOriginalException() != null);
	}

	@Test
	void registeredServicesAreFoundByNameOrPattern() throws Exception {
		// Before registration the lookup returns null rather than throwing.
		assertNull(ObjectNameHelper.findAnyObjectName(server, "dunes:name=PolicyHandler,id=p1"));
		ObjectName handler = new ObjectName("dunes:name=PolicyHandler,id=p1");
		server.registerMBean(new Echo(), handler);
		assertEquals(handler, ObjectNameHelper.findAnyObjectName(server, "dunes:name=PolicyHandler,id=p1"));
		// A pattern ending in a wildcard finds the same handler from the name key alone.
		assertEquals(handler, ObjectNameHelper.findAnyObjectName(server, "dunes:name=PolicyHandler,*"));
	}

	@Test
	void serverIsValidOnlyWhenTheCheckerSaysSo() throws Exception {
		// With no checker registered, isServerValid throws instead of returning false.
		assertThrows(Exception.class, () -> ServerValidityChecker.isServerValid(server));
		ObjectName checker = new ObjectName(ServerValidityChecker.SERVER_CHECKER_NAME);
		// Checker's class name does not follow the MBean naming convention, so StandardMBean
		// exposes it through IServerChecker.
		server.registerMBean(new StandardMBean(new Checker(false), IServerChecker.class), checker);
		assertFalse(ServerValidityChecker.isServerValid(server));
		// The name must be freed before the valid checker can be registered under it.
		server.unregisterMBean(checker);
		server.registerMBean(new StandardMBean(new Checker(true), IServerChecker.class), checker);
		assertTrue(ServerValidityChecker.isServerValid(server));
	}

	@Test
	void attributeValuesReadSystemProperties() {
		System.setProperty("dunes.test.admin", "vcoadmin");
		// Surrounding spaces are trimmed and ${...} is replaced by the system property, so the
		// user name part becomes the value set above.
		UserToken user = AuthenticationAttributeHelper.getUserTokenForAttributeName(" ${dunes.test.admin}:secret ");
		assertEquals("vcoadmin", user.getUserName());
		// An unset property falls back to the default after the colon inside the braces, and text
		// outside the braces is kept.
		assertEquals("root:pwd", MBeanAttributeHelper.parseMBeanAttribute("${dunes.test.unset:root}:pwd"));
	}
}
