/*
 * Keeps the keystore's bytes as Base64 text in a single database row under a fixed id. Each load
 * and save first probes the table with the select query and creates the table if that probe fails.
 * Each then ends its own transaction with a commit, or with a rollback when a save fails.
 * Existence is checked by doing a full load and testing for a non-null result.
 */
package ch.dunes.crypto.jdbc;

import ch.dunes.crypto.KeyStoreDatasource;
import ch.dunes.crypto.KeyStoreManagerException;
import ch.dunes.util.jdbc.DatasourceConnection;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;

/**
 * Keeps the server keystore in the database, in one row of VMO_Keystore (its bytes as Base64
 * text). The table is created on first use.
 */
public class JdbcKeystore implements KeyStoreDatasource {

	private static final String KEYSTORE_ID = "server";

	private final String createSqlQuery = "CREATE TABLE VMO_Keystore( id VARCHAR(100) PRIMARY KEY, content VARCHAR(1000000) )";
	private final String selectSqlQuery = "SELECT content FROM VMO_Keystore WHERE id = ?";
	private final String insertSqlQuery = "INSERT INTO VMO_Keystore( id, content ) VALUES( ?, ? )";
	private final String updateSqlQuery = "UPDATE VMO_Keystore SET content = ? WHERE id = ?";

	private final DatasourceConnection dsConnection;

	public JdbcKeystore(DatasourceConnection dsConnection) {
		this.dsConnection = dsConnection;
	}

	public synchronized boolean keyStoreExists() throws KeyStoreManagerException {
		return loadKeyStore() != null;
	}

	public synchronized byte[] loadKeyStore() throws KeyStoreManagerException {
		try {
			checkIfTableExists();
			PreparedStatement stat = getConnection().prepareStatement(selectSqlQuery);
			try {
				stat.setString(1, KEYSTORE_ID);
				ResultSet rs = stat.executeQuery();
				String content = rs.next() ? rs.getString(1) : null;
				rs.close();
				// A missing row and a null content column both read as no keystore stored.
				return content == null ? null : Base64.getDecoder().decode(content);
			} finally {
				stat.close();
				// The read's transaction is committed even though nothing changed, so each load
				// ends its own transaction.
				getConnection().commit();
			}
		} catch (SQLException ex) {
			throw new KeyStoreManagerException("Unable to read the keystore from the database", ex);
		}
	}

	public synchronized void saveKeyStore(byte[] data) throws KeyStoreManagerException {
		try {
			checkIfTableExists();
			String content = Base64.getEncoder().encodeToString(data);
			boolean done = false;
			try {
				PreparedStatement stat = getConnection().prepareStatement(updateSqlQuery);
				int res;
				try {
					stat.setString(1, content);
					stat.setString(2, KEYSTORE_ID);
					res = stat.executeUpdate();
				} finally {
					stat.close();
				}
				// Update first and insert only when no row matched, so the first save creates the
				// row and later saves replace its content.
				if (res == 0) {
					stat = getConnection().prepareStatement(insertSqlQuery);
					try {
						stat.setString(1, KEYSTORE_ID);
						stat.setString(2, content);
						stat.executeUpdate();
					} finally {
						stat.close();
					}
				}
				done = true;
			} finally {
				// done is set only after both statements ran, so any exception in between rolls
				// back a partial write before it propagates.
				if (done) {
					getConnection().commit();
				} else {
					getConnection().rollback();
				}
			}
		} catch (SQLException ex) {
			throw new KeyStoreManagerException("Unable to store the keystore in the database", ex);
		}
	}

	private Connection getConnection() throws KeyStoreManagerException {
		try {
			return dsConnection.getConnection();
		} catch (Exception ex) {
			throw new KeyStoreManagerException("Unable to connect to the database", ex);
		}
	}

	private void checkIfTableExists() throws KeyStoreManagerException, SQLException {
		Connection connection = getConnection();
		try {
			PreparedStatement stat = connection.prepareStatement(selectSqlQuery);
			try {
				stat.setString(1, KEYSTORE_ID);
				stat.executeQuery().close();
			} finally {
				stat.close();
			}
		} catch (SQLException ex) {
			// The failed probe's transaction is rolled back before the table is created; a failure
			// of the create itself is not caught here and reaches the caller as an SQLException.
			connection.rollback();
			PreparedStatement stat = connection.prepareStatement(createSqlQuery);
			stat.executeUpdate();
			stat.close();
			connection.commit();
		}
	}
}
