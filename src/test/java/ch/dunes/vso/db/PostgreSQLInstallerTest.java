/*
 * Runs PostgreSQLInstaller against a live server in the installer_test schema, which setUp drops
 * and recreates before every test so each test starts empty. Version state is forced by rewriting
 * the item_db_version row of VMO_ConfigItem. errorCode turns each expected DatabaseException into
 * its code, so the tests can tell the install, update, no-update, cannot-update and cannot-connect
 * cases apart.
 */
package ch.dunes.vso.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The PostgreSQL installer on a real server, in a schema of its own. The server is read from the
 * system properties vso.test.pg.host, .port, .user, .password, .database, else from PGHOST,
 * PGPORT, PGUSER, PGPASSWORD, PGDATABASE, else localhost:5432, user vso, password vso, database
 * vso. Skipped when no server answers there.
 */
public class PostgreSQLInstallerTest {

	static final String SCHEMA = "installer_test";

	/**
	 * The system property wins over the environment variable, which wins over the default; the
	 * first non-null value is used.
	 */
	static String setting(String name, String env, String defaultValue) {
		String value = System.getProperty("vso.test.pg." + name);
		if (value == null) {
			value = System.getenv(env);
		}
		return value != null ? value : defaultValue;
	}

	static final String USER = setting("user", "PGUSER", "vso");
	static final String PASSWORD = setting("password", "PGPASSWORD", "vso");
	static final String BASE_URL = "jdbc:postgresql://" + setting("host", "PGHOST", "localhost") + ":"
			+ setting("port", "PGPORT", "5432") + "/" + setting("database", "PGDATABASE", "vso");

	/** Empties the schema; skips the test when the driver or the server is missing. */
	static String freshSchema(String schema) throws SQLException {
		Connection connection;
		try {
			// A missing driver and a failed connection both lead to assumeTrue(false), so a
			// machine without PostgreSQL skips the test rather than failing it. The return after
			// it is never reached at run time.
			Class.forName("org.postgresql.Driver");
			connection = DriverManager.getConnection(BASE_URL, USER, PASSWORD);
		} catch (Exception e) {
			assumeTrue(false, "No PostgreSQL at " + BASE_URL + ": " + e);
			return null;
		}
		try (Statement statement = connection.createStatement()) {
			// CASCADE removes every object a previous run left in the schema. The schema name is
			// concatenated into the SQL, so it has to be a plain identifier.
			statement.execute("DROP SCHEMA IF EXISTS " + schema + " CASCADE");
			statement.execute("CREATE SCHEMA " + schema);
		} finally {
			connection.close();
		}
		// currentSchema makes the installer's unqualified table names resolve inside the test
		// schema.
		return BASE_URL + "?currentSchema=" + schema;
	}

	private String url;
	private PostgreSQLInstaller installer;

	@BeforeEach
	public void setUp() throws SQLException {
		url = freshSchema(SCHEMA);
		installer = new PostgreSQLInstaller(url, USER, PASSWORD);
	}

	private long errorCode(org.junit.jupiter.api.function.Executable call) {
		return assertThrows(DatabaseException.class, call).getErrorCode();
	}

	@Test
	public void installCreatesTheSchemaAndItsVersionIsRead() throws Exception {
		// An empty schema reports NEEDTOINSTALL. After installDB the check passes and the version
		// read equals CURR_DB_VERSION.
		assertEquals(DatabaseException.ERRORCODE_NEEDTOINSTALL, errorCode(() -> installer.testInstalledDB()));

		installer.installDB();
		installer.testInstalledDB();

		assertEquals(DBInstaller.CURR_DB_VERSION, installer.getOldVersion());
	}

	private void recordVersion(String version) throws SQLException {
		try (Connection connection = DriverManager.getConnection(url, USER, PASSWORD);
				PreparedStatement statement = connection
						.prepareStatement("UPDATE VMO_ConfigItem SET itemValue = ? WHERE id = ?")) {
			statement.setString(1, version);
			statement.setString(2, "item_db_version");
			// Exactly one row must be updated, so the installed schema must already hold the
			// version item.
			assertEquals(1, statement.executeUpdate());
		}
	}

	@Test
	public void mainUpdatesAnOlderSchemaByItsUpdateScripts() throws Exception {
		installer.installDB();
		recordVersion("1.41");
		assertEquals(DatabaseException.ERRORCODE_NEEDTOUPDATE, errorCode(() -> installer.testInstalledDB()));

		PostgreSQLInstaller.main(new String[] { url, USER, PASSWORD });

		installer.testInstalledDB();
		assertEquals(DBInstaller.CURR_DB_VERSION, installer.getOldVersion());
	}

	@Test
	public void versionRulesOfTheCheckAndTheUpdate() throws Exception {
		installer.installDB();
		// Updating a schema that is already at the current version is refused with NONEEDTOUPDATE.
		assertEquals(DatabaseException.ERRORCODE_NONEEDTOUPDATE, errorCode(() -> installer.updateDB()));

		recordVersion("1.40");
		assertEquals(DatabaseException.ERRORCODE_NEEDTOUPDATE, errorCode(() -> installer.testInstalledDB()));
		// No update script from 1.40 ships, so the step is refused and nothing changes.
		assertEquals(DatabaseException.ERRORCODE_CANNOTUPDATETABLES, errorCode(() -> installer.updateDB()));
		assertEquals(DatabaseException.ERRORCODE_NEEDTOUPDATE, errorCode(() -> installer.testInstalledDB()));
	}

	@Test
	public void anUnreachableServerCannotConnect() {
		// Port 1 is expected to refuse connections, which gives CANNOTCONNECT without needing the
		// schema.
		PostgreSQLInstaller nowhere = new PostgreSQLInstaller("jdbc:postgresql://localhost:1/vso", USER, PASSWORD);
		assertEquals(DatabaseException.ERRORCODE_CANNOTCONNECT, errorCode(() -> nowhere.testConnection()));
	}
}
