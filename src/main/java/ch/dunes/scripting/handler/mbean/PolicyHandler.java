/*
 * Runs one policy for one owner user as a JBoss service MBean. On start it subscribes to the
 * policy event topic filtered by policy ID. It then fetches the policy through a shared factory,
 * runs the OnInit scripts, wires event consumers onto each item's handler MBean and hands the
 * policy to the scheduler. Stop reverses this: the scheduler stops, consumers are removed, OnExit
 * scripts run, item handlers and the factory are released, and the topic is disconnected. The
 * policy and sharedFactory fields are set only between fetchPolicyObject and exitPolicyObject, so
 * code that dereferences policy needs a started handler.
 */
package ch.dunes.scripting.handler.mbean;

import ch.dunes.jms.LocalSubscriber;
import ch.dunes.mbean.util.DunesMBeanException;
import ch.dunes.model.Attribute;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.URIGenerator;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.connection.SharedFactoryFinderHelper;
import ch.dunes.model.connection.SharedVSOFactoryClient;
import ch.dunes.model.dunes.Policy;
import ch.dunes.model.dunes.PolicyEventDescriptor;
import ch.dunes.model.dunes.PolicyItem;
import ch.dunes.model.dunes.PolicyItemObject;
import ch.dunes.model.ejb.server.helper.SDKModulesHelper;
import ch.dunes.model.sdk.FinderEvent;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.scripting.event.PolicyEvent;
import ch.dunes.scripting.handler.util.EventExecutionHelper;
import ch.dunes.scripting.handler.util.PolicyEventConsumer;
import ch.dunes.scripting.server.sched.Scheduler;
import ch.dunes.scripting.server.sched.SchedulerAdapter;
import ch.dunes.scripting.server.script.LogHelper;
import ch.dunes.scripting.server.script.ScriptRunner;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.ObjectCompare;
import ch.dunes.util.URI;
import ch.dunes.util.UserToken;

import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.naming.NamingException;

import org.jboss.system.ServiceMBeanSupport;

public class PolicyHandler
	extends ServiceMBeanSupport
    implements PolicyHandlerMBean, SchedulerAdapter, MessageListener
{
    /**
     * Set only through setPolicyState; startService and stopService move it through "starting",
     * "started", "stopping" and "stopped".
     */
    private String policyState = "";
    /**
     * Holds Attribute objects; each fetch replaces them with the policy's attributes, which drops
     * values added earlier by setAttribute.
     */
    private Vector attributes = new Vector();
    private String policyId;
    private UserToken ownerUser;
    private long startTime = -1;
    private transient ScriptRunner scriptRunner = new ScriptRunner();
    private transient Scheduler sceduler = new Scheduler(this,1000);
	private transient Policy policy;
    /**
     * The selector is set in connectTopic, just before connect; this handler is the listener that
     * receives matching messages.
     */
    private transient LocalSubscriber eventBusSubscriber = new LocalSubscriber("PolicyEventBusTopic",this);
    /**
     * Retained in fetchPolicyObject only once a policy is found, and released and nulled in
     * exitPolicyObject, so each retain is paired with one release.
     */
    private transient SharedVSOFactoryClient sharedFactory;
    
    public PolicyHandler()
    {
    }
    
    /**
     * @param policy
     * @param user
     * @throws DunesMBeanException
     */
    public PolicyHandler(String policy, UserToken user) throws DunesMBeanException
    {
        // Only stores the ID and user; nothing is fetched until startService runs.
        this.policyId = policy;
		this.ownerUser = user;
	}

    /**
	 * @see org.jboss.system.ServiceMBeanSupport#getObjectName(javax.management.MBeanServer, javax.management.ObjectName)
	 */
	protected ObjectName getObjectName(MBeanServer server, ObjectName oName) throws javax.management.MalformedObjectNameException
	{
		// When JBoss supplies no name, the name is derived from policyId, so the ID must be set
		// before registration.
		if(oName == null)
			return new ObjectName(PolicyCenter.computePolicyHandlerName(policyId));
		return oName;
	}
    
    /**
	 * @see ch.dunes.scripting.handler.mbean.PolicyHandlerMBean#getPolicyState()
	 */
	public String getPolicyState()
	{
		return policyState;
	}

	/**
	 * @see ch.dunes.scripting.handler.mbean.PolicyHandlerMBean#setPolicyState(java.lang.String)
	 */
	public void setPolicyState(String value)
	{
		// Only a real change reaches stateDidChanged, which gets the new value first and the old
		// one second, before the field is overwritten.
		if(!ObjectCompare.equals(policyState,value))	{
			stateDidChanged(value,policyState);
			policyState = value;
		}
	}
	
	private void stateDidChanged(String value, String previousState)
	{
		
	}

    private void reportError(Exception ex)
    {
        log.error("** REPORT ERROR **",ex);
    }
    
    /* (non-Javadoc)
	 * @see org.jboss.system.ServiceMBeanSupport#start()
	 */
	public void start() throws Exception
	{
       log.debug("** start()");
       // Delegates directly, so any failure in startService propagates to the caller.
       startService();
	}
    
    /* (non-Javadoc)
	 * @see org.jboss.system.ServiceMBeanSupport#stop()
	 */
	public void stop()
	{
        log.debug("** stop()");
        // Failures during stopService are logged and swallowed, so callers of stop never see them.
        try{
			stopService();
        }catch (Exception e)	{
			log.error("Unable to stop policy handler :" + getServiceName(),e);
        }
	}

	/**
     * @see org.jboss.system.ServiceMBeanSupport#startService()
     */
    protected void startService() throws java.lang.Exception
    {
        log.debug("++startService()");
        // The topic is connected before the policy is fetched. If initPolicyObject throws, the
        // state is already "stopped" and the scheduler never starts.
        connectTopic();
        setPolicyState("starting");
        scriptRunner.start();
        initPolicyObject();
        // Started last because the scheduler needs the policy loaded by initPolicyObject.
        sceduler.startWithPolicy(policy);
        setPolicyState("started");
    }
    
    /*
     * Create the selector for the used topic
     */
    private String getJmsSelector()
    {
    	//The selector is the policy ID ! Quotes are doubled to keep the literal intact
        StringBuffer buffer = new StringBuffer();
        buffer.append("ownerId='");
        // Example: ID a'b gives ownerId='a''b'. A null ID becomes the text "null" through
        // String.valueOf.
        buffer.append(String.valueOf(policyId).replace("'", "''"));
        buffer.append("'");
        return buffer.toString();
    }
    
    /*
     * Connect to Topic
     */
    private void connectTopic()
    {
        log.debug("++connectTopic()");
        eventBusSubscriber.setMessageSelected(getJmsSelector());
        eventBusSubscriber.connect();
    }
    
    /**
     * @see org.jboss.system.ServiceMBeanSupport#stopService()
     */
    protected void stopService() throws java.lang.Exception
    {
        log.debug("++stopService()");
        // The scheduler stops first, so no scheduled script runs while items and the policy are
        // torn down.
        sceduler.stop();
        setPolicyState("stopping");
        exitPolicyObject();
        // Disconnected only after exitPolicyObject; if that throws, the topic stays connected and
        // stop logs the error.
        disconnectTopic();
        setPolicyState("stopped");
    }
    
    /*
     * Disconnect Topic
     */
    private void disconnectTopic()
    {
        eventBusSubscriber.disconnect();
    }
    
    /**
	 * @see ch.dunes.scripting.handler.mbean.PolicyHandlerMBean#setAttribute(java.lang.String, java.lang.Object)
	 */
	public void setAttribute(String key, Object value)
	{
        // The loop does not break, so every attribute with a matching name gets the value; a new
        // attribute is appended only when none matched.
        boolean createIt = true;
        try{
            for(Iterator iter = attributes.iterator();iter.hasNext();){
            	Attribute att = (Attribute)iter.next();
            	if(att.getName().equals(key)){
            		att.setValue(value);
            		createIt = false;
            	}
            }
            if(createIt){
                log.debug("-- Added custom attribute : " + key + " == " + value);
            	Attribute att = new Attribute(key,"string"); //Always store as a String. 
            	att.setValue(value);
            	attributes.add(att);
            }
        }
        catch(ConvertorException e){
			// Conversion failures are logged and swallowed, so the caller gets no signal that the
			// value was not stored.
			log.error("Unable to set policy attribute",e);
        }
	}
	
	/**
	 * @see ch.dunes.scripting.handler.mbean.PolicyHandlerMBean#getAttribute(java.lang.String)
	 */
	public Object getAttribute(String key)
	{
        // Returns the first matching attribute that converts. A conversion failure is logged and
        // the search goes on, ending in null if none succeeds or the key is absent.
        for(Iterator iter = attributes.iterator();iter.hasNext();)	{
        	Attribute att = (Attribute)iter.next();
        	if(att.getName().equals(key)){
    			IObjectFactory factory = null;
    			// Before start or after stop, policy is null, so the conversion runs with a null
    			// factory.
    			if(this.policy != null)
        			factory = this.policy.getFactory();
    			try{
    				return att.getValue(factory);
    			}
       			catch(ConvertorException e){
       				log.error("Unable to get policy attribute",e);
       			}
        	}
        }
        return null;
	}
	
	public URI getPolicyUri()
	{
		// Null before start, after stop, or when the URI cannot be encoded.
		URI result = null;
		if(policy != null){
			try{
				result = URIGenerator.toUri(this.policy);
			}
			catch(UnsupportedEncodingException e){
				result = null;
			}
		}
		return result;
	}

    protected void fetchPolicyObject() throws DunesMBeanException
    {
        log.debug("fetchPolicyObject() : id="+policyId);
        try{
            // The factory is looked up for the owner user, so the policy is read with that user's
            // rights.
            sharedFactory = SharedFactoryFinderHelper.findFactory(getServer(),ownerUser);
            this.policy = sharedFactory.getPolicyForId(policyId);
		    if(policy==null)
		    	throw new DunesMBeanException("Unable to find policy with ID : "+policyId);
            
            sharedFactory.retain();
            policy.invalidate(); //Make sure that the object is freshly loaded
            this.attributes.clear();
            this.attributes.addAll(policy.getAttributes());
        }
		catch(RemoteException re)	{
		    // Remote, server and JNDI failures are all rethrown as DunesMBeanException without the
		    // original cause.
		    throw new DunesMBeanException("Connection exception when fetching policy");
        }
		catch(DunesServerException re)	{
		    throw new DunesMBeanException("Server exception when fetching policy");
        }
		catch(NamingException ne)	{
		    throw new DunesMBeanException("JNDI exception when fetching policy");
        }
    	if(policy == null){
			LogHelper.doLog(policyId,"Unable to start Policy, username/password may be wrong !",2);
			throw new DunesMBeanException("Policy not found");
    	}    	
    }

    protected void initPolicyObject() throws DunesMBeanException
    {
		try{
            fetchPolicyObject();
		}	catch(DunesMBeanException e){
            // On failure the error is logged and the state set to "stopped" before rethrowing,
            // which aborts startService.
            reportError(e);
            setPolicyState("stopped");
			throw e;
		}
    	
		this.attributes.clear();
		this.attributes.addAll(policy.getAttributes());
        
        /*
         *	Here we handle Policy self watcher management
         */
		executePolicyEvent("OnInit",true);
		Collection items = policy.getPolicyItems();
		// Only PolicyItemObject items get handlers; other item kinds are skipped here and in
		// exitPolicyObject.
		for(Iterator iter = items.iterator();iter.hasNext();){
			PolicyItem pi = (PolicyItem)iter.next();
		    if(pi instanceof PolicyItemObject){
				initPolicyItemObject((PolicyItemObject)pi);
		    }
		}
    }
    
    private void initPolicyItemObject(PolicyItemObject pio)
    {
    	URI uri = pio.getUri();

    	//First we need to retain (or create) the PolicyItemHandler
    	Object[] args = { uri };
        String[] sign = { URI.class.getName() };   
        try{
            ObjectName oName = new ObjectName("dunes:name=PolicyCenter");
            // PolicyCenter retains or creates the item handler keyed by URI. A failure is only
            // logged, and wiring continues.
            getServer().invoke(oName,"retainOrCreatePolicyItem",args,sign);
        }	catch(Exception e2){
            log.error("Unable to reatin/create policy item reason : " + e2,e2);
        }
        //Then register event consumer for its specifc type
        ObjectName itemObjectName = null;
		try{
			// Built from the URI the same way as in exitPolicyItemObject. A malformed name leaves
			// it null, so each later invoke fails and is logged.
			itemObjectName = new ObjectName(PolicyCenter.computePolicyItemHandlerName(uri.getDunesObjectName(),uri.getId()));
		}	catch(MalformedObjectNameException e1){
			e1.printStackTrace();
		}

    	// The item's OnInit runs and is awaited before its consumers are attached.
    	executePolicyItemEvent("OnInit",pio );
    	String[] itemSign = { PolicyEventConsumer.class.getName() };      
    	Collection events = pio.getEvents();
    	for(Iterator iter = events.iterator();iter.hasNext();){
    		PolicyEventDescriptor ped = (PolicyEventDescriptor)iter.next();
    		// OnInit and OnExit run directly through executePolicyItemEvent, so they are never
    		// registered as consumers.
    		if(ped.getName().equals("OnInit") == false
    			&& ped.getName().equals("OnExit") == false){    			
        		// A consumer is attached only if the SDK modules list this event name for the
        		// item's type; otherwise a warning is logged.
        		if( isEventManagedByItem(uri,ped.getName()) ){
       	   			PolicyEventConsumer consumer = new PolicyEventConsumer(ownerUser,ped);
        	        Object[] itemArgs = { consumer };    				
        			try{
        				getServer().invoke(itemObjectName,"addEventConsumer",itemArgs,itemSign);
        			}catch(Exception ee){
        				log.error("Unable to 'addEventConsumer' to Item !");
				   }
        		}else{
        			log.warn("Event management of type : " + ped.getName() + " not yet implemented !");
        		}
    		}
    	}
    	
    }
         

	protected void exitPolicyObject()
    {
        //Phase 1 : Remove consumer from Item
		Collection items = policy.getPolicyItems();
		for(Iterator iter = items.iterator();iter.hasNext();){
			PolicyItem pi = (PolicyItem)iter.next();
		    if(pi instanceof PolicyItemObject){
				exitPolicyItemObject((PolicyItemObject)pi);
		    }
		}
		
    	// Runs after every item has been unwired and released, and is awaited.
    	executePolicyEvent("OnExit",true);
		
    	//Phase 3 : release the factory
		this.policy = null;
    	sharedFactory.release();
    	sharedFactory = null;
   }

    
    private void exitPolicyItemObject(PolicyItemObject pio)
    {
        //Here we unregister event consumer for its specifc type
    	URI uri = pio.getUri();
        ObjectName itemObjectName = null;
		try{
			itemObjectName = new ObjectName(PolicyCenter.computePolicyItemHandlerName(uri.getDunesObjectName(),uri.getId() ));
		}	catch(MalformedObjectNameException e1){
			e1.printStackTrace();
		}
        
        /* For each managed event:
         * removeEventConsumer(java.lang.String, java.lang.String, java.lang.String)
         */
        
    	String[] itemSign = { "java.lang.String","java.lang.String","java.lang.String" }; 
    	Collection events = pio.getEvents();
    	for(Iterator iter = events.iterator();iter.hasNext();){
    		PolicyEventDescriptor e = (PolicyEventDescriptor)iter.next();
    		if(e.getName().equals("OnInit") == false
        			&& e.getName().equals("OnExit") == false){
       	   		// Consumers are removed by policy ID, item tag and event name, matching the
       	   		// three-String signature above.
       	   		Object[] itemArgs = { policyId, pio.getTag(), e.getName() };
         		try{
           	   		getServer().invoke(itemObjectName,"removeEventConsumer",itemArgs,itemSign);
           	   	}	catch(Exception ee){
					log.error("Unable to 'addEventConsumer' to Imte !");
        		}
    		}
    	}    	
    	
    	//Phase 2 : Executing the OnExit event
    	executePolicyItemEvent("OnExit", pio);
    	
    	//Phase 3 : Destroy PolicyItemHandler (still retained)
    	Object[] args = { uri };
        String[] sign = { URI.class.getName() };    	
        try{
            ObjectName oName = new ObjectName("dunes:name=PolicyCenter");
            // Balances the retainOrCreatePolicyItem call made in initPolicyItemObject.
            getServer().invoke(oName,"releaseOrDestroyPolicyItem",args,sign);
        }	catch(Exception e2){
            log.error("Unable to release/destory policy item reason : " + e2,e2);
        }
    }
    
    private void executePolicyItemEvent(String name, PolicyItemObject pio)
    {
        log.debug("++ Execute Policy Item event : "+name);
        PolicyEvent jsevent = new PolicyEvent();
        // The event source is the item's object. If the item has no descriptor for this name,
        // nothing runs.
        jsevent.source = pio.getObject();
        PolicyEventDescriptor event = pio.getEventForName(name);
        if(event != null)
 			executeEvent(event,jsevent,true);
    }
	
	private void executePolicyEvent(String name, boolean waiting)
    {
        log.debug("++ Execute Policy event : "+name);
        PolicyEvent jsevent = new PolicyEvent();
        // Dereferences policy, so it is called only while the policy is loaded.
        jsevent.source = this.policy;
        // Policy-level events pass the caller's waiting flag, so scripts are awaited when it is
        // true and queued with executeLater otherwise.
        PolicyEventDescriptor event = this.policy.getEventForName(name);
        if(event != null)
 			executeEvent(event,jsevent,waiting);
    }

	
    //--- Executing Events ---
    
    /**
     * @param ped
     * @param mainEvent
     * @param wait
     */
    public void executeEvent(PolicyEventDescriptor ped, PolicyEvent mainEvent, boolean wait)
    {
        // The consumer uses the owner user's token. In the workflow branch the wait flag is
        // ignored.
        PolicyEventConsumer consumer = new PolicyEventConsumer(this.getUserToken(),ped);
		try{
			if(consumer.useWorklow()){
				EventExecutionHelper.executeAsWorkflow(mainEvent,consumer);
			}else{
				//Classical script
		        VSOFactoryClient factory = (VSOFactoryClient)this.policy.getFactory();
				if(wait)
					this.scriptRunner.executeAndWait(factory,ped,null,mainEvent);
		        else
					this.scriptRunner.executeLater(factory,ped,null,mainEvent);
			}
		}catch(InterruptedException ie){
            // An interruption is logged at debug level only; the event is not retried.
            log.debug("Script interupted !");
		}

    }

    //----------------------

    /**
	 * @see ch.dunes.scripting.server.sched.SchedulerAdapter#getSchedulerScriptRunner()
	 */
	public ScriptRunner getSchedulerScriptRunner()
	{
		// The same runner runs both event scripts and scheduled scripts.
		return this.scriptRunner;
	}
	
	/**
	 * @see ch.dunes.scripting.server.sched.SchedulerAdapter#getSchedulerFactory()
	 */
	public VSOFactoryClient getSchedulerFactory()
	{
		if(this.policy != null){
			return (VSOFactoryClient)this.policy.getFactory();
		}else{
			return null;
		}
	}
	
	/**
	 * @see ch.dunes.scripting.server.sched.SchedulerAdapter#getSchedulerName()
	 */
	public String getSchedulerName()
	{
		if(this.policy == null)
			return "UnknownPolicy";
		// Example: a policy whose ID is 42 gives "Policy:42".
		return "Policy:" + this.policy.getId();
	}
	

    

    /**
	 * @see ch.dunes.scripting.handler.mbean.PolicyHandlerMBean#getPolicyId()
	 */
	public String getPolicyId()
	{
		return this.policyId;
	}

	/**
	 * @see ch.dunes.scripting.handler.mbean.PolicyHandlerMBean#setPolicyId(java.lang.String)
	 */
	public void setPolicyId(String value)
	{
		this.policyId = value;
	}

	/**
	 * @see ch.dunes.scripting.handler.mbean.PolicyHandlerMBean#getUserToken()
	 */
	public UserToken getUserToken()
	{
		return this.ownerUser;
	}

	/**
	 * @see ch.dunes.scripting.handler.mbean.PolicyHandlerMBean#setUserToken(ch.dunes.util.UserToken)
	 */
	public void setUserToken(UserToken token)
	{
		ownerUser = token;
	}

    //**********************************************
    // Listening for events
    //**********************************************
    
    /**
     * @see javax.jms.MessageListener#onMessage(javax.jms.Message)
     */
    public void onMessage(Message message)
    {
        try{
            log.debug("JMS MESSAGE : " + message.getJMSMessageID());
            // Only the message ID is logged and the type property read; nothing further is done
            // with the message.
            message.getIntProperty("type");            
        }
        catch(JMSException e){
			log.error("JMS Error",e);                
        }
    }

    
    //**********************************************
    // Internal helper methods
    //**********************************************
    
    private boolean isEventManagedByItem(URI uri, String name){
    	// The event list comes from the SDK modules for the URI's object type.
    	String type = uri.getDunesObjectName();
    	try{
    		SDKModulesHelper helper = new SDKModulesHelper();
    		FinderEvent[] events = helper.getEventsForType(type);        	
    		// A null or empty list, or any exception, yields false, so that event gets only a
    		// warning and no consumer.
    		if ( events != null && events.length > 0 )
    		{
    			for ( FinderEvent event : events )
    			{
    				if ( event.getEventName().equals(name) )
    				{
    					return true;
    				}
    			}
    		}
    		return false;
    	}catch(Exception e){
    		log.error("Unable to get available event (trigger/gauges) for type : " + type);
    		log.debug("reason : ",e);
    		return false;
    	}
    }

	private void generateSeverLog(int priority, String text){
    	log.debug("--Generating Event in Database !");
    	
    	try{
			// Uses the first MBean server found instead of getServer().
			MBeanServer server = MBeanServerFactory.findMBeanServer(null).iterator().next();        
			try {
				String uName = this.ownerUser.getUserName();
				ObjectName target = new ObjectName("dunes:name=LogEventWriter"); 
				String[] sign  =	{ "int", "java.lang.String" ,"java.lang.String","java.lang.String","java.lang.String","java.lang.String" };
				// The text is passed twice, alongside a null, the owner's user name and the policy
				// ID, in the order the signature declares.
				Object[] args  =	{ new Integer(priority), text ,text,null,uName,this.policyId};
				String action = "insertLogEvent";
				server.invoke(target,action,args,sign);            
			} catch(MalformedObjectNameException e) {
			    e.printStackTrace();
			}        
		}catch(Exception ex){
			ex.printStackTrace();
		}
    
    }
    
}
