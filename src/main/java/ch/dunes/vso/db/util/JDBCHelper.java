package ch.dunes.vso.db.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * JDBCHelper opens one JDBC connection and runs SQL scripts on it.
 * </p>
 * 
 * <p>
 * The connection is opened with auto-commit off: the callers commit or roll back themselves, and
 * roll back after a failed probe query to go on with the next one. close() closes the connection
 * without committing.
 * </p>
 */
public class JDBCHelper
{
   private Connection connection = null;

   public JDBCHelper()
   {
   }

   /**
    * Loads the driver class and opens the connection.
    */
   public void connect(String driver, String url, String user, String password) throws ClassNotFoundException,
         SQLException
   {
      if (driver != null)
      {
         Class.forName(driver);
      }
      connection = DriverManager.getConnection(url, user, password);
      connection.setAutoCommit(false);
   }

   public Connection getConnection()
   {
      return connection;
   }

   /**
    * Runs every statement of a script in order. Statements end with ';'; lines starting with
    * '--' are comments. A ';' inside a quoted string does not end a statement.
    */
   public void evaluateScriptFile(InputStream stream) throws IOException, SQLException
   {
      if (stream == null)
      {
         throw new IOException("SQL script not found");
      }

      List<String> statements = new ArrayList<String>();
      StringBuilder current = new StringBuilder();
      boolean inQuote = false;
      BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
      try
      {
         String line;
         while ((line = reader.readLine()) != null)
         {
            if (!inQuote && line.trim().startsWith("--"))
            {
               continue;
            }
            for (int i = 0; i < line.length(); i++)
            {
               char c = line.charAt(i);
               if (c == '\'')
               {
                  inQuote = !inQuote;
               }
               if (c == ';' && !inQuote)
               {
                  statements.add(current.toString());
                  current.setLength(0);
               }
               else
               {
                  current.append(c);
               }
            }
            current.append('\n');
         }
      }
      finally
      {
         reader.close();
      }
      statements.add(current.toString());

      Statement statement = connection.createStatement();
      try
      {
         for (String sql : statements)
         {
            if (sql.trim().length() > 0)
            {
               statement.execute(sql.trim());
            }
         }
      }
      finally
      {
         statement.close();
      }
   }

   /**
    * Closes the connection, if still open. Errors are ignored.
    */
   public void close()
   {
      if (connection != null)
      {
         try
         {
            if (!connection.isClosed())
            {
               connection.close();
            }
         }
         catch (SQLException ex)
         {}
         connection = null;
      }
   }
}
