package ch.dunes.vso.db;

/**
 * <p>
 * DBInstaller is the installer class of the DB layer when you are using DB
 * Objects.
 * </p>
 * 
 * <p>
 * DBInstaller offers you a set of functions to work with the DB layer
 * </p>
 * 
 */
public class DBInstaller
{
   // ===========================================================================
   // Class fields
   // ===========================================================================
   public static final String CURR_DB_VERSION = "1.42";

   // ===========================================================================
   // Methods
   // ===========================================================================

   // -------------------------------------------------------------------------
   // Oracle DB methods
   // -------------------------------------------------------------------------

   /**
    * Test a connection
    */
   public void testOracleConnection(String connectionString, String userName, String password) throws DatabaseException
   {
      // Each call builds a fresh installer, so nothing, such as the version read by an earlier
      // check, carries over between calls. Every method below follows the same pattern.
      OracleInstaller oracleInstaller = new OracleInstaller(connectionString, userName, password);
      oracleInstaller.testConnection();
   }

   /**
    * Test a connection and an installed DB
    */
   public void testOracleInstalledDB(String connectionString, String userName, String password) throws DatabaseException
   {
      // Throws NEEDTOINSTALL when no version row is found and NEEDTOUPDATE when the stored version
      // differs from CURR_DB_VERSION. Returning normally means the versions match.
      OracleInstaller oracleInstaller = new OracleInstaller(connectionString, userName, password);
      oracleInstaller.testInstalledDB();
   }

   /**
    * Install Database schema (only if no schema already in DB)
    */
   public void installOracleDB(String connectionString, String userName, String password) throws DatabaseException
   {
      OracleInstaller oracleInstaller = new OracleInstaller(connectionString, userName, password);
      // Runs the create script and then the init script from the Oracle script folder, and commits
      // only if both succeed.
      oracleInstaller.installDB();
   }

   /**
    * Update Database schema (only if amterior schema already in DB)
    */
   public void updateOracleDB(String connectionString, String userName, String password) throws DatabaseException
   {
      OracleInstaller oracleInstaller = new OracleInstaller(connectionString, userName, password);
      // Steps the stored version up to CURR_DB_VERSION one script at a time. Throws NONEEDTOUPDATE
      // when the database is already at or past it.
      oracleInstaller.updateDB();
   }

   // -------------------------------------------------------------------------
   // SQL Server DB methods
   // -------------------------------------------------------------------------

   /**
    * Test a connection
    */
   public void testSQLServerConnection(String connectionString, String userName, String password)
         throws DatabaseException
   {
      // Constructing the SQL Server installer already connects once to choose the script folder,
      // so each of these calls opens two connections.
      SQLServerInstaller sqlServerInstaller = new SQLServerInstaller(connectionString, userName, password);
      sqlServerInstaller.testConnection();
   }

   /**
    * Test a connection and an installed DB
    */
   public void testSQLServerInstalledDB(String connectionString, String userName, String password)
         throws DatabaseException
   {
      SQLServerInstaller sqlServerInstaller = new SQLServerInstaller(connectionString, userName, password);
      sqlServerInstaller.testInstalledDB();
   }

   /**
    * Install Database schema (only if no schema already in DB)
    */
   public void installSQLServerDB(String connectionString, String userName, String password) throws DatabaseException
   {
      // The script folder depends on the server version detected in the constructor. If detection
      // fails, the pre-2005 folder is used.
      SQLServerInstaller sqlServerInstaller = new SQLServerInstaller(connectionString, userName, password);
      sqlServerInstaller.installDB();
   }

   /**
    * Update Database schema (only if amterior schema already in DB)
    */
   public void updateSQLServerDB(String connectionString, String userName, String password) throws DatabaseException
   {
      SQLServerInstaller sqlServerInstaller = new SQLServerInstaller(connectionString, userName, password);
      sqlServerInstaller.updateDB();
   }

   // -------------------------------------------------------------------------
   // MySQL DB methods
   // -------------------------------------------------------------------------

   /**
    * Test a connection
    */
   public void testMySQLConnection(String connectionString, String userName, String password) throws DatabaseException
   {
      // Same flow as the Oracle methods, with the MySQL driver and script folder.
      MySQLInstaller mySqlInstaller = new MySQLInstaller(connectionString, userName, password);
      mySqlInstaller.testConnection();
   }

   /**
    * Test a connection and an installed DB
    */
   public void testMySQLInstalledDB(String connectionString, String userName, String password) throws DatabaseException
   {
      MySQLInstaller mySqlInstaller = new MySQLInstaller(connectionString, userName, password);
      mySqlInstaller.testInstalledDB();
   }

   /**
    * Install Database schema (only if no schema already in DB)
    */
   public void installMySQLDB(String connectionString, String userName, String password) throws DatabaseException
   {
      MySQLInstaller mySqlInstaller = new MySQLInstaller(connectionString, userName, password);
      mySqlInstaller.installDB();
   }

   /**
    * Update Database schema (only if amterior schema already in DB)
    */
   public void updateMySQLDB(String connectionString, String userName, String password) throws DatabaseException
   {
      MySQLInstaller mySqlInstaller = new MySQLInstaller(connectionString, userName, password);
      mySqlInstaller.updateDB();
   }

   // -------------------------------------------------------------------------
   // ONE DB methods
   // -------------------------------------------------------------------------

   /**
    * Test a connection
    */
   public void testOneDBConnection(String connectionString, String userName, String password) throws DatabaseException
   {
      // Same flow, with the OneDB driver and script folder.
      OneDBInstaller oneDBInstaller = new OneDBInstaller(connectionString, userName, password);
      oneDBInstaller.testConnection();
   }

   /**
    * Test a connection and an installed DB
    */
   public void testOneDBInstalledDB(String connectionString, String userName, String password) throws DatabaseException
   {
      OneDBInstaller oneDBInstaller = new OneDBInstaller(connectionString, userName, password);
      oneDBInstaller.testInstalledDB();
   }

   /**
    * Install Database schema (only if no schema already in DB)
    */
   public void installOneDBDB(String connectionString, String userName, String password) throws DatabaseException
   {
      OneDBInstaller oneDBInstaller = new OneDBInstaller(connectionString, userName, password);
      oneDBInstaller.installDB();
   }

   /**
    * Update Database schema (only if amterior schema already in DB)
    */
   public void updateOneDBDB(String connectionString, String userName, String password) throws DatabaseException
   {
      OneDBInstaller oneDBInstaller = new OneDBInstaller(connectionString, userName, password);
      oneDBInstaller.updateDB();
   }

   // ===========================================================================
   // Static methods
   // ===========================================================================

   public static void main(String[] args)
   {
      try
      {
         // Manual connection check. Any failure is only printed, never rethrown.
         DBInstaller dbInstaller = new DBInstaller();
         dbInstaller.testOracleConnection("jdbc:oracle:thin:@db-test.example:1521:vcenter", "testuser", "password");
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }

   }
}
