/*
 * Chooses between two SQL Server script folders by asking the server for its version string when
 * an installer is constructed; all other behaviour comes from the shared installer logic.
 * extractVersion pulls the major number out of the @@version text, and a value of 9 or more
 * selects the 2005 folder. Any failure while probing, including an unreachable server, falls back
 * to the older folder. main only prints the parsed numbers for two sample strings.
 */
package ch.dunes.vso.db;

import ch.dunes.vso.db.util.JDBCHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * <p>
 * SQLServerInstaller is the class to install a SQLServer Database
 * </p>
 * 
 */
public class SQLServerInstaller extends GenericDBInstaller
{
	// ===========================================================================
	// Class fields
	// ===========================================================================
	private static final String SQL_SQLSERVER_SCRIPTS_PATH = "ch/dunes/vso/db/sqlscripts/sqlserver";
	private static final String SQL_SQLSERVER2005_SCRIPTS_PATH = "ch/dunes/vso/db/sqlscripts/sqlserver2005";

	private static final String SQL_SELECT_VERSION = "SELECT @@version";
	private static final int SQLSERVER2005_VERSION_NUMBER = 9;

	/**
	 * Set once in the constructor and read by getSqlScriptsPath for every script path.
	 */
	private boolean isVersion2005 = false;

	// ===========================================================================
	// Constructors
	// ===========================================================================

	/**
	 * SQLServerInstaller Constructor
	 */
	public SQLServerInstaller(String connectionString, String userName,
			String password)
	{
		// The base constructor runs first so the connection fields are set before isVersion2005
		// uses them; constructing an installer therefore opens and closes a connection.
		super("net.sourceforge.jtds.jdbc.Driver", connectionString, userName,
				password);

		try
		{
			isVersion2005 = this.isVersion2005();
		}
		catch (Exception ex)
		{
			// A failed probe selects the pre-2005 script folder instead of failing construction.
			isVersion2005 = false;
		}
	}

	// ===========================================================================
	// Abstract methods
	// ===========================================================================
	@Override
	protected String getSqlScriptsPath()
	{
		if (isVersion2005)
		{
			return SQL_SQLSERVER2005_SCRIPTS_PATH;
		}
		else
		{
			return SQL_SQLSERVER_SCRIPTS_PATH;
		}
	}

	// ===========================================================================
	// methods
	// ===========================================================================

	protected boolean isVersion2005() throws DatabaseException
	{
		// Returns false when the query throws or returns no row; only a connection failure or a
		// parse error raises a DatabaseException.
		boolean is2005 = false;
		JDBCHelper jdbcHelper = null;
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet result = null;

		try
		{
			try
			{
				// -------------------------------------------------------------
				// Connect to the database
				// -------------------------------------------------------------
				jdbcHelper = new JDBCHelper();
				jdbcHelper
						.connect(jdbcDriver, connectionString, userName, password);
			}
			catch (Exception ex)
			{
				throw new DatabaseException(
						DatabaseException.ERRORCODE_CANNOTCONNECT,
						"Cannot connect", ex);
			}

			connection = jdbcHelper.getConnection();

			Exception orgEx = null;
			String version = null;

			try
			{
				statement = connection.prepareStatement(SQL_SELECT_VERSION);
				result = statement.executeQuery();

				// If no sql error occured, then go on
				// Now we can get the version
				if (result.next())
				{
					// Read by position, as the query names no column.
					version = result.getString(1);
				}
			}
			catch (Exception ex)
			{
				orgEx = ex;
				version = null;
			}

			// If version is not null, analyze it
			if (version != null)
			{
				int dbVersion = extractVersion(version);

				// A parsed number of 9 or 10 selects the 2005 folder; 8 does not.
				if (dbVersion >= SQLSERVER2005_VERSION_NUMBER)
				{
					is2005 = true;
				}
			}
		}
		catch (DatabaseException ex)
		{
			throw ex;
		}
		catch (Exception ex)
		{
			throw new DatabaseException(
					DatabaseException.ERRORCODE_CANNOTCONNECT,
					"Cannot check sql server database version", ex);
		}
		finally
		{
			if (jdbcHelper != null)
			{
				jdbcHelper.close();
			}
		}

		return is2005;
	}

	// ===========================================================================
	// Static methods
	// ===========================================================================

	/**
	 * Extract the major version number from the text returned by
	 * "SELECT @@version" (the number between the '-' and the '(')
	 */
	private static int extractVersion(String version)
	{
		// Returns 0 for null, which isVersion2005 never passes.
		int versionNumber = 0;

		if (version != null)
		{
			int first = version.indexOf('-');
			int last = version.indexOf('(', first);
			// Skips the '-' and the space after it, and drops the space before '('. For "... 2005
			// - 9.00.3042.00 (Intel X86)..." this leaves "9.00.3042.00", and the part before the
			// first '.' gives 9.
			String fullVersionNumber = version.substring(first + 2, last - 1);
			int majorVersion = fullVersionNumber.indexOf('.');
			versionNumber = Integer.valueOf(fullVersionNumber.substring(0,
					majorVersion));
		}

		return versionNumber;
	}

	public static void main(String[] args)
	{
		try
		{
			// With these samples extractVersion yields 9 and 10; in the second sample the first
			// '-' follows "(CTP)", so the '(' found after it is the one in "(Intel X86)".
			String sql2005 = "Microsoft SQL Server 2005 - 9.00.3042.00 (Intel X86)Feb 9 2007 "
					+ "22:47:07Copyright (c) 1988-2005 Microsoft CorporationExpress Edition with Advanced "
					+ "Services on Windows NT 6.0 (Build 6000: )";

			String sql2008 = "Microsoft SQL Server code name \"Katmai\" (CTP) - "
					+ "10.0.1075.23 (Intel X86)\n"
					+ "Nov 8 2007 14:16:26\n"
					+ "Copyright (c) 1988-2007 Microsoft Corporation\n"
					+ "Express Edition on Windows NT 6.0 <X86> (Build 6000: )";

			System.out.println("SQL 2005 version number : '"
					+ extractVersion(sql2005) + "'");
			System.out.println("SQL 2008 version number : '"
					+ extractVersion(sql2008) + "'");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
