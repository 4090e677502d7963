package ch.dunes.vso.db;

/**
 * <p>
 * PostgreSQLInstaller is the class to install a PostgreSQL Database
 * </p>
 * 
 */
public class PostgreSQLInstaller extends GenericDBInstaller
{

	// ===========================================================================
	// Class fields
	// ===========================================================================
	private static final String SQL_POSTGRESQL_SCRIPTS_PATH = "ch/dunes/vso/db/sqlscripts/postgresql";

	// ===========================================================================
	// Constructors
	// ===========================================================================

	/**
	 * PostgreSQLInstaller Constructor
	 */
	public PostgreSQLInstaller(String connectionString, String userName,
			String password)
	{
		// The driver is named as a string, not referenced as a class, so this file compiles
		// without the PostgreSQL driver on the classpath.
		super("org.postgresql.Driver", connectionString, userName, password);
	}

	// ===========================================================================
	// Abstract methods
	// ===========================================================================

	@Override
	protected String getSqlScriptsPath()
	{
		// A class loader resource path with no leading slash. It must hold the create, init and
		// update scripts under the names GenericDBInstaller builds.
		return SQL_POSTGRESQL_SCRIPTS_PATH;
	}

	// ===========================================================================
	// Static methods
	// ===========================================================================

	public static void main(String[] args)
	{
		// Built outside the try because this constructor only stores its arguments and cannot
		// throw.
		// Arguments: connection string, user, password; without them, the former test server.
		PostgreSQLInstaller installer = args.length == 3 ? new PostgreSQLInstaller(args[0], args[1], args[2])
				: new PostgreSQLInstaller("jdbc:postgresql://10.0.1.32:5432/vso", "vso", "vso");
		try
		{
			checkInstallOrUpdate(installer);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
