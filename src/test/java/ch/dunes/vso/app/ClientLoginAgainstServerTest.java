package ch.dunes.vso.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ch.dunes.model.CustomProperty;
import ch.dunes.model.client.VSOFactoryChangeToken;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.client.VSOFactoryClientListener;
import ch.dunes.model.client.VSOFactoryMessage;
import ch.dunes.net.NetworkPort;
import ch.dunes.util.LicenseException;
import ch.dunes.util.UserToken;
import host.ServerHarness;

/**
 * The desktop client's login as VSOLoginDialog._doLogin runs it (host without a port gets
 * NetworkPort's server port, new VSOFactoryClient(true).connect, then getLicensedServerTypes),
 * against the harness server, which stands behind a licence server that refuses.
 */
class ClientLoginAgainstServerTest {

	private static String url;

	@BeforeAll
	static void startServer() throws Exception {
		Path home = ServerHarness.serverHome();
		ServerHarness.start();
		for (Map.Entry<Object, Object> setting : ServerHarness.clientProperties().entrySet())
			System.setProperty((String) setting.getKey(), (String) setting.getValue());
		System.setProperty("ch.dunes.net.jboss-server.port", System.getProperty("vso.server.port", "4201"));
		url = "localhost:" + NetworkPort.getJbossServerPort(); // as the dialog builds it for host "localhost"
	}

	/** Logged in as the demo admin, the client is refused by the licence server: the only right outcome here. */
	@Test
	void demoUserLogsInAndTheLicenceIsRefused() throws Exception {
		VSOFactoryClient factory = new VSOFactoryClient(true);
		factory.connect(url, new UserToken("vcoadmin", "vcoadmin".toCharArray()));
		try {
			assertTrue(factory.isConnected());
			assertTrue(factory.isLoggedUser("vcoadmin"));
			assertNotNull(factory.getServerObject());
			assertThrows(LicenseException.class, factory::getLicensedServerTypes);
		} finally {
			factory.disconnect();
		}
	}

	/** With notifications on, a change another session makes on the server reaches the client over JMS. */
	@Test
	void changeOfAnotherSessionReachesTheClient() throws Exception {
		BlockingQueue<VSOFactoryMessage> received = new LinkedBlockingQueue<VSOFactoryMessage>();
		VSOFactoryClient factory = new VSOFactoryClient(true);
		factory.addPolicyFactoryClientListener(new VSOFactoryClientListener() {
			public void factoryConnectionAvailable(VSOFactoryClient f) {
			}
			public void factoryConnectionLost(VSOFactoryClient f, Exception e) {
			}
			public void factoryError(VSOFactoryClient f, Exception e) {
			}
			public void factoryObjectsChanged(VSOFactoryClient f, VSOFactoryChangeToken token) {
			}
			public void factoryJMSReceived(VSOFactoryClient f, VSOFactoryMessage message) {
				received.add(message);
			}
		});
		factory.connect(url, new UserToken("vcoadmin", "vcoadmin".toCharArray()));
		VSOFactoryClient other = new VSOFactoryClient(true);
		other.setNotificationEnabled(false);
		other.connect(url, new UserToken("vcoadmin", "vcoadmin".toCharArray()));
		try {
			String root = factory.getServerObject().getId();
			CustomProperty property = new CustomProperty("notified");
			property.setKey("k");
			property.setContentString("v");
			other.insertCustomProperty(property);
			VSOFactoryMessage message = received.poll(10, TimeUnit.SECONDS);
			assertNotNull(message, "no notification reached the client");
			assertEquals(root, message.getStringProperty("ownerId"));
		} finally {
			other.disconnect();
			factory.disconnect();
		}
	}

	/** A login whose JMS connection fails leaves the client disconnected, so the user can log in again. */
	@Test
	void loginCanBeRetriedAfterTheJmsConnectionFailed() throws Exception {
		VSOFactoryClient factory = new VSOFactoryClient(true);
		String jmsPort = System.getProperty("vso.jms.port");
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("vso.jms.port", String.valueOf(closed.getLocalPort()));
		}
		try {
			assertThrows(RemoteException.class,
					() -> factory.connect(url, new UserToken("vcoadmin", "vcoadmin".toCharArray())));
		} finally {
			if (jmsPort == null)
				System.clearProperty("vso.jms.port");
			else
				System.setProperty("vso.jms.port", jmsPort);
		}
		assertFalse(factory.isConnected());
		factory.connect(url, new UserToken("vcoadmin", "vcoadmin".toCharArray()));
		try {
			assertTrue(factory.isConnected());
		} finally {
			factory.disconnect();
		}
	}

	@Test
	void wrongPasswordIsRefusedByTheServer() {
		VSOFactoryClient factory = new VSOFactoryClient(true);
		LoginException refused = assertThrows(LoginException.class,
				() -> factory.connect(url, new UserToken("vcoadmin", "wrong".toCharArray())));
		// refused by the server's LDAP login, not by the client's own "[0001]Access not allowed" check
		assertFalse(refused.getMessage().startsWith("[0001]"), refused.getMessage());
		assertFalse(factory.isConnected());
	}
}
