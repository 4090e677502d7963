/*
 * Client-side proxy for a remote web control factory. connectRemoteProxy builds a JNDI context,
 * looks up the home object, narrows it and reflectively calls its no-argument create method; the
 * session it returns is stored in _proxy. Every workflow, echo, event and rights method then
 * forwards its arguments unchanged to that stored session. All forwarding calls and the reconnect
 * synchronize on one lock object, so remote calls through one client run one at a time and never
 * overlap a reconnect. connectRemoteProxy must succeed before any forwarding call, because they
 * all dereference the stored proxy.
 */
package ch.dunes.model.webcontrol;

import ch.dunes.util.DunesServerException;
import ch.dunes.util.UserToken;

import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.Properties;

import javax.ejb.CreateException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

import org.apache.log4j.Logger;

public class VSOWebControlFactoryClient implements IVSOWebControlFactory
{
	// ///////////////////////////
	// /host connection zone/////
	private String VSO_WEB_CONTROL_FACTORY_HOME_CLASS_NAME = "ch.dunes.model.ejb.client.sessions.VSOWebControlFactoryHome";
	/**
	 * Name under which the home object is looked up; the home class named above is loaded by name
	 * and used to narrow the looked-up reference.
	 */
	private String VSO_WEB_CONTROL_FACTORY_HOME_JNDI_NAME = "vso/VSOWebControlFactory";
	
	protected Logger log = Logger.getLogger (getClass());
	
	private IVSOWebControlFactory _proxy;
	/**
	 * Single monitor shared by connectRemoteProxy and every forwarding method; it serializes
	 * remote calls and guards replacement of _proxy.
	 */
	private Object proxy_locker = new Object ();

    /**
     * Each naming property takes its value from the same-named JVM system property when that is
     * set, and otherwise from the JBoss JNP defaults.
     */
    protected InitialContext getServerJndiContext (String jndiServerName) throws NamingException
    {
        Properties props = new Properties ();
        props.setProperty (Context.INITIAL_CONTEXT_FACTORY, System.getProperty (Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory"));
        props.setProperty (Context.URL_PKG_PREFIXES, System.getProperty (Context.URL_PKG_PREFIXES, "org.jboss.naming:org.jnp.interfaces"));

        // A null server name leaves the provider URL unset, so the naming library uses whatever
        // provider its own environment configures.
        if (jndiServerName != null)
            props.setProperty (Context.PROVIDER_URL, jndiServerName);

        return new InitialContext (props);
    }

	public IVSOWebControlFactory connectRemoteProxy (String jndiServerName) throws NamingException, CreateException, RemoteException, DunesServerException
	{
        InitialContext ctx = getServerJndiContext (jndiServerName);

        Object objref;
        try
        {
            log.debug ("JNDI Connect to : " + ctx.getEnvironment ().get ("java.naming.provider.url"));
            // The lookup runs before the lock is taken, so a naming failure propagates as
            // NamingException without touching the current proxy.
            objref = ctx.lookup (VSO_WEB_CONTROL_FACTORY_HOME_JNDI_NAME);
        }
        finally
        {
            ctx.close ();
        }

        log.debug ("Create Session");

		IVSOWebControlFactory proxy = null;
		synchronized (proxy_locker)
		{
			try
			{
				// The home reference is narrowed and create is called reflectively, so this class
				// needs no compile-time home interface; the created session must implement
				// IVSOWebControlFactory or the cast fails.
				Object home = PortableRemoteObject.narrow (objref, Class.forName (VSO_WEB_CONTROL_FACTORY_HOME_CLASS_NAME));
				Class<?> homeClass = home.getClass ();
				proxy = (IVSOWebControlFactory) homeClass.getMethod ("create", new Class[0]).invoke (home, new Object[0]);
			}
			catch (ClassCastException e1)
			{
				// Reflection and cast failures are printed and leave proxy null, so the
				// CreateException below reports them and _proxy keeps its earlier value.
				e1.printStackTrace ();
			}
			catch (SecurityException e)
			{
				e.printStackTrace ();
			}
			catch (IllegalArgumentException e) 
			{
				e.printStackTrace ();
			}
			catch (ClassNotFoundException e) 
			{
				e.printStackTrace ();
			}
			catch (NoSuchMethodException e) 
			{
				e.printStackTrace ();
			}
			catch (IllegalAccessException e) 
			{
				e.printStackTrace ();
			}
			catch (InvocationTargetException e)
			{
				// Exceptions thrown by create arrive wrapped; a DunesServerException is unwrapped
				// and rethrown so callers see the declared type, and anything else is printed and
				// reported by the CreateException below.
				if(e.getTargetException() instanceof DunesServerException)
					throw (DunesServerException) e.getTargetException();
				else
					e.printStackTrace ();
			}
			if (proxy == null)
				throw new CreateException ("Cannot create web control session");
			log.debug ("Session created");
			_proxy = proxy;
		}

		return _proxy;
	}
	
	/**
	 * Returns null until connectRemoteProxy has created a session; it takes no lock itself, and
	 * the forwarding methods call it while already holding proxy_locker.
	 */
	public IVSOWebControlFactory getProxy ()
	{
		return _proxy;
	}

	/**
	 * Forwards to the remote session while holding proxy_locker, so the call waits for any
	 * reconnect or other remote call in progress; a null proxy gives a NullPointerException.
	 */
	public void cancelWorkflow (String domainName, UserToken userToken, String workflowTokenIdToCancel) throws DunesServerException, RemoteException
	{
		synchronized (proxy_locker)
		{
			getProxy ().cancelWorkflow (domainName, userToken, workflowTokenIdToCancel);
		}
	}

	/**
	 * Same forwarding pattern as the other methods: the remote result is captured inside the lock
	 * and returned after the lock is released.
	 */
	public String echo (String domainName, String message) throws DunesServerException, RemoteException
	{
		String ret = null;
		
		synchronized (proxy_locker)
		{
			ret = getProxy ().echo (domainName, message);
		}
		
		return ret;
	}
	
	public WorkflowData echoWorkflow(String domainName, WorkflowData workflowData) throws DunesServerException,RemoteException
	{
		WorkflowData ret = null;
		
		synchronized (proxy_locker)
		{
			ret = getProxy ().echoWorkflow (domainName, workflowData);
		}
		
		return ret;
	}

	public WorkflowTokenData executeWorkflow (String domainName, UserToken userToken, String workflowId, WorkflowTokenAttributeData[] workflowTokenAttributeData) throws DunesServerException, RemoteException
	{
		WorkflowTokenData ret = null;
		
		synchronized (proxy_locker)
		{
			ret = getProxy ().executeWorkflow (domainName, userToken, workflowId, workflowTokenAttributeData);
		}
		
		return ret;
	}
	
	public WorkflowData[] getAllWorkflows (String domainName, UserToken userToken) throws DunesServerException, RemoteException
	{
		WorkflowData[] ret = null;
		
		synchronized (proxy_locker)
		{
			ret = getProxy ().getAllWorkflows (domainName, userToken);
		}
		
		return ret;
	}
	
	public WorkflowData getWorkflowForId (String domainName, UserToken userToken, String workflowId) throws DunesServerException, RemoteException
	{
		WorkflowData ret = null;
		
		synchronized (proxy_locker)
		{
			ret = getProxy ().getWorkflowForId (domainName, userToken, workflowId);
		}
		
		return ret;
	}

	public WorkflowData[] getWorkflowsWithName (String domainName, UserToken userToken, String workflowName) throws DunesServerException, RemoteException
	{
		WorkflowData[] ret = null;
		
		synchronized (proxy_locker)
		{
			ret = getProxy ().getWorkflowsWithName (domainName, userToken, workflowName);
		}
		
		return ret;
	}

	public WorkflowTokenData getWorkflowTokenForId (String domainName, UserToken userToken, String workflowTokenId) throws DunesServerException, RemoteException
	{
		WorkflowTokenData ret = null;
		
		synchronized (proxy_locker)
		{
			ret = getProxy ().getWorkflowTokenForId (domainName, userToken, workflowTokenId);
		}
		
		return ret;
	}
	
	public String[] getWorkflowTokenStatus (String domainName, UserToken userToken, String[] workflowTokenIdArray) throws DunesServerException, RemoteException
	{
		String[] ret = null;
		
		synchronized (proxy_locker)
		{
			ret = getProxy ().getWorkflowTokenStatus (domainName, userToken, workflowTokenIdArray);
		}
		
		return ret;
	}
	
	/**
	 * Argument order here is event name, attributes, then domain, unlike the domain-first methods
	 * around it.
	 */
	public void sendCustomEvent(String eventName, String eventAttributes, String domainName) throws DunesServerException, RemoteException
	{
		synchronized (proxy_locker)
		{
			getProxy().sendCustomEvent(eventName, eventAttributes, domainName);
		}
	}

	public WorkflowTokenData simpleExecuteWorkflow (String domainName, UserToken userToken, String workflowName, String workflowContentId) throws DunesServerException, RemoteException
	{
		WorkflowTokenData ret = null;
		
		synchronized (proxy_locker)
		{
			ret = getProxy ().simpleExecuteWorkflow (domainName, userToken, workflowName, workflowContentId);
		}
		
		return ret;
	}


	/**
	 * The initial false is always replaced by the remote answer, or an exception escapes;
	 * rightType is passed through without interpretation.
	 */
	public boolean hasRights(String userName, String objectId, UserToken userToken, int rightType) throws DunesServerException, RemoteException
	{
		boolean ret = false;
		
		synchronized (proxy_locker)
		{
			ret = getProxy().hasRights(userName, objectId, userToken, rightType);
		}
		
		return ret;
	}
}
