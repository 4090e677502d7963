package ch.dunes.scripting.server.locking;

import ch.dunes.io.FileHelper;
import ch.dunes.util.jdbc.DatasourceConnectionFromXmlFile;
import ch.dunes.util.jdbc.DatasourceInformation;

import java.sql.SQLException;
import java.util.List;

import org.jboss.logging.Logger;

/**
 * Present methods needed for script locking. The methods defined here will be accessible from the script with the
 * prefix <b>LockingSystem</b>. Example :
 *
 * LockingSystem.lock( "myObject", "lock1" );
 */
public final class LockingSystem
{

    /**
     * Name under which this class is exposed to scripts, matching the prefix shown in the class
     * comment.
     */
    public static final String LOCKING_JS_NAME = "LockingSystem";

    private static final Logger log = Logger.getLogger(LockingSystem.class);

    private static LockingSystem _lockingSystem = null;

    private JdbcLocking jdbcLocking = null;

    /**
     * Singleton
     *
     * @return LockingSystem
     */
    public synchronized static LockingSystem getInstance()
    {
        // Built lazily under the class lock, so concurrent first calls share one instance and one
        // JdbcLocking.
        if (_lockingSystem == null || _lockingSystem.jdbcLocking == null)
        {
            _lockingSystem = new LockingSystem();
        }
        return _lockingSystem;
    }

    private LockingSystem()
    {
        try
        {
            // The datasource settings are read from vmo-ds.xml under the JBoss server home
            // directory.
            final String serverHomeDir = System.getProperty("jboss.server.home.dir");
            final String dunesDsXmlFile = FileHelper.appendToPath(serverHomeDir, "deploy/vmo-server/vmo-ds.xml");
            DatasourceInformation dsInfo = new DatasourceInformation(dunesDsXmlFile);
            DatasourceConnectionFromXmlFile dsConnection = new DatasourceConnectionFromXmlFile(dsInfo);
            this.jdbcLocking = new JdbcLocking(dsConnection);
        }
        catch (Exception ex)
        {
            // Failure is only logged. The cached instance keeps a null jdbcLocking and is
            // rebuilt by getInstance on the next call.
            log.error("Unable to initialize LockingSystem (Reason : " + ex.getMessage() + ")");
            log.debug("Unable to initialize LockingSystem", ex);
        }
    }

    /**
     * Lock an object without waiting : if the object is already locked, this method will return <code>false</code>.
     * This method is synchronous : the caller is blocked while the server tries to lock the object
     *
     * @param lockId
     *            the id of the object to lock
     * @param owner
     *            the owner of the lock
     * @return <code>true</code> if the lock is successful, <code>false</code> instead
     */
    public static boolean lock(String lockId, String owner) throws Exception
    {
        log.debug("lock( \"" + lockId + "\", \"" + owner + "\")");
        return getInstance().internalLock(lockId, owner);
    }

    /**
     * Lock an object in an synced way : if the object is already locked, this method with wait for the lock to be
     * released and then will return. This method is synchronous : the caller is blocked while the server tries to lock
     * the object
     *
     * @param lockId
     *            the id of the object to lock
     * @param owner
     *            the owner of the lock
     */
    public static void lockAndWait(String lockId, String owner) throws Exception
    {
        log.debug("lockAndWait( \"" + lockId + "\", \"" + owner + "\")");
        getInstance().internalLockAndWait(lockId, owner);
    }

    /**
     * Releases a lock
     *
     * @param lockId
     *            the id of the object lock to release
     * @param owner
     *            the owner of the lock
     */
    public static void unlock(String lockId, String owner) throws Exception
    {
        log.debug("unlock( \"" + lockId + "\", \"" + owner + "\")");
        getInstance().internalUnlock(lockId, owner);
    }

    /**
     * Releases all locks
     */
    public static void unlockAll() throws Exception
    {
        log.debug("unlockAll()");
        getInstance().internalUnlockAll();
    }

    /**
     * Get all locks
     *
     * @return list contains all locks in the form "lockId,owner"
     */
    public static List<String> retrieveAll() throws Exception
    {
        log.debug("retrieveAll()");
        return getInstance().internalRetrieveAll();
    }

    /**
     * These methods add nothing of their own; JdbcLocking's synchronization and commit rules
     * apply.
     */
    public boolean internalLock(String lockId, String owner) throws SQLException, Exception
    {
        return this.jdbcLocking.lock(lockId, owner);
    }

    public void internalLockAndWait(String lockId, String owner) throws SQLException, Exception
    {
        this.jdbcLocking.lockAndWait(lockId, owner);
    }

    public void internalUnlock(String lockId, String owner) throws SQLException, Exception
    {
        this.jdbcLocking.unlock(lockId, owner);
    }

    public void internalUnlockAll() throws SQLException, Exception
    {
        this.jdbcLocking.unlockAll();
    }

    public List<String> internalRetrieveAll() throws SQLException, Exception
    {
        return this.jdbcLocking.retrieveAll();
    }

    /**
     * Exercises lock and unlock twice on id "1". The second lock succeeds only because the first
     * unlock removed the row.
     */
    public static void main(String[] args)
    {
        try
        {
            // lock
            LockingSystem.lock("1", "lock1");
            // unlock
            LockingSystem.unlock("1", "lock1");

            LockingSystem.lock("1", "lock2");
            LockingSystem.unlock("1", "lock2");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
