/*
 * Hands out JDBC connections from the container DataSource bound at "java:/DunesDS", which is
 * looked up once in the constructor.
 */
package ch.dunes.mbean.util;

import ch.dunes.util.jdbc.DatasourceConnection;

import java.sql.Connection;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class DatasourceConnectionInternal extends DatasourceConnection
{
	private DataSource ds = null;
	
	public DatasourceConnectionInternal() throws NamingException
	{
		InitialContext ctx = new InitialContext();
		ds = (DataSource) ctx.lookup("java:/DunesDS");
	}

	public Connection connect() throws Exception
	{
		Connection connection;		
		try
        {
            connection = ds.getConnection();
            // Passes the connection's original auto-commit setting to the inherited setAutoCommit,
            // then turns auto-commit off so the caller controls commit.
            setAutoCommit(connection.getAutoCommit());
            connection.setAutoCommit(false);
        } 
        catch (Exception ex)
        {
        	throw ex;
        }		
        return connection;
	}
}
