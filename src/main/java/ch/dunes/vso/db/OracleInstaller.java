/*
 * Pairs the shared installer logic with a fixed driver class and the oracle script folder; its
 * main only checks one test database and prints any error.
 */
package ch.dunes.vso.db;

/**
 * <p>
 * OracleInstaller is the class to install an Oracle Database
 * </p>
 * 
 */
public class OracleInstaller extends GenericDBInstaller
{
   // ===========================================================================
   // Class fields
   // ===========================================================================
   private static final String SQL_ORACLE_SCRIPTS_PATH = "ch/dunes/vso/db/sqlscripts/oracle";

   // ===========================================================================
   // Constructors
   // ===========================================================================

   /**
    * OracleInstaller Constructor
    */
   public OracleInstaller(String connectionString, String userName, String password)
   {
      // Driver class handed to JDBCHelper.connect by every operation; no connection is opened
      // here.
      super("oracle.jdbc.OracleDriver", connectionString, userName, password);
   }

   // ===========================================================================
   // Abstract methods
   // ===========================================================================
   @Override
   protected String getSqlScriptsPath()
   {
      // Scripts are read from this classpath folder, e.g.
      // ch/dunes/vso/db/sqlscripts/oracle/init-DUNES-tables.sql.
      return SQL_ORACLE_SCRIPTS_PATH;
   }

   // ===========================================================================
   // Static methods
   // ===========================================================================

   public static void main(String[] args)
   {
      try
      {
         OracleInstaller oracleInstaller = new OracleInstaller("jdbc:oracle:thin:@oracle-test.example:1521:XE", "test",
               "test");

         // Only checks: a missing schema or a version mismatch is printed as a stack trace, never
         // installed or updated.
         oracleInstaller.testInstalledDB();
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }
   }
}
