/*
 * Runs workflows inside the server as a service MBean: it creates and persists workflow tokens,
 * queues their execution over JMS, resumes unfinished tokens once the server reports it is valid,
 * wakes tokens that wait on signals, and cancels token trees. A new run goes from
 * executeNewWorkflow, which inserts the token and publishes to WorkflowsQueue, to
 * WorkflowsTopicListener, then executeWorkflow, which registers a handler in workflowsHolder and
 * hands it to wfHandlerExecutor. Wakeup messages go to WorkflowsWaitingSignalListener, which
 * starts a WorkflowHandlerStarter thread that reloads the token and resubmits it. All persistence
 * goes through the shared factory, and every send on the shared producer session is done under
 * that session's monitor. startService must run before any other call, since it creates the
 * factory, the holder, the JMS objects and the executor.
 */
package ch.dunes.workflow.engine.mbean;

import ch.dunes.mbean.util.ServerValidityChecker;
import ch.dunes.messaging.MessagingConstants;
import ch.dunes.messaging.PolicyMessageHelper;
import ch.dunes.model.ar.AccessRightsHelper;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.util.PolicyConstants;
import ch.dunes.model.util.invokers.VSOWebControlCenterInvoker;
import ch.dunes.model.workflow.IdStack;
import ch.dunes.model.workflow.SubWorkflowToken;
import ch.dunes.model.workflow.SubWorkflowTokenContent;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowInput;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.model.workflow.WorkflowTokenContent;
import ch.dunes.net.NetworkPort;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.query.QueryTelkel;
import ch.dunes.util.AccessRightsServerException;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.InternalUserToken;
import ch.dunes.util.UserToken;
import ch.dunes.workflow.engine.mbean.helper.AccessRightsChecker;
import ch.dunes.workflow.engine.mbean.helper.WorkflowHandler;
import ch.dunes.workflow.engine.mbean.helper.WorkflowLogger;
import ch.dunes.workflow.engine.mbean.helper.WorkflowTokenStackHelper;
import ch.dunes.workflow.engine.mbean.helper.WorkflowsHolder;
import ch.dunes.workflow.engine.mbean.runner.WorkflowDisplayer;
import ch.dunes.workflow.signal.mbean.IWorkflowSignalScheduler;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.RejectedExecutionException;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NamingException;

import org.jboss.logging.Logger;
import org.jboss.naming.NonSerializableFactory;
import org.jboss.system.ServiceMBeanSupport;

/**
 * Serves as its own JMX notification listener, so the server-valid notification from the
 * ServerChecker MBean is delivered to handleNotification on this same object.
 */
public class WorkflowEngine extends ServiceMBeanSupport implements WorkflowEngineMBean, NotificationListener {
	
	/** User friendly name of the workflow token */
	private static final String TOKEN_NAME = "__tokenName";

	/** Model factory used to persist workflow tokens & content */	
	private VSOFactoryClient factory;
	
	/** Holds all active workflows and their workflow handlers */
	private WorkflowsHolder workflowsHolder; 
	
	/** Listens to the workflows queue to execute workflows */
	private WorkflowsTopicListener workflowsTopicListener;
	
	/** Listens to the workflows queue for wakeup signals of 'waiting' workflows */
	private WorkflowsWaitingSignalListener workflowsWaitingSignalListener;
		
	/** JMS connection used by the listeners and the producer */
	private Connection jmsConnection;
	
    /** JMS session used by the producer */
	private Session jmsProducerSession;

    /** JMS producer used to publish messages */
	private MessageProducer jmsProducer;
	
	
	/** Hold the thread pool used to execute workflows */
	private WorkflowHandlerExecutor wfHandlerExecutor;
	
	
	// LIFECYCLE
	/**************************************************************************/
	
    /* (non-Javadoc)
     * @see org.jboss.system.ServiceMBeanSupport#startService()
     */
    protected void startService() throws Exception {
        // JNDI binding is the last step, so lookups of java:/dunes/WorkflowEngine only find the
        // engine once the factory, JMS objects and executor exist.
        try {
        	// Register to the server validity notification
        	registerEndDeployementNotification();
            
            // Connect model factory, initialize JMS and the executor
            init();    
              
            // Bind the jndi name
            bind();
    
            log.debug("WorkflowEngine started");        	
        } catch (Exception ex) {
            log.error("Unable to initialize the WorkflowEngine MBean", ex);
            // Rethrown after logging so that the start failure reaches the service container and
            // is not hidden.
            throw ex;
        }
    }
    
    /* (non-Javadoc)
     * @see org.jboss.system.ServiceMBeanSupport#stopService()
     */
    protected void stopService() throws Exception {
    	// Unbinding before end() stops new JNDI lookups from reaching the engine while its
    	// executor, listeners, JMS connection and factory are torn down.
    	unbind();    	
        
    	// Stop executor and listeners, close JMS, disconnect factory
    	end();
    	
		// Reverses registerEndDeployementNotification; a failure there is only logged, so stopping
		// always completes.
		unregisterEndDeployementNotification();
    	
        log.debug("WorkflowEngine stopped");
    }
    
	/**
	 * Each public launcher funnels into the private executeNewWorkflow; this one runs on the pool,
	 * with no task id, no forced title and debug mode off.
	 */
	public WorkflowToken executeNewWorkflow(Workflow workflow, Collection parameters, UserToken userToken) throws DunesServerException {
		return executeNewWorkflow(workflow, parameters, userToken, false, null, null, false);
	}
	
	/**
	 * Same as the plain launcher, but the forced title takes precedence over the __tokenName
	 * parameter and over the workflow name.
	 */
	public WorkflowToken executeNewWorkflow(Workflow workflow, Collection parameters, UserToken userToken, String title) throws DunesServerException {
		return executeNewWorkflow(workflow, parameters, userToken, false, null, title, false);
	}
	
	/**
	 * Stores taskId on the token; startAllActiveWorkflows marks such tokens failed instead of
	 * resuming them after a restart.
	 */
	public WorkflowToken executeNewWorkflowFromTask(Workflow workflow, Collection parameters, UserToken userToken, String taskId) throws DunesServerException {
		return executeNewWorkflow(workflow, parameters, userToken, false, taskId, null, false);
	}	
	
	/**
	 * Differs from the plain launcher only in isInDebugMode being true, which travels in the JMS
	 * object and reaches addWorkflowHandler in executeWorkflow.
	 */
	public WorkflowToken debugNewWorkflow(Workflow workflow, Collection parameters, UserToken userToken) throws DunesServerException {
		return executeNewWorkflow(workflow, parameters, userToken, false, null, null, true);
	}
	
	/**
	 * Cancellation is driven from the top: if the token has sub workflow token records, the parent
	 * is loaded and cancelWorkflow recurses on it, so canceling a child cancels the whole tree
	 * from its root; a token with no such records is canceled together with its subs.
	 */
	public void cancelWorkflow(WorkflowToken token, UserToken userToken) throws DunesServerException {
		if (token != null) {			
			// Logs
			Logger.getLogger("Execution").info("Canceling workflow token '" + token.getTitle() + "'");		
			log.debug("Canceling workflow token '" + token.getId() + "'");
			
			// Check whether the token belongs to a sub workflow
			Collection subTokens = null;
			try { 
				// A failed lookup is handled like an empty result, so the token is then canceled
				// as if it were a root.
				subTokens = factory.getSubWorkflowTokensForWorkflowTokenId(token.getId()); 
			} catch (Exception ex) { 
				subTokens = null; 
				log.warn("Unable to get sub workflow tokens for a workflow token id", ex); 
			}	
			if (subTokens != null && !subTokens.isEmpty()) {
				// It's a sub workflow, lets get the parent workflow token and cancel it
				SubWorkflowToken subToken = (SubWorkflowToken)subTokens.iterator().next();
				try {
					// Only the parent id of the first sub workflow token record is followed.
					WorkflowToken parentWfToken = factory.getWorkflowTokenForId(subToken.getParentWorkflowTokenId());
					// The parent may itself be a sub workflow, so this recursion keeps walking
					// upward until it reaches a token with no sub workflow token records.
					cancelWorkflow(parentWfToken, userToken);					
				} catch (Exception ex) {
					// If the parent cannot be loaded, nothing is canceled, not even the token
					// passed in.
					log.warn("Unable to cancel a workflow token, cannot find the parent workflow token", ex);	
				}
			} else {
				// It's not a sub workflow, we are the parent workflow, cancel from main to subs
				cancelWorkflowFromMainToSubs(token, userToken);
			}
		} else {
			// A null token is only logged; no exception reaches the caller.
			log.warn("Trying to cancel a workflow an unknown token");	
		}
	}
	
	/**
	 * Saves the answered attributes, marks the input finished, then publishes a message carrying
	 * the input id and the owning token id; a null id does nothing at all.
	 */
	public void answerWorkflowInput(String wfInputId, Collection attributes) throws DunesServerException {
		if (wfInputId != null) {
			// Get the workflow input
			WorkflowInput wfInput = null;
			try { 
				// Any load failure becomes a DunesServerException with a generic text; the cause
				// is only in the server log.
				wfInput = factory.getWorkflowInputForId(wfInputId); 
			} catch (Exception ex) { 
				log.error("Can't find workflow input (Unable to load WorkflowInput entity)", ex);
				throw new DunesServerException("Can't answer workflow input (see server log for more details)");
			}
			
			// Store values in the db
			wfInput.setAttributes(attributes);
			// The state is set before the update, so a single update call writes both the answers
			// and the finished state.
			wfInput.setState(WorkflowInput.STATE_FINISHED);			
			try {
				factory.updateWorkflowInputWithContent(wfInput, wfInput.getWorkflowInputContent());
			} catch (Exception ex) {
				log.error("Can't update workflow input & content", ex);
				throw new DunesServerException("Can't answer workflow input & content (see server log for more details)");				
			}
			
			// Send jms message
			try {
				// The producer session is shared by every caller, and a JMS session may be used by
				// only one thread at a time, so creating and sending the message both happen under
				// its monitor.
				synchronized (jmsProducerSession) {
					Message mess = PolicyMessageHelper.createWorkflowInputAnsweredMessage(jmsProducerSession, wfInputId, wfInput.getWorkflowTokenId());
					// Non-persistent, default priority and a time-to-live of 600000 ms (ten
					// minutes): the message is not kept across a broker restart and expires if no
					// consumer takes it in time.
					jmsProducer.send(mess, DeliveryMode.NON_PERSISTENT, Message.DEFAULT_PRIORITY, 600000);
				}
			} catch (JMSException ex) {
				log.warn("Unable to answer a workflow input, can't publish message", ex);
				throw new DunesServerException("Unable to answer a workflow input, can't publish message");
			}			
		}		
	}
	
	/**
	 * Reads only the in-memory holder; nothing is loaded through the factory.
	 */
	public WorkflowHandler getWorkflowHandler(String tokenId) {
		return workflowsHolder.getWorkflowHandler(tokenId);
	}
	
	/**
	 * Loads the input and then deletes it; a null id is a no-op, and a failure at either step is
	 * wrapped in a DunesServerException.
	 */
	public void deleteWorkflowInput(String wfInputId) throws DunesServerException {
		if (wfInputId != null) {
			// Get the workflow input
			WorkflowInput wfInput = null;
			try { 
				wfInput = factory.getWorkflowInputForId(wfInputId); 
			} catch (Exception ex) { 
				log.error("Can't find workflow input (Unable to load WorkflowInput entity)", ex);
				throw new DunesServerException("Can't delete workflow input (see server log for more details)");
			}
			
			// Delete the workflow input
			try {
				factory.deleteWorkflowInput(wfInput);
			} catch (Exception ex) {
				log.error("Can't delete workflow input", ex);
				throw new DunesServerException("Can't delete workflow input (see server log for more details)");
			}
		}
	}

    /**
     * Tolerates a null id or a holder that is not created yet, and logs any exception instead of
     * throwing, so cleanup callers such as WorkflowHandlerStarter are not interrupted.
     */
    public void removeWorkflowHandler(String tokenId) {
    	try {
        	if ((tokenId != null) && (workflowsHolder != null)) { 
                workflowsHolder.removeWorkflowHolder(tokenId);
            }
    	} catch (Exception ex) {
    		log.warn("Unable to remove a workflow handler (Ex : " + ex + ")");
    	}
    }
    
    /**
     * Same contract as removeWorkflowHandler, applied to the sub workflow entries of the holder.
     */
    public void removeSubWorkflowHandler(String subTokenId) {
    	try {
            if ((subTokenId != null) && (workflowsHolder != null)) { 
                workflowsHolder.removeSubWorkflowHolder(subTokenId);
            }
        } catch (Exception ex) {
            log.warn("Unable to remove a sub workflow handler (Ex : " + ex + ")");
        }
    }
    
	/**
	 * Only a handler that is present in the holder is changed; without one the call does nothing,
	 * and the running user name and password stored on the token stay as they are.
	 */
	public void changeWorkflowTokenCredential(String wfTokenId, UserToken userToken) throws DunesServerException {
		WorkflowHandler handler = workflowsHolder.getWorkflowHandler(wfTokenId);
		if (handler != null) { 
			handler.changeUserToken(userToken); 
		}
	}

	/**
	 * Writes token and content in one factory call, then logs the item name stack; failures are
	 * only logged, so callers cannot tell whether the write succeeded.
	 */
	public void updateWorkflowToken(WorkflowToken workflowToken, WorkflowTokenContent wfTokenContent) {
	    try {	        
	        factory.updateWorkflowTokenWithContent(workflowToken, wfTokenContent);
	        WorkflowDisplayer.displayItemNameStack(log, workflowToken);            
	    } catch (Exception ex) {
	        log.warn("Unable to update a workflow token / content", ex);	            
	    }
	}
	
	/**
	 * Writes the token row only, leaving its content untouched; the item name stack is logged
	 * after a successful write.
	 */
	public void updateWorkflowTokenState(WorkflowToken workflowToken) {
		try {			
			factory.updateWorkflowTokenOnly(workflowToken);
			WorkflowDisplayer.displayItemNameStack(log, workflowToken);			
		} catch (Exception ex) {
			log.warn("Unable to update a workflow token", ex);				
		}
	}

    /**
     * Persistence errors are logged and swallowed, like the other update helpers.
     */
    public void updateSubWorkflowToken(SubWorkflowToken subToken) {
        try {            
            factory.updateSubWorkflowTokenOnly(subToken);
        } catch (Exception ex) {
            log.warn("Unable to update a sub workflow token", ex);                
        }
    }
    
    /**
     * Saves the sub token together with its content; errors are logged only.
     */
    public void updateSubWorkflowTokenContent(SubWorkflowToken subToken, SubWorkflowTokenContent subTokenContent) {
        try {            
            factory.updateSubWorkflowTokenWithContent(subToken, subTokenContent);
        } catch (Exception ex) {
            log.warn("Unable to update a sub workflow token / content", ex);                
        }
    }
	
	/**
	 * Loads the token and, only when the state differs, sets both global and current item state to
	 * newState and saves through the swallowing overload. Example: a token in running with
	 * newState waiting gets both fields set to waiting; a second call with waiting writes nothing.
	 */
	public void updateWorkflowTokenState(String wfTokenId, String newState) throws DunesServerException {
        WorkflowToken token = null;
        try { 
        	// Only RemoteException is translated here; the lookup is done by id, never from a
        	// cached object.
        	token = factory.getWorkflowTokenForId(wfTokenId);
        } catch (RemoteException ex) {
        	log.warn("Unable to get WorkflowToken for id '" + wfTokenId + "' (Ex: " + ex.getMessage() + ")");
        	log.debug("Unable to get WorkflowToken for id '" + wfTokenId + "'", ex);
        	throw new DunesServerException("Can't find WorkflowToken for id '" + wfTokenId + "'");
    	}
    	
        if (token == null) {
        	// A null result from the factory is reported with the same message as a failed lookup.
        	throw new DunesServerException("Can't find WorkflowToken for id '" + wfTokenId + "'");
        }

       	if (!newState.equals(token.getGlobalState())) {
           	token.setGlobalState(newState);
           	token.setCurrentItemState(newState);
           	updateWorkflowTokenState(token);
       	}
	}

	/**
     * Get the number of active threads that are executing tasks.
     * @return the approximate number of threads that are actively executing tasks
     */
	public int getExecutorsActiveCount() {
	    return wfHandlerExecutor.getExecutorThreadCount();
	}
	
    /**
     * Returns the number of tasks in the queue which have not yet been executed.
     * @return the number of tasks in the queue which have not yet been executed.
     */
	public int getExecutorsQueueSize() {
	    return wfHandlerExecutor.getExecutorQueueSize();
	}    
    
	// MBEANSERVICE
	/**************************************************************************/
	
    /* (non-Javadoc)
     * @see org.jboss.system.ServiceMBeanSupport#getName()
     */
    public String getName() {
        return "WorkflowEngine";
    }
    
    /*
     * (non-Javadoc)
     * @see org.jboss.system.ServiceMBeanSupport#getObjectName(javax.management.MBeanServer, javax.management.ObjectName)
     */
    protected ObjectName getObjectName(MBeanServer server, ObjectName name) throws MalformedObjectNameException {
        // Falls back to the OBJECT_NAME constant when the deployer supplies no ObjectName.
        return (name == null ? OBJECT_NAME : name);
    }
    
    /**
     * Bind this object as java:/dunes/WorkflowEngine to make the service 
     * available to the ejbs,etc
     */
    private void bind() throws NamingException {
        // NonSerializableFactory lets the live object be bound in JNDI without serializing it;
        // rebind replaces any earlier binding under the same name, and the true argument creates
        // missing subcontexts such as dunes.
        InitialContext rootCtx = new InitialContext();
        Name fullName = rootCtx.getNameParser("").parse("java:/dunes/WorkflowEngine");

        NonSerializableFactory.rebind(fullName, this, true);
    }
    
    /**
     * Unbind this object as java:/dunes/WorkflowEngine.
     */
    private void unbind() {
        try {
            InitialContext rootCtx = new InitialContext();
            // Removes both the JNDI entry and the entry kept by NonSerializableFactory; a naming
            // failure is only logged, so stopService goes on to end().
            rootCtx.unbind("java:/dunes/WorkflowEngine");
            NonSerializableFactory.unbind("java:/dunes/WorkflowEngine");
        } catch (NamingException ex) {
            log.error("Failed to unbind", ex);
        }
    }

	// NOTIFICATIONLISTENER
	/**************************************************************************/
	
	/* (non-Javadoc)
	 * @see javax.management.NotificationListener#handleNotification(javax.management.Notification, java.lang.Object)
	 */
	public void handleNotification(Notification notif, Object handback) {
		// Only the server-valid notification type, compared case-insensitively, triggers resuming;
		// every other notification from the checker is ignored.
		if ("com.vmware.vco.server-valid".equalsIgnoreCase(notif.getType())) {				
			try {
				// Start all active workflows
				startAllActiveWorkflows();
			} catch (Exception ex) {
				log.warn("Unable to initialize WorkflowEngine", ex);
			}
		}
	}
	
	// JMS LISTENER & LOAD-BALANCER
	/**************************************************************************/		
	
	/**
	 * Simple JMS listener, it just executes the workflows received on the
	 * workflows queue.
	 */	
	private class WorkflowsTopicListener implements MessageListener {
	    
	    /**
	     * Kept so disconnect can close it; closing a JMS session also closes the consumer created
	     * from it.
	     */
	    Session jmsSsession;
	    
		public WorkflowsTopicListener() {
		}

		public void connect(Connection connect) throws NamingException, JMSException {
		    // Non-transacted with auto-acknowledge; since onMessage catches every exception, a
		    // message that fails to process is still acknowledged and is not redelivered.
		    jmsSsession = connect.createSession(false, Session.AUTO_ACKNOWLEDGE);
            Destination dest = jmsSsession.createQueue("WorkflowsQueue");
            // Takes only messages whose int property type is 120; the waiting-signal listener
            // selects 122 and 123 on the same queue, so the two consumers never compete for a
            // message.
            String selector = "type = 120";
            MessageConsumer consumer = jmsSsession.createConsumer(dest, selector);
            // Delivery only begins after init calls jmsConnection.start().
            consumer.setMessageListener(this);
		}
		
		public void disconnect() throws JMSException {
            if (jmsSsession != null) {
                jmsSsession.close();
                jmsSsession = null;
            }
		}
		
		/**
		 * Runs on the session's delivery thread, which hands messages to this listener one at a
		 * time.
		 */
		public void onMessage(Message message) {
			try {           
	            int type = message.getIntProperty("type");
	            log.trace("-- Receiving JMS type : " + type);
	            WorkflowJMSObject wfJMSObj = null;
	            // The payload must be an ObjectMessage holding a WorkflowJMSObject; anything else
	            // raises a ClassCastException that is logged, and the message is dropped.
	            wfJMSObj = (WorkflowJMSObject)((ObjectMessage)message).getObject();
                // The Boolean fields are unboxed here; with inSameThread true the whole workflow
                // runs on this delivery thread and holds up later messages for this session.
                executeWorkflow(wfJMSObj.workflowToken, wfJMSObj.userToken, wfJMSObj.inSameThread, wfJMSObj.isInDebugMode);                
	        } catch (Exception ex) {
	            log.warn("Error while treating workflows topic message", ex);
	        }
		}
	}

	/**
	 * JMS listener to jump in action when a waiting workflow is ready to resume/fail
	 */	
	private class WorkflowsWaitingSignalListener implements MessageListener {
		
	    /**
	     * Separate session from the execution listener, on the same connection, so the two
	     * consumers are delivered independently.
	     */
	    private Session jmsSsession;
	    
	    public WorkflowsWaitingSignalListener() {
		}

		public void connect(Connection connection) throws NamingException, JMSException {
		    jmsSsession = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            Destination dest = jmsSsession.createQueue("WorkflowsQueue");
            
            String wakeupSignal = "type = 122";
            String wakeupFailedSignal = "type = 123";
            // Builds the selector (type = 122) OR (type = 123), so both the wakeup and the
            // wakeup-failed messages reach this listener.
            String selector = "(" + wakeupSignal + ") OR (" + wakeupFailedSignal + ")";

            MessageConsumer consumer = jmsSsession.createConsumer(dest, selector);                                    
            consumer.setMessageListener(this);
		}
		
		public void disconnect() throws JMSException {
            if (jmsSsession != null) {
                jmsSsession.close();
                jmsSsession = null;
            }
		}
		
		/**
		 * signalType defaults to -1 and wfTokenId to null; reading them can fail before any thread
		 * starts, in which case nothing is resumed or cleaned up.
		 */
		public void onMessage(Message message) {
		    int signalType = -1;
		    String wfTokenId = null;
		    
			try {						
				// Get the token id of the workflow that is waiting
				wfTokenId = message.getStringProperty("ownerId");
				int type = message.getIntProperty("type");
				// signalType selects both the user-interaction binding step and which scheduler
				// entry the starter removes in its finally block.
				signalType = message.getIntProperty("signalType");
				// The work is handed to a new WorkflowHandlerStarter thread because its run method
				// may poll every 500 ms until an old handler stops, which would otherwise stall
				// message delivery on this session.
				log.trace("-- Receiving JMS type : " + type + " - Now it's time to resume/fail waiting on signal token (" + wfTokenId + ")");
				
				// Resume the workflow
				// <!> the workflow handler is retrieved from within the new thread
	            new WorkflowHandlerStarter(wfTokenId, type, signalType).start();
			} catch (Exception ex) {
				// When a property read fails, no starter thread is created, so the scheduler entry
				// for the token is not removed.
				log.warn("Error while treating wakeup signal message", ex);
			} 				
		}		
	}
	
	/**
	 * One low-priority thread per wakeup message; it resumes one waiting token and, in its finally
	 * block, removes the matching scheduler entry whatever the outcome.
	 */
	private class WorkflowHandlerStarter extends Thread {

	    /** Id of the workflow token to wake up */
	    private final String wfTokenId;

	    /**
	     * Message type; equal to V_TYPE_WORKFLOW_WAKEUP_SIGNAL_IN_THE_PAST means the wait failed,
	     * and any other value means it completed.
	     */
	    private final int type;

	    /**
	     * Kind of signal the token waited on, compared with the timer, watcher and
	     * user-interaction constants.
	     */
	    private final int signalType;

	    protected WorkflowHandlerStarter(String wfTokenId, int type, int signalType) {
            super("WorkflowHandlerStarter");
            // Lowest priority, so wakeups yield CPU to handlers that are already executing.
            this.setPriority(Thread.MIN_PRIORITY);
            this.wfTokenId = wfTokenId;
	        this.type = type;
            this.signalType = signalType;
	    }

	    @Override
	    public void run() {
            // Every exception inside run is logged; none escapes the thread.
            try {
                // If we received a wake up signal, but workflow handler is still running, wait
                WorkflowHandler wfHandler = workflowsHolder.getWorkflowHandler(wfTokenId);
                // Polls with no upper limit while the old handler still reports running. Example:
                // a handler that finishes after 1.2 s causes three 500 ms sleeps before the wakeup
                // goes on.
                if (wfHandler != null) {
                    while (wfHandler.isRunning()) {
                        log.debug("WorkflowHandler (" + wfHandler.getWorkflowToken().getId() + ") is still running, waiting for it to finish before waking up");
                        Thread.sleep(500);
                    }
                }

                // Get the workflow token to wake up
                WorkflowInput workflowInput = null;
                // The token is reloaded only after the wait, so its state reflects what the
                // finished handler persisted.
                WorkflowToken token = factory.getWorkflowTokenForId(wfTokenId);
                if (token != null) {
                    // Make sure the workflow token is in the expected state
                    if ((!"waiting-signal".equals(token.getGlobalState())) &&
                            (!"waiting".equals(token.getGlobalState()))) {
                        // Any other state, including a finished one, is overwritten with failed by
                        // setWorkflowTokenAsFailed.
                        log.warn("Unable to resume a workflow waiting on signal, the token is not in the expected state");
                        setWorkflowTokenAsFailed(token, "Unable to resume a workflow waiting on signal, the token is not in the expected state");
                    } else {
                        // Resume the workflow (create handler & execute)
                        String realPassword = UserToken.decodePassword(new String(token.getRunningPassword()));
                        // The user is rebuilt from the running name and encoded password that
                        // executeNewWorkflow stored on the token, so the resumed run uses the
                        // original user.
                        UserToken wfUser = new UserToken(token.getRunningUserName(), realPassword);
                        // The first argument is true, as in the resume path of
                        // startAllActiveWorkflows, while executeWorkflow passes false for new
                        // runs; debug mode is not carried over to the resumed run.
                        wfHandler = workflowsHolder.addWorkflowHandler(true, token, wfUser, false);
                        if (wfHandler != null) {
                            log.debug("Waking up workflow '" + token.getDisplayTitle() + "' (" + token.getId() + ")");

                            // A wakeup in the past marks the wait as failed on the handler and
                            // stores Timeout on signal as the token exception before the run
                            // continues.
                            if (type == MessagingConstants.V_TYPE_WORKFLOW_WAKEUP_SIGNAL_IN_THE_PAST) {
                                wfHandler.setWaitingOnSignalFailed(true);
                                token.setException("Timeout on signal");
                                try {
                                    // A save failure is only logged; the handler is still executed
                                    // below.
                                    factory.updateWorkflowTokenWithContent(token, token.getWorkflowTokenContent());
                                } catch (Exception ex) {
                                    log.warn("Can't update workflow token with content", ex);
                                }
                            } else {
                                // Any other wakeup type counts as a completed wait.
                                wfHandler.setWaitingOnSignalCompleted(true);

                                // If timer was WorkflowInput, populate user inputs bindings
                                if (signalType == MessagingConstants.V_TYPE_SIGNAL_USERINTERACTION) {									
                                    // For a user-interaction wait the answered input is loaded by
                                    // token id, so its attributes can be copied into the out
                                    // bindings of the item the token stopped on.
                                    workflowInput = factory.getWorkflowInputForWorkflowTokenId(token.getId());
                                    if (workflowInput != null) {
                                        // The workflow is the one currently executing
                                        // (currentWfExecution), which may be a nested workflow and
                                        // not the outermost one.
                                        Workflow wf = factory.getWorkflowForId(token.getCurrentWfExecution());
                                        if (wf != null) {
                                            // loadContent must run before findItemWithName can
                                            // resolve the item.
                                            wf.loadContent();		
                                            WorkflowItem item = wf.findItemWithName(token.getCurrentItemName());
                                            // getWorkflowHandler returns the handler registered
                                            // just above, so the bindings land on the same token
                                            // the handler will run.
                                            WorkflowTokenStackHelper.populateOutBindings(item, workflowInput.getAttributes(), token, getWorkflowHandler(token.getId()));
                                            // Serializes the content to XML before the update, so
                                            // the saved content includes the new bindings.
                                            token.getWorkflowTokenContent().storeAsXml();
                                            WorkflowTokenStackHelper.displayAttributeStack(token.getCurrentAttributeStack());
                                            try {
                                                factory.updateWorkflowTokenWithContent(token, token.getWorkflowTokenContent());
                                            } catch (Exception ex) {
                                                log.warn("Can't update workflow token with content", ex);
                                                // Marking the token failed here makes the check
                                                // below remove the handler instead of executing it.
                                                setWorkflowTokenAsFailed(token, "Can't store WorkflowInput out bindings");
                                            }
                                        } else {
                                            log.warn("Can't find workflow which was answered (Can't populate out bindings)");
                                            // The workflow could not be loaded, so no bindings are
                                            // populated and the token is failed.
                                            setWorkflowTokenAsFailed(token, "Can't populate WorkflowInput out bindings (unable to find Workflow)");
                                        }
                                    } else {
                                        log.warn("WorkflowInput is null (Can't populate out bindings)");
                                        // No answered input was found for the token, so it is
                                        // failed rather than resumed without the answers.
                                        setWorkflowTokenAsFailed(token, "Can't populate WorkflowInput out bindings (unable to find WorkflowInput)");
                                    }
                                }
                            }

                            // Execute
                            if ("failed".equals(token.getGlobalState())) {
                                // A token already failed above is not run; only its handler is
                                // dropped from the holder.
                                removeWorkflowHandler(token.getId());
                            } else {
                                // Submits to the pool; a rejection there also marks the token
                                // failed.
                                executeWorkflowHandler(wfHandler);
                            }
                        } else {
                            log.warn("Unable to resume a workflow waiting on signal, can't create the handler");
                            // A missing handler means the token cannot run, so it is marked
                            // failed.
                            setWorkflowTokenAsFailed(token, "Unable to resume a workflow waiting on signal, internal error");
                        }
                    }
                } else {
                    // No token remains, so nothing resumes; the finally block still removes the
                    // scheduler entry for this id.
                    log.warn("Unable to find WorkflowToken (" + wfTokenId + "), it won't be resumed (Wakeup signal will be lost)");
                }
            } catch (InterruptedException ex) {
                // Reached when the thread is interrupted during one of the 500 ms sleeps; the
                // finally block still runs.
                log.warn("WorkflowHandlerStarter thread has been interrupted");
            } catch (Exception ex) {
                log.warn("Error in WorkflowHandlerStarter run loop (reason : " + ex.getMessage() + ")");
                log.debug("Error in WorkflowHandlerStarter run loop", ex);
            } finally {
                // Runs after every outcome; the removal call depends on signalType, so a timer
                // signal leads to removeTimer(wfTokenId), and unknown types are only logged.
                if (wfTokenId != null) {
                    try {
                        InitialContext ctx = new InitialContext();
                        // The scheduler is looked up through JNDI on each wakeup; a lookup failure
                        // is logged and leaves its entry in place.
                        IWorkflowSignalScheduler wfSignalScheduler = (IWorkflowSignalScheduler)ctx.lookup("java:/dunes/WorkflowSignalScheduler");
                        if (signalType == MessagingConstants.V_TYPE_SIGNAL_TIMER) {
                            wfSignalScheduler.removeTimer(wfTokenId);
                        } else if (signalType == MessagingConstants.V_TYPE_SIGNAL_WATCHER) {
                            wfSignalScheduler.removeWatcher(wfTokenId);
                        } else if (signalType == MessagingConstants.V_TYPE_SIGNAL_USERINTERACTION) {
                            wfSignalScheduler.removeUserInteraction(wfTokenId);
                        } else {
                            log.warn("Received a wakeup signal of unknown type (" + signalType + ")");
                        }
                    } catch (Exception ex) {
                        log.warn("Can't remove signal from the signal scheduler", ex);
                    }
                }
            }
        }
	}

	// INTERNAL METHODS
	/**************************************************************************/		
	
	/**
	 * Connect factory, create the workflow holder, initialize JMS and the executor
	 */
	private void init() throws NamingException, JMSException { 
		// connectFactory throws IllegalStateException on failure, which stops init before any JMS
		// object is created.
		connectFactory();
        
        // A fresh holder per start, so handlers from an earlier start are not kept.
        workflowsHolder = new WorkflowsHolder();

		// Initialize JMS
		String connectionFactoryName = "java:/ConnectionFactory";
		ConnectionFactory connectionFactory = (ConnectionFactory) new InitialContext().lookup(connectionFactoryName);
		// One connection is shared by the producer and both listeners; each gets its own session,
		// since JMS sessions are single-threaded.
		jmsConnection = connectionFactory.createConnection();
		
		// Create a session/producer so we can send messages later
		jmsProducerSession = jmsConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        // The producer and both listeners use the same WorkflowsQueue; only the selectors on type
        // separate execution messages from wakeup messages.
        Destination dest = jmsProducerSession.createQueue("WorkflowsQueue");
		jmsProducer = jmsProducerSession.createProducer(dest);
		
		// Start the Workflows listener
        workflowsTopicListener = new WorkflowsTopicListener();        
		workflowsTopicListener.connect(jmsConnection);  // init MessageListener and register to receive messages
		// Start the Workflows waiting signal listener
		workflowsWaitingSignalListener = new WorkflowsWaitingSignalListener();
        // Both consumers are registered before the connection starts, so no message is delivered
        // until both listeners are in place.
        workflowsWaitingSignalListener.connect(jmsConnection);  // init MessageListener and register to receive messages
		
		// Start the connection
		jmsConnection.start();
		
		// Init workflow handler executor
		wfHandlerExecutor = new WorkflowHandlerExecutor();
	}
	
	/**
	 * Tears down in order: executor first, then the two listeners so no new messages arrive, then
	 * the connection, and the factory last.
	 */
	private void end() throws JMSException {
		
	    // Stop the executor
	    if (wfHandlerExecutor != null) {
	        // shutdownNow is used, not a graceful shutdown.
	        wfHandlerExecutor.shutdownNow();
	    }
	    
		// Stop the Workflows waiting signal listener
	    if (workflowsWaitingSignalListener != null) {
	        // Listener fields are set to null once closed, so a repeated call skips them.
	        workflowsWaitingSignalListener.disconnect();
	        workflowsWaitingSignalListener = null;
	    }
	    
	    // Stop the Workflows listener
	    if (workflowsTopicListener != null) {
	        workflowsTopicListener.disconnect();
	        workflowsTopicListener = null;
	    }
		
		// Stop JMS
		if (jmsConnection != null) {
            // stop halts delivery before close releases the connection and its remaining sessions.
            jmsConnection.stop();
		    jmsConnection.close();
		    jmsConnection = null;
		}
		
		// Disconnect the factory
		disconnectFactory();
	}
	
	/**
	 * Subscribes to the ServerChecker MBean with the class name as handback; a failure is only
	 * logged, so the engine starts but never receives the notification that resumes tokens.
	 */
	private void registerEndDeployementNotification() {
		try {
			getServer().addNotificationListener(new ObjectName("dunes:name=ServerChecker"), this, null, this.getClass().getName());
		} catch (Exception ex) {
			log.error("Unable to add a notification listener");
		}		
	}
	
	/**
	 * Needs the same name, listener, filter and handback as the registration for
	 * removeNotificationListener to match it.
	 */
	private void unregisterEndDeployementNotification() {
		try {
			getServer().removeNotificationListener(new ObjectName("dunes:name=ServerChecker"), this, null, this.getClass().getName());
		} catch (Exception ex) {
			log.error("Unable to remove a notification listener");
		}		
	}
    
	/**
	 * Start all active workflows, i.e., those workflows running when
	 * the application server was stopped...
	 */
	private void startAllActiveWorkflows() {	
		// Every failure is logged and swallowed, so the notification handler never sees an
		// exception from here.
		try {
			log.info("Starting all active workflows...");
			
			// Only starts workflows on server if it's valid
			boolean isServerValid = false;
			try { 
				// Any error reading the validity flag counts as not valid, so no token is resumed
				// or failed.
				isServerValid = ServerValidityChecker.isServerValid(getServer());
			} catch (Exception ex) { 
				isServerValid = false;
				log.warn("Unable to get 'ServerValid' field of MBean 'ServerChecker'");
				log.debug("Unable to get 'ServerValid' field of MBean 'ServerChecker'", ex);	
			}	
     		
     		if (!isServerValid) {
     			log.info("Server is not valid, no active workflow will be resumed");     			
     		} else {
	            	            
    			// Start all active workflows
                DunesQuery query = new DunesQuery(new QueryTelkel("c.globalState <> 'completed' AND c.globalState <> 'failed' AND c.globalState <> 'canceled'"));
    			// Selects every token whose global state is none of completed, failed or canceled,
    			// so running, waiting and waiting-signal tokens and any other state are all
    			// handled in the loop below.
    			DunesQueryResult qResult = factory.findForQuery("WorkflowToken", query);			
    			if ((qResult != null) && (qResult.getElements() != null) && (qResult.getElements().size() > 0)) {	    		

    				// Only logged once here; the per-token branch below does the actual failing.
    				if (PolicyConstants.isSafeMode()) {
    					log.info("Server in safe-mode, workflows won't be resumed");	
    				}
    				for (Iterator iter = qResult.getElements().iterator(); iter.hasNext();) {
                        WorkflowToken token = (WorkflowToken)iter.next();
                        String wfState = token.getGlobalState();
                        IdStack idStack = token.getExecutionStack();            
                        // MODE_RESTART is the default whenever the workflow cannot be loaded.
                        int wfRestartMode = Workflow.MODE_RESTART;
                        try {
                            // The restart mode comes from the first id of the execution stack, the
                            // workflow the token was started with.
                            Workflow wf = factory.getWorkflowForId(idStack.getFirstStackId());
                            wfRestartMode = wf.getRestartMode();
                        } catch (Exception ex) {
                            wfRestartMode = Workflow.MODE_RESTART;
                            log.warn("Unable to get workflow for token '" + token.getId() + "'", ex);
                        }                            
                            
                        // Three outcomes per token: safe mode fails it, MODE_DONOT_RESTART fails
                        // it, otherwise it is resumed unless it carries a task id. Example: a
                        // waiting token with MODE_RESTART and no task id gets a handler and is
                        // submitted.
                        if (PolicyConstants.isSafeMode()) {
                            try {
                                log.debug("Server in safe-mode, the workflow '" + token.getDisplayTitle() + "' will not be resumed.");
                                // Fails the token through the same field updates as
                                // setWorkflowTokenAsFailed, writing a log entry with the safe-mode
                                // reason.
                                token.setGlobalState("failed");                                        		
                                token.setCurrentItemState("failed"); 
                                token.setEndDate(new Date());                                   
                                factory.updateWorkflowTokenOnly(token);                                        		
                                
                                WorkflowLogger wfLogger = new WorkflowLogger(token, "Internal");
                                wfLogger.logWorkflowAction("Workflow has failed", "Server in safe mode, the workflow execution has not be resumed");
                            } catch (Exception ex) {
                                log.warn("Unable to set state failed for token '" + token.getId() + "'", ex);                                                                                	                                        
                            }
                            // continue skips the resume branch for this token.
                            continue;
                        } else if (wfRestartMode == Workflow.MODE_DONOT_RESTART) {
                            try {
                                log.debug("Workflow in 'DON'T restart' mode, the workflow '" + token.getDisplayTitle() + "' will not be resumed.");
                                // Same failure update as the safe-mode branch, with the reason for
                                // the DON'T restart mode.
                                token.setGlobalState("failed");                                        		
                                token.setCurrentItemState("failed"); 
                                token.setEndDate(new Date());
                                factory.updateWorkflowTokenOnly(token);                                        		
                                
                                WorkflowLogger wfLogger = new WorkflowLogger(token, "Internal");
                                wfLogger.logWorkflowAction("Workflow has failed", "Workflow in 'DON'T restart' mode, the workflow execution has not be resumed");
                            } catch (Exception ex) {
                                log.warn("Unable to set state failed for token '" + token.getId() + "'", ex);                                                                                	                                        
                            }                                        		
                            continue;
                        } else {		            	            			            
                            try {                           		
                                // Rebuilds the running user from the encoded password stored on
                                // the token, as WorkflowHandlerStarter does.
                                String realPassword = UserToken.decodePassword(new String(token.getRunningPassword()));
                                UserToken wfUser = new UserToken(token.getRunningUserName(), realPassword);                                                			            
    
                                // The first argument is true for resumed tokens, as in
                                // WorkflowHandlerStarter; debug mode is off.
                                WorkflowHandler wfHandler = workflowsHolder.addWorkflowHandler(true, token, wfUser, false);
                                if (wfHandler != null) {
                                    // If it's a wf issued from a task, we will reset its status to failed and don't resume it 
                                    if (token.getTaskId() == null) {
                                        // Only tokens without a task id are resumed; those with
                                        // one are marked failed.
                                        log.info("Resuming workflow '" + token.getDisplayTitle() + "'");
                                        log.debug("----Resuming workflow '" + token.getWfExecutionStack() + "' execution from itemStack : '" + token.getItemNameStack() + "'");                                        
                                        executeWorkflowHandler(wfHandler);
                                        // The 50 ms pause between submissions spreads resumed runs
                                        // over time; 20 tokens add about one second.
                                        Thread.sleep( 50 );
                                    } else {
                                        log.info("Workflow '" + token.getDisplayTitle() + "' was issued from a task, it won't be resumed");                                                            	
                                        try {
                                            token.setGlobalState("failed");                                        		
                                            token.setCurrentItemState("failed"); 
                                            token.setEndDate(new Date());
                                            factory.updateWorkflowTokenOnly(token);                                        		
                                            
                                            WorkflowLogger wfLogger = new WorkflowLogger(token, "Internal");
                                            wfLogger.logWorkflowAction("Workflow has failed", "Workflow was issued from a task, the workflow execution has not be resumed");
                                        } catch (Exception ex) {
                                            log.warn("Unable to set state failed for token '" + token.getId() + "'", ex);
                                        }
                                    }
                                } else {
                                    log.warn("Unable to start an active workflow, can't create the handler");                                        	
                                }
                            } catch (Throwable ex) {
                                // Throwable is caught per token, so one bad token does not stop
                                // the others from being resumed.
                                log.warn("Unable to start active workflow for token '" + token.getId() + "'", ex);
                            }
                        }
    				}
    			} else {
    				log.info("No workflow to resume");
    			}
     		}
		} catch (Exception ex) {
			// Reached by errors outside the per-token handling, such as a failing query.
			log.error("Unable to start all active workflows", ex);
		}        
		// Logged in every case, even when nothing was resumed or an error occurred.
		log.info("Starting all active workflows done.");
	}
	
	/**
	 * Stop all active workflows.
	 */
	private void stopAllActiveWorkflows() {	
		if (workflowsHolder != null) {
			workflowsHolder.terminate();
		}		
	}
	
	private void connectFactory() {		
		try {
		    // The factory connects back to this server with an internal user token. Example: bind
		    // address host1 and port 8080 give the URL host1:8080.
		    factory = new VSOFactoryClient(false);           
            // Notifications are enabled before the connection is made.
            factory.setNotificationEnabled(true); 
			
			String localServer = System.getProperty("jboss.bind.address");
			int port = NetworkPort.getJbossServerPort();			
			String url = localServer + ":" + port;
			
			factory.connectInternal(url, new InternalUserToken());
		
		} catch (Exception ex) {
			log.error("Cannot connect internal factory (Reason: " + ex.getMessage() + ")");
			log.debug("Cannot connect internal factory", ex);
			// Wrapped in an unchecked exception, so startService fails and rethrows.
			throw new IllegalStateException("Cannot connect internal factory", ex);
		}
	}
	
	private void disconnectFactory() {
		if (factory != null) {
			try {
                // Disconnect errors are ignored; the field is cleared either way.
                factory.disconnect();                
			} catch (Exception ex) {}
			factory = null;
		}
	}

	/**
	 * Two rights checks: canExecute on the reloaded workflow throws before any token exists, while
	 * the later user-validity and execution-rights checks return a persisted token already marked
	 * failed. Null workflow or user token throws a DunesServerException.
	 */
	private WorkflowToken executeNewWorkflow(Workflow workflow, Collection parameters, UserToken userToken, boolean inSameThread, String taskId, String title, boolean isInDebugMode) throws DunesServerException {
		WorkflowToken retToken = null;
		
		if (workflow != null) {
			if (userToken != null) {			

				// Load the workflow from the db        
				Workflow dbWorkflow = null;
				try { 
					// Reloaded by id, so the caller's object contributes only its id and name; the
					// rights check and the parameter mapping use the database copy.
					dbWorkflow = factory.getWorkflowForId(workflow.getId());
				} catch (Exception ex) { 
					log.error("Can't execute workflow (Unable to load Workflow entity)", ex);
					throw new DunesServerException("Can't execute workflow (see server log for more details)");
				}
				
				boolean controlRights = AccessRightsHelper.canExecute(dbWorkflow);			
				if (!controlRights) {
					log.warn("User '" + userToken.getUserName() + "' doesn't have rights to execute the workflow");
					throw new AccessRightsServerException("User '" + userToken.getUserName() + "' doesn't have rights to execute the workflow");
				}
				
				// Logs
				Logger.getLogger("Execution").info("Executing workflow '" + workflow.getName() + "'");				
				
				// This object is replaced by the one returned from insertWorkflowToken, and every
				// later update targets that returned token.
				retToken = new WorkflowToken("pseudo:token");
				
				// Create & initialize the workflow token content         
				WorkflowTokenContent tokenContent = new WorkflowTokenContent("pseudo:token-content");
				Collection tokenAttributes = null;
				try {
					// Builds token attributes from the workflow definition and the given
					// parameters and pushes them onto the content's attribute stack; a failure
					// aborts before anything is persisted.
					tokenAttributes = WorkflowTokenStackHelper.createWorkflowTokenAttributes(dbWorkflow, parameters);
					tokenContent.pushAttributesInStack(tokenAttributes);
				} catch (Exception ex) {
					log.error("Can't execute workflow (Unable to create token attributes)", ex);
					throw new DunesServerException("Can't execute workflow (see server log for more details)");					
				}
				// The execution stack starts with this workflow's id only; startAllActiveWorkflows
				// reads its first id for the restart mode.
				retToken.setWfExecutionStack(workflow.getId());				
				if (taskId != null) { retToken.setTaskId(taskId); }
				retToken.setStartDate(new Date());
				// Both item stacks start as __item-undefined__.
				retToken.setItemNameStack("__item-undefined__");
				retToken.setItemStackForDisplay("__item-undefined__");				
				retToken.setCurrentItemState("running");
				retToken.setCurrentItemDisplayName("");
				retToken.setGlobalState("running");
				retToken.setRunningUserName(userToken.getUserName());
	            // The password is stored encoded so WorkflowHandlerStarter and
	            // startAllActiveWorkflows can rebuild the user with decodePassword.
	            String encodedPasswd = UserToken.encodePassword(String.valueOf(userToken.getPassword()));
				retToken.setRunningPassword(encodedPasswd);				
				
				// Title precedence: forced title, then a non-blank string __tokenName parameter,
				// then the workflow name. Example: with no title and __tokenName of type String
				// set to nightly, the title is nightly; a value of only spaces keeps the workflow
				// name.
				if (title != null) {
				    // Title is forced
				    retToken.setTitle(title);
				} else {
					// Try to find little name from WF params
					retToken.setTitle(workflow.getName());
					if ((tokenAttributes != null) && (tokenAttributes.size() > 0)) {
					    // If the WF params contains the __tokenName, use it as title
					    for (Iterator iter = tokenAttributes.iterator(); iter.hasNext();) {
					        WorkflowTokenAttribute att = (WorkflowTokenAttribute)iter.next();
					        // The name must match exactly, the type case-insensitively, and the
					        // first matching attribute wins.
					        if (att.getName().equals(TOKEN_NAME) && 
					            att.getType().equalsIgnoreCase("string") &&
								(att.getValue() != null) &&
								(!att.getValue().trim().equals(""))) {
								log.debug("Setting workflow token title to '" + att.getValue() + "'");
					            retToken.setTitle(att.getValue());
					            break;
					        }
					    }
					}
				}								
				
				try {
					// The token and its content are inserted together; from here on retToken is
					// the persisted object.
					retToken = factory.insertWorkflowToken(retToken, tokenContent);
				} catch (Exception ex) {
					log.error("Can't execute workflow (Unable to create WorkflowToken entity)", ex);
					throw new DunesServerException("Can't execute workflow (see server log for more details)");
				}						
			
				// Check, if the user is valid and has rights to execute the workflow				
				if (AccessRightsChecker.isUserValid(userToken)) {
					// The user exists but lacks execution rights, so the token is failed and
					// returned without being queued.
					if (!AccessRightsChecker.hasExecutionRights(dbWorkflow, userToken)) { 
						String errorText = "User '" + userToken.getUserName() + "' doesn't have execution rights";
						log.debug(errorText);
						// Start and end dates are both reset to now, giving a failed token zero
						// duration.
						retToken.setGlobalState("failed");						
						retToken.setCurrentItemState("failed");
						retToken.setStartDate(new Date());
						retToken.setEndDate(new Date());
						try {
							factory.updateWorkflowTokenOnly(retToken);
						} catch (Exception ex) {
							log.warn("Unable to update a workflow token", ex);	
						}
						                                                
						// Log workflow failure
						WorkflowLogger wfLogger = new WorkflowLogger(retToken, userToken.getUserName());
						wfLogger.logWorkflowAction("Workflow has failed", errorText);	
					} else {					
						// Execute the workflow
						WorkflowJMSObject wfJMSObj = new WorkflowJMSObject();
						// Everything executeWorkflow needs is packed into this object, sent as the
						// payload of the execution message.
						wfJMSObj.workflowToken = retToken;
						wfJMSObj.userToken = userToken;
						wfJMSObj.inSameThread = Boolean.valueOf(inSameThread);
						wfJMSObj.isInDebugMode = Boolean.valueOf(isInDebugMode);
		    			try {
                            // Same lock as in answerWorkflowInput, because the producer session is
                            // shared.
                            synchronized (jmsProducerSession) {
                                Message mess = PolicyMessageHelper.createExecuteWorkflowMessage(jmsProducerSession, wfJMSObj);
                                // Priority 9 is the highest JMS priority, the time-to-live is ten
                                // minutes, and non-persistent means a message lost before delivery
                                // leaves the token in running in the database.
                                jmsProducer.send(mess, DeliveryMode.NON_PERSISTENT, 9, 600000);
                            }
		    			} catch (JMSException ex) {
		    				log.warn("Unable to execute a workflow, can't publish message", ex);
		    				// The token is failed before throwing, so the record does not stay in
		    				// running.
		    				setWorkflowTokenAsFailed(retToken, "Can't publish JMS execution message");
		    				throw new DunesServerException("Unable to execute a workflow, can't publish message");
		    			}
					}
				} else {
					// An invalid user or a bad password is treated the same as missing rights: the
					// token is failed and returned, not thrown.
					String errorText = "User '" + userToken.getUserName() + "' doesn't exist or bad password";
					log.debug(errorText);
					retToken.setGlobalState("failed");						
					retToken.setCurrentItemState("failed");
					retToken.setStartDate(new Date());
					retToken.setEndDate(new Date());
					try {
						factory.updateWorkflowTokenOnly(retToken);
					} catch (Exception ex) {
						log.warn("Unable to update a workflow token", ex);	
					}
					                                                
					// Log workflow failure
					WorkflowLogger wfLogger = new WorkflowLogger(retToken, userToken.getUserName());
					wfLogger.logWorkflowAction("Workflow has failed", errorText);	
				}				
				
				// The token returned is either queued in running state or already failed.
				return retToken;
			} else {				
				log.error("Unable to execute a workflow, userToken is null");	
				throw new DunesServerException("Unable to execute a workflow, userToken is null");
			}
		} else {
			log.error("Unable to execute a workflow, workflow is null");	
			throw new DunesServerException("Unable to execute a workflow, workflow is null");
		}			
	}

	/**
	 * Called from the execution listener; it registers a new handler (false flag) and then runs it
	 * inline or on the executor.
	 */
	private void executeWorkflow(WorkflowToken token, UserToken userToken, boolean inSameThread, boolean isInDebugMode) throws DunesServerException {
		if ((token != null) && (userToken != null)) {
			WorkflowHandler wfHandler = workflowsHolder.addWorkflowHandler(false, token, userToken, isInDebugMode);
			if (wfHandler != null) {
			    if (inSameThread) {
			        // Runs on the caller's thread; rejection and failure handling of
			        // executeWorkflowHandler do not apply on this path.
			        wfHandler.execute();
			    } else {
			        executeWorkflowHandler(wfHandler);
			    }
			} else {
				log.error("Unable to execute a workflow, cannot create the handler");	
				// The token is failed before throwing, so its record reflects the error.
				setWorkflowTokenAsFailed(token, "Unable to execute the workflow, internal error");			
				throw new DunesServerException("Unable to execute a workflow, cannot create the handler");				
			}			
		} else {
			log.error("Cannot execute the workflow (userToken and/or token are null)");
			throw new DunesServerException("Cannot execute the workflow (userToken and/or token are null)");
		}		
	}
	
	/**
	 * The token is changed in memory first; a failed save is only logged, and the failure log
	 * entry under Internal is written in either case.
	 */
	private void setWorkflowTokenAsFailed(WorkflowToken token, String errorText) {
	    // Update the token status
	    token.setGlobalState("failed");
	    token.setCurrentItemState("failed");
	    token.setEndDate(new Date());
	    try {
	        factory.updateWorkflowTokenOnly(token);
	    } catch (Exception ex) {
	        log.warn("Can't update workflow token", ex);
	    }
	    
	    // Log
	    WorkflowLogger wfLogger = new WorkflowLogger(token, "Internal");
	    wfLogger.logWorkflowAction("Workflow has failed", errorText);
	}
	
	/**
	 * Depth first: every unfinished sub token is canceled before its parent. Example: root A with
	 * a running local sub B and a running remote sub C cancels B's own tree, then asks C's server
	 * to cancel, then cancels A.
	 */
	private void cancelWorkflowFromMainToSubs(WorkflowToken token, UserToken userToken) throws DunesServerException {
		if (token != null) {
			// First, get all the sub workflow tokens and cancel them
			Collection subTokens = null;
			try { 
				subTokens = factory.getSubWorkflowTokensForParentWorkflowTokenId(token.getId()); 
			} catch (Exception ex) { 
				subTokens = null; 
				log.warn("Unable to get sub workflow tokens for a parent workflow token id", ex); 
			}				
			if ((subTokens != null) && (!subTokens.isEmpty())) {
				for (Iterator iter = subTokens.iterator(); iter.hasNext();) {
					SubWorkflowToken subToken = (SubWorkflowToken)iter.next();
					String subTokenState = subToken.getGlobalState();
					// Subs already completed, failed or canceled are skipped.
					if (!subTokenState.equals("completed") && 
					    !subTokenState.equals("failed") && 
					    !subTokenState.equals("canceled")) {
						try {
	    					// Remote subs are canceled on their own server; local ones recurse
	    					// with the token they point to.
	    					if (subToken.isRemote()) {
	    						cancelRemoteWorkflow(subToken);
	    					} else {
	    						// Local scope
	    						WorkflowToken currWfToken = factory.getWorkflowTokenForId(subToken.getWorkflowTokenId());
	    						// Recursion handles nested subs of any depth.
	    						cancelWorkflowFromMainToSubs(currWfToken, userToken);						
	    					}
						} catch (Exception ex) {
							// A failure on one sub is logged and the loop goes on; the main token
							// is still canceled afterwards.
							log.warn("Unable to cancel a workflow token linked to a sub workflow token", ex);	
						}						
					}
				}
			}
			
			// Finally, cancel the main token
			cancelWorkflowToken(token, userToken);
		}
	}
	
	/**
	 * Finished tokens are left alone; an initialized handler cancels itself; otherwise the token
	 * is marked canceled directly, logged, and removed from the signal scheduler if it was
	 * waiting.
	 */
	private void cancelWorkflowToken(WorkflowToken token, UserToken userToken) throws DunesServerException {
		if (token != null) {				
			String previousState = token.getGlobalState();
			if (("completed".equals(previousState)) ||
					("failed".equals(previousState)) ||
					("canceled".equals(previousState))) {
				// Workflow execution already finished
				log.debug("Workflow token is already in 'finished' state, no need to cancel it");					
			} else {
				log.debug("----Canceling workflow token '" + token.getDisplayTitle() + "'...");
				
				// Looked up by token object here, not by id.
				WorkflowHandler wfHandler = workflowsHolder.getWorkflowHandler(token);
				// A handler that exists but is not initialized is treated like a missing one.
				if ((wfHandler != null) && (wfHandler.isInitialized())) {					
					wfHandler.cancel(userToken);
				} else {
					log.debug("Cannot find the handler, only the workflow token status will be updated");
					
					// Workflow handler doesn't run
					log.debug("Execution of workflow '" + token.getWfExecutionStack() + "' has been canceled.");                                                
					token.setGlobalState("canceled");
					token.setCurrentItemState("canceled"); 
					token.setEndDate(new Date());
					
					// Save in db
					try {
						factory.updateWorkflowTokenOnly(token);		
					} catch (Exception ex) {
						log.warn("Can't cancel workflow (Unable to update WorkflowToken)", ex);	
					}

					// Log workflow canceled
					String userName = (userToken != null) ? userToken.getUserName() : "Internal";
					// The user name is Internal when no user token is given.
					WorkflowLogger wfLogger = new WorkflowLogger(token, userName);
					wfLogger.logWorkflowAction("Workflow is canceled", null);
					
					// If workflow was waiting on signal, lets remove it from the scheduler
					if (("waiting-signal".equals(previousState)) || 
					        ("waiting".equals(previousState))) {
					    // Only waiting tokens have scheduler entries to drop, and removeAnySignal
					    // clears whichever kind exists.
					    try {                           
					        InitialContext ctx = new InitialContext();
					        IWorkflowSignalScheduler wfSignalScheduler = (IWorkflowSignalScheduler)ctx.lookup("java:/dunes/WorkflowSignalScheduler");
					        wfSignalScheduler.removeAnySignal(token.getId());
					    } catch (Exception ex) {
					        log.warn("Can't remove timer from the signal scheduler", ex);
					    }	
					}
				}
				log.debug("----Canceling workflow token '" + token.getDisplayTitle() + "' done.");
			}
		} else {
			log.error("Cannot cancel the workflow (token is null)");
		}		
	}
	
	/**
	 * Uses the server URI, remote token id and credentials stored on the sub token; errors are
	 * only logged, so the local cancel of the parent goes on.
	 */
	private void cancelRemoteWorkflow(SubWorkflowToken subToken) { 
		try {
			VSOWebControlCenterInvoker webInvoker = new VSOWebControlCenterInvoker();
			log.debug("Canceling remote workflow");
			webInvoker.cancelWorkflow(subToken.getServerUri(), subToken.getWorkflowTokenId(), subToken.getRunningUserName(), 
									  UserToken.decodePassword(subToken.getRunningPassword()));
		} catch (Exception ex) {
			log.warn("Remote workflow can't be canceled", ex);	
		}			
	}

	/**
	 * Execute the handler on the executor, the workflow token is set as failed
	 * if the handler can't be started (e.g. the executor queue is full)
	 * @param wfHandler
	 * @throws DunesServerException
	 */
	private void executeWorkflowHandler(WorkflowHandler wfHandler) throws DunesServerException {
	    // Errors from the executor are not rethrown: a rejection fails the token with a queue-full
	    // text, any other Throwable fails it with an internal-error text, and both cases log.
	    try {
	        wfHandlerExecutor.executeWorkflowHandler(wfHandler);
	    } catch (RejectedExecutionException rejectedEx) {
            log.error("Unable to execute a workflow, executor queue is full");  
            log.debug("Unable to execute a workflow, executor queue is full", rejectedEx);
            if (wfHandler.getWorkflowToken() != null) {
                setWorkflowTokenAsFailed(wfHandler.getWorkflowToken(), "Unable to execute the workflow, executor queue is full");
            }	        
	    } catch (Throwable ex) {
            log.error("Unable to execute a workflow, cannot start the handler (Reason : " + ex.getMessage() + ")");
            log.debug("Unable to execute a workflow, cannot start the handler", ex);                            
	        if (wfHandler.getWorkflowToken() != null) {
	            setWorkflowTokenAsFailed(wfHandler.getWorkflowToken(), "Unable to execute the workflow, internal error");
	        }
	    }
	}
}
