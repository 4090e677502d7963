/*
 * Runs the high key generator bean against an in-memory HSQLDB table, with its configuration
 * supplied through the test naming factory in place of a container. Setup creates the table, binds
 * the table name, both column names and the data source under java:comp/env names, and only then
 * calls ejbCreate. Both tests share one bean and one table. The refusal test compares row counts
 * before and after the call, so it holds whichever test runs first.
 */
package ch.dunes.ejb.util.uuid.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.dunes.ejb.util.TestNamingContextFactory;
import ch.dunes.ejb.util.uuid.Key;
import ch.dunes.ejb.util.uuid.UUIDGenerator;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.ResultSet;

import org.hsqldb.jdbc.JDBCDataSource;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The high key generator behind every entity's UUID: each caller gets the key after the last one
 * stored under its name, and the table keeps the last key handed out.
 */
class UUIDHighKeyGeneratorBeanTest {

	/**
	 * Shared by setup, the tests and countRows; each connection it opens reaches the same named
	 * in-memory database.
	 */
	private static JDBCDataSource dataSource;

	private static UUIDHighKeyGeneratorBean bean;

	@BeforeAll
	static void createBean() throws Exception {
		dataSource = new JDBCDataSource();
		dataSource.setUrl("jdbc:hsqldb:mem:uuidtest");
		dataSource.setUser("SA");
		dataSource.setPassword("");
		// The name column is the primary key, so each caller name has at most one row holding its
		// last key.
		try (Connection connection = dataSource.getConnection()) {
			connection.createStatement().execute(
					"CREATE TABLE VMO_UUIDKey (name VARCHAR(100) PRIMARY KEY, highKey VARCHAR(64))");
		}
		TestNamingContextFactory.bind("java:comp/env/dbTableName", "VMO_UUIDKey");
		TestNamingContextFactory.bind("java:comp/env/dbIdentifierColumnName", "name");
		TestNamingContextFactory.bind("java:comp/env/dbHighKeyColumnName", "highKey");
		TestNamingContextFactory.bind("java:comp/env/jdbc/UUIDHighKeyGeneratorDS", dataSource);
		bean = new UUIDHighKeyGeneratorBean();
		// The bindings above already exist when ejbCreate runs.
		bean.ejbCreate();
	}

	@AfterAll
	static void clearNaming() {
		TestNamingContextFactory.clear();
	}

	@Test
	void eachCallGetsTheNextKeyOfItsName() throws Exception {
		// A fresh zero key is passed each time. A name with no row gets ...01 and its next call
		// gets ...02, while a second name starts its own sequence at ...01.
		Key first = bean.getNextHighKey(new Key(UUIDGenerator.HIGH_KEY_BYTES), "server-a");
		assertEquals("00000000000000000000000000000001", first.toString());
		Key second = bean.getNextHighKey(new Key(UUIDGenerator.HIGH_KEY_BYTES), "server-a");
		assertEquals("00000000000000000000000000000002", second.toString());
		Key other = bean.getNextHighKey(new Key(UUIDGenerator.HIGH_KEY_BYTES), "server-b");
		assertEquals("00000000000000000000000000000001", other.toString());

		// The stored text for server-a equals the last key returned, in the same 32-digit form as
		// Key.toString.
		try (Connection connection = dataSource.getConnection()) {
			ResultSet rs = connection.createStatement().executeQuery(
					"SELECT highKey FROM VMO_UUIDKey WHERE name = 'server-a'");
			rs.next();
			assertEquals(second.toString(), rs.getString(1));
		}
		// One row for each name used: server-a and server-b.
		assertEquals(2, countRows());
	}

	@Test
	void missingKeyIsRefused() throws Exception {
		int rows = countRows();
		// A null key must fail as RemoteException without inserting a row for the new name.
		assertThrows(RemoteException.class, () -> bean.getNextHighKey(null, "server-c"));
		assertEquals(rows, countRows());
	}

	private static int countRows() throws Exception {
		try (Connection connection = dataSource.getConnection()) {
			ResultSet rs = connection.createStatement().executeQuery("SELECT COUNT(*) FROM VMO_UUIDKey");
			rs.next();
			return rs.getInt(1);
		}
	}
}
