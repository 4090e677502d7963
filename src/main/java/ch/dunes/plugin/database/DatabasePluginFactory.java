package ch.dunes.plugin.database;

import ch.dunes.reflection.Reflector;
import ch.dunes.stats.CallTracer;
import ch.dunes.util.NoSuchPropertyException;
import ch.dunes.vso.sdk.api.HasChildrenResult;
import ch.dunes.vso.sdk.api.IPluginFactory;
import ch.dunes.vso.sdk.api.IPluginNotificationHandler;
import ch.dunes.vso.sdk.api.PluginExecutionException;
import ch.dunes.vso.sdk.api.QueryResult;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.Property;

/**
 * The main factory : Hibernate & SDK calls.
 *
 * The find method receives a pair (type,id).
 * If type starts with "Class:" then it means that the object corresponds to a persistent class.
 * We then have only the entityName & no object to work with. The goal is to find the mapped object.
 *
 * Otherwise type is the entity name; the Hibernate's session is used to load the mapped object.
 */
public class DatabasePluginFactory implements IPluginFactory {

	/**
	 * Logging for this factory. Lookup failures are logged here and returned as null rather than
	 * thrown.
	 */
	protected static Logger log = Logger.getLogger(DatabasePluginFactory.class);

	// These values are used to recognize the type of object we are managing.
	protected static final String CLASS_PREFIX = "Class:";
	protected static final String CURSOR_PREFIX = "Cursor:";
	protected static final String RELATION_PREFIX = "Relation:";

	// The current adaptor
	private DatabasePluginAdaptor adaptor;

	// The plugin name
	private String pluginName;

	// Hibernate stuff
	private Configuration hibernateConfig;
	private Session hibernateSession;
	private SessionFactory hibernateSessionFactory;

	/**
	 * Cursors built by findRelation are stored here by id, so a later call with a "Cursor:" type
	 * or parent can find its page.
	 */
	private Hashtable<String, DatabaseCursor> databaseCursors = new Hashtable<String, DatabaseCursor>();

	private IPluginNotificationHandler notificationHandler;

	/** Maximum number of rows fetched at once */
	private int fetchLimit;

	/**
	 * The given session is shared by every call and is also the object all session access locks
	 * on.
	 */
	public DatabasePluginFactory(DatabasePluginAdaptor adaptor, String pluginName, Configuration hibernateConfig, SessionFactory sessionFactory, Session hibernateSession, IPluginNotificationHandler notificationHandler, int fetchLimit) {
		super();
		this.adaptor = adaptor;
		this.pluginName = pluginName;
		this.hibernateConfig = hibernateConfig;
		hibernateSessionFactory = sessionFactory;
		this.hibernateSession = hibernateSession;
		this.notificationHandler = notificationHandler;
		this.fetchLimit = fetchLimit;
	}

	public DatabasePluginAdaptor getAdaptor() {
		return adaptor;
	}

	protected Configuration getHibernateConfig() {
		return hibernateConfig;
	}

	/**
	 * Every use of the shared Hibernate session synchronizes on the session itself, so
	 * transactions from different threads never interleave on it.
	 */
	protected Object getSessionLocker() {
		return hibernateSession;
	}

	protected SessionFactory getHibernateSessionFactory() {
		return hibernateSessionFactory;
	}

	protected Session getHibernateSession() {
		return hibernateSession;
	}

	protected IPluginNotificationHandler getNotificationHandler() {
		return notificationHandler;
	}

	/**
	 * Called when the plugin is uninstalled
	 */
	public void uninstall() {
		// Flush first so pending changes reach the database while a connection is still attached.
		CallTracer.CallWatcher watch = getAdaptor().markCallStart("factory:uninstall");
		synchronized (getSessionLocker()) {
			getHibernateSession().flush();
			getHibernateSession().disconnect();
		}
		watch.end();
	}

	public String getPluginName() {
		return pluginName;
	}

	/**
	 * Find the requested object
	 */
	public Object find(String type, String id) {
		// Any failure, such as an unknown entity name or an id that cannot be converted, is logged
		// and gives null.
		try {
			// If the params showed this is a persistentClass request then do that
			if (type.startsWith(CLASS_PREFIX)) {
				// For "Class:" types the id is the entity name, and the mapping class is returned,
				// not a row.
				return PersistentObjectHelper.getPersistentClassForName(getHibernateConfig(), id);
			} else if (type.startsWith(CURSOR_PREFIX)) {
				// An unknown cursor id gives null.
				return databaseCursors.get(id);
			} else {
				// Otherwise, the type is the entity name
				PersistentClass persistentClass = PersistentObjectHelper.getPersistentClassForName(getHibernateConfig(), type);

				// Without an identifier property the string id cannot be converted, so the lookup
				// is refused.
				if (!persistentClass.hasIdentifierProperty()) {
					throw new Exception("persistentClass : '" + persistentClass + "' has no identifier property");
				}

				Serializable databaseId = PersistentObjectHelper.convertIdFromString(persistentClass, id);

				// Get the requested object now (with right class and id)
				Transaction tx = null;
				try {
					CallTracer.CallWatcher watch = getAdaptor().markCallStart("factory:find");
					// Begin, get and commit run under one lock, so no other thread's work lands
					// inside this transaction.
					synchronized (getSessionLocker()) {
						tx = getHibernateSession().beginTransaction();
						PersistentObject po = (PersistentObject) getHibernateSession().get(type, databaseId);
						tx.commit();
						watch.end();
						return po;
					}
				} catch (Exception e) {
					// tx is still null if beginTransaction itself failed. The rethrow reaches the
					// outer catch, which logs and returns null.
					if (tx != null) {
						tx.rollback();
					}
					throw e;
				}
			}
		} catch (Exception e) {
			log.error("find() --> ", e);
			return null;
		}
	}

	/** Returns the sub objects under the parent specified. */
	public List<?> findRelation(String parentType, String parentId, String relationName) {
		try {
			// If parentId is null, then returns the requested persistentClass
			if (parentId == null) {
				// A null parentId is the root request: the single persistent class named by
				// relationName.
				return Arrays.asList(PersistentObjectHelper.getPersistentClassForName(getHibernateConfig(), relationName));
			}

			String className;
			if (parentType.startsWith(CLASS_PREFIX) || parentType.startsWith(CURSOR_PREFIX)) {
				// Keep what follows the first colon, e.g. "Cursor:Customer" gives "Customer".
				className = parentType.substring(parentType.indexOf(":") + 1);
			} else if (relationName.startsWith(RELATION_PREFIX)) {
				// We then know that the parent is an entity name of the parent object
				className = parentType;
			} else {
				throw new Exception("findRelation() --> Error in vso.xml, type doesn't match 'Class:' or 'Cursor:' pre-defined name");
			}
			PersistentClass persistentClass = PersistentObjectHelper.getPersistentClassForName(getHibernateConfig(), className);

			if (!persistentClass.hasIdentifierProperty()) {
				throw new Exception("persistentClass : '" + persistentClass + "' has no identifier property");
			}

			if (relationName.startsWith(RELATION_PREFIX)) {
				// Remove 'Relation:' sub-string from relation name
				relationName = relationName.substring(relationName.indexOf(":") + 1);

				// Retrieve the parent object in database
				PersistentObject po = (PersistentObject) find(parentType, parentId);

				// The relationName correspond to a mapped object in parent.
				// Namely the data model has the parentObjectName[relationName]
				if (po.checkProperty(relationName)) {

					// A to-one value becomes a one-element list and a collection is copied into a
					// Vector. Anything else, including null, gives null.
					Object iChildElement;

					try {
						iChildElement = po.getProperty(relationName);
					} catch (NoSuchPropertyException npe) {
						iChildElement = null;
					}

					if (iChildElement instanceof PersistentObject) {
						return Arrays.asList(iChildElement);
					} else if (iChildElement instanceof Set<?>) {
						return new Vector<Object>((Set<?>) iChildElement);
					} else {
						return null;
					}
				} else {
					return null;
				}
			} else if (relationName.startsWith(CURSOR_PREFIX)) {
				// First check if we need cursor yes or no.
				long nbRows;
				boolean fetchLimitReached;
				Transaction tx = null;
				try {
					CallTracer.CallWatcher watch = getAdaptor().markCallStart("factory:findRelation - cursor count");
					synchronized (getSessionLocker()) {
						tx = getHibernateSession().beginTransaction();
						Query query = getHibernateSession().createQuery("select count(*) from " + className);
						nbRows = (Long) query.uniqueResult();
						tx.commit();
					}
					watch.end();
				} catch (Exception e) {
					if (tx != null) {
						tx.rollback();
					}
					throw e;
				}

				// Pages are offered only when the class has more rows than fetchLimit. Otherwise
				// null is returned and the rows are listed by the plain branch below.
				fetchLimitReached = (nbRows > (long) fetchLimit);
				if (fetchLimitReached) {
					// 250 rows with fetchLimit 100 gives 3 pages, indexes 0 to 2.
					long pagesCount = (nbRows + (long) fetchLimit - 1) / (long) fetchLimit;

					Vector<DatabaseCursor> finderObjects = new Vector<DatabaseCursor>();

					for (int pageIndex = 0; pageIndex < pagesCount; pageIndex++) {
						// Registering the cursor under its id lets the next request with this
						// cursor as parent find it.
						DatabaseCursor databaseCursor = new DatabaseCursor(className, fetchLimit, pageIndex);
						databaseCursors.put(databaseCursor.getId(), databaseCursor);
						finderObjects.add(databaseCursor);
					}

					return finderObjects;
				} else {
					return null;
				}
			} else {
				List<?> list = null;

				boolean fetchLimitReached;
				// A cursor parent fetches exactly one page of at most fetchLimit rows.
				if (parentType.startsWith(CURSOR_PREFIX)) {
					Transaction tx = null;
					try {
						CallTracer.CallWatcher watch = getAdaptor().markCallStart("factory:findRelation - cursor");
						synchronized (getSessionLocker()) {
							tx = getHibernateSession().beginTransaction();
							Query query = getHibernateSession().createQuery("from " + className);
							DatabaseCursor dbCursor = databaseCursors.get(parentId);
							query.setMaxResults(fetchLimit);
							// Offset of the page, e.g. page 2 with fetchLimit 100 starts at row
							// 200.
							query.setFirstResult(dbCursor.getPageIndex() * fetchLimit);
							list = query.list();
							tx.commit();
						}
						watch.end();
					} catch (Exception e) {
						if (tx != null) {
							tx.rollback();
						}
						throw e;
					}
				} else {
					long nbRows;
					Transaction tx = null;
					try {
						CallTracer.CallWatcher watch = getAdaptor().markCallStart("factory:findRelation");
						synchronized (getSessionLocker()) {
							tx = getHibernateSession().beginTransaction();
							Query query = getHibernateSession().createQuery("select count(*) from " + className);
							nbRows = (Long) query.uniqueResult();
							tx.commit();
						}
						watch.end();
					} catch (Exception e) {
						if (tx != null) {
							tx.rollback();
						}
						throw e;
					}

					// Rows are listed directly only when the count fits within fetchLimit. Larger
					// classes leave list null and are reached through cursor pages instead.
					fetchLimitReached = (nbRows > (long) fetchLimit);
					if (!fetchLimitReached) {
						try {
							CallTracer.CallWatcher watch = getAdaptor().markCallStart("factory:findRelation - fetch limit reached");
							synchronized (getSessionLocker()) {
								tx = getHibernateSession().beginTransaction();
								Query query = getHibernateSession().createQuery("from " + className);
								list = query.list();
								tx.commit();
							}
							watch.end();
						} catch (Exception e) {
							if (tx != null) {
								tx.rollback();
							}
							throw e;
						}
					}
				}
				return list;
			}
		} catch (Exception e) {
			log.error("findRelation() --> ", e);
			return null;
		}
	}

	/** Tells whether the given object on the parent has children or not. */
	public HasChildrenResult hasChildrenInRelation(String parentType, String parentId, String relationName) {
		try {
			// If parentId is null, then returns true as the list of available persistentClass cannot be empty
			if (parentId == null) {
				return HasChildrenResult.Yes;
			}

			String className;
			if (parentType.startsWith(CLASS_PREFIX) || parentType.startsWith(CURSOR_PREFIX)) {
				className = parentType.substring(parentType.indexOf(":") + 1);
			} else if (relationName.startsWith(RELATION_PREFIX)) {
				// We then know that the parent is an entity name of the parent object
				className = parentType;
			} else {
				log.warn("hasChildrenInRelation() --> Error in vso.xml, type doesn't match 'Class:' or 'Cursor:' pre-defined name");
				// A type without a known prefix is only warned about and reported as childless.
				return HasChildrenResult.No;
			}

			if (relationName.startsWith(RELATION_PREFIX)) {
				// Remove 'Relation:' sub-string from relation name
				relationName = relationName.substring(relationName.indexOf(":") + 1);

				// Retrieve the parent object in database
				PersistentObject po = (PersistentObject) find(parentType, parentId);

				// The relationName correspond to a mapped object in parent.
				// Namely the data model has the parentObjectName[relationName]
				if (po.checkProperty(relationName)) {

					Object objChild;

					try {
						objChild = po.getProperty(relationName);
					} catch (NoSuchPropertyException npe) {
						objChild = null;
					}

					// A to-one value always counts as a child. A collection counts only when
					// non-empty.
					if (objChild instanceof PersistentObject) {
						return HasChildrenResult.Yes;
					} else if (objChild instanceof Set<?>) {
						if (((Set<?>) objChild).size() > 0) {
							return HasChildrenResult.Yes;
						} else {
							return HasChildrenResult.No;
						}
					} else {
						return HasChildrenResult.No;
					}
				} else {
					return HasChildrenResult.No;
				}
			} else if (relationName.startsWith(CURSOR_PREFIX)) {
				// First check if we need cursor yes or no.
				long nbRows;
				boolean fetchLimitReached;
				Transaction tx = null;
				try {
					CallTracer.CallWatcher watch = getAdaptor().markCallStart("factory:hasChildrenInRelation - cursor count");
					synchronized (getSessionLocker()) {
						tx = getHibernateSession().beginTransaction();
						Query query = getHibernateSession().createQuery("select count(*) from " + className);
						nbRows = (Long) query.uniqueResult();
						tx.commit();
					}
					watch.end();
				} catch (Exception e) {
					if (tx != null) {
						tx.rollback();
					}
					throw e;
				}

				// More rows than fetchLimit means cursor pages will be offered as children.
				fetchLimitReached = nbRows > (long)fetchLimit;
				if (fetchLimitReached) {
					return HasChildrenResult.Yes;
				} else {
					return HasChildrenResult.No;
				}
			} else {
				if (parentType.startsWith(CURSOR_PREFIX)) {
					// A cursor page is reported as having children without counting.
					return HasChildrenResult.Yes;
				} else {
					long nbRows;
					boolean fetchLimitReached;
					Transaction tx = null;
					try {
						CallTracer.CallWatcher watch = getAdaptor().markCallStart("factory:hasChildrenInRelation");
						synchronized (getSessionLocker()) {
							tx = getHibernateSession().beginTransaction();
							Query query = getHibernateSession().createQuery("select count(*) from " + className);
							nbRows = (Long) query.uniqueResult();
							tx.commit();
						}
						watch.end();
					} catch (Exception e) {
						if (tx != null) {
							tx.rollback();
						}
						throw e;
					}

					// Matches findRelation: rows are listed directly only when the count fits
					// within fetchLimit.
					fetchLimitReached = nbRows > (long)fetchLimit;
					if (!fetchLimitReached) {
						return HasChildrenResult.Yes;
					} else {
						return HasChildrenResult.No;
					}
				}
			}
		} catch (Exception e) {
			log.error("hasChildrenInRelation() --> ", e);
			return HasChildrenResult.No;
		}
	}

	public QueryResult findAll(String className, String clause) {

		try {
			PersistentClass persistentClass = PersistentObjectHelper.getPersistentClassForName(getHibernateConfig(), className);

			if (!persistentClass.hasIdentifierProperty()) {
				throw new Exception("persistentClass : '" + persistentClass + "' has no identifier property");
			}

			String queryWhere = null;
			String queryPattern = null;

			// An empty clause or the literal "undefined" means no filter.
			if (clause != null && !clause.equals("") && !clause.equalsIgnoreCase("undefined")) {
				Property propertyNameToUse = null;

				// Filter on a property named "name" in any case if one exists, otherwise on the
				// identifier property.
				Iterator<?> propertiesIter = persistentClass.getPropertyIterator();
				while (propertiesIter.hasNext()) {
					Property iProperty = (Property) propertiesIter.next();
					if (iProperty.getName().equalsIgnoreCase("name")) {
						propertyNameToUse = iProperty;
						break;
					}
				}

				// The searched text is bound as a parameter
				queryPattern = "%" + clause.toLowerCase() + "%";

				if (propertyNameToUse != null) {
					// Create the query to use - make it case insensitive
					queryWhere = " where lower(" + propertyNameToUse.getName() + ") like :pattern";
				} else {
					// Create the query to use - make it case insensitive
					queryWhere = " where lower(" + persistentClass.getIdentifierProperty().getName() + ") like :pattern";
				}
			}

			// Execute a query to know the count of rows
			long nbRows;
			// The count covers every match while the list below stops at fetchLimit, so
			// QueryResult holds the full total with at most fetchLimit rows.
			Transaction tx = null;
			try {
				CallTracer.CallWatcher watch = getAdaptor().markCallStart("factory:findAll - count");
				synchronized (getSessionLocker()) {
					tx = getHibernateSession().beginTransaction();
					Query query;

					if (queryWhere != null) {
						query = getHibernateSession().createQuery("select count(*) from " + className + queryWhere);
						// The pattern is bound, not concatenated. Clause "Foo" matches any value
						// containing "foo" in any case.
						query.setString("pattern", queryPattern);
					} else {
						query = getHibernateSession().createQuery("select count(*) from " + className);
					}
					nbRows = (Long) query.uniqueResult();
					tx.commit();
				}
				watch.end();
			} catch (Exception e) {
				if (tx != null) {
					tx.rollback();
				}
				throw e;
			}

			// Now execute the proper request
			List<?> list;
			try {
				CallTracer.CallWatcher watch = getAdaptor().markCallStart("factory:findAll");
				synchronized (getSessionLocker()) {
					tx = getHibernateSession().beginTransaction();
					Query query;

					if (queryWhere != null) {
						query = getHibernateSession().createQuery("from " + className + queryWhere);
						query.setString("pattern", queryPattern);
					} else {
						query = getHibernateSession().createQuery("from " + className);
					}
					query.setMaxResults(fetchLimit);
					list = query.list();
					tx.commit();
				}
				watch.end();
			} catch (Exception e) {
				if (tx != null) {
					tx.rollback();
				}
				throw e;
			}

			// Only return if the query gave a list
			if (list == null) {
				return null;
			}

			return new QueryResult(list, nbRows);
		} catch (Exception e) {
			log.error("findAll() --> ", e);
			return null;
		}
	}

	public void invalidateAll() {
		log.debug("invalidateAll()");

		CallTracer.CallWatcher watch = getAdaptor().markCallStart("factory:invalidateAll");
		synchronized (getSessionLocker()) {
			// A failed flush is only logged at debug level. The session is cleared regardless,
			// detaching every loaded object so later reads go to the database.
			try {
				getHibernateSession().flush();
			} catch (Exception e) {
				log.debug("invalidateAll() --> Unable to flush the hibernate's session");
			}
			getHibernateSession().clear();
		}
		watch.end();
	}

	/** Refreshes the given object from the database. */
	@Override
	public void invalidate(String type, String id) {
		log.debug("invalidate() --> type '" + type + "', id '" + id + "'");

		PersistentObject po = (PersistentObject) find(type, id);

		Transaction tx = null;
		try {
			CallTracer.CallWatcher watch = getAdaptor().markCallStart("factory:invalidate");
			synchronized (getSessionLocker()) {
				tx = getHibernateSession().beginTransaction();
				getHibernateSession().refresh(po);
				tx.commit();
			}
			watch.end();
		} catch (Exception e) {
			// Failures are logged but not rethrown. The transaction is rolled back.
			log.error("invalidate() --> type '" + type + "', id '" + id + "'", e);
			if (tx != null) {
				tx.rollback();
			}
		}
	}

	/**
	 * Executes a plugin command.
	 *
	 * The cmd is an expression that is passed to Reflector and evaluated on this factory.
	 */
	public void executePluginCommand(String cmd) throws PluginExecutionException {
		try {
			// The expression runs against this factory, so any public member here can be reached
			// from a command. Failures are only logged, never thrown.
			Object result = Reflector.invokeExpressionOnTarget(cmd, this);
			log.debug("executePluginCommand() : " + cmd + ", result=" + result);
		} catch (Exception e) {
			log.error("executePluginCommand() --> '" + cmd + "', exception=" + e);
		}
	}
}
