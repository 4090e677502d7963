/*
 * Starts one server for the whole class and opens one administrator factory that every test
 * shares. The server home is a temporary folder holding plug-in settings files and a copy of the
 * plug-in tree. Tests reach plug-in objects in two ways: the client lists them through the
 * factory's finder calls, or a server action uses them. For the second way, a test first stores
 * the action under its own category with insertAction, then runs it by category and name. The
 * server and factory are static and set up once, so each test uses a distinct category name.
 */
package ch.dunes.vso.sdk.mbean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dunes.model.StringRepresentation;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.model.dunes.ScriptModuleContent;
import ch.dunes.model.ejb.client.sessions.VSOFactory;
import ch.dunes.model.ejb.client.sessions.VSOFactoryHome;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.scripting.api.SDKModule;
import ch.dunes.util.UserToken;
import ch.dunes.vso.api.html.ScriptApiHelpPage;
import ch.dunes.vso.api.view.ApiDatasource;
import ch.dunes.vso.app.ScriptModuleApiHelper;
import host.ServerHarness;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Stream;

import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;
import javax.swing.text.Document;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The server's ScriptingSDK loads the plug-ins of its plugins/ folder (the tree's src/main/plugins
 * dars): a client lists the SSH plug-in's objects through the factory's finders, and a server
 * action script uses the mail plug-in's scripting object.
 */
class ScriptingSDKTest {

	/**
	 * Shared by every test and created once in the setup with an administrator token.
	 */
	private static VSOFactory factory;
	/**
	 * Kept so a test can create a second factory for another user, as
	 * aUsersFirstServerActionCallsTheServer does.
	 */
	private static VSOFactoryHome factoryHome;

	@BeforeAll
	static void startServerWithThePlugins() throws Exception {
		// A fresh temporary folder per run is the server home, so nothing from an earlier run is
		// picked up.
		Path home = Files.createTempDirectory("vso-server");
		// createDirectories also makes conf, and conf/plugins must exist before the plug-in
		// settings files are written into it.
		Files.createDirectories(home.resolve("conf/plugins"));
		// The LDAP settings file is created empty, so it exists with no settings in it.
		Files.createFile(home.resolve("conf/ldap.properties"));
		// One SSH connection: the inventory test expects exactly this child under the SSH root,
		// with the host name from this element. The find test looks a file up on the same host and
		// port.
		Files.writeString(home.resolve("conf/plugins/SSH.xml"), "<connections><connection>"
				+ "<host-name>localhost</host-name><port>22</port></connection></connections>");
		// the database plug-in reads the server's own (in-memory) database
		Files.writeString(home.resolve("conf/plugins/Database.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\"><properties>"
				+ "<entry key=\"ch.dunes.hibernate.overwrite\">custom</entry>"
				+ "<entry key=\"hibernate.connection.driver_class\">org.hsqldb.jdbcDriver</entry>"
				+ "<entry key=\"hibernate.connection.url\">jdbc:hsqldb:mem:vsotest;sql.syntax_pgs=true</entry>"
				+ "<entry key=\"hibernate.connection.username\">sa</entry><entry key=\"hibernate.connection.password\"></entry>"
				+ "<entry key=\"hibernate.dialect\">org.hibernate.dialect.HSQLDialect</entry></properties>");
		// The source path is relative to the working directory, so the tests must run from the
		// project root.
		copy(Paths.get("src/main/plugins"), home.resolve("plugins"));
		// Both properties point the server at the temporary home and are set before the server is
		// started.
		System.setProperty("jboss.server.home.dir", home.toString());
		System.setProperty("jboss.server.temp.dir", home.resolve("tmp").toString());
		ServerHarness.start();
		// The factory home is looked up through a client naming context and narrowed, as a remote
		// client would do.
		Object ref = new InitialContext(ServerHarness.clientProperties()).lookup(VSOFactoryHome.JNDI_NAME);
		factoryHome = (VSOFactoryHome) PortableRemoteObject.narrow(ref, VSOFactoryHome.class);
		factory = factoryHome.create(new UserToken("vcoadmin", "vcoadmin"), false);
	}

	/**
	 * Files.walk gives each directory before its contents, so a file's target folder already
	 * exists when the file is copied. Files.copy would fail on an existing target, and the fresh
	 * home has no plugins folder yet.
	 */
	private static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> files = Files.walk(from)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				// Resolving the relative path as a string rather than as a Path avoids a mismatch
				// when the two paths belong to different file system providers.
				Path target = to.resolve(from.relativize(f).toString());
				if (Files.isDirectory(f))
					Files.createDirectories(target);
				else
					Files.copy(f, target);
			}
		}
	}

	/** Stores an action of its own category, as the client's action editor does. */
	private static void insertAction(String categoryName, String name, String resultType, String script) throws Exception {
		// The category returned by insertScriptModuleCategory carries the stored id, and the
		// action below refers to that id.
		ScriptModuleCategory category = new ScriptModuleCategory("_none_");
		category.setName(categoryName);
		category = factory.insertScriptModuleCategory(category);
		ScriptModule action = new ScriptModule("_none_");
		action.setName(name);
		action.setResultType(resultType);
		action.setScriptModuleCategoryId(category.getId());
		ScriptModuleContent content = new ScriptModuleContent("_none_");
		content.setScript(script);
		// The action and its content are inserted in one call, so the server can run the action by
		// category and name right after.
		factory.insertNewScriptModule(action, content, null);
	}

	@Test
	void theInventoryListsThePluginsObjectsThroughTheFactory() throws Exception {
		// The SSH.xml written in the setup has one connection, so exactly one child is expected.
		// Its hostName property comes from that file's host-name element.
		List connections = factory.findRelation("SSH:SshRoot", null, "CHILDREN", ConvertorContext.REMOTE_CONTEXT);
		assertEquals(1, connections.size());
		FinderResult connection = (FinderResult) connections.get(0);
		assertEquals("SSH:SshConnection", connection.getType());
		assertEquals("localhost", connection.getProperties().getProperty("hostName"));
	}

	@Test
	void aServerActionCallsAPluginsScriptingObject() throws Exception {
		// The script creates the mail plug-in's POP3Client and returns its state, and the action's
		// result type is number.
		insertAction("test.plugins", "pop3State", "number", "var client = new POP3Client(); return client.getState();");

		StringRepresentation result = factory.executeServerAction("test.plugins", "pop3State", new StringRepresentation[0], 30, false);
		// The state of the fresh client is expected to be -1. It is read through Number so any
		// numeric class the conversion gives is accepted.
		assertEquals(-1, ((Number) result.fetchObjectValue(factory, ConvertorContext.REMOTE_CONTEXT)).intValue());
	}

	/** A server action's script finds an SSH file by its id, and gets the URI of a database plug-in's object. */
	@Test
	void aServerActionFindsPluginObjectsAndTheirUris() throws Exception {
		// The name of an SSH:File found by its id and the URI of a Database:ConfigItem are joined
		// into one string, so one result checks both lookups.
		insertAction("test.plugin.objects", "find", "string", "return Server.findForType('SSH:File', 'localhost:22//tmp/a.txt').name + ' '"
				+ " + Server.toUri(Server.findForType('Database:ConfigItem', 'item_db_version'));");

		StringRepresentation result = factory.executeServerAction("test.plugin.objects", "find", new StringRepresentation[0], 30, false);
		// The expected URI carries the item's id and the plug-in type name as query values.
		assertEquals("a.txt dunes://service.dunes.ch/CustomSDKObject?id='item_db_version'&dunesName='Database:ConfigItem'",
				result.fetchObjectValue(factory, ConvertorContext.REMOTE_CONTEXT));
	}

	/** A user's first server action calls the Server object: the factory its script uses is made during the client's call. */
	@Test
	void aUsersFirstServerActionCallsTheServer() throws Exception {
		// Prefixing '' makes the count a string, which matches the action's result type string.
		insertAction("test.first", "categories", "string", "return '' + Server.getAllWorkflowCategories().length;");

		// A second factory for another user, whose first server action is the one under test.
		VSOFactory user = factoryHome.create(new UserToken("vcouser", "vcouser"), false);
		StringRepresentation result = user.executeServerAction("test.first", "categories", new StringRepresentation[0], 30, false);
		// The result is converted through the user's own factory, not the administrator's.
		assertEquals("0", result.fetchObjectValue(user, ConvertorContext.REMOTE_CONTEXT));
	}

	/** The scripting API page of a plug-in module, as the client builds it from the factory, gives the module's version. */
	@Test
	void aModulesHelpPageShowsItsVersion() throws Exception {
		// This call must run before the default datasource is read, so that the module list below
		// holds the plug-in modules taken from the factory.
		ScriptModuleApiHelper.defineDefaultSDKModuleInApi(factory);
		// page stays null if no module is named SSH, and assertNotNull then reports it.
		Document page = null;
		for (SDKModule module : ApiDatasource.getDefaultApiDatasource().getAllSKDModules())
			if (module.getName().equals("SSH"))
				page = new ScriptApiHelpPage(module).getDocument();
		assertNotNull(page);
		// The page text is also the failure message, so a failed check shows the whole page.
		assertTrue(page.getText(0, page.getLength()).contains("Version : 1.0.0"), page.getText(0, page.getLength()));
	}
}
