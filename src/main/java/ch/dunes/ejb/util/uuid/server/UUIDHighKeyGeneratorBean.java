/*
 * Hands out "high keys" that are stored one row per name in a database table. ejbCreate reads the
 * table name, the two column names and the DataSource from the JNDI component environment, then
 * builds four SQL strings once for reuse. getNextHighKey runs a manual transaction on that SQL: a
 * self-assigning UPDATE on the row, a SELECT of the stored value, an INSERT if no row exists, then
 * increment, write back and commit. getUniqueIdentifier reads the identifier column. Every
 * business method depends on the fields ejbCreate sets, so creation must succeed first.
 */
package ch.dunes.ejb.util.uuid.server;

import ch.dunes.ejb.util.uuid.Key;
import ch.dunes.ejb.util.uuid.MaxKeyReachedException;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;
import javax.sql.DataSource;

import org.jboss.logging.Logger;

public class UUIDHighKeyGeneratorBean implements SessionBean
{
    /**
     * Set by setSessionContext and public, so any code holding the bean can read it.
     */
    public SessionContext ejbContext;
    /**
     * Each jndi* name is the component-environment prefix joined to its ref, for example
     * "java:comp/env/" + "dbTableName" gives "java:comp/env/dbTableName".
     */
    private static String JAVA_COMP_ENV = "java:comp/env/";
    private static String dataSourceRef = "jdbc/UUIDHighKeyGeneratorDS";
    private static String jndiDataSourceRef = JAVA_COMP_ENV + dataSourceRef;
    private static String dbHighKeyValueColumnNameRef ="dbHighKeyColumnName";
    private static String jndiDbHighKeyValueColumnNameRef = JAVA_COMP_ENV + dbHighKeyValueColumnNameRef;
    private static String dbIdentifierColumnNameRef ="dbIdentifierColumnName";
    private static String jndiDbIdentifierColumnNameRef = JAVA_COMP_ENV + dbIdentifierColumnNameRef;
    private static String dbTableNameRef ="dbTableName";
    private static String jndiDbTableNameRef = JAVA_COMP_ENV + dbTableNameRef;
    private Logger log = null;
    private InitialContext initialContext = null;
    /**
     * Filled once in ejbCreate from JNDI and shared by every later call on this instance.
     */
    private DataSource dataSource = null;
    private String dbTableName = null;
    private String dbIdentifierColumnName = null;
    private String dbHighKeyValueColumnName = null;
    /**
     * Built in ejbCreate by string concatenation of the configured table and column names; only
     * the key value and the name are bound as parameters.
     */
    private String lockUpdateSQLQuery = null;
    private String selectSQLQuery = null;
    private String updateSQLQuery = null;
    private String insertSQLQuery = null;
    
    public void ejbCreate() throws CreateException, RemoteException
    {
        log = Logger.getLogger(this.getClass().getName());
        
        try
        {
            initialContext = new InitialContext();
        }
        catch (NamingException ex)
        {
            // A RemoteException thrown here makes bean creation fail, so no instance exists with a
            // null context.
            throw new RemoteException("Unable to create an InitialContext", ex);
        }
        
        // Retrieve the environment resources
        
        try
        {
            // All three entries are cast to String; a missing entry raises NamingException, which
            // aborts creation below.
            dbTableName = (String) initialContext.lookup(jndiDbTableNameRef);
            dbIdentifierColumnName = (String) initialContext.lookup(jndiDbIdentifierColumnNameRef);
            dbHighKeyValueColumnName = (String) initialContext.lookup(jndiDbHighKeyValueColumnNameRef);
        }
        catch (NamingException ex)
        {
            throw new RemoteException("Unable to find environment resources", ex);
        }
        
        // Find the datasource
        
        try
        {
            dataSource = (DataSource) initialContext.lookup(jndiDataSourceRef);
        }
        catch (NamingException ex)
        {
            throw new RemoteException("Unable to find DataSource" + jndiDataSourceRef, ex);
        }
        
        
        // Build the SQL queries
        
        lockUpdateSQLQuery = "UPDATE " + dbTableName 
                + " SET " + dbHighKeyValueColumnName 
                + " = " + dbHighKeyValueColumnName 
                + " WHERE " + dbIdentifierColumnName + " = ?";
        
        selectSQLQuery = "SELECT " + dbHighKeyValueColumnName 
                + " FROM " + dbTableName
                + " WHERE " + dbIdentifierColumnName + " = ?";
        
        // The new value is bound first and the name second, which is the order used when the key
        // is written back.
        updateSQLQuery = "UPDATE " + dbTableName 
                + " SET " + dbHighKeyValueColumnName 
                + " = ? "
                + "WHERE " + dbIdentifierColumnName + " = ?";     
        
        // Value first, name second, matching the binds when a missing row is created.
        insertSQLQuery = "INSERT INTO " + dbTableName
                + " (" + dbHighKeyValueColumnName + ", " 
                + dbIdentifierColumnName + ") "
                + "VALUES (?,?)";
        
    }
    
    /**
     * Mutates and returns the caller's own Key. If the row holds value v, the key is set from v,
     * incremented, and that incremented value is both stored and returned, so the next caller
     * starts from it.
     */
    public Key getNextHighKey(Key aHighKey, String aName) throws RemoteException, FinderException
    {
        try
        {
            // Rejected before a connection is opened, so nothing needs closing.
            if (aHighKey == null)
            {
                throw new RemoteException("HighKey argument is null");
            }
            
            Connection connection = null;
            PreparedStatement statement = null;
            ResultSet result = null;
            boolean isAutoCommit = true;
            
            try
            {
                connection = dataSource.getConnection();
                // The previous autocommit mode is saved so the finally block can restore it before
                // the connection is closed.
                isAutoCommit = connection.getAutoCommit();
                connection.setAutoCommit(false);
            }
            catch (SQLException se)
            {
                try
                {
                    // The connection may be null if getConnection itself failed.
                    if (connection != null)
                        connection.close();
                }
                catch (SQLException np)
                {
                    np.printStackTrace();
                }
                throw new RemoteException("Unable to set autocommit off", se);
            }
            
            try
            {
                //First lock the table 
                
                statement = connection.prepareStatement(lockUpdateSQLQuery);
                // Sets the value column to itself for this name; under row-level locking this
                // holds the row so a concurrent caller for the same name waits until commit.
                statement.setString(1, aName);
                statement.executeUpdate();
                statement.close();
                
                // Now Retrieve the value of the HighKey
                
                //prepare the select statement
                statement = connection.prepareStatement(selectSQLQuery);
                statement.setString(1, aName);
                
                result = statement.executeQuery();
                // Only the first row is read; the stored string is parsed by
                // Key.reinitialise(String).
                if (result.next())
                {
                    aHighKey.reinitialise(result.getString(dbHighKeyValueColumnName));
                }
                else
                {
                    try
                    {
                        if (statement != null) statement.close();
                        
                        // No row exists for this name: the key is reset, inserted, and then the
                        // code falls through to increment and update that same new row.
                        aHighKey.reinitialise();
                        statement = connection.prepareStatement(insertSQLQuery);
                        statement.setString(1, aHighKey.toString());
                        statement.setString(2, aName);
                        // Anything other than exactly one inserted row is treated as failure.
                        if (statement.executeUpdate() != 1) 
                            throw new RemoteException("Failed to create High Key.");
                    }
                    catch (SQLException se)
                    {
                        throw new RemoteException("Failed to create High Key.", se);
                    }
                }
                
                
                // Now Increment and update the HighKey for the next Client
                
                try
                {
                    // The earlier statement is closed before the variable is reused, so only the
                    // last statement is left for the finally block.
                    if (statement != null) statement.close();
                    statement = connection.prepareStatement(updateSQLQuery);
                    // increment can throw MaxKeyReachedException, which is reported as running out
                    // of keys.
                    aHighKey.increment();
                    statement.setString(1, aHighKey.toString());
                    statement.setString(2, aName);
                    
                    // Only an update that touches exactly one row reaches the commit.
                    if (statement.executeUpdate() != 1) 
                        throw new RemoteException("Failed to update the High Key.");
                    
                    // Commit makes the new value visible and ends the transaction begun by turning
                    // autocommit off.
                    connection.commit();
                    return aHighKey;
                }
                catch (SQLException se)
                {
                    throw new RemoteException(se.getMessage());
                }
                catch (MaxKeyReachedException ex)
                {
                    throw new RemoteException("The system has run out of High Keys.");
                }
                
            }
            catch (SQLException se)
            {
                // Covers failures in the lock update, the select and statement closing.
                se.printStackTrace();
                throw new RemoteException("Unable to execute SQL queries", se);
            }
            finally
            {
                try
                {
                    if (result != null) result.close();
                    if (statement != null) statement.close();
                    if (connection != null)
                    {
                        try
                        {
                            // Restoring autocommit is wrapped in try/finally so the connection is
                            // still closed if the restore fails.
                            connection.setAutoCommit(isAutoCommit);
                        }
                        finally
                        {
                            connection.close();
                        }
                    }
                }
                catch (SQLException se)
                {
                    se.printStackTrace();
                }
            }
        }
        catch (RemoteException ex)
        {
            // RemoteExceptions pass through unchanged; any other exception, including runtime
            // ones, is wrapped in EJBException.
            throw ex;
        }
        catch(Exception e) {
            throw new EJBException(e);
        }
        
    }
    
    
    /**
     * The query has no WHERE or ORDER BY, so the result is the identifier of whichever row the
     * database returns first, or null if the table is empty.
     */
    public String getUniqueIdentifier() throws RemoteException, FinderException
    {
        String identifier = null;
        try
        {
            Connection connection = null;
            PreparedStatement statement = null;
            ResultSet result = null;
            
            try
            {
                String selectIdentifierQuery = "SELECT " + dbIdentifierColumnName 
                        + " FROM " + dbTableName;
                
                
                connection = dataSource.getConnection();
                statement = connection.prepareStatement(selectIdentifierQuery);
                result = statement.executeQuery();
                if (result.next())
                {
                    identifier = result.getString(dbIdentifierColumnName);
                }
                // The value is returned before the finally block closes the result set, statement
                // and connection.
                return identifier;
            
            }
            catch (SQLException se)
            {
                // Only the message of the SQLException is kept.
                throw new RemoteException(se.getMessage());
            }
            finally
            {
                try
                {
                    if (result != null) result.close();
                    if (statement != null) statement.close();
                    if (connection != null)
                    {
                        connection.close();
                    }
                }
                catch (SQLException se)
                {
                    se.printStackTrace();
                }
            }
        }
        catch (RemoteException ex)
        {
            throw ex;
        }
        catch(Exception e) {
            throw new EJBException(e);
        }
    }
    
	/**
	 * Looks the name up in a fresh InitialContext on every call and narrows it to the requested
	 * type; any failure becomes an EJBException.
	 */
	protected Object getHome(String name,Class type) 
	{
    try {
        InitialContext jndiContext = new InitialContext();
        Object ref = jndiContext.lookup(name);
        return PortableRemoteObject.narrow(ref,type);
    } catch (Exception e) {
        throw new EJBException(e);
    }
											
	}
    
    /**
     * No state needs handling on activation; the DataSource and SQL strings stay in their fields.
     */
    public void ejbActivate() throws EJBException, RemoteException {}
    
    public void  ejbPassivate() throws EJBException, RemoteException {}
    
    public void  ejbRemove() throws EJBException, RemoteException {}
    
    public void  setSessionContext(SessionContext ctx) throws EJBException, RemoteException
    {
		// Kept for the container-supplied context; the methods shown do not read it.
		ejbContext = ctx;
    };

}
