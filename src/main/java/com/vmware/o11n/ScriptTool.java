package com.vmware.o11n;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.management.MBeanException;

import org.apache.log4j.Logger;

/**
 * Runs the statements of an SQL script file on a database. The settings are properties: driver
 * (JDBC driver class), url (JDBC URL, to which database is appended when given), user,
 * password, script (the file) and log ("true" logs each statement). Statements end with ';';
 * lines starting with "--" are comments. All statements run in one transaction.
 */
public class ScriptTool {

	private final Logger logger = Logger.getLogger(getClass());

	public void execute(Properties properties) throws MBeanException {
		String script = properties.getProperty("script");
		boolean log = Boolean.parseBoolean(properties.getProperty("log", "false"));
		try {
			String driver = properties.getProperty("driver");
			if (driver != null && driver.length() > 0) {
				Class.forName(driver);
			}
			String url = properties.getProperty("url", "") + properties.getProperty("database", "");
			List<String> statements = readStatements(new File(script));
			Connection connection = DriverManager.getConnection(url, properties.getProperty("user"), properties
					.getProperty("password"));
			try {
				connection.setAutoCommit(false);
				Statement statement = connection.createStatement();
				for (String sql : statements) {
					if (log) {
						logger.info("SQL> " + sql);
					}
					statement.execute(sql);
				}
				statement.close();
				connection.commit();
			} catch (SQLException ex) {
				connection.rollback();
				throw ex;
			} finally {
				connection.close();
			}
		} catch (Exception ex) {
			throw new MBeanException(ex, "Unable to execute SQL script '" + script + "': " + ex.getMessage());
		}
	}

	static List<String> readStatements(File script) throws java.io.IOException {
		List<String> statements = new ArrayList<String>();
		StringBuilder current = new StringBuilder();
		for (String line : Files.readAllLines(script.toPath(), StandardCharsets.UTF_8)) {
			String trimmed = line.trim();
			if (trimmed.length() == 0 || trimmed.startsWith("--")) {
				continue;
			}
			current.append(line).append('\n');
			if (trimmed.endsWith(";")) {
				String sql = current.toString().trim();
				statements.add(sql.substring(0, sql.length() - 1).trim());
				current.setLength(0);
			}
		}
		if (current.toString().trim().length() > 0) {
			statements.add(current.toString().trim());
		}
		return statements;
	}
}
