/*
 * Looks up workflows, tasks, workflow inputs and workflow tokens by id through the user factory of
 * the visitor bound to a request cycle. It also checks whether a workflow's presentation carries
 * the autostart qualifier. The four lookups log remote, server and factory failures as warnings
 * and return null, so callers must treat null as either not found or failed. The id-based
 * autostart check chains getWorkflow into the workflow overload and then the presentation
 * overload, mapping any exception to false.
 */
package ch.dunes.vso.web.webform;

import ch.dunes.model.presentation.ParameterPresentation;
import ch.dunes.model.task.Task;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.model.type.qualifier.TQAutostart;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowInput;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.util.DunesServerException;
import ch.dunes.vso.web.FactoryException;
import ch.dunes.web.webview.WebVisitor;

import java.rmi.RemoteException;

import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.engine.RequestCycle;
import org.jboss.logging.Logger;

public class WebformUtil {
    private static final Logger log = Logger.getLogger(WebformUtil.class);

    /**
     * Returns null when any of the three checked exceptions occurs; only the message is logged,
     * not the stack trace, and unchecked exceptions propagate to the caller.
     */
    public static Workflow getWorkflow(String workflowId, IRequestCycle cycle) {
    	Workflow workflow = null;
    	try {
    		workflow = WebVisitor.getWebVisitor(cycle).getUserFactory().getWorkflowForId(workflowId);
		} catch (RemoteException e) {
            log.warn("Error : " + e.getMessage());
		} catch (DunesServerException e) {
            log.warn("Error : " + e.getMessage());
		} catch (FactoryException e) {
            log.warn("Error : " + e.getMessage());
		}
		return workflow;
    }
    
    /**
     * Same contract as getWorkflow: null on a checked lookup failure, with only the message
     * logged.
     */
    public static Task getTask(String taskId, IRequestCycle cycle) {
    	Task task = null;
    	
    	try {
    		task = WebVisitor.getWebVisitor(cycle).getUserFactory().getTaskForId(taskId);
		} catch (RemoteException e) {
            log.warn("Error : " + e.getMessage());
		} catch (DunesServerException e) {
            log.warn("Error : " + e.getMessage());
		} catch (FactoryException e) {
            log.warn("Error : " + e.getMessage());
		}
		
		return task;
    }
    
    /**
     * Keyed by workflow token id, not by workflow id; returns null on a checked lookup failure.
     */
    public static WorkflowInput getWorkflowInput(String workflowTokenId, IRequestCycle cycle) {
    	WorkflowInput input = null;
    	
    	try {
    		input = WebVisitor.getWebVisitor(cycle).getUserFactory().getWorkflowInputForWorkflowTokenId(workflowTokenId);
		} catch (RemoteException e) {
            log.warn("Error : " + e.getMessage());
		} catch (DunesServerException e) {
            log.warn("Error : " + e.getMessage());
		} catch (FactoryException e) {
            log.warn("Error : " + e.getMessage());
		}
    	
		return input;
    }
    
    /**
     * Same failure handling as the other lookups, so null can mean either an unknown token or a
     * failed call.
     */
    public static WorkflowToken getWorkflowToken(String workflowTokenId, IRequestCycle cycle) {
    	WorkflowToken wt = null;
    	
    	try {
    		wt = WebVisitor.getWebVisitor(cycle).getUserFactory().getWorkflowTokenForId(workflowTokenId);
		} catch (RemoteException e) {
            log.warn("Error : " + e.getMessage());
		} catch (DunesServerException e) {
            log.warn("Error : " + e.getMessage());
		} catch (FactoryException e) {
            log.warn("Error : " + e.getMessage());
		}
    	
		return wt;
    }

    /**
     * Throws NullPointerException for a null workflow; the id-based overload relies on its catch
     * to turn that into false. The result of getWorkflowItems is discarded, and only the
     * presentation decides the outcome.
     */
    public static boolean isWorkflowInAutoStartMode(Workflow workflow) {
        workflow.getWorkflowItems();
        return isWorkflowInAutoStartMode(workflow.getPresentation());
    }

    /**
     * True as soon as one qualifier is a TQAutostart, whatever its value; a null presentation or
     * an empty qualifier array gives false.
     */
    public static boolean isWorkflowInAutoStartMode(ParameterPresentation parameterPresentation)
    {
        if (parameterPresentation == null) {
            return false;
        }
        for (TypeQualifierValue qual: parameterPresentation.getTypeQualifierValuesAsArray()) {
            if (qual.getTypeQualifier() instanceof TQAutostart) {
                return true;
            }
        }
        return false;
    }

    /**
     * When getWorkflow returns null, the workflow overload throws and the catch returns false, so
     * an unknown id, a failed lookup and a non-autostart workflow all read as false.
     */
    public static boolean isWorkflowInAutoStartMode(String workflowId, RequestCycle cycle) {
        try {
            Workflow w  = getWorkflow(workflowId, cycle);
            return isWorkflowInAutoStartMode(w);
        } catch (Exception e) {
            log.warn("Unabled to get autostart mode for workflow id: " + workflowId);
            return false;
        }
    }
}
