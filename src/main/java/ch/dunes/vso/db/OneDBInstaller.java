/*
 * Pairs the shared installer logic with a fixed driver class and the onedb script folder; its main
 * only checks one local database and prints any error.
 */
package ch.dunes.vso.db;

/**
 * <p>
 * OneDBInstaller is the class to install a OneDB Database
 * </p>
 * 
 */
public class OneDBInstaller extends GenericDBInstaller
{
   // ===========================================================================
   // Class fields
   // ===========================================================================
   private static final String SQL_ONEDB_SCRIPTS_PATH = "ch/dunes/vso/db/sqlscripts/onedb";

   // ===========================================================================
   // Constructors
   // ===========================================================================

   /**
    * OneDBInstaller Constructor
    */
   public OneDBInstaller(String connectionString, String userName, String password)
   {
      // Driver class handed to JDBCHelper.connect by every operation; no connection is opened
      // here.
      super("in.co.daffodil.db.rmi.RmiDaffodilDBDriver", connectionString, userName, password);
   }

   // ===========================================================================
   // Abstract methods
   // ===========================================================================
   @Override
   protected String getSqlScriptsPath()
   {
      // Scripts are read from this classpath folder, e.g.
      // ch/dunes/vso/db/sqlscripts/onedb/create-DUNES-tables.sql.
      return SQL_ONEDB_SCRIPTS_PATH;
   }

   // ===========================================================================
   // Static methods
   // ===========================================================================

   public static void main(String[] args)
   {
      try
      {
         OneDBInstaller oracleInstaller = new OneDBInstaller("jdbc:daffodilDB://localhost:3456/school", "daffodil",
               "daffodil");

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
