/*
 * Shows the path a client takes into the server. The harness's JNDI settings become system
 * properties, the VSOFactory home is looked up and narrowed, and create opens a session. A custom
 * property is stored and read back by its id. A second test removes 300 sessions, then holds 150
 * open, and checks that a further login still gets a working session.
 */
package ch.dunes.model.ejb.server.sessions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ch.dunes.model.CustomProperty;
import ch.dunes.model.ejb.client.sessions.VSOFactory;
import ch.dunes.model.ejb.client.sessions.VSOFactoryHome;
import ch.dunes.util.UserToken;
import host.ServerHarness;

/** The client's way in: JNDI settings, the vso/VSOFactory home, a session, one object stored and read back. */
class VSOFactoryBeanTest {

	/**
	 * Only the server is started here, and each test sets up its own JNDI settings and home.
	 */
	@BeforeAll
	static void startServer() throws Exception {
		ServerHarness.start();
	}

	@Test
	void clientLogsInAndStoresACustomProperty() throws Exception {
		for (Map.Entry<Object, Object> setting : ServerHarness.clientProperties().entrySet())
			System.setProperty((String) setting.getKey(), (String) setting.getValue());
		Object ref = new InitialContext().lookup(VSOFactoryHome.JNDI_NAME);
		// The remote reference is narrowed to the home interface before use.
		VSOFactoryHome home = (VSOFactoryHome) PortableRemoteObject.narrow(ref, VSOFactoryHome.class);
		VSOFactory factory = home.create(new UserToken("vcoadmin", "vcoadmin"), false);
		// A non-null server object shows the new session answers calls.
		assertNotNull(factory.getServerObject());

		CustomProperty property = new CustomProperty("harness");
		property.setKey("colour");
		property.setContentString("blue");
		// The returned property carries the id the server assigned, which the lookup below uses.
		CustomProperty stored = factory.insertCustomProperty(property);

		CustomProperty fetched = factory.getCustomPropertyForId(stored.getId());
		assertEquals("colour", fetched.getKey());
		assertEquals("blue", fetched.getContentString());
	}

	/** Each session gives its JMS connection back: logins go on after 300 removed sessions and 150 held open. */
	@Test
	void serverKeepsTakingLoginsAfterSessionsEnd() throws Exception {
		for (Map.Entry<Object, Object> setting : ServerHarness.clientProperties().entrySet())
			System.setProperty((String) setting.getKey(), (String) setting.getValue());
		Object ref = new InitialContext().lookup(VSOFactoryHome.JNDI_NAME);
		VSOFactoryHome home = (VSOFactoryHome) PortableRemoteObject.narrow(ref, VSOFactoryHome.class);
		for (int i = 0; i < 300; i++)
			home.create(new UserToken("vcoadmin", "vcoadmin"), false).remove();
		List<VSOFactory> open = new ArrayList<VSOFactory>();
		for (int i = 0; i < 150; i++)
			open.add(home.create(new UserToken("vcoadmin", "vcoadmin"), false));
		// One more session still opens and answers with the others held open.
		assertNotNull(home.create(new UserToken("vcoadmin", "vcoadmin"), false).getServerObject());
		for (VSOFactory factory : open)
			factory.remove();
	}
}
