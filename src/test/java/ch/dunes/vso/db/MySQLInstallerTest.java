/*
 * Runs MySQLInstaller.main twice against a live server. The first run installs the schema on an
 * emptied database. The second runs after the stored version is set back to 1.41, so that it must
 * update. Connection settings come from system properties, with local defaults.
 */
package ch.dunes.vso.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The MySQL installer on a MySQL or MariaDB server at vso.test.mysql.url (default
 * jdbc:mysql://localhost:3306/vso, user and password vso), whose tables it drops first. Skipped when
 * no server answers there; a missing driver fails.
 */
public class MySQLInstallerTest {

	static final String URL = System.getProperty("vso.test.mysql.url", "jdbc:mysql://localhost:3306/vso");
	static final String USER = System.getProperty("vso.test.mysql.user", "vso");
	static final String PASSWORD = System.getProperty("vso.test.mysql.password", "vso");

	@Test
	public void mainCreatesThenUpdatesTheSchema() throws Exception {
		Class.forName("com.mysql.jdbc.Driver");
		Connection connection;
		try {
			// A failed connection becomes a skipped test through assumeTrue(false), while a
			// missing driver class has already failed the test above.
			connection = DriverManager.getConnection(URL, USER, PASSWORD);
		} catch (Exception e) {
			assumeTrue(false, "No MySQL at " + URL + ": " + e);
			return;
		}
		try (Statement statement = connection.createStatement()) {
			List<String> tables = new ArrayList<String>();
			try (ResultSet rs = connection.getMetaData().getTables(connection.getCatalog(), null, "%", null)) {
				while (rs.next()) {
					tables.add(rs.getString("TABLE_NAME"));
				}
			}
			// Foreign key checks are switched off for this session so the tables can be dropped in
			// any order.
			statement.execute("SET FOREIGN_KEY_CHECKS = 0");
			for (String table : tables) {
				statement.execute("DROP TABLE " + table);
			}
		}
		MySQLInstaller installer = new MySQLInstaller(URL, USER, PASSWORD);

		MySQLInstaller.main(new String[] { URL, USER, PASSWORD });
		installer.testInstalledDB();
		try (PreparedStatement statement = connection
				.prepareStatement("UPDATE VMO_ConfigItem SET itemValue = ? WHERE id = ?")) {
			// Setting the recorded version back to 1.41 makes the second main call take the update
			// path; exactly one config row must match.
			statement.setString(1, "1.41");
			statement.setString(2, "item_db_version");
			assertEquals(1, statement.executeUpdate());
		}
		MySQLInstaller.main(new String[] { URL, USER, PASSWORD });

		installer.testInstalledDB();
		assertEquals(DBInstaller.CURR_DB_VERSION, installer.getOldVersion());
		connection.close();
	}
}
