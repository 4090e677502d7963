/*
 * Tests TablesMaintenanceHandler and the CommandLineTools interactive mode against PostgreSQL.
 * Each test builds a fresh schema with PostgreSQLInstaller and seeds rows through a direct JDBC
 * connection. It runs a maintenance command against the same schema URL, then queries the rows
 * back. connectToNewSchema skips a test when no server can be reached, while the last test uses an
 * unreachable port on purpose to get a false result.
 */
package ch.dunes.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import ch.dunes.vso.db.PostgreSQLInstaller;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Duration;

import org.junit.jupiter.api.Test;

/**
 * The maintenance tool's table commands on a schema that the PostgreSQL installer creates. Same
 * settings as PostgreSQLInstallerTest (vso.test.pg.* system properties, PG* environment, else
 * localhost:5432 vso/vso/vso); skipped when no server answers.
 */
public class TablesMaintenanceHandlerTest {

	/**
	 * Looks up the system property vso.test.pg.<name> first, then the environment variable, then
	 * the default; for example host falls back to PGHOST, then localhost.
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

	/**
	 * Binds each value as a string, in order, to parameters 1 to n, and closes the statement even
	 * on failure.
	 */
	private static void insert(Connection connection, String sql, String... values) throws Exception {
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				statement.setString(i + 1, values[i]);
			}
			statement.executeUpdate();
		}
	}

	/**
	 * Returns the first column of the first row as text, or null for no rows.
	 */
	private static String single(Connection connection, String sql) throws Exception {
		try (Statement statement = connection.createStatement(); ResultSet result = statement.executeQuery(sql)) {
			return result.next() ? result.getString(1) : null;
		}
	}

	/** A connection on a schema that the installer has just created; the test is skipped when no server answers. */
	private static Connection connectToNewSchema(String schema) throws Exception {
		Connection connection;
		try {
			Class.forName("org.postgresql.Driver");
			connection = DriverManager.getConnection(BASE_URL, USER, PASSWORD);
		} catch (Exception e) {
			// assumeTrue(false) aborts the test as skipped, so the return below is never reached.
			assumeTrue(false, "No PostgreSQL at " + BASE_URL + ": " + e);
			return null;
		}
		try (Statement statement = connection.createStatement()) {
			// Dropping and recreating the schema gives each run empty tables, whatever an earlier
			// run left behind.
			statement.execute("DROP SCHEMA IF EXISTS " + schema + " CASCADE");
			statement.execute("CREATE SCHEMA " + schema);
			// The test's own connection then resolves unqualified table names in the new schema.
			statement.execute("SET search_path TO " + schema);
			// currentSchema on the installer's URL makes it create its tables in that schema too.
			new PostgreSQLInstaller(BASE_URL + "?currentSchema=" + schema, USER, PASSWORD).installDB();
		} catch (Exception e) {
			// The connection is closed before rethrowing so that a failed install does not leak
			// it.
			connection.close();
			throw e;
		}
		return connection;
	}

	@Test
	public void cancelPendingWorkflowsAndRemoveTasks() throws Exception {
		Connection connection = connectToNewSchema("tools_test");
		String url = BASE_URL + "?currentSchema=tools_test";
		try {
			String token = "INSERT INTO VMO_WorkflowToken (id, globalState, currentItemState) VALUES (?, ?, ?)";
			// One token still running, at item1, and one completed; each gets one input row below.
			insert(connection, token, "running", "running", "item1");
			insert(connection, token, "done", "completed", "end");
			String input = "INSERT INTO VMO_WorkflowInput (id, workflowTokenId) VALUES (?, ?)";
			insert(connection, input, "in-running", "running");
			insert(connection, input, "in-done", "done");
			insert(connection, "INSERT INTO VMO_Task (id, name) VALUES (?, ?)", "task1", "nightly");

			TablesMaintenanceHandler handler = new TablesMaintenanceHandler("org.postgresql.Driver", url, USER, PASSWORD);
			// The running token's global and item states must become canceled, the completed token
			// must stay as it is, and only the completed token's input may remain.
			assertTrue(handler.cancelPendingWorkflows());
			assertEquals("canceled", single(connection, "SELECT globalState FROM VMO_WorkflowToken WHERE id = 'running'"));
			assertEquals("canceled", single(connection, "SELECT currentItemState FROM VMO_WorkflowToken WHERE id = 'running'"));
			assertEquals("completed", single(connection, "SELECT globalState FROM VMO_WorkflowToken WHERE id = 'done'"));
			assertEquals("in-done", single(connection, "SELECT string_agg(id, ',') FROM VMO_WorkflowInput"));

			assertTrue(handler.removeTasks());
			assertEquals("0", single(connection, "SELECT count(*) FROM VMO_Task"));
		} finally {
			connection.close();
		}
	}

	/** The tool's interactive mode runs each choice typed ahead on its input, then ends at the exit key. */
	@Test
	public void interactiveModeRunsTypedAheadChoicesAndExits() throws Exception {
		Connection connection = connectToNewSchema("tools_menu_test");
		String url = BASE_URL + "?currentSchema=tools_menu_test";
		InputStream stdin = System.in;
		try {
			insert(connection, "INSERT INTO VMO_Task (id, name) VALUES (?, ?)", "task1", "nightly");

			// Typed-ahead input: 3, which must remove the tasks, then 0 to exit; the 30 second
			// limit fails the test if the menu keeps waiting.
			System.setIn(new ByteArrayInputStream("3\n0\n".getBytes("US-ASCII")));
			assertTimeoutPreemptively(Duration.ofSeconds(30), () -> CommandLineTools.main(new String[] {
					"-driver", "org.postgresql.Driver", "-url", url, "-u", USER, "-p", PASSWORD, "-i" }));
			assertEquals("0", single(connection, "SELECT count(*) FROM VMO_Task"));
		} finally {
			// The original System.in is put back even if the run fails.
			System.setIn(stdin);
			connection.close();
		}
	}

	@Test
	public void aCommandWithoutDatabaseReportsFailure() {
		// Nothing listens on port 1, so the command must report false rather than throw.
		TablesMaintenanceHandler handler = new TablesMaintenanceHandler("org.postgresql.Driver",
				"jdbc:postgresql://localhost:1/vso", USER, PASSWORD);
		assertFalse(handler.removeTasks());
	}
}
