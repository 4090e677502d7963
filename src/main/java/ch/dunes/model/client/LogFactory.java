/*
 * Gives a client access to a remote log service. The class looks up an EJB home through JNDI,
 * creates a session through the home's create method, and then forwards log queries, lookups and
 * purges to that session. connect may run only while no session is held. disconnect removes the
 * session and clears it, so connect can be called again. Both creation and removal hold the same
 * lock object. Two operations always throw UnsupportedOperationException on this client side.
 */
package ch.dunes.model.client;

import ch.dunes.model.ILogFactory;
import ch.dunes.model.dunes.LogEvent;
import ch.dunes.util.DunesServerException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.Properties;

import javax.ejb.CreateException;
import javax.ejb.EJBObject;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

import org.jboss.logging.Logger;

public class LogFactory implements ILogFactory {
	private String LOG_FACTORY_HOME_CLASS_NAME = "ch.dunes.model.ejb.client.sessions.LogFactoryHome" ;
	private String LOG_FACTORY_HOME_JNDI_NAME = "vso/LogFactory" ;
	private ILogFactory _proxy ;
	private String connectionUrl ; 
	protected Logger log = Logger.getLogger(getClass()) ;
	
	private Object proxy_locker = new Object() ;
	
	public Object getLocker () {
		return proxy_locker ;
	}
	
	
	
	/**
	 * Values from system properties override the JBoss defaults. The provider URL is set only when
	 * one is given; otherwise InitialContext takes it from its default environment.
	 */
	protected InitialContext getServerJndiContext(String connectionUrl) throws NamingException  {
		Properties props = new Properties();
	   	props.setProperty("java.naming.factory.initial"
	   			, System.getProperty("java.naming.factory.initial","org.jnp.interfaces.NamingContextFactory"));
	   	props.setProperty("java.naming.factory.url.pkgs"
	   			, System.getProperty("java.naming.factory.url.pkgs","org.jboss.naming:org.jnp.interfaces"));
	   	if (connectionUrl != null)
	   		props.setProperty("java.naming.provider.url", connectionUrl);
	   	
		return new InitialContext(props);
	}

	
	public ILogFactory getProxy() {
		return _proxy ;
	}
	
	protected ILogFactory connectRemoteProxy(String connectionUrl) throws NamingException, CreateException, RemoteException,DunesServerException {
		InitialContext inicon = getServerJndiContext(connectionUrl) ;
		try {
		log.debug("JNDI Connect to : " + inicon.getEnvironment().get("java.naming.provider.url")) ;
		Object ref = inicon.lookup(LOG_FACTORY_HOME_JNDI_NAME);
		log.debug("Create Session") ;
		
		ILogFactory proxy = null ;
		synchronized (proxy_locker) {
			try {
				// The home interface is loaded and create is called by reflection, so this class
				// needs no compile-time link to the EJB client classes.
				Object home = PortableRemoteObject.narrow(ref,  Class.forName(LOG_FACTORY_HOME_CLASS_NAME)) ;
				Method createMethod = home.getClass().getMethod("create", null) ;
				proxy = (ILogFactory)createMethod.invoke(home, null) ;
				
			}
			catch (ClassCastException  exc) { exc.printStackTrace();}
			catch (SecurityException  exc) { exc.printStackTrace();}
			catch (IllegalArgumentException  exc) { exc.printStackTrace();}
			catch (ClassNotFoundException exc) { exc.printStackTrace();}
			catch (NoSuchMethodException exc) { exc.printStackTrace();}
			catch (IllegalAccessException exc) { exc.printStackTrace();}
			catch (InvocationTargetException exc) { 
				// A DunesServerException thrown inside create is unwrapped and passed on. Other
				// reflective failures are only printed, leaving proxy null.
				if (exc.getTargetException() instanceof DunesServerException)
					throw (DunesServerException)exc.getTargetException() ;
				exc.printStackTrace();
			}
			// Any failure that left no session becomes a CreateException, which connect reports as
			// a wrong server version.
			if (proxy == null)
				throw new CreateException("Cannot create log session") ;
			log.debug("Session created") ;
			_proxy = proxy ;
		}
		return _proxy ;
		} finally {
			// The JNDI context is closed on success and on failure alike.
			inicon.close() ;
		}
	}

	
	
	public void connect(String connectionUrl) throws RemoteException,DunesServerException {
		// A second connect without disconnect is rejected, so an open session is never silently
		// replaced.
		if (getProxy() != null)
			throw new IllegalStateException(getClass().getName() + " already connected, use reconnect") ;
		this.connectionUrl = connectionUrl ;
		log.debug("Start connection to Log Session server : " + connectionUrl) ;
		try {
			connectRemoteProxy(connectionUrl);
			log.debug("Connected !") ;
			connectionDone() ;
			log.debug("Connection to Log session server : success !") ;
		}
		catch (RemoteException exc) {
			// On each failure path the session is cleared, so a later connect is allowed, and the
			// cause is wrapped in a RemoteException that names the likely reason.
			_proxy = null ;
			exc.printStackTrace();
			throw new RemoteException("Model connection error,Cannot connect (RemoteException : " + exc.getMessage() + ")",exc) ;
		}
		catch (NamingException exc) {
			_proxy = null ;
			throw new RemoteException("Model connection error,Server not started (NamingException : " + exc.getMessage() + ")",exc) ;
		}
		catch (CreateException exc) {
			_proxy = null ;
			throw new RemoteException("Model connection error,Wrong server version (CreateException : " + exc.getMessage() + ")",exc) ;
		}
	}
	
	
	/**
	 * Hook called after a successful connection; it does nothing here and is meant to be
	 * overridden.
	 */
	public void connectionDone() {
		// nop
	}

	public void disconnect() throws RemoteException,DunesServerException {
		log.debug("Disconnect from server") ;
		synchronized (getLocker()) {
			try {
				// A session that is an EJBObject is removed on the server. Errors during removal
				// are ignored, so the session is always cleared.
				if (_proxy instanceof EJBObject)
					((EJBObject)_proxy).remove() ;
			}catch (Exception exc) {
			}
			_proxy = null ;	
		}
	}
	



	public LogQueryResult fetchLogEvents(LogQuery query) throws RemoteException {
		// Before connect, or after disconnect, getProxy returns null and this call throws
		// NullPointerException.
		return getProxy().fetchLogEvents(query) ;
	}


	public void purgeLogs(Date t0, Date t1, int severity) throws RemoteException {
		getProxy().purgeLogs(t0,t1,severity) ;
	}
	
	/*
	 * UNSUPPORTED METHODS NOT AVAILABLES 
	 */
	
	public LogEvent insertLogEvent(int severity, String originatorId, String targetUri, String details, String description, String message) throws RemoteException {
		// Always throws, whatever the arguments.
		throw new UnsupportedOperationException("insertLogEvent unavailable !") ;
	}
	
	public void purgeLogEventsByDistinctOriginatorId() throws RemoteException{
		throw new UnsupportedOperationException("purgeLogEventsByDistinctOriginatorId unavailable !") ;
	}

	public LogEvent getLogEventForId(String logEventId) throws RemoteException {
		return getProxy().getLogEventForId(logEventId) ;
	}

	
	
}
