/*
 * Keeps named locks as rows in a database table: a lock is held while a row with its id exists,
 * and the primary key on id makes a second insert for the same id fail. lock inserts a row,
 * lockAndWait retries lock until it succeeds, unlock and unlockAll delete rows, and retrieveAll
 * lists them. Every method except lockAndWait is synchronized on the instance, and all of them
 * share the connection from the DatasourceConnection, committing or rolling back explicitly after
 * each change. lock and retrieveAll first call checkIfTableExists, which creates the table when a
 * probe select fails.
 */
package ch.dunes.scripting.server.locking;

import ch.dunes.util.jdbc.DatasourceConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Vector;

import org.jboss.logging.Logger;

/**
 * This code uses a table named 'VMO_Lock' to simulate a server wide locking system.
 * 
 */
public class JdbcLocking
{

    private Logger log = Logger.getLogger(JdbcLocking.class);

    private final DatasourceConnection dsConnection;
    /**
     * id is the primary key, so the database itself enforces one row per lock id; owner is only
     * stored and later returned by retrieveAll.
     */
    private final String createSqlQuery = "CREATE TABLE VMO_Lock( id VARCHAR(100) PRIMARY KEY, owner VARCHAR(100) )";
    private final String selectSqlQuery = "SELECT id from VMO_Lock";
    private final String insertSqlQuery = "INSERT INTO VMO_Lock( id, owner ) VALUES( ?, ? )";
    private final String deleteSqlQuery = "DELETE FROM VMO_Lock WHERE id = ?";
    private final String deleteAllSqlQuery = "DELETE FROM VMO_Lock";
    private final String selectAllSqlQuery = "SELECT id, owner from VMO_Lock";

    public JdbcLocking(DatasourceConnection dsConnection)
    {
        this.dsConnection = dsConnection;
    }

    /**
     * Returns true only when the insert changes exactly one row. A duplicate-key violation and any
     * other exception are both logged at debug level and become false, so a caller cannot tell a
     * held lock from a database error. The finally block commits when one row was inserted and
     * rolls back otherwise; an exception thrown by commit or rollback replaces the return value.
     */
    public synchronized boolean lock(String lockId, String owner) throws SQLException, Exception
    {
        int res = -1;

        // Runs before the insert so that a missing table is created rather than every lock attempt
        // failing and returning false.
        this.checkIfTableExists();

        PreparedStatement stat = null;
        try
        {
            stat = this.dsConnection.getConnection().prepareStatement(insertSqlQuery);
            stat.setString(1, lockId);
            stat.setString(2, owner);
            res = stat.executeUpdate();
            if (res == 1)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        catch (Exception ex)
        {
            this.log.debug("Unable to insert row, reason : '" + ex.getMessage() + "'");
            return false;
        }
        finally
        {
            if (stat != null)
            {
                try
                {
                    stat.close();
                }
                catch (Exception exIgnore)
                {
                    /* ignore this */
                }
            }

            // commit or rollback
            if (res == 1)
            {
                this.dsConnection.getConnection().commit();
            }
            else
            {
                this.dsConnection.getConnection().rollback();
            }
        }
    }

    /**
     * Polls lock with a 2000 ms sleep between attempts and no timeout, so it returns only once the
     * row is inserted. Because this method is not synchronized, other threads can use the instance
     * while it sleeps. An interrupt during the sleep ends the wait with InterruptedException.
     */
    public void lockAndWait(String lockId, String owner) throws SQLException, Exception
    {
        while (lock(lockId, owner) != true)
        {
            this.log.debug("Object '" + lockId + "' already locked, owner '" + owner + "' is waiting...");
            Thread.sleep(2000l);
        }
    }

    /**
     * The delete matches on lockId only; owner is not used, so any caller can release any lock.
     * The transaction is committed only when exactly one row was removed. Unlocking an id that is
     * not held deletes nothing, rolls back and returns normally. Statement errors are logged and
     * rethrown.
     */
    public synchronized void unlock(String lockId, String owner) throws SQLException, Exception
    {
        int res = -1;

        PreparedStatement stat = null;
        try
        {
            stat = this.dsConnection.getConnection().prepareStatement(deleteSqlQuery);
            stat.setString(1, lockId);
            res = stat.executeUpdate();
        }
        catch (Exception ex)
        {
            this.log.warn("Unable to delete row, reason : '" + ex + "'");
            this.log.debug("Unable to delete row", ex);
            throw ex;
        }
        finally
        {
            if (stat != null)
            {
                try
                {
                    stat.close();
                }
                catch (Exception exIgnore)
                {
                    /* ignore this */
                }
            }

            // commit or rollback
            if (res == 1)
            {
                this.dsConnection.getConnection().commit();
            }
            else
            {
                this.dsConnection.getConnection().rollback();
            }
        }

    }

    /**
     * Commits when at least one row was deleted. On an empty table the update count is 0, so the
     * transaction is rolled back. Because prepareStatement runs before the try, a failure there
     * skips the commit or rollback.
     */
    public synchronized void unlockAll() throws SQLException, Exception
    {
        int res = -1;

        PreparedStatement stat = this.dsConnection.getConnection().prepareStatement(deleteAllSqlQuery);
        try
        {
            res = stat.executeUpdate();
        }
        catch (Exception ex)
        {
            this.log.warn("Unable to delete all rows, reason : '" + ex + "'");
            this.log.debug("Unable to delete all rows", ex);
            throw ex;
        }
        finally
        {
            if (stat != null)
            {
                try
                {
                    stat.close();
                }
                catch (Exception exIgnore)
                {
                    /* ignore this */
                }

            }

            // commit or rollback
            if (res > 0)
            {
                this.dsConnection.getConnection().commit();
            }
            else
            {
                this.dsConnection.getConnection().rollback();
            }
        }
    }

    /**
     * Each entry joins the two columns with a comma: for example, id "1" and owner "lock1" give
     * "1,lock1", and a null owner appears as "null". An empty table yields an empty list. Errors
     * while reading are logged and rethrown after the result set and statement are closed.
     */
    public synchronized List<String> retrieveAll() throws SQLException, Exception
    {
        this.checkIfTableExists();
        Vector<String> allLocks = new Vector<String>();
        PreparedStatement stat = this.dsConnection.getConnection().prepareStatement(selectAllSqlQuery);
        ResultSet rs = null;
        try
        {
            boolean result = stat.execute();
            if (result == true)
            {
                rs = stat.getResultSet();
                while (rs.next())
                {
                    StringBuffer lock = new StringBuffer();
                    lock.append(rs.getString(1));
                    lock.append(",");
                    lock.append(rs.getString(2));
                    allLocks.add(lock.toString());
                }
            }
        }
        catch (Exception ex)
        {
            this.log.warn("Unable to retrieve all rows, reason : '" + ex + "'");
            this.log.debug("Unable to retrieve all rows", ex);
            throw ex;
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (Exception exIgnore)
                {
                    /* ignore this */
                }
            }

            if (stat != null)
            {
                try
                {
                    stat.close();
                }
                catch (Exception exIgnore)
                {
                    /* ignore this */
                }
            }

        }
        return allLocks;
    }

    /**
     * Any exception from the probe select is taken to mean the table is absent. The failed probe
     * is rolled back before the table is created. If the probe succeeds, res stays -1 and the
     * finally block rolls back, which ends the read-only transaction.
     */
    public synchronized void checkIfTableExists() throws SQLException, Exception
    {
        int res = -1;
        Statement stat = null;
        try
        {
            stat = this.dsConnection.getConnection().createStatement();
            stat.executeQuery(selectSqlQuery);

        }
        catch (Exception ex)
        {
            // now, try to create the table
            if (stat != null)
            {
                stat.close();
            }
            try
            {
                // rollback previous statement
                this.dsConnection.getConnection().rollback();
            }
            catch (Exception exIgnore)
            {
                // ignore this exception
            }
            stat = this.dsConnection.getConnection().createStatement();
            res = stat.executeUpdate(createSqlQuery);
            // For a DDL statement, executeUpdate returns 0, so 0 is treated as success and
            // committed in the finally block. Any other count throws IllegalArgumentException,
            // which propagates to lock or retrieveAll.
            if (res == 0)
            {
                this.log.debug("'VMO_Lock' table created successfully");
            }
            else
            {
                throw new IllegalArgumentException("'VMO_Lock' table creation failed");
            }
        }
        finally
        {
            if (stat != null)
            {
                try
                {
                    stat.close();
                }
                catch (Exception exIgnore)
                {
                    /* ignore this */
                }
            }

            // commit or rollback
            if (res == 0)
            {
                this.dsConnection.getConnection().commit();
            }
            else
            {
                this.dsConnection.getConnection().rollback();
            }
        }
    }
}
