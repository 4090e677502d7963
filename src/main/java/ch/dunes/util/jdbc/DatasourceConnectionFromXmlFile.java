package ch.dunes.util.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;

/**
 * A DatasourceConnection opened with the driver, URL, user and password of a datasource XML
 * file, with auto-commit switched off.
 */
public class DatasourceConnectionFromXmlFile extends DatasourceConnection {

	private final DatasourceInformation info;

	public DatasourceConnectionFromXmlFile(DatasourceInformation info) {
		this.info = info;
	}

	public Connection connect() throws Exception {
		if (info.getDriver() != null && info.getDriver().length() > 0) {
			Class.forName(info.getDriver());
		}
		Connection connection = DriverManager.getConnection(info.getUrl(), info.getUser(), info.getPassword());
		setAutoCommit(connection.getAutoCommit());
		connection.setAutoCommit(false);
		return connection;
	}
}
