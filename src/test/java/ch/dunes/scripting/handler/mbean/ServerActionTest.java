/*
 * Starts a server harness and gets a VSOFactory session as an administrator through JNDI. It
 * stores a test.math module with two actions, add and divide, each taking number parameters a and
 * b. The tests then call executeServerAction as a client would and check the typed result and the
 * errors reported for a throwing action and an unknown one.
 */
package ch.dunes.scripting.handler.mbean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ch.dunes.model.StringRepresentation;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.model.dunes.ScriptModuleContent;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.ejb.client.sessions.VSOFactory;
import ch.dunes.model.ejb.client.sessions.VSOFactoryHome;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.UserToken;
import host.ServerHarness;

/** An action stored through the factory and run by the server's script launcher, as a client calls it. */
class ServerActionTest {

	private static VSOFactory factory;

	@BeforeAll
	static void startServer() throws Exception {
		Path home = ServerHarness.serverHome();
		ServerHarness.start();
		// The home interface is looked up with the harness's client properties, then narrowed
		// before create, as a remote EJB reference needs.
		Object ref = new InitialContext(ServerHarness.clientProperties()).lookup(VSOFactoryHome.JNDI_NAME);
		factory = ((VSOFactoryHome) PortableRemoteObject.narrow(ref, VSOFactoryHome.class)).create(new UserToken("vcoadmin", "vcoadmin"), false);
		ScriptModuleCategory module = new ScriptModuleCategory(null, null);
		module.setName("test.math");
		// Keeps the category the factory returns, and the actions are then attached to it.
		module = factory.insertScriptModuleCategory(module);
		insertAction(module, "add", "number", "return a + b;");
		insertAction(module, "divide", "number", "if (b == 0) throw 'division by zero'; return a / b;");
	}

	private static void insertAction(ScriptModuleCategory module, String name, String resultType, String script) throws Exception {
		ScriptModule action = new ScriptModule(null, null);
		action.setName(name);
		action.setResultType(resultType);
		action.setScriptModuleCategory(module);
		// Positions 0 and 1 bind a and b, so the arguments passed later are matched by order: the
		// first is a, the second b.
		action.setParameters(new Vector<>(List.of(new ScriptModuleParameter(0, "a", "number"), new ScriptModuleParameter(1, "b", "number"))));
		ScriptModuleContent content = new ScriptModuleContent(null, null);
		content.setScript(script);
		factory.insertNewScriptModule(action, content, null);
	}

	@Test
	void actionScriptRunsWithItsArgumentsAndReturnsItsResult() throws Exception {
		StringRepresentation result = factory.executeServerAction("test.math", "add",
				new StringRepresentation[] { new StringRepresentation("number", "2"), new StringRepresentation("number", "40") }, 10, false);
		assertEquals("number", result.getType());
		// The result comes back as a string with its type, so it is parsed to compare with 42.0.
		assertEquals(42.0, Double.parseDouble(result.getStringValue()));
	}

	/** A script that throws, and an action that does not exist, reach the caller as server errors naming the action. */
	@Test
	void failingOrUnknownActionsAreReported() throws Exception {
		// b is 0, so divide's own check throws its message instead of dividing.
		DunesServerException thrown = assertThrows(DunesServerException.class, () -> factory.executeServerAction("test.math", "divide",
				new StringRepresentation[] { new StringRepresentation("number", "1"), new StringRepresentation("number", "0") }, 10, false));
		assertTrue(thrown.getMessage().contains("division by zero"), thrown.getMessage());
		// modulo was never stored; null arguments suffice because the call must fail on the name.
		DunesServerException missing = assertThrows(DunesServerException.class, () -> factory.executeServerAction("test.math", "modulo", null, 10, false));
		assertTrue(missing.getMessage().contains("modulo"), missing.getMessage());
	}
}
