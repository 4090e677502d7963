/*
 * Connects through JDBCHelper with the driver, URL and credentials given at construction, reads
 * the stored schema version and compares it with DBInstaller.CURR_DB_VERSION, and runs SQL scripts
 * loaded from the classpath under a folder each subclass supplies through getSqlScriptsPath.
 * testInstalledDB probes three config tables, newest first, and records what it finds in the
 * oldVersion field. installDB runs a create script and then an init script, while updateDB reads
 * the version again on its own and applies one update script per step until the target is reached.
 * Each public method opens its own connection and closes it before returning. checkInstallOrUpdate
 * chains them: test, then install or update depending on the error code, then test again.
 */
package ch.dunes.vso.db;

import ch.dunes.vso.db.util.JDBCHelper;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * <p>
 * GenericDBInstaller is the class to install schema in a DB instance.
 * </p>
 * 
 * <p>
 * Override this class and set the SQL scripts path of your DB to install an
 * other kind of DB.
 * </p>
 * 
 */
public abstract class GenericDBInstaller
{
   // ===========================================================================
   // Class fields
   // ===========================================================================
   private static final String REGEX_OLD_VERSION = "=OLD=";
   /**
    * Both markers are replaced in the update file name with replaceAll, which reads them as
    * regular expressions, so they must stay free of regex metacharacters.
    */
   private static final String REGEX_NEW_VERSION = "=NEW=";

   /**
    * Names appended to the subclass's folder; installDB runs the create script first and the init
    * script second.
    */
   private static final String SQL_FILE_CREATE_TABLES = "create-DUNES-tables.sql";
   private static final String SQL_FILE_INIT_TABLES = "init-DUNES-tables.sql";
   /**
    * Template for one update step, e.g. a step from 1.40 to 1.41 resolves to
    * update-from-1.40-to-1.41.sql under the scripts folder.
    */
   private static final String SQL_FILE_UPDATE_TABLES = "update-from-" + REGEX_OLD_VERSION + "-to-" + REGEX_NEW_VERSION
         + ".sql";

   /**
    * Oldest location of the version row; queried last, only after both newer tables have failed.
    */
   private static final String SQL_SELECT_DB_VERSION_OLD_1 = "select itemValue from ConfigItem where id = 'item_db_version'";
   private static final String SQL_SELECT_DB_VERSION_OLD_2 = "select itemValue from VSO_ConfigItem where id = 'item_db_version'";
   /**
    * Current config table, queried first; all three queries read the itemValue column of the row
    * whose id is item_db_version.
    */
   private static final String SQL_SELECT_DB_VERSION = "select itemValue from VMO_ConfigItem where id = 'item_db_version'";
   private static final String SQL_DB_VERSION_COLUMN = "itemValue";

   private static final boolean DEBUG = false;

   // ===========================================================================
   // Protected fields
   // ===========================================================================
   protected String jdbcDriver = null;
   /**
    * Kept as given and used by every method to open a fresh connection; the values are passed to
    * JDBCHelper.connect unchanged.
    */
   protected String connectionString = null;
   protected String userName = null;
   protected String password = null;
   /**
    * Filled by testInstalledDB with the version read, or null when none was found; updateDB uses a
    * local of the same name and leaves this field alone.
    */
   protected String oldVersion = null;

   // ===========================================================================
   // Constructors
   // ===========================================================================

   /**
    * GenericDBInstaller Constructor
    */
   public GenericDBInstaller(String aJdbcDriver, String aConnectionString, String anUserName,
		   String aPassword)
   {
      // Only stores the settings; no connection is attempted until a method runs.
      jdbcDriver = aJdbcDriver;
      connectionString = aConnectionString;
      userName = anUserName;
      password = aPassword;
   }

   // ===========================================================================
   // Abstract methods
   // ===========================================================================
   protected abstract String getSqlScriptsPath();

   // ===========================================================================
   // Protected methods
   // ===========================================================================
   protected String getSqlFileCreateTables()
   {
      // Classpath resource paths joined with '/', e.g. the Oracle subclass yields
      // ch/dunes/vso/db/sqlscripts/oracle/create-DUNES-tables.sql.
      return this.getSqlScriptsPath() + "/" + SQL_FILE_CREATE_TABLES;
   }

   protected String getSqlFileInitTables()
   {
      return this.getSqlScriptsPath() + "/" + SQL_FILE_INIT_TABLES;
   }

   protected String getSqlFileUpdateTables()
   {
      return this.getSqlScriptsPath() + "/" + SQL_FILE_UPDATE_TABLES;
   }

   // ===========================================================================
   // Methods
   // ===========================================================================

   /**
    * Test a connection
    */
   public void testConnection() throws DatabaseException
   {
      // Opens a connection and closes it at once; any exception from creating the helper or
      // connecting becomes CANNOTCONNECT with the connection string in the message.
      JDBCHelper jdbcHelper = null;

      try
      {
         // -------------------------------------------------------------
         // Connect to the database
         // -------------------------------------------------------------
         jdbcHelper = new JDBCHelper();
         jdbcHelper.connect(jdbcDriver, connectionString, userName, password);
      }
      catch (Exception ex)
      {
         throw new DatabaseException(DatabaseException.ERRORCODE_CANNOTCONNECT,
               "Cannot connect with " + connectionString, ex);
      }
      finally
      {
         // Runs on success and failure alike, so the connection is released on both paths.
         if (jdbcHelper != null)
         {
            jdbcHelper.close();
         }
      }
   }

   /**
    * Test a connection and an installed DB
    */
   public void testInstalledDB() throws DatabaseException
   {
      // Reports the state only through error codes: returning normally means the stored version
      // equals CURR_DB_VERSION. As a side effect it sets the oldVersion field.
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
            jdbcHelper.connect(jdbcDriver, connectionString, userName, password);
         }
         catch (Exception ex)
         {
            // Connection failures are reported before any version lookup, so NEEDTOINSTALL below
            // always means the connection itself worked.
            throw new DatabaseException(DatabaseException.ERRORCODE_CANNOTCONNECT, "Cannot connect", ex);
         }

         connection = jdbcHelper.getConnection();

         // The current schema is tried first, then the two older ones
         Exception orgEx = null;

         // Try 1st
         try
         {
            // Three nested attempts: a query that throws falls through to the next older table,
            // while a query that succeeds without a row ends the search with oldVersion still
            // null.
            statement = connection.prepareStatement(SQL_SELECT_DB_VERSION);
            result = statement.executeQuery();

            // If no sql error occured, then go on
            // Now we can get the version
            if (result.next())
            {
               oldVersion = result.getString(SQL_DB_VERSION_COLUMN);
            }
         }
         catch (Exception ex)
         {
            // Failed, rollback
            connection.rollback();

            // Kept so NEEDTOINSTALL can carry the most recent query failure as its cause; each
            // later failure overwrites it.
            orgEx = ex;
            oldVersion = null;

            // Try second schema version
            try
            {
               // Second attempt, reading the same column; reached only when the query on the
               // current table threw.
               statement = connection.prepareStatement(SQL_SELECT_DB_VERSION_OLD_2);
               result = statement.executeQuery();

               // If no sql error occured, then go on
               // Now we can get the version
               if (result.next())
               {
                  oldVersion = result.getString(SQL_DB_VERSION_COLUMN);
               }
            }
            catch (Exception vsoEx)
            {
               // Failed, rollback
               connection.rollback();

               orgEx = vsoEx;
               oldVersion = null;

               // Try first schema version
               try
               {
                  // Last attempt; if it throws as well, oldVersion stays null.
                  statement = connection.prepareStatement(SQL_SELECT_DB_VERSION_OLD_1);
                  result = statement.executeQuery();

                  // If no sql error occured, then go on
                  // Now we can get the version
                  if (result.next())
                  {
                     oldVersion = result.getString(SQL_DB_VERSION_COLUMN);
                  }
               }
               catch (Exception legacyEx)
               {
                  // Failed, rollback
                  connection.rollback();

                  orgEx = legacyEx;
                  oldVersion = null;
               }
            }
         }

         // Null here when all three queries threw, or when a table existed without the version
         // row, in which case the cause is null.
         if (oldVersion == null)
         {
            throw new DatabaseException(DatabaseException.ERRORCODE_NEEDTOINSTALL,
                  "Database connection successful. No schema found. Please initialize database.", orgEx);
         }

         // Exact string match: with CURR_DB_VERSION "1.42", a stored "1.41" fails here and so does
         // a stored "1.43", both as NEEDTOUPDATE. The field keeps the found value, so
         // getOldVersion reports it after this error.
         if (!oldVersion.equals(DBInstaller.CURR_DB_VERSION))
         {
            throw new DatabaseException(DatabaseException.ERRORCODE_NEEDTOUPDATE,
                  "Mismatch database version (found version '" + oldVersion + "', was expecting version '"
                        + DBInstaller.CURR_DB_VERSION + "')");
         }
      }
      catch (DatabaseException ex)
      {
         // Passes the codes raised above through unchanged instead of letting the generic catch
         // rewrap them.
         throw ex;
      }
      catch (Exception ex)
      {
         // Covers other failures, such as getConnection or a rollback throwing; all of them are
         // reported as CANNOTCONNECT.
         throw new DatabaseException(DatabaseException.ERRORCODE_CANNOTCONNECT, "Cannot check database version", ex);
      }
      finally
      {
         if (jdbcHelper != null)
         {
            jdbcHelper.close();
         }
      }
   }

   /**
    * Install Database schema (only if no schema already in DB)
    */
   public void installDB() throws DatabaseException
   {
      // Original auto-commit mode, restored in finally before the connection is closed.
      boolean isAutoCommit = true;
      // Read in finally to choose between commit and rollback.
      boolean installSuccessful = false;
      JDBCHelper jdbcHelper = null;
      Connection connection = null;

      try
      {
         // -------------------------------------------------------------
         // Evaluate sql create script
         // -------------------------------------------------------------
         jdbcHelper = new JDBCHelper();
         jdbcHelper.connect(jdbcDriver, connectionString, userName, password);

         connection = jdbcHelper.getConnection();
         isAutoCommit = connection.getAutoCommit();
         // With auto-commit off, the create and init scripts share one transaction that is
         // committed only after both have run.
         connection.setAutoCommit(false);

         // Loaded through this class's loader from the path the subclass supplies.
         InputStream stream = this.getClass().getClassLoader().getResourceAsStream(this.getSqlFileCreateTables());

         jdbcHelper.evaluateScriptFile(stream);

         // -------------------------------------------------------------
         // Evaluate sql init script
         // -------------------------------------------------------------
         stream = this.getClass().getClassLoader().getResourceAsStream(this.getSqlFileInitTables());

         // Runs second, on the same connection and transaction as the create script.
         jdbcHelper.evaluateScriptFile(stream);

         // Ok
         installSuccessful = true;
      }
      catch (Exception ex)
      {
         // Any failure in connecting, loading or running either script becomes CANNOTCREATETABLES,
         // with the cause's message in the text; the finally block then rolls back.
         throw new DatabaseException(DatabaseException.ERRORCODE_CANNOTCREATETABLES, "Cannot create tables ( "
               + ex.getLocalizedMessage() + ").", ex);
      }
      finally
      {
         try
         {
            if (connection != null)
            {
               // A failed commit is raised as CANNOTCREATETABLES; when the install did not
               // complete, the rollback runs instead.
               if (installSuccessful)
               {
                  try
                  {
                     connection.commit();
                  }
                  catch (SQLException ex)
                  {
                     throw new DatabaseException(DatabaseException.ERRORCODE_CANNOTCREATETABLES,
                           "Cannot commit changes", ex);
                  }
               }
               else
               {
                  // Rollback current data
                  connection.rollback();
               }

               try
               {
                  // The inner finally closes the connection even if restoring auto-commit throws.
                  connection.setAutoCommit(isAutoCommit);
               }
               finally
               {
                  connection.close();
               }
            }

            // Closed after the raw connection; SQLExceptions from any of this cleanup are dropped
            // by the empty catch below.
            if (jdbcHelper != null)
            {
               jdbcHelper.close();
            }
         }
         catch (SQLException ex)
         {}
      }
   }

   /**
    * Update the current installed database structure and content to last
    * version
    */
   public void updateDB() throws DatabaseException
   {
      // Targets the version this code expects, DBInstaller.CURR_DB_VERSION.
      updateDB(DBInstaller.CURR_DB_VERSION);
   }

   /**
    * Update the current installed database structure and content to the wanted
    * version
    */
   public void updateDB(String toVersion) throws DatabaseException
   {
      // Reads the stored version with the same three-table fallback as testInstalledDB, then
      // applies one script per step on a single connection with auto-commit off, committing only
      // when every step has run.
      boolean isAutoCommit = true;
      boolean updateSuccessful = false;

      JDBCHelper jdbcHelper = null;
      Connection connection = null;
      PreparedStatement statement = null;
      ResultSet result = null;

      try
      {
         jdbcHelper = new JDBCHelper();
         jdbcHelper.connect(jdbcDriver, connectionString, userName, password);

         connection = jdbcHelper.getConnection();
         isAutoCommit = connection.getAutoCommit();
         connection.setAutoCommit(false);

         // Read old database version
         // The current schema is tried first, then the two older ones
         Exception orgEx = null;
         // Local, so an update never changes the field that getOldVersion returns.
         String oldVersion = null;

         // Try 1st
         try
         {
            // With auto-commit off here, each failed attempt below is rolled back before the next
            // query runs.
            statement = connection.prepareStatement(SQL_SELECT_DB_VERSION);
            result = statement.executeQuery();

            // If no sql error occured, then go on
            // Now we can get the version
            if (result.next())
            {
               oldVersion = result.getString(SQL_DB_VERSION_COLUMN);
            }
         }
         catch (Exception ex)
         {
            // Failed, rollback
            connection.rollback();

            orgEx = ex;
            oldVersion = null;

            // Try second schema version
            try
            {
               statement = connection.prepareStatement(SQL_SELECT_DB_VERSION_OLD_2);
               result = statement.executeQuery();

               // If no sql error occured, then go on
               // Now we can get the version
               if (result.next())
               {
                  oldVersion = result.getString(SQL_DB_VERSION_COLUMN);
               }
            }
            catch (Exception vsoEx)
            {
               // Failed, rollback
               connection.rollback();

               orgEx = vsoEx;
               oldVersion = null;

               // Try first schema version
               try
               {
                  statement = connection.prepareStatement(SQL_SELECT_DB_VERSION_OLD_1);
                  result = statement.executeQuery();

                  // If no sql error occured, then go on
                  // Now we can get the version
                  if (result.next())
                  {
                     oldVersion = result.getString(SQL_DB_VERSION_COLUMN);
                  }
               }
               catch (Exception legacyEx)
               {
                  // Failed, rollback
                  connection.rollback();

                  orgEx = legacyEx;
                  oldVersion = null;
               }
            }
         }

         if (oldVersion == null)
         {
            // Unlike testInstalledDB, finding no version is an error here, not a prompt to
            // install.
            throw new DatabaseException(DatabaseException.ERRORCODE_CANNOTUPDATETABLES,
                  "No previous database version found", orgEx);
         }

         // previousVersion and nextVersion both start at the stored version; inside the loop
         // nextVersion moves one step ahead and previousVersion follows after each script.
         DBVersion choosenVersion = new DBVersion(toVersion);
         DBVersion previousVersion = new DBVersion(oldVersion);
         DBVersion nextVersion = new DBVersion(oldVersion);

         // Go on only if version in DB is lower
         if (choosenVersion.compareTo(previousVersion) <= 0)
         {
            // Raised when the target is equal to or below the stored version, e.g. target 1.42
            // with 1.42 stored.
            throw new DatabaseException(DatabaseException.ERRORCODE_NONEEDTOUPDATE, "No need to update the database");
         }

         // The loop stops once nextVersion is no longer below the target, so each pass handles
         // exactly one step.
         while (choosenVersion.compareTo(nextVersion) > 0)
         {
            nextVersion.increaseMinor();
            String fileName = new String(this.getSqlFileUpdateTables());
            // Fills the template with both versions; versions rendered as 1.40 and 1.41 give
            // update-from-1.40-to-1.41.sql.
            fileName = fileName.replaceAll(REGEX_OLD_VERSION, previousVersion.getVersionAsString());
            fileName = fileName.replaceAll(REGEX_NEW_VERSION, nextVersion.getVersionAsString());

            InputStream stream = this.getClass().getClassLoader().getResourceAsStream(fileName);

            // A missing step script stops the whole update, and the finally block rolls back the
            // steps already run.
            if (stream == null)
            {
               throw new DatabaseException(DatabaseException.ERRORCODE_CANNOTUPDATETABLES,
                     "Update database from version '" + previousVersion + "' to version '" + nextVersion
                           + "' is not supported");
            }

            // After this script, previousVersion is set to nextVersion so the next file name
            // starts where this one ended.
            jdbcHelper.evaluateScriptFile(stream);

            // Move on to the next step in case multiple upgrades are needed
            previousVersion.setSameAs(nextVersion);
         }

         // Ok
         updateSuccessful = true;
      }
      catch (DatabaseException ex)
      {
         // Keeps the specific codes raised above instead of rewrapping them.
         throw ex;
      }
      catch (Exception ex)
      {
         // Any other failure, including an error inside an update script, is reported as
         // CANNOTCONNECT.
         throw new DatabaseException(DatabaseException.ERRORCODE_CANNOTCONNECT, "Cannot update tables", ex);
      }
      finally
      {
         // Cleanup order: result set, statement, then commit or rollback, auto-commit restore and
         // close. SQLExceptions here are dropped by the empty catch, while a failed commit escapes
         // as CANNOTUPDATETABLES.
         try
         {
            if (result != null)
            {
               result.close();
            }

            if (statement != null)
            {
               statement.close();
            }

            if (connection != null)
            {
               if (updateSuccessful)
               {
                  try
                  {
                     connection.commit();
                  }
                  catch (SQLException ex)
                  {
                     throw new DatabaseException(DatabaseException.ERRORCODE_CANNOTUPDATETABLES,
                           "Cannot commit changes", ex);
                  }
               }
               else
               {
                  connection.rollback();
               }

               try
               {
                  connection.setAutoCommit(isAutoCommit);
               }
               finally
               {
                  connection.close();
               }
            }

            if (jdbcHelper != null)
            {
               jdbcHelper.close();
            }
         }
         catch (SQLException ex)
         {}
      }
   }

   /**
    * Return the old version, or null if no old version
    */
   public String getOldVersion()
   {
      // Null until testInstalledDB or setOldVersion sets it.
      return oldVersion;
   }

   /**
    * Set the current DB version
    */
   public void setOldVersion(String oldVersion)
   {
      // Overwritten by the next testInstalledDB call.
      this.oldVersion = oldVersion;
   }

   /**
    * What the installers' main() does: checks the database, then creates the schema where there is
    * none or updates an older one to the current version; prints the version found at the end.
    */
   protected static void checkInstallOrUpdate(GenericDBInstaller installer) throws DatabaseException
   {
      // On a database already at the current version, this first test passes and nothing is
      // changed.
      try
      {
         installer.testInstalledDB();
      }
      catch (DatabaseException ex)
      {
         // Only NEEDTOINSTALL and NEEDTOUPDATE lead to changes; any other code, such as
         // CANNOTCONNECT, is rethrown. A stored version newer than the current one also reports
         // NEEDTOUPDATE, and updateDB then throws NONEEDTOUPDATE.
         if (ex.getErrorCode() == DatabaseException.ERRORCODE_NEEDTOINSTALL)
            installer.installDB();
         else if (ex.getErrorCode() == DatabaseException.ERRORCODE_NEEDTOUPDATE)
            installer.updateDB();
         else
            throw ex;
         // Tests again, so an install or update that did not reach the current version surfaces as
         // an error, and oldVersion holds the version now stored.
         installer.testInstalledDB();
      }
      // Prints the field set by the last testInstalledDB call.
      System.out.println("Database version " + installer.getOldVersion());
   }
}
