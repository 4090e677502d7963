package ch.dunes.vso.db;

/**
 * <p>
 * MySQLInstaller is the class to install a MySQL Database
 * </p>
 * 
 */
public class MySQLInstaller extends GenericDBInstaller
{
   // ===========================================================================
   // Class fields
   // ===========================================================================
   private static final String SQL_MYSQL_SCRIPTS_PATH = "ch/dunes/vso/db/sqlscripts/mysql";

   // ===========================================================================
   // Constructors
   // ===========================================================================

   /**
    * MySQLInstaller Constructor
    */
   public MySQLInstaller(String connectionString, String userName, String password)
   {
      // The driver is named as a string, not referenced as a class, so this file compiles without
      // the MySQL driver on the classpath.
      super("com.mysql.jdbc.Driver", connectionString, userName, password);
   }

   // ===========================================================================
   // Abstract methods
   // ===========================================================================
   @Override
   protected String getSqlScriptsPath()
   {
      // A class loader resource path with no leading slash. It must hold the create, init and
      // update scripts under the names GenericDBInstaller builds.
      return SQL_MYSQL_SCRIPTS_PATH;
   }

   // ===========================================================================
   // Static methods
   // ===========================================================================

   public static void main(String[] args)
   {
      try
      {
         // Manual check against a test server. Errors are only printed.
         // Arguments: connection string, user, password; without them, the former test server.
         MySQLInstaller mysqlInstaller = args.length == 3 ? new MySQLInstaller(args[0], args[1], args[2])
               : new MySQLInstaller("jdbc:mysql://mysql-test.example:3306/vso_test", "testuser", "password");

         checkInstallOrUpdate(mysqlInstaller);
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }
   }
}
