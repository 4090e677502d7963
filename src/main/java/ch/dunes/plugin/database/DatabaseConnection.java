/*
 * DatabaseConnection gives scripts find, create, save, reload and delete operations on persistent
 * objects, plus HQL queries, all run through the Hibernate session supplied by the plugin factory.
 * Each database call locks the factory's session locker, runs its work in its own transaction,
 * commits, and rolls back on failure. Failures are passed to hibernateExceptionHandler, which
 * always rethrows them as a plain Exception with a flattened message. After a successful save,
 * reload or destroy, the notification handler is told which object or entity table to invalidate.
 * Timing goes through the watcher returned by the adaptor's markCallStart.
 */
package ch.dunes.plugin.database;

import ch.dunes.stats.CallTracer;
import ch.dunes.vso.sdk.api.IPluginFactory;
import ch.dunes.vso.sdk.api.ScriptingFunction;
import ch.dunes.vso.sdk.api.ScriptingParameter;

import java.io.Serializable;
import java.sql.Connection;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.hibernate.JDBCException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.mapping.PersistentClass;

/**
 * The connection script object to fire database request dynamically. It
 * is created as a scripting singleton.
 */
public class DatabaseConnection {
	// for logging
	protected static Logger log = Logger.getLogger(DatabaseConnection.class);
	/**
	 * Set by casting the IPluginFactory passed to the constructor, so any other factory
	 * implementation fails there with a ClassCastException.
	 */
	protected DatabasePluginFactory pluginFactory;
	
	/**
	 * Null until the first getJDBCConnection call; after that it belongs to jdbcSession.
	 */
	protected Connection jdbcConnection;
	
	/**
	 * Opened and owned by this object, separately from the factory's session used by the scripting
	 * functions; it is replaced whenever the JDBC connection is found invalid.
	 */
	private Session jdbcSession;
	
	public static DatabaseConnection createScriptingSingleton(
			IPluginFactory factory) {
		return new DatabaseConnection(factory);
	}
	
	public DatabaseConnection(IPluginFactory pluginFactory) {
		this.pluginFactory = (DatabasePluginFactory) pluginFactory;
	}
	
	/**
	 * On the first call jdbcConnection is null, so the metadata probe throws, the check returns
	 * false and a session is opened; later calls reuse the connection until the probe fails.
	 */
	public Connection getJDBCConnection() {
		// open a new connection when the current one is missing or unusable
		if (!isJDBCConnectionValid()) {
			// The old session is closed before the field is overwritten, so a replaced session is
			// not left open.
			if (jdbcSession != null && jdbcSession.isOpen()) {
				try {
					jdbcSession.close();
				} catch (Exception exToIgnore) {
					// the session is discarded anyway
				}
			}
			jdbcSession = pluginFactory.getHibernateSessionFactory().openSession();
			// The returned connection is the one underlying jdbcSession, so its lifetime follows
			// that session.
			jdbcConnection = jdbcSession.connection();
		}
		return jdbcConnection;
	}
	
	/**
	 * Lookup a PersistentObject for an unique id
	 */
	@ScriptingFunction("Find object from the database")
	public PersistentObject findPersistentObject(
			@ScriptingParameter("entityName") String entityName,
			@ScriptingParameter("id") Object id) throws Exception {
		try {
			// Script numbers may not match the mapped key type: for example a Double 42.7 against
			// an Integer key becomes 42 through intValue(), which truncates. Ids that are not
			// Numbers are passed on unchanged.
			if (id instanceof java.lang.Number) {
				Number numberId = (Number) id;
				PersistentClass persistentClass = PersistentObjectHelper
						.getPersistentClassForName(pluginFactory
								.getHibernateConfig(), entityName);
				Class primaryKeyClass = persistentClass.getIdentifierProperty()
						.getType().getReturnedClass();
				if (primaryKeyClass.equals(java.lang.Byte.class)) {
					id = numberId.byteValue();
				} else if (primaryKeyClass.equals(java.lang.Short.class)) {
					id = numberId.shortValue();
				} else if (primaryKeyClass.equals(java.lang.Integer.class)) {
					id = numberId.intValue();
				} else if (primaryKeyClass.equals(java.lang.Long.class)) {
					id = numberId.longValue();
				} else {
					// For any other key class, such as BigDecimal, only an error is logged and
					// get() receives the original Number.
					log.error("findPersistentObject() --> The number primary key class type '"
							+ primaryKeyClass
							+ "' of entity '"
							+ entityName
							+ "' in hibernate mapping can not be converted");
					// the id is kept as a java.lang.Number
				}
			}
			Transaction transaction = null;
			try {
				CallTracer.CallWatcher callWatcher = pluginFactory.getAdaptor()
						.markCallStart("findPersistentObject");
				PersistentObject persistentObject;
				// Every database call in this class locks on the same session locker before
				// touching the factory's session.
				synchronized (pluginFactory.getSessionLocker()) {
					transaction = pluginFactory
							.getHibernateSession().beginTransaction();
					// get() returns null when no row has that id, so the script receives null
					// rather than an exception.
					persistentObject = (PersistentObject) pluginFactory
							.getHibernateSession()
							.get(entityName, (Serializable) id);		
					transaction.commit();
					callWatcher.end();
				}
				return persistentObject;
			} catch (Exception e) {
				// The transaction is still null if the failure happened before beginTransaction
				// returned, so there is nothing to roll back.
				if (transaction != null) {
					transaction.rollback();
				}
				throw e;
			}
		} catch (Exception e) {
			// The handler always throws, so this return null only satisfies the compiler.
			hibernateExceptionHandler("findPersistentObject()", e);
			return null;
		}
	}

	/**
	 * Lookup PersistentObjects for a HQL where clause (without the where keyword)
	 */
	@ScriptingFunction("Find objects from the database")
	public Object[] findPersistentObjects(
			@ScriptingParameter("entityName") String entityName,
			@ScriptingParameter("whereClause") String whereClause)
			throws Exception {
		try {
			Transaction transaction = null;
			try {
				CallTracer.CallWatcher callWatcher = pluginFactory.getAdaptor()
						.markCallStart("findPersistentObjects");
				synchronized (pluginFactory.getSessionLocker()) {
					transaction = pluginFactory
							.getHibernateSession().beginTransaction();
					List result;
					// A null or empty clause lists every row of the entity. Otherwise the HQL is
					// built by concatenation, for example "from Customer where age > 30".
					if (whereClause == null || whereClause.equals("")) {
						result = pluginFactory
								.getHibernateSession()
								.createQuery(
										"from " + entityName)
								.list();
					} else {
						result = pluginFactory
								.getHibernateSession()
								.createQuery(
										"from " + entityName + " where " + whereClause)
								.list();
					}
					transaction.commit();
					callWatcher.end();
					// The list is copied into an array of the same length, so no matches gives a
					// zero-length array.
					return result.toArray(new Object[result.size()]);
				}
			} catch (Exception e) {
				if (transaction != null) {
					transaction.rollback();
				}
				throw e;
			}
		} catch (Exception e) {
			hibernateExceptionHandler("findPersistentObjects()", e);
			return null;
		}
	}

	/**
	 * Create a new persistent object
	 */
	@ScriptingFunction("Create a generic persitent object")
	public PersistentObject createPersistentObject(
			@ScriptingParameter("type") String type) {
		// No session or transaction is used here; the object only reaches the database through
		// save(). It sits outside any try, so lookup errors propagate without the handler.
		PersistentClass persistentClass = PersistentObjectHelper
				.getPersistentClassForName(pluginFactory.getHibernateConfig(),
						type);
		return new PersistentObject(persistentClass, pluginFactory
				.getPluginName()
				+ ":" + type);
	}

	protected void notifyTableInvalidate(PersistentObject object) {
		String entityName = object.getPersistentClass().getEntityName();
		// The table-level key is the entity name prefixed with "Class:", for example
		// "Class:Customer".
		pluginFactory.getNotificationHandler().notifyElementInvalidate(
				"Class:" + entityName, entityName);
	}

	protected void notifyObjectInvalidate(PersistentObject object) {
		String entityName = object.getPersistentClass().getEntityName();
		// The id is converted to its string form through the mapping, so the invalidated key
		// matches the one used for this object elsewhere.
		pluginFactory.getNotificationHandler().notifyElementInvalidate(
				entityName,
				PersistentObjectHelper.convertIdToString(object
						.getPersistentClass(), (Serializable) object.getId()));
	}

	protected void notifyObjectDeleted(PersistentObject object) {
		String entityName = object.getPersistentClass().getEntityName();
		pluginFactory.getNotificationHandler().notifyElementDeleted(
				entityName,
				PersistentObjectHelper.convertIdToString(object
						.getPersistentClass(), (Serializable) object.getId()));
	}

	/**
	 * Example message: "DatabaseConnection.save() : JDBCException 'could not insert' caused by
	 * '...'". Only the direct cause's message is added, and the new Exception carries no cause, so
	 * the full stack trace appears only in the log.
	 */
	void hibernateExceptionHandler(String method, Exception e) throws Exception {
		if (e instanceof JDBCException) {
			JDBCException jdbcException = (JDBCException) e;
			log.warn(method + " --> JDBC Exception", e);
			String message = "DatabaseConnection." + method
					+ " : JDBCException '" + jdbcException.getMessage() + "'";
			if (jdbcException.getCause() != null) {
				message = message + " caused by '"
						+ jdbcException.getCause().getMessage() + "'";
			}
			throw new Exception(message);
		}
		log.warn(method + " --> Exception", e);
		String message = "DatabaseConnection." + method + " : Exception '"
				+ e.getClass() + "', message '" + e.getMessage() + "'";
		if (e.getCause() != null) {
			message = message + " caused by '" + e.getCause().getMessage()
					+ "'";
		}
		throw new Exception(message);
	}

	/**
	 * Commit changes in the database
	 */
	@ScriptingFunction("Save the object in the database")
	public void save(@ScriptingParameter("object") Object object)
			throws Exception {
		// A null object is logged and ignored, with no exception.
		if (object == null) {
			log.warn("save() --> Object is null");
			return;
		}
		Transaction transaction = null;
		try {
			// Thrown inside the try so it also reaches hibernateExceptionHandler; the transaction
			// is still null, so no rollback happens.
			if (!(object instanceof PersistentObject)) {
				throw new RuntimeException("save() --> Invalid object class '"
						+ object.getClass() + "'");
			}
			PersistentObject persistentObject = (PersistentObject) object;
			String entityName = persistentObject.getPersistentClass()
					.getEntityName();
			CallTracer.CallWatcher callWatcher = pluginFactory.getAdaptor()
					.markCallStart("save");
			synchronized (pluginFactory.getSessionLocker()) {
				transaction = pluginFactory.getHibernateSession()
						.beginTransaction();
				pluginFactory.getHibernateSession()
						.save(entityName, persistentObject);
				transaction.commit();
				// Refreshing after commit reloads the object's state from the database.
				pluginFactory.getHibernateSession().refresh(persistentObject);
			}
			callWatcher.end();
			// Notifications are sent outside the lock and only after a successful commit.
			notifyObjectInvalidate(persistentObject);
			notifyTableInvalidate(persistentObject);
		} catch (Exception e) {
			if (transaction != null) {
				transaction.rollback();
			}
			// After a failed commit the object may keep dirty values in the
			// session: refresh it from the database, or evict it if that fails.
			if (object instanceof PersistentObject
					&& pluginFactory.getHibernateSession().contains(object)) {
				PersistentObject persitentObject = (PersistentObject) object;
				try {
					// Recovery runs in a new transaction, which replaces the failed one in the
					// variable. If this refresh also fails, that new transaction is rolled back
					// and the object is evicted from the session.
					CallTracer.CallWatcher callWatcher = pluginFactory.getAdaptor()
							.markCallStart("save - error");
					synchronized (pluginFactory.getSessionLocker()) {
						transaction = pluginFactory
								.getHibernateSession().beginTransaction();
						pluginFactory.getHibernateSession()
								.refresh(persitentObject);
						transaction.commit();
					}
					callWatcher.end();
				} catch (Exception subException) {
					if (transaction != null) {
						transaction.rollback();
					}
					pluginFactory.getHibernateSession().evict(persitentObject);
					log
							.warn("save() --> Error while trying to refresh a potentially corrupted persistent object, object evicted");
				}
			}
			// The original save failure, not the recovery failure, is what gets reported.
			hibernateExceptionHandler("save()", e);
		}
	}

	/**
	 * Reload the object into cache (retrieve new values from the database)
	 */
	@ScriptingFunction("Reload the object from the database")
	public void reload(@ScriptingParameter("object") Object object)
			throws Exception {
		if (object == null) {
			log.warn("reload() --> Object is null");
			return;
		}
		try {
			if (!(object instanceof PersistentObject)) {
				throw new RuntimeException("reload() --> Invalid object class '"
						+ object.getClass() + "'");
			}
			PersistentObject persistentObject = (PersistentObject) object;
			Transaction transaction = null;
			try {
				CallTracer.CallWatcher callWatcher = pluginFactory.getAdaptor()
						.markCallStart("reload");
				synchronized (pluginFactory.getSessionLocker()) {
					transaction = pluginFactory
							.getHibernateSession().beginTransaction();
					// Refresh overwrites any unsaved changes in the object with the database
					// values.
					pluginFactory.getHibernateSession().refresh(
							persistentObject);
					transaction.commit();
				}
				callWatcher.end();
			} catch (Exception e) {
				if (transaction != null) {
					transaction.rollback();
				}
				throw e;
			}
			notifyObjectInvalidate(persistentObject);
			notifyTableInvalidate(persistentObject);
		} catch (Exception e) {
			hibernateExceptionHandler("reload()", e);
		}
	}

	/**
	 * Delete this object
	 */
	@ScriptingFunction("Delete the object in the database")
	public void destroy(@ScriptingParameter("object") Object object)
			throws Exception {
		if (object == null) {
			log.warn("destroy() --> Object is null");
			return;
		}
		try {
			if (!(object instanceof PersistentObject)) {
				// A checked Exception wrapped by the handler gives "DatabaseConnection.destroy() :
				// Exception 'class java.lang.Exception', message 'Invalid object class ...'".
				throw new Exception("Invalid object class '" + object.getClass()
						+ "'");
			}
			PersistentObject persistentObject = (PersistentObject) object;
			String entityName = persistentObject.getPersistentClass()
					.getEntityName();
			Transaction transaction = null;
			try {
				CallTracer.CallWatcher callWatcher = pluginFactory.getAdaptor()
						.markCallStart("destroy");
				synchronized (pluginFactory.getSessionLocker()) {
					transaction = pluginFactory
							.getHibernateSession().beginTransaction();
					pluginFactory.getHibernateSession().delete(entityName,
							persistentObject);
					transaction.commit();
				}
				callWatcher.end();
			} catch (Exception e) {
				if (transaction != null) {
					transaction.rollback();
				}
				throw e;
			}
			// Only the per-object deletion is announced; unlike save and reload, no table
			// invalidation is sent.
			notifyObjectDeleted(persistentObject);
		} catch (Exception e) {
			hibernateExceptionHandler("destroy()", e);
		}
	}

	/**
	 * Evict all entries from the session cache, cancel pending saves, pending
	 * updates and pending deletions.
	 */
	public void clear() {
		// No transaction and no exception handler are involved, and all entities in the factory's
		// session are discarded, not just those of one caller.
		CallTracer.CallWatcher callWatcher = pluginFactory.getAdaptor().markCallStart(
				"clear");
		synchronized (pluginFactory.getSessionLocker()) {
			pluginFactory.getHibernateSession().clear();
		}
		callWatcher.end();
	}

	private boolean isJDBCConnectionValid() {
		try {
			// Fetching metadata serves as a probe: any exception counts as invalid, including the
			// NullPointerException when no connection exists yet.
			jdbcConnection.getMetaData();
			return true;
		} catch (Exception ex) {
			try {
				if (jdbcConnection != null) {
					// The probed connection is closed before reporting it invalid, so the caller
					// always opens a new one.
					jdbcConnection.close();
				}
			} catch (Exception exToIgnore) {
				// the connection is discarded anyway
			}
			return false;
		}
	}

	/**
	 * Execute a HQL select query
	 * @param selectQuery
	 * @return Object[] 
	 */
	@ScriptingFunction("Execute a HQL query")
	public Object[] executeHQLSelectQuery(
			@ScriptingParameter("selectQuery") String selectQuery)
			throws Exception {
		try {
			Transaction transaction = null;
			List result = null;
			try {
				CallTracer.CallWatcher callWatcher = pluginFactory.getAdaptor()
						.markCallStart("executeHQLSelectQuery");
				synchronized (pluginFactory.getSessionLocker()) {
					transaction = pluginFactory
							.getHibernateSession().beginTransaction();
					Query query = pluginFactory.getHibernateSession()
							.createQuery(selectQuery);
					// Example query: "select c.name from Customer c". Each result row becomes one
					// array element.
					result = query.list();
					transaction.commit();
				}
				callWatcher.end();
			} catch (Exception e) {
				if (transaction != null) {
					transaction.rollback();
				}
				throw e;
			}
			if (result == null) {
				// A null list is replaced by an empty Vector, so the caller gets a zero-length
				// array rather than null.
				result = new Vector();
			}
			return result.toArray();
		} catch (Exception ex) {
			hibernateExceptionHandler("executeHQLSelectQuery()", ex);
			return null;
		}
	}

	/**
	 * Create a HQL query. The returned object can be used by scripts.
	 * @param query
	 * @return Object (it is an Hibernate Query) 
	 */
	@ScriptingFunction("Create a HQL query")
	public Object createHQLQuery(@ScriptingParameter("query") String query)
			throws Exception {
		try {
			Transaction transaction = null;
			try {
				CallTracer.CallWatcher callWatcher = pluginFactory.getAdaptor()
						.markCallStart("createHQLQuery");
				Query result;
				synchronized (pluginFactory.getSessionLocker()) {
					transaction = pluginFactory
							.getHibernateSession().beginTransaction();
					// The transaction is committed before the Query is returned, so any later
					// execution by the caller runs outside this transaction and outside the
					// session locker.
					result = pluginFactory.getHibernateSession().createQuery(
							query);
					transaction.commit();
					callWatcher.end();
				}
				return result;
			} catch (Exception e) {
				if (transaction != null) {
					transaction.rollback();
				}
				throw e;
			}
		} catch (Exception ex) {
			hibernateExceptionHandler("createHQLQuery()", ex);
			return null;
		}
	}

}
