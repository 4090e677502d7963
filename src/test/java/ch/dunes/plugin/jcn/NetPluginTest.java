/*
 * Loads the plug-ins from src/main/plugins, exposes their scripting types in a Rhino scope through
 * defineInScope, and runs scripts that use the mail plug-in's POP3Client. One test first sends a
 * message to a GreenMail SMTP server and reads it back over GreenMail's POP3 server. The other
 * checks that the in operator only finds members the object has. Each test loads the factory and
 * then the mappers before creating the scope.
 */
package ch.dunes.plugin.jcn;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.dunes.scripting.jsmodel.Definitions;
import ch.dunes.vso.sdk.ModulesFactory;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * The mail plug-in loaded from src/main/plugins/mail.dar: a message sent to a local SMTP/POP3 peer
 * (GreenMail) is read by a script through the plug-in's POP3Client.
 */
public class NetPluginTest {

	@TempDir
	Path temp;

	private ModulesFactory factory;

	/**
	 * Port 0 lets each server take a free port; the script reads the POP3 port from
	 * getPop3().getPort().
	 */
	private final GreenMail mail = new GreenMail(new ServerSetup[] { new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
			new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_POP3) });

	@AfterEach
	public void tearDown() {
		if (factory != null) {
			factory.unload();
		}
		mail.stop();
		System.clearProperty("jboss.server.temp.dir");
	}

	@Test
	public void aScriptReadsASentMessageThroughThePluginsPop3Client() throws Exception {
		mail.start();
		// The mailbox logs in as tester with password secret and receives the message sent next.
		mail.setUser("tester@localhost", "tester", "secret");
		GreenMailUtil.sendTextEmail("tester@localhost", "sender@localhost", "Greetings", "Hello", mail.getSmtp().getServerSetup());

		// The plug-ins are unpacked under jboss.server.temp.dir, which points into the test's own
		// folder.
		System.setProperty("jboss.server.temp.dir", temp.toString());
		factory = new ModulesFactory("src/main/plugins", null, null);
		factory.load();
		Definitions.getSharedDefinition().loadMappers();
		// Context.enter binds a Rhino context to this thread, and the finally block exits it even
		// when the script or the assertion fails.
		Context cx = Context.enter();
		try {
			Scriptable scope = cx.initStandardObjects();
			factory.defineInScope(scope);
			// The script returns the message count and first subject joined by a space, or refused
			// when login fails. One message with subject Greetings gives 1 Greetings.
			Object read = cx.evaluateString(scope, "var mail = new POP3Client();"
					+ " mail.connect('127.0.0.1', " + mail.getPop3().getPort() + ");"
					+ " var r = mail.login('tester', 'secret') ? mail.messageCount() + ' ' + mail.listMessages()[0].subject : 'refused';"
					+ " mail.logout(); mail.disconnect(); r", "mail", 1, null);
			assertEquals("1 Greetings", Context.toString(read));
		} finally {
			Context.exit();
		}
	}

	@Test
	public void aScriptSeesOnlyTheMembersAPluginObjectHas() throws Exception {
		System.setProperty("jboss.server.temp.dir", temp.toString());
		factory = new ModulesFactory("src/main/plugins", null, null);
		factory.load();
		Definitions.getSharedDefinition().loadMappers();
		Context cx = Context.enter();
		try {
			Scriptable scope = cx.initStandardObjects();
			factory.defineInScope(scope);
			Object has = cx.evaluateString(scope, "var mail = new POP3Client(); ('connect' in mail) + ' ' + ('noSuchMember' in mail)", "has", 1, null);
			assertEquals("true false", Context.toString(has));
		} finally {
			Context.exit();
		}
	}
}
