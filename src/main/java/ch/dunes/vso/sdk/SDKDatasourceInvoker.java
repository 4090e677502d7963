/*
 * Runs the plugin factory's finder, relation, child-check and command methods reflectively through
 * an IInvoker, using a per-operation timeout read from the datasource. The constructors store the
 * datasource, session and factory, then call initInvoker, which picks the invoker instance. Each
 * fetch method returns early when there is no factory. It rethrows InvocationTargetException, logs
 * concurrency, timeout and other failures, and returns a fallback value instead. Invalidation
 * bypasses the invoker and calls the factory directly.
 */
package ch.dunes.vso.sdk;

import ch.dunes.vso.sdk.api.HasChildrenResult;
import ch.dunes.vso.sdk.api.IPluginFactory;
import ch.dunes.vso.sdk.api.PluginExecutionException;
import ch.dunes.vso.sdk.api.QueryResult;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.jboss.logging.Logger;

public class SDKDatasourceInvoker {

	protected static Logger log = Logger.getLogger(SDKDatasourceInvoker.class);

	private SDKSession session;

	private IPluginFactory pluginFactory;

	/**
	 * Set only by the error constructor; hasError reports whether it is non-null.
	 */
	private Exception referenceException;

	private String referenceError;

	private SDKDatasource datasource;

	/**
	 * Stays null when neither branch of initInvoker applies, and getInvoker then builds a new
	 * TimeoutedInvoker for every call.
	 */
	private IInvoker commonInvoker;

	private boolean directInvoker = false;
	
	/**
	 * Datasource and session are required, but pluginFactory may be null; every fetch method then
	 * returns null and the invalidate methods do nothing.
	 */
	protected SDKDatasourceInvoker(SDKDatasource datasource,
	                               SDKSession session, 
	                               IPluginFactory pluginFactory, 
	                               boolean directInvoker)
	{
	    if ( datasource == null )
			throw new IllegalArgumentException("Datasource cannot be null");
	    if ( session == null )
			throw new IllegalArgumentException("Session cannot be null");

	    this.datasource = datasource;
		this.pluginFactory = pluginFactory;
		this.session = session;
		this.directInvoker = directInvoker;

		initInvoker();
	}

	/**
	 * Builds an invoker in error state: pluginFactory stays null, so the fetch methods return
	 * null, while hasError and getErrorMessage expose the stored cause. directInvoker keeps its
	 * default false, so only the system property can select DirectInvoker here.
	 */
	protected SDKDatasourceInvoker(SDKDatasource datasource,
	                               SDKSession session, 
	                               Exception exception, 
	                               String message)
	{
	    if ( datasource == null )
			throw new IllegalArgumentException("Datasource cannot be null");
	    if ( session == null )
			throw new IllegalArgumentException("Session cannot be null");
	    
	    this.datasource = datasource;
		referenceException = exception;
		referenceError = message;
		this.session = session;

		initInvoker();
	}

	protected void initInvoker()
	{
		// Boolean.getBoolean is true only when the JVM system property is set to the text "true"
		// (case ignored), which forces DirectInvoker for every datasource.
		if ( isDirectInvoker() || Boolean.getBoolean("com.vmware.vmo.plugin-invoker-direct"))
		{
			commonInvoker = new  DirectInvoker();
		}
		else
		if ( !datasource.isAllowsConcurrentCall() )
		{
			// Datasources that allow concurrent calls get no shared instance here.
			commonInvoker = new TimeoutedInvoker();
		}
	}
	
	public String getDisplayName()
	{
		if(session != null) 
		{
			return "SDKFinderReference : " + session + " - " + pluginFactory;
		}
		else 
		{
			return "SDKFinderReference : (ANONYNOUS) - " + pluginFactory;
		}
	}

	public Object[] fetchRelation(
			String parentType, 
			String parentId, 
			String relationName) 
							throws InvocationTargetException
	{
		if ( pluginFactory == null )
			return null;	

		List relations = null;
		try 
		{
			// The factory method is looked up by the name "findRelation" and three String
			// parameter types, so the names and signatures must match IPluginFactory exactly.
			relations = (List)getInvoker().invoke(	pluginFactory,
																										"findRelation", 
																										new Class[]{String.class,String.class,String.class}, 
																										new Object[]{parentType,parentId,relationName}, 
																										datasource.getFetchRelationTimeout());
		} 
		catch (ConcurrentInvocationException e) 
		{
			log.warn("Concurrent invocation 'fetchRelation' : "+e.getMessage());
		} 
		catch (InvocationTargetException e) 
		{		
			// InvocationTargetException wraps the plugin's own failure and is the only error
			// passed to the caller; every other failure is logged and leaves relations null.
			throw e;
		} 
		catch (TimeoutException e) 
		{
			log.warn("Timeout on invoker");
		} 
		catch (Exception e) 
		{
			log.warn("Unexcepted error on call : "+pluginFactory+".findRelation() reason : "+e,e);
		}
		if ( relations != null )
			return relations.toArray();
	
		return null;
	}

	/**
	 * Unlike fetchObject and fetchRelation, a failed or null call yields an empty
	 * QueryResult(null) rather than null, though a missing factory still returns null.
	 */
	public QueryResult fetchAll(String type, String query) throws InvocationTargetException
	{
		if ( pluginFactory == null )
			return null;

		QueryResult ret = null;
		try
		{
			ret = (QueryResult)getInvoker().invoke(pluginFactory,
																				"findAll", 
																				new Class[]{String.class,String.class}, 
																				new Object[]{type,query},
																				datasource.getFindAllTimeout());			
		} 
		catch (ConcurrentInvocationException e) 
		{
			log.warn("Concurrent invocation 'findAll' : "+e.getMessage());
		} 
		catch (InvocationTargetException e) 
		{
			throw e;
		} 
		catch (TimeoutException e) 
		{
			log.warn("Timeout on invoker");
		} 
		catch (Exception e) 
		{
			log.warn("Unexcepted error on call : "+pluginFactory+".findAll() reason : "+e,e);
		}
		if ( ret != null )
			return ret;

		return new QueryResult(null);
	}


	public Object fetchObject(String type, String id) throws InvocationTargetException
	{
		if ( pluginFactory == null )
			return null;

		Object ret = null;
		try 
		{
			ret = getInvoker().invoke(	pluginFactory,
																	"find",
																	new Class[]{String.class,String.class}, 
																	new Object[]{type,id}, 
																	datasource.getFindTimeout());
		} 
		catch (ConcurrentInvocationException e) 
		{
			log.warn("Concurrent invocation 'find' : "+e.getMessage());
		} 
		catch (InvocationTargetException e) 
		{
			throw e;
		} 
		catch (TimeoutException e) 
		{
			log.warn("Timeout on invoker");
		}
		catch (Exception e) 
		{
			log.warn("Unexcepted error on call : "+pluginFactory+".find() reason : "+e,e);
		}

		// Null either because the plugin found nothing or because the call was swallowed above;
		// callers cannot tell these apart.
		return ret;
	}

	//
	// HasChildren Stuff !
	//
	
	public HasChildrenResult hasChildrenInRelation(String parentType, String parentId, String relationName)
																	throws InvocationTargetException
	{
		if ( pluginFactory == null )
			return null;

		// Failures map to fixed answers: a concurrent call or any unexpected error gives No, a
		// timeout gives Unknown, and only InvocationTargetException propagates.
		HasChildrenResult result = null;
		try 
		{
			result = (HasChildrenResult)getInvoker()
																		.invoke(	pluginFactory,
																									"hasChildrenInRelation",
																									new Class[]{String.class,String.class,String.class}, 
																									new Object[]{parentType,parentId,relationName}, 
																									datasource.getHasChildrenInRelationTimeout());

		} 
		catch (ConcurrentInvocationException e) 
		{
			log.warn("Concurrent invocation 'hasChildrenInRelation' : "+e.getMessage());
			result = HasChildrenResult.No;
		} 
		catch (InvocationTargetException e) 
		{
			throw e;
		} 
		catch (TimeoutException e) 
		{
			log.warn("Timeout on invoker");
			result = HasChildrenResult.Unknown;
		} 
		catch (Exception e) 
		{
			log.warn("Unexcepted error on call : "+pluginFactory+".hasChildrenInRelation() reason : "+e,e);
			result = HasChildrenResult.No;
		}

		return result;
	}


	/**
	 * @return Returns whether a reference exception was recorded.
	 */
	public boolean hasError() {
		return referenceException != null;
	}
	/**
	 * @return Returns the referenceError.
	 */
	public String getErrorMessage() {
		return referenceError;
	}

	/**
	 * Every exception other than the concurrent and timeout cases, including
	 * InvocationTargetException, is wrapped in PluginExecutionException carrying only the original
	 * message text.
	 */
	public void executePluginCommand(String cmd) throws PluginExecutionException {

		try 
		{
			getInvoker().invoke(	pluginFactory,
														"executePluginCommand",
														new Class[]{String.class}, 
														new Object[]{cmd}, 
														datasource.getExecutePluginCommandTimeout());
		} 
		catch (ConcurrentInvocationException e) 
		{
			log.warn("Concurrent invocation 'hasChildrenInRelation' : "+e.getMessage());
		} 
		catch (TimeoutException e) 
		{
			log.warn("Timeout on invoker");
		} 
		catch (Exception e) 
		{
			throw new PluginExecutionException("Cannot perform command '"+cmd+"', reason : "+e.getMessage());
		}
	}
	
	public boolean isDirectInvoker()
	{
	    return directInvoker;
	}

	public IPluginFactory getPluginFactory() {
		return pluginFactory;
	}	
	
	/**
	 * Returns the shared instance chosen in initInvoker when there is one; otherwise each call
	 * gets its own new TimeoutedInvoker.
	 */
	public IInvoker getInvoker()
	{
		if ( commonInvoker != null )
			return commonInvoker;
		else
			return new TimeoutedInvoker();
	}	
	
	/**
	 * 
	 * Invalidate the specified pluginObject.
	 */
	public void invalidate(String type, String id) 
	{
		if ( pluginFactory == null )
			return;

		// Called directly on the factory, so no timeout or concurrency guard applies to
		// invalidation.
		pluginFactory.invalidate(type, id);
	}	
	
	public void invalidateAll() 
	{
		if ( pluginFactory == null )
			return;

		pluginFactory.invalidateAll();
	}	
}
