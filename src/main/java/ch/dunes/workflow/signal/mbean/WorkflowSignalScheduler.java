/*
 * Runs as a JBoss service MBean that owns three signal sources (a timer scheduler, an event
 * handler for plugin watchers and a user-interaction engine) and turns their callbacks into
 * wake-up messages on the "WorkflowsQueue" JMS queue. On start it builds one JMS connection,
 * session and producer, creates each service with a reference back to this object, starts them and
 * publishes the instance in JNDI; stop reverses this. The add and remove calls are forwarded to
 * the matching service. The reached and timeout callbacks each build a message with
 * PolicyMessageHelper and send it through the shared producer while holding a lock on the session.
 * The two timer callbacks also drop the timer from the timers store, whether or not the send
 * succeeded.
 */
package ch.dunes.workflow.signal.mbean;

import ch.dunes.mbean.util.ServerValidityChecker;
import ch.dunes.messaging.PolicyMessageHelper;
import ch.dunes.vso.sdk.api.PluginWatcher;
import ch.dunes.workflow.signal.event.EventHandler;
import ch.dunes.workflow.signal.event.IEventHandlerService;
import ch.dunes.workflow.signal.mbean.store.ITimersStore;
import ch.dunes.workflow.signal.mbean.store.NullTimersStore;
import ch.dunes.workflow.signal.timer.ITimerService;
import ch.dunes.workflow.signal.timer.SchedulableTimer;
import ch.dunes.workflow.signal.timer.TimerScheduler;
import ch.dunes.workflow.signal.userinteraction.IUserInteractionService;
import ch.dunes.workflow.signal.userinteraction.UserInteraction;
import ch.dunes.workflow.signal.userinteraction.UserInteractionEngine;

import java.util.Date;
import java.util.List;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NamingException;

import org.jboss.naming.NonSerializableFactory;
import org.jboss.system.ServiceMBeanSupport;

/**
 * The JBoss service lifecycle in ServiceMBeanSupport calls startService and stopService; every
 * other public method implements IWorkflowSignalScheduler.
 */
public class WorkflowSignalScheduler extends ServiceMBeanSupport implements WorkflowSignalSchedulerMBean
{
	
	// Underlying JMS Message Producer
    private Connection jmsConnection;
    /**
     * A JMS Session must not be used by more than one thread at a time, so every send in this
     * class wraps its use of this session and jmsProducer in a synchronized block on this object.
     */
    private Session jmsProducerSession;
    /**
     * Created on the WorkflowsQueue destination in init, so every wake-up signal sent here goes to
     * that one queue.
     */
    private MessageProducer jmsProducer;
    
    // The timer scheduler and managing persisted information
    private ITimerService timerScheduler;
    /**
     * The same instance is passed to the TimerScheduler and used by the timer callbacks here, so
     * both work on one store.
     */
    private ITimersStore timersStore;
    
    // The event handler and managing event listening subscription
    private IEventHandlerService eventHandler;
    
    // The manager of user interaction signals
    private IUserInteractionService userInteractionService;
    
    protected void startService() throws Exception
    {
    	// A failure in init or bind is logged and not rethrown, so the service still counts as
    	// started, and any field that init had not yet reached stays null.
    	try
        {
    		// Initialize the MBean content
            init();
            
            // Bind the object to JNDI
            bind();

			log.debug("WorkflowSignalScheduler started");
        }
        catch (Exception ex)
        {
            log.error("Unable to initialize the WorkflowSignalScheduler MBean",ex);
        }
    }
    
    /**
     * Unbinding before end means JNDI lookups stop returning this instance before its services and
     * JMS connection are shut down.
     */
    protected void stopService() throws Exception
    {
    	// Release the object from JNDI
        unbind();

        // Release all used resources
        end();

        log.debug("WorkflowSignalScheduler stopped");
    }
    
    // !!!!!!!!!!!!!!
    // Timers
    // !!!!!!!!!!!!!!
    
    public void addTimer(String wfTokenId, long timeout)
    {
    	// The timeout is an absolute time in epoch milliseconds, which is why it can be logged as
    	// a Date.
    	log.debug("Adding timer to the signal scheduler for token '" + wfTokenId + "' - " + new Date(timeout));
		timerScheduler.addTimer(wfTokenId, timeout);
    }

    public boolean removeTimer(String wfTokenId)
    {
    	log.debug("Removing timer from the signal scheduler for token '" + wfTokenId + "'");
		return timerScheduler.removeTimer(wfTokenId);
    }

    public void timerReached(SchedulableTimer timer)
    {
		log.debug("Timer reached for token '" + timer.getWfTokenId() + "'");
		
		// The finally block clears the archived timer whether the send succeeded or threw, so the
		// store entry never outlives this callback.
		try
        {
			// The timer has reached, send a signal into the system to process it
			synchronized (jmsProducerSession)
			{
				Message msg = PolicyMessageHelper.createWorkflowWakeupTimerSignalMessage(jmsProducerSession, timer.getWfTokenId());
		        // Non-persistent delivery, priority 9 (the highest JMS priority, range 0 to 9) and
		        // a time to live of 600000 ms, i.e. 10 minutes, after which an unconsumed message
		        // may be discarded; every send in this class uses these same values.
		        jmsProducer.send(msg, DeliveryMode.NON_PERSISTENT, 9, 600000L);
			}
        }
    	catch (Exception ex)
        {
    		log.warn("Unable to send workflow 'timer wakeup' signal message (Reason : " + ex.getMessage() + ")");
    		// The warn line gives only the reason at normal log levels; the full stack trace
    		// appears only when debug logging is on.
    		log.debug("Unable to send workflow 'timer wakeup' signal message", ex);
        }
		finally
        {
            // The timer is no more active and no more handed by the MBean (case of a persisted timer only)
            timersStore.removeTimerFromArchive(timer.getWfTokenId());
        }
    }
    
    /**
     * Same flow as timerReached, but it sends the "in the past" variant of the wake-up message;
     * the archived timer is again removed in every case.
     */
    public void timerHasTimeout(SchedulableTimer timer)
    {
		log.debug("Timer has timeout for token '" + timer.getWfTokenId() + "'");

		try
        {
			// The timer has timeout, send a signal into the system to process it
			synchronized (jmsProducerSession)
			{
				Message msg = PolicyMessageHelper.createWorkflowWakeupTimerSignalInThePastMessage(jmsProducerSession, timer.getWfTokenId());
		        jmsProducer.send(msg, DeliveryMode.NON_PERSISTENT, 9, 600000L);
			}
        }
    	catch (Exception ex)
        {
    		log.warn("Unable to send workflow 'timer wakeup' signal in the past message (Reason : " + ex.getMessage() + ")");
			log.debug("Unable to send workflow 'timer wakeup' signal in the past message", ex);
        }
		finally
        {
            // The timer is no more active and no more handed by the scheduler (case of a persisted timer only)
            timersStore.removeTimerFromArchive(timer.getWfTokenId());
        }
    }


    // !!!!!!!!!!!!!!
    // Watchers
    // !!!!!!!!!!!!!!
        
    public void addWatcher(PluginWatcher watcher)
    {
    	// A timeout date of 0 or below is logged as -1 and any other value as a Date; for example,
    	// a watcher with timeout date 0 logs "with timeout -1".
    	log.debug("Adding watcher to the signal scheduler for token '" + watcher.getId() + "' - with timeout " +
    			(watcher.getTimeoutDate() > 0 ? new Date(watcher.getTimeoutDate()) : -1));
		eventHandler.addWatcher(watcher);
    }

    public boolean removeWatcher(String watcherId)
    {
    	log.debug("Removing watcher from the signal scheduler for token '" + watcherId + "'");
		return eventHandler.removeWatcher(watcherId);
    }
    
    /**
     * Unlike the timer callbacks, the watcher and user-interaction callbacks do no store cleanup;
     * they only send a message keyed by the given id.
     */
    public void watcherConditionReached(String watcherId)
    {
		log.debug("Watcher condition reached for token '" + watcherId + "'");

		try
        {
			// The watcher condition has reached, send a signal into the system to process it
			synchronized (jmsProducerSession)
			{
				Message msg = PolicyMessageHelper.createWorkflowWakeupWatcherSignalMessage(jmsProducerSession, watcherId);
		        jmsProducer.send(msg, DeliveryMode.NON_PERSISTENT, 9, 600000L);
			}
        }
    	catch (Exception ex)
        {
    		log.warn("Unable to send workflow 'watcher wakeup' signal message (Reason : " + ex.getMessage() + ")");
			log.debug("Unable to send workflow 'watcher wakeup' signal message", ex);
        }
    }
    
    /**
     * Sends the "in the past" watcher message on the same queue with the same delivery settings as
     * the other callbacks.
     */
    public void watcherHasTimeout(String watcherId)
    {
		log.debug("Watcher has timeout for token '" + watcherId + "'");

		try
        {
            // The watcher has timeout, send a signal into the system to process it
			synchronized (jmsProducerSession)
			{
				Message msg = PolicyMessageHelper.createWorkflowWakeupWatcherSignalInThePastMessage(jmsProducerSession, watcherId);
		        jmsProducer.send(msg, DeliveryMode.NON_PERSISTENT, 9, 600000L);
			}
        }
    	catch (Exception ex)
        {
    		log.warn("Unable to send workflow 'watcher wakeup' signal in the past message (Reason : " + ex.getMessage() + ")");
			log.debug("Unable to send workflow 'watcher wakeup' signal in the past message", ex);
        }
    }
    
    // !!!!!!!!!!!!!!
    // UserInteractions
    // !!!!!!!!!!!!!!
    
    public void addUserInteraction(UserInteraction userInteraction)
    {
    	log.debug("Adding UserInteraction to the signal scheduler for token '" + userInteraction.getWorkflowTokenId() + "' - with timeoutDate " + userInteraction.getTimeoutDate());
		userInteractionService.addUserInteraction(userInteraction);
    }

    public boolean removeUserInteraction(String wfTokenId)
    {
    	log.debug("Removing UserInteraction from the signal scheduler for token '" + wfTokenId + "'");
		return userInteractionService.removeUserInteraction(wfTokenId);
    }
    
    /**
     * Sends the user-interaction wake-up message keyed by the given token id, under the same
     * session lock.
     */
    public void userInteractionAnswered(String wfTokenId)
    {
		log.debug("UserInteraction answered for token '" + wfTokenId + "'");

		try
        {
			// The UserInteraction has been answered and condition has reached, send a signal into the system to process it
			synchronized (jmsProducerSession)
			{
				Message msg = PolicyMessageHelper.createWorkflowWakeupUserInteractionSignalMessage(jmsProducerSession, wfTokenId);
		        jmsProducer.send(msg, DeliveryMode.NON_PERSISTENT, 9, 600000L);
			}
        }
    	catch (Exception ex)
        {
    		log.warn("Unable to send workflow 'UserInteraction wakeup' signal message (Reason : " + ex.getMessage() + ")");
			log.debug("Unable to send workflow 'UserInteraction wakeup' signal message", ex);
        }
    }
    
    /**
     * Sends the "in the past" variant for a user interaction whose timeout elapsed.
     */
    public void userInteractionHasTimeout(String wfTokenId)
    {
		log.debug("UserInteraction has timeout for token '" + wfTokenId + "'");

		try
        {
			// The UserInteraction condition has timeout, send a signal into the system to process it
			synchronized (jmsProducerSession)
			{
				Message msg = PolicyMessageHelper.createWorkflowWakeupUserInteractionSignalInThePastMessage(jmsProducerSession, wfTokenId);
		        jmsProducer.send(msg, DeliveryMode.NON_PERSISTENT, 9, 600000L);
			}
        }
    	catch (Exception ex)
        {
    		log.warn("Unable to send workflow 'UserInteraction wakeup' signal in the past message (Reason : " + ex.getMessage() + ")");
			log.debug("Unable to send workflow 'UserInteraction wakeup' signal in the past message", ex);
        }
    }
    
    // !!!!!!!!!!!!!!
    // Generic methods (others)
    // !!!!!!!!!!!!!!
    
    public void removeAnySignal(String id)
    {
    	// Stops at the first kind of signal that was removed
    	boolean removed = removeTimer(id) || removeWatcher(id) || removeUserInteraction(id);
    }
    
    public String getName() 
	{
		return "WorkflowSignalScheduler";
	}
    
    /**
     * Used when the MBean is registered: a caller-supplied name is kept, and only a null name
     * falls back to the fixed OBJECT_NAME.
     */
    @Override
	protected ObjectName getObjectName(MBeanServer server, ObjectName name) throws MalformedObjectNameException
    {
        return name == null ? OBJECT_NAME : name;
    }

    
    // !!!!!!!!!!!!!!
    // Private methods
    // !!!!!!!!!!!!!!
    
    private void bind() throws NamingException 
    {
        // Bind the service to JNDI
    	InitialContext rootCtx = new InitialContext();
    	// The parser splits JNDI_NAME into components. NonSerializableFactory.rebind then keeps
    	// this live instance in an in-memory map and binds a reference to it, so lookups in the
    	// same VM get this object without serializing it; the true flag creates any missing
    	// intermediate contexts.
    	Name fullName = rootCtx.getNameParser("").parse(JNDI_NAME);
    	
    	// Bind ourselves through the non-serializable factory
    	NonSerializableFactory.rebind(fullName, this, true);
    }

    /**
     * Removes both the JNDI entry and the factory's map entry; a NamingException is only logged,
     * so stopService still goes on to end().
     */
    private void unbind()
    {
        try 
        {
        	InitialContext rootCtx = new InitialContext();
        	rootCtx.unbind(JNDI_NAME);
            NonSerializableFactory.unbind(JNDI_NAME);
        }
        catch(NamingException ex) 
        {
        	log.error("Failed to unbind", ex);
        }
    }

    private void init() throws Exception
	{
		// The container's JMS connection factory; the same factory is also handed to the event
		// handler and the user-interaction engine below.
		String connectionFactoryName = "java:/ConnectionFactory";
		ConnectionFactory connectionFactory = (ConnectionFactory) new InitialContext().lookup(connectionFactoryName);	
		jmsConnection = connectionFactory.createConnection();
		
		// Initialize the producer
		jmsProducerSession = jmsConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        // The session is non-transacted with auto-acknowledge, so each send takes effect without a
        // commit; createQueue only resolves a queue reference by name and does not create the
        // physical queue.
        Destination dest = jmsProducerSession.createQueue("WorkflowsQueue");
        jmsProducer = jmsProducerSession.createProducer(dest);
		
		// Create the store
        timersStore = new NullTimersStore();
       
    	// Start the scheduler
    	timerScheduler = new TimerScheduler(this, timersStore);
    	// The store is created before the scheduler because the scheduler takes it as a
    	// constructor argument. Each service receives this object, whose callbacks lock and use
    	// jmsProducerSession and jmsProducer, which is why the producer is set up first.
    	timerScheduler.start();
        
    	// Start the event handler
    	eventHandler = new EventHandler(this, connectionFactory);
    	eventHandler.start();
    	
    	// Start the user interaction scheduler
    	userInteractionService = new UserInteractionEngine(this, connectionFactory);
    	userInteractionService.start();
	}
    
    /**
     * Stops the services in the reverse order of init and only then closes the connection their
     * callbacks send through; each field is nulled, so a repeated call skips what is already
     * stopped.
     */
    private void end() throws JMSException
    {
    	if(userInteractionService != null)
        {
    		// Stop the user interaction scheduler
    		userInteractionService.stop();
            userInteractionService = null;
        }

        if(eventHandler != null)
        {
        	// Stop the event infrastructure
        	eventHandler.stop();
            eventHandler = null;
        }

        if(timerScheduler != null)
        {
        	// Stop the scheduler
        	timerScheduler.stop();
            timerScheduler = null;
        }

        // Properly close the current connection
        if(jmsConnection != null)
        {
        	// Closing the JMS connection also closes the producer session and producer created on
        	// it.
        	jmsConnection.close();
        	jmsConnection = null;
        }
    }
    
    private void startAllActiveTimers()
    {
        log.info("Starting all active timers...");
               
        // Check if server is valid
        boolean isServerValid = false;
        try
        {
            isServerValid = ServerValidityChecker.isServerValid(getServer());
        }
        catch (Exception ex)
        {
            isServerValid = false;
            log.warn("Unable to get 'ServerValid' field of MBean 'ServerChecker'");
            log.debug("Unable to get 'ServerValid' field of MBean 'ServerChecker'", ex);
        }
        
        if(!isServerValid)
        {
            log.info("Server is not valid, no active timers will be resumed");            
        }
        else
        {
        	// Get all active timers
        	timersStore.restoreTimers();
        	List<SchedulableTimer> timers = timersStore.getAllArchivedTimers();
	
	        if (timers != null && timers.size() > 0)
	        {
	            for(SchedulableTimer timer : timers)
	            {
	                Date now = new Date();
	                if (now.after(new Date(timer.getNextRun())))
	                {
	                    log.warn("\tActive timer on workflow token '" + timer.getWfTokenId() + "' is on the past, token will failed");
	                    timersStore.removeTimerFromArchive(timer.getWfTokenId());

	                    try
				        {
				            // The timer is in the past, send a signal into the system to process it
				        	synchronized (jmsProducerSession)
				        	{
					        	Message msg = PolicyMessageHelper.createWorkflowWakeupTimerSignalInThePastMessage(jmsProducerSession, timer.getWfTokenId());
					        	jmsProducer.send(msg, DeliveryMode.NON_PERSISTENT, 9, 600000L);
				        	}
				        }
				        catch (Exception ex)
				        {
				        	log.warn("Unable to send workflow wakup signal in the past message (Reason : " + ex.getMessage() + ")");
				        	log.debug("Unable to send workflow wakup signal in the past message", ex);
				        }
	                }
	                else
	                {
	                    log.info("Adding active timer on workflow token '" + timer.getWfTokenId() + "'");
	                    addTimer(timer.getWfTokenId(), timer.getNextRun());
	                }
	            }
	        }
        }
        
        log.info("Starting all active timers done.");
    }
}
