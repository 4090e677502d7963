/*
 * Checks a pooled JDBC connection for the JBoss resource adapter by running a trivial query on it.
 * It returns null when the query succeeds and the caught SQLException when it fails.
 */
package ch.dunes.resource.adapter.jdbc;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.jboss.logging.Logger;
import org.jboss.resource.adapter.jdbc.ValidConnectionChecker;

public class SqlServerValidConnectionChecker implements
		ValidConnectionChecker, Serializable {
	private static final long serialVersionUID = 1L;

	private static final Logger log = Logger
			.getLogger(SqlServerValidConnectionChecker.class);

	private static final String QUERY = "SELECT 1";

	@Override
	public SQLException isValidConnection(Connection connection) {
		SQLException sqe = null;

		Statement stmt = null;
		try {
			stmt = connection.createStatement();
			stmt.execute(QUERY);
		} catch (SQLException e) {
			log.warn("warning: connection validation failed for current managed connection.");
			sqe = e;
		} finally {
			try {

				// The statement is still null if createStatement failed. A failure while closing
				// is only logged and does not change the returned result.
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException exc2) {
				log.warn("simple close failed for managed connection", exc2);
			}
		}

		return sqe;
	}

}
