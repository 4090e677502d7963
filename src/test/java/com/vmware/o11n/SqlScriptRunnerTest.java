package com.vmware.o11n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import javax.management.MBeanException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SQL scripts the SqlScriptRunner service runs on start and stop.
 */
class SqlScriptRunnerTest {

	@TempDir
	Path dir;

	private SqlScriptRunner runner(String database) {
		SqlScriptRunner runner = new SqlScriptRunner();
		runner.setDriver("org.hsqldb.jdbc.JDBCDriver");
		runner.setUrl("jdbc:hsqldb:mem:");
		runner.setDatabase(database);
		runner.setUsername("SA");
		runner.setPassword("");
		return runner;
	}

	private File script(String name, String text) throws Exception {
		File file = new File(dir.toFile(), name);
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	private int count(String database, String sql) throws Exception {
		try (Connection connection = DriverManager.getConnection("jdbc:hsqldb:mem:" + database, "SA", "")) {
			ResultSet rs = connection.createStatement().executeQuery(sql);
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	void startAndStopRunTheirScripts() throws Exception {
		SqlScriptRunner runner = runner("scripts");
		runner.setStartupScript(script("start.sql", "-- schema\nCREATE TABLE VMO_Test (id VARCHAR(10),\n"
				+ "  name VARCHAR(20));\nINSERT INTO VMO_Test VALUES ('1', 'a;b');\n").getPath());
		runner.setShutdownScript(script("stop.sql", "DELETE FROM VMO_Test;\n").getPath());
		runner.start();
		assertEquals(1, count("scripts", "SELECT COUNT(*) FROM VMO_Test WHERE name = 'a;b'"));
		runner.stop();
		assertEquals(0, count("scripts", "SELECT COUNT(*) FROM VMO_Test"));
	}

	@Test
	void failingScriptIsReportedAndLeavesNothingDone() throws Exception {
		SqlScriptRunner runner = runner("failing");
		runner.setStartupScript(script("setup.sql", "CREATE TABLE VMO_Other (id INT);\n").getPath());
		runner.start();
		runner.setStartupScript(script("bad.sql", "INSERT INTO VMO_Other VALUES (1);\nINSERT INTO VMO_Missing VALUES (2);\n")
				.getPath());
		assertThrows(MBeanException.class, runner::start);
		assertEquals(0, count("failing", "SELECT COUNT(*) FROM VMO_Other"));
	}
}
