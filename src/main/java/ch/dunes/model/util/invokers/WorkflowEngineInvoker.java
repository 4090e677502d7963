/*
 * Forwards workflow-engine requests to the MBean registered as "dunes:name=WorkflowEngine" on an
 * in-JVM MBean server, through reflective JMX invocation. The constructor picks the server once
 * and stores it in a field that every method reads, so it is the only call that must come first.
 * Each method packs its arguments into an Object array, builds a matching array of fully qualified
 * type names, and calls MBeanServer.invoke with the operation name. Each maps the same four
 * checked JMX exceptions onto DunesMBeanException with fixed numeric codes, so callers see a
 * single exception type.
 */
package ch.dunes.model.util.invokers;

import ch.dunes.mbean.util.DunesMBeanException;
import ch.dunes.model.workflow.SubWorkflowToken;
import ch.dunes.model.workflow.SubWorkflowTokenContent;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenContent;
import ch.dunes.util.UserToken;

import java.util.Collection;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

/**
 * Connects to the dunes engine and calls a subset of functions
 */
public class WorkflowEngineInvoker {
    /**
     * Assigned once in the constructor and read by every method; calls go through this one server
     * instance and do not search for a server again.
     */
    private MBeanServer mbeanServer = null;

    /** Uses the first MBean server found in this JVM. */
    public WorkflowEngineInvoker() {
        // A null agent id makes findMBeanServer return every registered server, and the first in
        // list order is kept. If no MBean server has been created in this JVM, next() throws
        // NoSuchElementException and construction fails.
        mbeanServer = MBeanServerFactory.findMBeanServer(null).iterator().next();
    }

    /**
     * Starts a workflow through the engine's executeNewWorkflow operation and returns the token it
     * produces. Because invoke returns Object, the result is cast; a null result stays null, and a
     * result of another type raises ClassCastException, which is not wrapped.
     */
    public WorkflowToken executeNewWorkflow(Workflow workflow, Collection parameters, UserToken userToken) throws DunesMBeanException {
        try {
            // The name is parsed again on every call, so a MalformedObjectNameException is
            // possible even though the string is constant.
            ObjectName objName = new ObjectName("dunes:name=WorkflowEngine");
            Object[] params = new Object[]{workflow, parameters, userToken};
            // JMX selects the target operation by name plus this signature, so each entry must
            // match the declared parameter type at the same position in params. A mismatch usually
            // surfaces as a ReflectionException, code 5.
            String[] sig = new String[] {"ch.dunes.model.workflow.Workflow", "java.util.Collection", "ch.dunes.util.UserToken"};
            // Checked exceptions thrown inside the engine operation arrive wrapped in
            // MBeanException. Runtime exceptions from the operation arrive as
            // RuntimeMBeanException, which is unchecked and passes through this method unchanged.
            return (WorkflowToken)mbeanServer.invoke(objName, "executeNewWorkflow", params, sig);
        } catch (MalformedObjectNameException ex) {
            // Code 3 marks a bad object name. The caught exception is handed to
            // DunesMBeanException so its details travel with it.
            throw new DunesMBeanException(3L, ex);
        } catch (InstanceNotFoundException ex) {
            // Code 2 means no MBean is registered under the name on the chosen server, for example
            // when the engine has not been registered yet.
            throw new DunesMBeanException(2L, ex);
        } catch (MBeanException ex) {
            // Code 4 covers failures raised by the engine operation itself.
            throw new DunesMBeanException(4L, ex);
        } catch (ReflectionException ex) {
            // Code 5 covers failures in reaching the operation reflectively. The four codes are
            // identical in every method, so callers can test for them uniformly.
            throw new DunesMBeanException(5L, ex);
        }
    }

    /**
     * This overload has the same operation name as the three-argument form, so the server tells
     * the two apart only by the four-entry signature ending in java.lang.String.
     */
    public WorkflowToken executeNewWorkflow(Workflow workflow, Collection parameters, UserToken userToken, String title) throws DunesMBeanException {
        try {
            ObjectName objName = new ObjectName("dunes:name=WorkflowEngine");
            Object[] params = new Object[]{workflow, parameters, userToken, title};
            String[] sig = new String[] {"ch.dunes.model.workflow.Workflow", "java.util.Collection", "ch.dunes.util.UserToken", "java.lang.String"};
            return (WorkflowToken)mbeanServer.invoke(objName, "executeNewWorkflow", params, sig);
        } catch (MalformedObjectNameException ex) {
            throw new DunesMBeanException(3L, ex);
        } catch (InstanceNotFoundException ex) {
            throw new DunesMBeanException(2L, ex);
        } catch (MBeanException ex) {
            throw new DunesMBeanException(4L, ex);
        } catch (ReflectionException ex) {
            throw new DunesMBeanException(5L, ex);
        }
    }

    /**
     * The signature types are the same as the titled overload, but the operation name differs, so
     * taskId reaches a separate engine operation rather than being read as a title.
     */
    public WorkflowToken executeNewWorkflowFromTask(Workflow workflow, Collection parameters, UserToken userToken, String taskId) throws DunesMBeanException {
        try {
            ObjectName objName = new ObjectName("dunes:name=WorkflowEngine");
            Object[] params = new Object[]{workflow, parameters, userToken, taskId};
            String[] sig = new String[] {"ch.dunes.model.workflow.Workflow", "java.util.Collection", "ch.dunes.util.UserToken", "java.lang.String"};
            return (WorkflowToken)mbeanServer.invoke(objName, "executeNewWorkflowFromTask", params, sig);
        } catch (MalformedObjectNameException ex) {
            throw new DunesMBeanException(3L, ex);
        } catch (InstanceNotFoundException ex) {
            throw new DunesMBeanException(2L, ex);
        } catch (MBeanException ex) {
            throw new DunesMBeanException(4L, ex);
        } catch (ReflectionException ex) {
            throw new DunesMBeanException(5L, ex);
        }
    }

    /**
     * Takes an existing token instead of a Workflow and returns nothing. Whatever invoke returns
     * is ignored.
     */
    public void executeWorkflow(WorkflowToken token, UserToken userToken) throws DunesMBeanException {
        try {
            ObjectName objName = new ObjectName("dunes:name=WorkflowEngine");
            Object[] params = new Object[]{token, userToken};
            String[] sig = new String[] {"ch.dunes.model.workflow.WorkflowToken", "ch.dunes.util.UserToken"};
            mbeanServer.invoke(objName, "executeWorkflow", params, sig);
        } catch (MalformedObjectNameException ex) {
            throw new DunesMBeanException(3L, ex);
        } catch (InstanceNotFoundException ex) {
            throw new DunesMBeanException(2L, ex);
        } catch (MBeanException ex) {
            throw new DunesMBeanException(4L, ex);
        } catch (ReflectionException ex) {
            throw new DunesMBeanException(5L, ex);
        }
    }

    /**
     * Passes the same arguments and signature as the three-argument executeNewWorkflow but names
     * debugNewWorkflow, so only the operation name decides which engine path runs.
     */
    public WorkflowToken debugNewWorkflow(Workflow workflow, Collection parameters, UserToken userToken) throws DunesMBeanException {
        try {
            ObjectName objName = new ObjectName("dunes:name=WorkflowEngine");
            Object[] params = new Object[]{workflow, parameters, userToken};
            String[] sig = new String[] {"ch.dunes.model.workflow.Workflow", "java.util.Collection", "ch.dunes.util.UserToken"};
            return (WorkflowToken)mbeanServer.invoke(objName, "debugNewWorkflow", params, sig);
        } catch (MalformedObjectNameException ex) {
            throw new DunesMBeanException(3L, ex);
        } catch (InstanceNotFoundException ex) {
            throw new DunesMBeanException(2L, ex);
        } catch (MBeanException ex) {
            throw new DunesMBeanException(4L, ex);
        } catch (ReflectionException ex) {
            throw new DunesMBeanException(5L, ex);
        }
    }

    /**
     * Sends the token together with the caller's UserToken. Any result from the engine is
     * discarded.
     */
    public void cancelWorkflow(WorkflowToken token, UserToken userToken) throws DunesMBeanException {
        try {
            ObjectName objName = new ObjectName("dunes:name=WorkflowEngine");
            Object[] params = new Object[]{token, userToken};
            String[] sig = new String[] {"ch.dunes.model.workflow.WorkflowToken", "ch.dunes.util.UserToken"};
            mbeanServer.invoke(objName, "cancelWorkflow", params, sig);
        } catch (MalformedObjectNameException ex) {
            throw new DunesMBeanException(3L, ex);
        } catch (InstanceNotFoundException ex) {
            throw new DunesMBeanException(2L, ex);
        } catch (MBeanException ex) {
            throw new DunesMBeanException(4L, ex);
        } catch (ReflectionException ex) {
            throw new DunesMBeanException(5L, ex);
        }
    }

    /**
     * Unlike most other methods here, no UserToken is sent; the input is identified only by its id
     * string.
     */
    public void answerWorkflowInput(String wfInputId, Collection attributes) throws DunesMBeanException {
        try {
            ObjectName objName = new ObjectName("dunes:name=WorkflowEngine");
            Object[] params = new Object[]{wfInputId, attributes};
            String[] sig = new String[] {"java.lang.String", "java.util.Collection"};
            mbeanServer.invoke(objName, "answerWorkflowInput", params, sig);
        } catch (MalformedObjectNameException ex) {
            throw new DunesMBeanException(3L, ex);
        } catch (InstanceNotFoundException ex) {
            throw new DunesMBeanException(2L, ex);
        } catch (MBeanException ex) {
            throw new DunesMBeanException(4L, ex);
        } catch (ReflectionException ex) {
            throw new DunesMBeanException(5L, ex);
        }
    }

    /**
     * Sends only the key string. Whether an unknown key is an error depends on the engine; such a
     * failure would arrive as code 4.
     */
    public void removeWorkflowHandler(String key) throws DunesMBeanException {
        try {
            ObjectName objName = new ObjectName("dunes:name=WorkflowEngine");
            Object[] params = new Object[]{key};
            String[] sig = new String[] {"java.lang.String"};
            mbeanServer.invoke(objName, "removeWorkflowHandler", params, sig);
        } catch (MalformedObjectNameException ex) {
            throw new DunesMBeanException(3L, ex);
        } catch (InstanceNotFoundException ex) {
            throw new DunesMBeanException(2L, ex);
        } catch (MBeanException ex) {
            throw new DunesMBeanException(4L, ex);
        } catch (ReflectionException ex) {
            throw new DunesMBeanException(5L, ex);
        }
    }

    /**
     * Follows the same single-string pattern as removeWorkflowHandler but targets the sub-workflow
     * operation.
     */
    public void removeSubWorkflowHandler(String key) throws DunesMBeanException {
        try {
            ObjectName objName = new ObjectName("dunes:name=WorkflowEngine");
            Object[] params = new Object[]{key};
            String[] sig = new String[] {"java.lang.String"};
            mbeanServer.invoke(objName, "removeSubWorkflowHandler", params, sig);
        } catch (MalformedObjectNameException ex) {
            throw new DunesMBeanException(3L, ex);
        } catch (InstanceNotFoundException ex) {
            throw new DunesMBeanException(2L, ex);
        } catch (MBeanException ex) {
            throw new DunesMBeanException(4L, ex);
        } catch (ReflectionException ex) {
            throw new DunesMBeanException(5L, ex);
        }
    }

    /**
     * Identifies the token by its id string rather than by a WorkflowToken object, paired with the
     * new UserToken.
     */
    public void changeWorkflowTokenCredential(String wfTokenId, UserToken userToken) throws DunesMBeanException {
        try {
            ObjectName objName = new ObjectName("dunes:name=WorkflowEngine");
            Object[] params = new Object[]{wfTokenId, userToken};
            String[] sig = new String[] {"java.lang.String", "ch.dunes.util.UserToken"};
            mbeanServer.invoke(objName, "changeWorkflowTokenCredential", params, sig);
        } catch (MalformedObjectNameException ex) {
            throw new DunesMBeanException(3L, ex);
        } catch (InstanceNotFoundException ex) {
            throw new DunesMBeanException(2L, ex);
        } catch (MBeanException ex) {
            throw new DunesMBeanException(4L, ex);
        } catch (ReflectionException ex) {
            throw new DunesMBeanException(5L, ex);
        }
    }

    /**
     * Shares the operation name with the one-argument overload below, and the two-String signature
     * selects this variant on the server. Both the id and the new state are passed as plain
     * strings.
     */
    public void updateWorkflowTokenState(String wfTokenId, String newState) throws DunesMBeanException {
        try {
            ObjectName objName = new ObjectName("dunes:name=WorkflowEngine");
            Object[] params = new Object[]{wfTokenId, newState};
            String[] sig = new String[] {"java.lang.String", "java.lang.String"};
            mbeanServer.invoke(objName, "updateWorkflowTokenState", params, sig);
        } catch (MalformedObjectNameException ex) {
            throw new DunesMBeanException(3L, ex);
        } catch (InstanceNotFoundException ex) {
            throw new DunesMBeanException(2L, ex);
        } catch (MBeanException ex) {
            throw new DunesMBeanException(4L, ex);
        } catch (ReflectionException ex) {
            throw new DunesMBeanException(5L, ex);
        }
    }

    /**
     * Sends the token and its content as two separate arguments, typed WorkflowToken and
     * WorkflowTokenContent in the signature.
     */
    public void updateWorkflowToken(WorkflowToken token, WorkflowTokenContent tokenContent) throws DunesMBeanException {
        try {
            ObjectName objName = new ObjectName("dunes:name=WorkflowEngine");
            Object[] params = new Object[]{token, tokenContent};
            String[] sig = new String[] {"ch.dunes.model.workflow.WorkflowToken", "ch.dunes.model.workflow.WorkflowTokenContent"};
            mbeanServer.invoke(objName, "updateWorkflowToken", params, sig);
        } catch (MalformedObjectNameException ex) {
            throw new DunesMBeanException(3L, ex);
        } catch (InstanceNotFoundException ex) {
            throw new DunesMBeanException(2L, ex);
        } catch (MBeanException ex) {
            throw new DunesMBeanException(4L, ex);
        } catch (ReflectionException ex) {
            throw new DunesMBeanException(5L, ex);
        }
    }

    /**
     * The single WorkflowToken entry in the signature is what separates this overload from the
     * two-String updateWorkflowTokenState.
     */
    public void updateWorkflowTokenState(WorkflowToken token) throws DunesMBeanException {
        try {
            ObjectName objName = new ObjectName("dunes:name=WorkflowEngine");
            Object[] params = new Object[]{token};
            String[] sig = new String[] {"ch.dunes.model.workflow.WorkflowToken"};
            mbeanServer.invoke(objName, "updateWorkflowTokenState", params, sig);
        } catch (MalformedObjectNameException ex) {
            throw new DunesMBeanException(3L, ex);
        } catch (InstanceNotFoundException ex) {
            throw new DunesMBeanException(2L, ex);
        } catch (MBeanException ex) {
            throw new DunesMBeanException(4L, ex);
        } catch (ReflectionException ex) {
            throw new DunesMBeanException(5L, ex);
        }
    }

    /**
     * Sends the sub-workflow token alone, with a one-entry signature.
     */
    public void updateSubWorkflowToken(SubWorkflowToken subToken) throws DunesMBeanException {
        try {
            ObjectName objName = new ObjectName("dunes:name=WorkflowEngine");
            Object[] params = new Object[]{subToken};
            String[] sig = new String[] {"ch.dunes.model.workflow.SubWorkflowToken"};
            mbeanServer.invoke(objName, "updateSubWorkflowToken", params, sig);
        } catch (MalformedObjectNameException ex) {
            throw new DunesMBeanException(3L, ex);
        } catch (InstanceNotFoundException ex) {
            throw new DunesMBeanException(2L, ex);
        } catch (MBeanException ex) {
            throw new DunesMBeanException(4L, ex);
        } catch (ReflectionException ex) {
            throw new DunesMBeanException(5L, ex);
        }
    }

    /**
     * Pairs the sub-token with its content, mirroring updateWorkflowToken. The signature order
     * must stay SubWorkflowToken then SubWorkflowTokenContent to match params.
     */
    public void updateSubWorkflowTokenContent(SubWorkflowToken subToken, SubWorkflowTokenContent subTokenContent) throws DunesMBeanException {
        try {
            ObjectName objName = new ObjectName("dunes:name=WorkflowEngine");
            Object[] params = new Object[]{subToken, subTokenContent};
            String[] sig = new String[] {"ch.dunes.model.workflow.SubWorkflowToken", "ch.dunes.model.workflow.SubWorkflowTokenContent"};
            mbeanServer.invoke(objName, "updateSubWorkflowTokenContent", params, sig);
        } catch (MalformedObjectNameException ex) {
            throw new DunesMBeanException(3L, ex);
        } catch (InstanceNotFoundException ex) {
            throw new DunesMBeanException(2L, ex);
        } catch (MBeanException ex) {
            throw new DunesMBeanException(4L, ex);
        } catch (ReflectionException ex) {
            throw new DunesMBeanException(5L, ex);
        }
    }
}
