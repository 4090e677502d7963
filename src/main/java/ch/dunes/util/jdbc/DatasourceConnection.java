package ch.dunes.util.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Holds one JDBC connection, opened on first use by the subclass's connect(), and closed with
 * its auto-commit setting put back by close().
 */
public abstract class DatasourceConnection {

	private Connection connection;
	private boolean autoCommit = true;

	/**
	 * Opens a new connection.
	 */
	public abstract Connection connect() throws Exception;

	/**
	 * The open connection, opened by connect() when there is none or it was closed.
	 */
	public synchronized Connection getConnection() throws Exception {
		if (connection == null || connection.isClosed()) {
			connection = connect();
		}
		return connection;
	}

	/**
	 * The auto-commit setting the connection had when it was opened, put back by close().
	 */
	protected void setAutoCommit(boolean autoCommit) {
		this.autoCommit = autoCommit;
	}

	protected boolean getAutoCommit() {
		return autoCommit;
	}

	/**
	 * Closes the connection if one is open; errors are ignored.
	 */
	public synchronized void close() {
		if (connection != null) {
			try {
				if (!connection.isClosed()) {
					try {
						connection.setAutoCommit(autoCommit);
					} finally {
						connection.close();
					}
				}
			} catch (SQLException e) {
				// closing anyway
			}
			connection = null;
		}
	}
}
