/*
 * Two static entry points run a policy event for a PolicyEventConsumer. executeAsScript runs the
 * consumer's script in a ScriptExecutionUnit, with the event source set to the owner object, and
 * wraps the run in startExecuting and endExecuting for timing. executeAsWorkflow starts the
 * consumer's linked workflow through a WorkflowStarter and writes log entries for the policy and
 * for the new workflow token. Script mode passes InterruptedException on to the caller. Workflow
 * mode catches every exception and records it as a policy log entry.
 */
package ch.dunes.scripting.handler.util;

import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.dunes.Policy;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.scripting.event.PolicyEvent;
import ch.dunes.scripting.server.script.LogHelper;
import ch.dunes.scripting.server.script.ScriptExecutionUnit;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;

import org.jboss.logging.Logger;

public class EventExecutionHelper {	
	
	protected static Logger log = Logger.getLogger(EventExecutionHelper.class);
	
	public static void executeAsScript(PolicyEvent mainEvent, PolicyEventConsumer consumer) throws InterruptedException {
		
		VSOFactoryClient factory = consumer.getFactory();
		
		Policy policy = consumer.getPolicy();
		Object owner = consumer.getOwnerObject();
		String script = consumer.getScript();
		String tag = consumer.getTag();
		String description = consumer.getDescription();
		
		// The trigger time is taken before the unit is built, so the measured duration covers
		// construction and execution. endExecuting runs in the finally block even when execution
		// fails.
		consumer.startExecuting();
		
		// sets the event source to the action owner
		mainEvent.source = owner;

		ScriptExecutionUnit unit = 
			new ScriptExecutionUnit(factory,policy, owner, script, 
					tag, mainEvent,description);
		try {
			unit.execute();
			
			// Thread.sleep throws InterruptedException when the thread's interrupt flag is set, so
			// an interrupt raised during execution reaches the caller here.
			Thread.sleep(1);
		} catch (InterruptedException e) {throw e;} finally {consumer.endExecuting();}
	}
	
	public static void executeAsWorkflow(PolicyEvent mainEvent, PolicyEventConsumer consumer) throws InterruptedException {
		WorkflowStarter starter = new WorkflowStarter(mainEvent, consumer);
		try {
			log.debug("Executing workflow in a Policy event");
			
			String text =
				"Executing workflow : " + consumer.getLinkedWorkflow().getName();
			// Logged against the policy id before the workflow starts, so the attempt is recorded
			// even if starting fails.
			LogHelper.doLog(
					consumer.getPolicyId(),
					text,				
					0);
			// Also do a vso log
			String uname = consumer.getPolicy().getRunningUserName();
			// For tag "root", event "onStart" and workflow "W", desc is "(root-onStart) Start
			// workflow : W".
			String desc = "("+ consumer.getTag() +"-"+ consumer.getEventName() +") " +
			"Start workflow : " + consumer.getLinkedWorkflow().getName();
			LogHelper.doServerLog(
					consumer.getPolicyId(),
					text, /* summary */
					0,
					consumer.getLinkedWorkflow() /* worlflow */,
					uname /* username */,
					desc /* description */);
			
			WorkflowToken token = starter.executeWorkflow() ;
			
			text = "Started from policy : " + consumer.getPolicy().getName();
			// The second entry is logged against the new workflow token's id, linking that run
			// back to the policy.
			LogHelper.doLog(
					token.getId(),
					text, 				 
					0);
		} catch (RemoteException e) {
			log.error("Remote error",e);
			LogHelper.doLog(
					consumer.getPolicyId(),
					"Server internal error : " + e.getMessage(),
					2);
		} catch (DunesServerException e) {
			LogHelper.doLog(
					consumer.getPolicyId(),
					"Server internal error : " + e.getMessage(),
					2);
		} catch (Exception ex) {
			// catch any other exception and report it
			log.error("--executeAsWorkflow ERROR : " + ex,ex);
			
			LogHelper.doLog(
					consumer.getPolicyId(),
					"Server internal error : " + ex.getMessage(),
					2);
		}
	}
}
