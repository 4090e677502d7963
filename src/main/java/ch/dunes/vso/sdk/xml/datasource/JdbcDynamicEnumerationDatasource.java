/*
 * Reads the entries of an enumeration from a database query and caches them.
 * getEnumerationEntryTable reruns the query through fetch only when no table exists yet or the
 * cached one is older than the refetch timeout; otherwise it returns the same table. The setters
 * and the two attribute methods configure the driver, connection, query, id column and property
 * columns before the first read.
 */
package ch.dunes.vso.sdk.xml.datasource;

import ch.dunes.vso.sdk.xml.dynamic.SDKDynamicEnumerationDatasource;
import ch.dunes.vso.sdk.xml.enumeration.SDKFinderEnumerationEntry;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;

/**
 * The entries of a dynamic enumeration read from a database: the select statement of vso.xml runs
 * on the datasource's connection, one row an entry, keyed by the id column, with the declared
 * entry columns as properties. Rows are read again once the refetch timeout (seconds) has passed.
 */
public class JdbcDynamicEnumerationDatasource implements SDKDynamicEnumerationDatasource {

	private static final Logger log = Logger.getLogger(JdbcDynamicEnumerationDatasource.class);

	private String driverClass;
	private String connectionString;
	private String username;
	private String password;
	private int refetchTimeout;
	private String selectStatement;
	private String idColumn;
	private final Vector<String> entryColumns = new Vector<String>();

	private Hashtable<String, SDKFinderEnumerationEntry> table;
	private long fetchedAt;

	public void setDriverClass(String driverClass) {
		this.driverClass = driverClass;
	}

	public void setConnectionString(String connectionString) {
		this.connectionString = connectionString;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setRefetchTimeout(int refetchTimeout) {
		this.refetchTimeout = refetchTimeout;
	}

	public void setSelectStatement(String selectStatement) {
		this.selectStatement = selectStatement == null ? null : selectStatement.trim();
	}

	public void setDatasourceEntry(Attributes attributes) {
		String column = attributes.getValue("name");
		if (column != null) {
			entryColumns.add(column);
		}
	}

	public void setIdInformation(Attributes attributes) {
		idColumn = attributes.getValue("name");
	}

	public synchronized Hashtable getEnumerationEntryTable() {
		// The timeout is in seconds and is multiplied by 1000L so the product is a long, e.g. a
		// timeout of 60 rereads once the table is more than 60000 ms old; with 0, any call after
		// the same millisecond rereads.
		if (table == null || System.currentTimeMillis() - fetchedAt > refetchTimeout * 1000L) {
			try {
				table = fetch();
				// The time is stamped only after a successful fetch, so after a failure the old
				// stamp stays and the next call tries again.
				fetchedAt = System.currentTimeMillis();
			} catch (Exception e) {
				log.error("Unable to read the enumeration entries from '" + connectionString + "' : " + e.getMessage());
				// A failed read keeps the previous table; only when nothing was ever read is an
				// empty table set, so callers never get null.
				if (table == null) {
					table = new Hashtable<String, SDKFinderEnumerationEntry>();
				}
			}
		}
		return table;
	}

	private Hashtable<String, SDKFinderEnumerationEntry> fetch() throws ClassNotFoundException, SQLException {
		if (driverClass != null) {
			// Loading the class lets the driver register with DriverManager; with no driver class
			// this step is skipped.
			Class.forName(driverClass);
		}
		Hashtable<String, SDKFinderEnumerationEntry> result = new Hashtable<String, SDKFinderEnumerationEntry>();
		Connection connection = DriverManager.getConnection(connectionString, username, password);
		try {
			Statement statement = connection.createStatement();
			ResultSet rs = statement.executeQuery(selectStatement);
			while (rs.next()) {
				String id = rs.getString(idColumn);
				// Rows without an id are skipped; with duplicate ids the later row replaces the
				// earlier entry.
				if (id == null) {
					continue;
				}
				SDKFinderEnumerationEntry entry = new SDKFinderEnumerationEntry(null, id);
				for (String column : entryColumns) {
					entry.setProperty(column, rs.getObject(column));
				}
				result.put(id, entry);
			}
			rs.close();
			statement.close();
		} finally {
			// The connection is closed even when the query fails; the exception still reaches
			// getEnumerationEntryTable.
			connection.close();
		}
		return result;
	}
}
