/*
 * JDBC connection for the command-line tools: the connection of the installers' helper, plus the
 * tool's in and out streams and single SQL commands. The connection runs with auto-commit off;
 * close() commits what is still pending before closing, so work that the caller neither committed
 * nor rolled back is kept.
 */
package ch.dunes.tools.util;

import java.io.PrintWriter;
import java.io.Reader;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class JDBCHelper extends ch.dunes.vso.db.util.JDBCHelper
{
	protected Reader		in;
	protected PrintWriter	out;

	public JDBCHelper(Reader in, PrintWriter out)
	{
		this.in		= in;
		this.out	= out;
	}

	/**
	 * Without streams, errors are printed to System.out.
	 */
	public JDBCHelper()
	{
		this(null, new PrintWriter(System.out, true));
	}

	/**
	 * Runs one SQL command on the open connection.
	 * 
	 * @return the number of rows changed
	 */
	public int evalSQLCommand(String sql) throws SQLException
	{
		Statement statement = getConnection().createStatement();
		try
		{
			return statement.executeUpdate(sql);
		}
		finally
		{
			statement.close();
		}
	}

	@Override
	public void close()
	{
		Connection connection = getConnection();
		try
		{
			if (connection != null && !connection.isClosed() && !connection.getAutoCommit())
				connection.commit();
		}
		catch (SQLException e)
		{
			e.printStackTrace(this.out);
		}
		super.close();
	}
}
