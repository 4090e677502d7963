/*
 * Runs the database plug-in against a PostgreSQL schema that each test drops, recreates and fills
 * with PostgreSQLInstaller, then reads it through the plug-in inventory with findRelation.
 * installedSchema comes before loadPlugins. loadPlugins writes the plug-in's Database.xml under a
 * temporary server home, loads the plug-ins from src/main/plugins and opens the session s1 that
 * later findRelation calls name. tearDown unloads the factory and clears both system properties,
 * so no test sees another's home folder.
 */
package ch.dunes.plugin.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.scripting.jsmodel.Definitions;
import ch.dunes.util.UserToken;
import ch.dunes.vso.db.DBInstaller;
import ch.dunes.vso.db.PostgreSQLInstaller;
import ch.dunes.vso.sdk.ModulesFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The database plug-in loaded from src/main/plugins/database.dar reads the configuration items of a
 * schema that the PostgreSQL installer created on the PostgreSQL server of this machine (settings
 * vso.test.pg.* or PG*, default localhost:5432, user, password and database vso).
 */
public class DatabasePluginTest {

	/**
	 * The system property vso.test.pg.<name> wins over the environment variable, and defaultValue
	 * applies only when both are null; an empty value counts as set.
	 */
	private static String setting(String name, String env, String defaultValue) {
		String value = System.getProperty("vso.test.pg." + name, System.getenv(env));
		return value != null ? value : defaultValue;
	}

	private static final String USER = setting("user", "PGUSER", "vso");
	private static final String PASSWORD = setting("password", "PGPASSWORD", "vso");
	private static final String BASE_URL = "jdbc:postgresql://" + setting("host", "PGHOST", "localhost") + ":"
			+ setting("port", "PGPORT", "5432") + "/" + setting("database", "PGDATABASE", "vso");

	@TempDir
	Path home;

	private ModulesFactory factory;

	@AfterEach
	public void tearDown() {
		// factory stays null when a test fails before loadPlugins, and unload is then skipped.
		if (factory != null) {
			factory.unload();
		}
		System.clearProperty("jboss.server.home.dir");
		System.clearProperty("jboss.server.temp.dir");
	}

	private static String installedSchema(String schema) throws Exception {
		try (Connection connection = DriverManager.getConnection(BASE_URL, USER, PASSWORD);
				Statement statement = connection.createStatement()) {
			// CASCADE drops whatever tables a previous run left in the schema, so the installer
			// starts on a new empty schema.
			statement.execute("DROP SCHEMA IF EXISTS " + schema + " CASCADE");
			statement.execute("CREATE SCHEMA " + schema);
		}
		// currentSchema makes the installer and the plug-in create and read their tables in this
		// schema.
		String url = BASE_URL + "?currentSchema=" + schema;
		new PostgreSQLInstaller(url, USER, PASSWORD).installDB();
		return url;
	}

	/** Loads the plug-ins with the database plug-in's configuration pointing at url; fetchLimit null keeps the default. */
	private void loadPlugins(String url, String fetchLimit) throws Exception {
		System.setProperty("jboss.server.home.dir", home.toString());
		System.setProperty("jboss.server.temp.dir", home.resolve("tmp").toString());
		Files.createDirectories(home.resolve("conf/plugins"));
		// The URL sits inside an XML element, so & is written as &amp;. The fetch-limit entry is
		// left out when fetchLimit is null.
		Files.writeString(home.resolve("conf/plugins/Database.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\"><properties>"
				+ "<entry key=\"ch.dunes.hibernate.overwrite\">custom</entry>"
				+ "<entry key=\"hibernate.connection.driver_class\">org.postgresql.Driver</entry>"
				+ "<entry key=\"hibernate.connection.url\">" + url.replace("&", "&amp;") + "</entry>"
				+ "<entry key=\"hibernate.connection.username\">" + USER + "</entry>"
				+ "<entry key=\"hibernate.connection.password\">" + PASSWORD + "</entry>"
				+ "<entry key=\"hibernate.dialect\">org.hibernate.dialect.PostgreSQLDialect</entry>"
				+ (fetchLimit != null ? "<entry key=\"ch.dunes.database.fetch-limit\">" + fetchLimit + "</entry>" : "")
				+ "</properties>");

		factory = new ModulesFactory("src/main/plugins", null, null);
		factory.load();
		// Each test keeps the order load, loadMappers, createSDKSession before its findRelation
		// calls.
		Definitions.getSharedDefinition().loadMappers();
		factory.createSDKSession("s1", new UserToken("tester", "secret"));
	}

	@Test
	public void theInventoryListsTheRowsOfAMappedTable() throws Exception {
		String url = installedSchema("dbplugin_test");
		loadPlugins(url, null);

		// The root has exactly one child, the class of the ConfigItem table, typed
		// Database:Class:ConfigItem.
		List classes = factory.findRelation("s1", "Database:DatabaseRoot", null, "CHILDREN", ConvertorContext.REMOTE_CONTEXT);
		assertEquals(1, classes.size());
		FinderResult configItems = (FinderResult) classes.get(0);
		assertEquals("Database:Class:ConfigItem", configItems.getType());

		// the few rows of the table are listed at once: no page of the cursor
		List rows = factory.findRelation("s1", configItems.getType(), configItems.getId(), "CHILDREN", ConvertorContext.REMOTE_CONTEXT);
		// If no row has the id item_db_version, version stays null and the next line fails with a
		// NullPointerException.
		FinderResult version = null;
		for (Object row : rows)
			if ("item_db_version".equals(((FinderResult) row).getId()))
				version = (FinderResult) row;
		assertEquals("Database:ConfigItem", version.getType());
		// The installer wrote item_db_version with the current database version, which the plug-in
		// exposes as itemValue.
		assertEquals(DBInstaller.CURR_DB_VERSION, version.getProperties().getProperty("itemValue"));
		// Under the default fetch limit there are no cursor pages: the Cursor relation gives null.
		assertNull(factory.findRelation("s1", configItems.getType(), configItems.getId(), "Cursor:ConfigItem", ConvertorContext.REMOTE_CONTEXT));
	}

	@Test
	public void moreRowsThanTheFetchLimitAreListedInPages() throws Exception {
		String url = installedSchema("dbplugin_test");
		// Two rows are added to those the installer wrote, including item_db_version, so the table
		// holds more rows than the fetch limit of 2.
		try (Connection connection = DriverManager.getConnection(url, USER, PASSWORD);
				PreparedStatement insert = connection.prepareStatement("INSERT INTO VMO_ConfigItem (id, name) VALUES (?, ?)")) {
			for (String id : new String[] { "item_a", "item_b" }) {
				insert.setString(1, id);
				insert.setString(2, id);
				insert.executeUpdate();
			}
		}
		loadPlugins(url, "2");

		// Past the fetch limit, the class answers the rows relation with null; its rows are
		// reached through cursor pages.
		assertNull(factory.findRelation("s1", "Database:Class:ConfigItem", "ConfigItem", "rows", ConvertorContext.REMOTE_CONTEXT));
		List pages = factory.findRelation("s1", "Database:Class:ConfigItem", "ConfigItem", "Cursor:ConfigItem", ConvertorContext.REMOTE_CONTEXT);
		assertEquals(2, pages.size());
		FinderResult second = (FinderResult) pages.get(1);
		assertEquals("Database:Cursor:ConfigItem", second.getType());
		// The second page, typed Database:Cursor:ConfigItem, gives its rows through the rows
		// relation, one here.
		assertEquals(1, factory.findRelation("s1", second.getType(), second.getId(), "rows", ConvertorContext.REMOTE_CONTEXT).size());
	}
}
