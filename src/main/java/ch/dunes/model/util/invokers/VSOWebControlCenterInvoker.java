/*
 * Forwards calls through JMX to the MBean registered as "dunes:name=VSOWebControlCenter" on an
 * MBean server looked up when the invoker is built. Each public method builds that ObjectName,
 * packs its arguments into a parameter array with a matching array of type names, calls
 * MBeanServer.invoke, and casts the result to the declared return type. The four checked JMX
 * exceptions are mapped to DunesMBeanException codes: 3 for a malformed name, 2 for a missing
 * MBean, 4 for an exception from the operation, and 5 for a reflection failure. The only shared
 * state is the server reference, which the constructor sets and every method reads.
 */
package ch.dunes.model.util.invokers;

import ch.dunes.mbean.util.DunesMBeanException;
import ch.dunes.model.webcontrol.WorkflowData;
import ch.dunes.model.webcontrol.WorkflowTokenAttributeData;
import ch.dunes.model.webcontrol.WorkflowTokenData;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

/**
 * Invokes the operations of the VSOWebControlCenter MBean on the first registered MBean server.
 *
 */
public class VSOWebControlCenterInvoker {

    /**
     * Set once by the constructor, so the null initializer is always overwritten before any method
     * can use it.
     */
    private MBeanServer mbeanServer = null;

    public VSOWebControlCenterInvoker() {
        // findMBeanServer(null) returns every server registered with the factory in this JVM, and
        // the first one the iterator yields is used. If no server is registered, next() throws
        // NoSuchElementException and the invoker cannot be constructed.
        mbeanServer = MBeanServerFactory.findMBeanServer(null).iterator().next();
    }

    /**
     * Sends the server URI and the text to the MBean's echo operation and returns the String the
     * operation produces.
     */
    public String echo(String serverUri, java.lang.String echo) throws DunesMBeanException {
        try {
            // The name is a constant, so parsing succeeds unless the literal itself is edited; it
            // is rebuilt on every call rather than cached.
            ObjectName objName = new ObjectName("dunes:name=VSOWebControlCenter");
            Object[] params = new Object[]{serverUri, echo};
            // Each entry names the type of the parameter at the same index in params. JMX uses
            // this signature to pick the operation, so both arrays must stay in step if a
            // parameter is added or reordered.
            String[] sig = new String[]{"java.lang.String", "java.lang.String"};
            // The cast assumes the operation returns a String; any other type throws
            // ClassCastException, which the catch blocks below do not wrap.
            return (String) mbeanServer.invoke(objName, "echo", params, sig);
        } catch (MalformedObjectNameException ex) {
            // Codes 3, 2, 4 and 5 are used identically in every method, so callers can branch on
            // the code whichever operation failed.
            throw new DunesMBeanException(3L, ex);
        } catch (InstanceNotFoundException ex) {
            throw new DunesMBeanException(2L, ex);
        } catch (MBeanException ex) {
            // MBeanException wraps an exception thrown by the MBean operation itself, as opposed
            // to a failure to locate or call it.
            throw new DunesMBeanException(4L, ex);
        } catch (ReflectionException ex) {
            // ReflectionException signals that the server could not call the operation, for
            // example when no operation matches the given name and signature.
            throw new DunesMBeanException(5L, ex);
        }
    }

    /**
     * The WorkflowData object is passed as is, and its signature entry is the class's fully
     * qualified name.
     */
    public WorkflowData echoWorkflow(String serverUri, ch.dunes.model.webcontrol.WorkflowData workflow) throws DunesMBeanException {
        try {
            ObjectName objName = new ObjectName("dunes:name=VSOWebControlCenter");
            Object[] params = new Object[]{serverUri, workflow};
            String[] sig = new String[]{"java.lang.String", "ch.dunes.model.webcontrol.WorkflowData"};
            return (WorkflowData) mbeanServer.invoke(objName, "echoWorkflow", params, sig);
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
     * Sends an event name with its properties already serialized to one String; the operation's
     * return value is ignored.
     */
    public void sendCustomEvent(String serverUri, java.lang.String eventName, java.lang.String serializedProperties) throws DunesMBeanException {
        try {
            ObjectName objName = new ObjectName("dunes:name=VSOWebControlCenter");
            Object[] params = new Object[]{serverUri, eventName, serializedProperties};
            String[] sig = new String[]{"java.lang.String", "java.lang.String", "java.lang.String"};
            // The result of invoke is discarded, so only an exception tells the caller the event
            // was not accepted.
            mbeanServer.invoke(objName, "sendCustomEvent", params, sig);
            return;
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
     * The username and password are forwarded as plain arguments to the operation, and the result
     * is cast to an array.
     */
    public WorkflowData[] getAllWorkflows(String serverUri, java.lang.String username, java.lang.String password) throws DunesMBeanException {
        try {
            ObjectName objName = new ObjectName("dunes:name=VSOWebControlCenter");
            Object[] params = new Object[]{serverUri, username, password};
            String[] sig = new String[]{"java.lang.String", "java.lang.String", "java.lang.String"};
            return (WorkflowData[]) mbeanServer.invoke(objName, "getAllWorkflows", params, sig);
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
     * Same as getAllWorkflows, with a workflow name inserted as the second argument ahead of the
     * credentials.
     */
    public WorkflowData[] getWorkflowsWithName(String serverUri, java.lang.String workflowName, java.lang.String username, java.lang.String password) throws DunesMBeanException {
        try {
            ObjectName objName = new ObjectName("dunes:name=VSOWebControlCenter");
            Object[] params = new Object[]{serverUri, workflowName, username, password};
            String[] sig = new String[]{"java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String"};
            return (WorkflowData[]) mbeanServer.invoke(objName, "getWorkflowsWithName", params, sig);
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
     * Looks up one workflow by id and returns the single WorkflowData from the operation.
     */
    public WorkflowData getWorkflowForId(String serverUri, java.lang.String workflowId, java.lang.String username, java.lang.String password) throws DunesMBeanException {
        try {
            ObjectName objName = new ObjectName("dunes:name=VSOWebControlCenter");
            Object[] params = new Object[]{serverUri, workflowId, username, password};
            String[] sig = new String[]{"java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String"};
            return (WorkflowData) mbeanServer.invoke(objName, "getWorkflowForId", params, sig);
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
     * Same call shape as getWorkflowForId, but keyed by a workflow token id and returning
     * WorkflowTokenData.
     */
    public WorkflowTokenData getWorkflowTokenForId(String serverUri, java.lang.String workflowTokenId, java.lang.String username, java.lang.String password) throws DunesMBeanException {
        try {
            ObjectName objName = new ObjectName("dunes:name=VSOWebControlCenter");
            Object[] params = new Object[]{serverUri, workflowTokenId, username, password};
            String[] sig = new String[]{"java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String"};
            return (WorkflowTokenData) mbeanServer.invoke(objName, "getWorkflowTokenForId", params, sig);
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
     * Takes several token ids in one call and returns a String array from the operation.
     */
    public String[] getWorkflowTokenStatus(String serverUri, java.lang.String[] workflowTokenID, java.lang.String username, java.lang.String password) throws DunesMBeanException {
        try {
            ObjectName objName = new ObjectName("dunes:name=VSOWebControlCenter");
            Object[] params = new Object[]{serverUri, workflowTokenID, username, password};
            // Array types must be named in JVM binary form, which is what Class.getName() returns
            // for String[]; writing "java.lang.String[]" would not match the operation's
            // signature.
            String[] sig = new String[]{"java.lang.String", "[Ljava.lang.String;", "java.lang.String", "java.lang.String"};
            return (String[]) mbeanServer.invoke(objName, "getWorkflowTokenStatus", params, sig);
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
     * Cancels by token id; like sendCustomEvent it has no result, so success means only that no
     * exception was raised.
     */
    public void cancelWorkflow(String serverUri, java.lang.String workflowTokenId, java.lang.String username, java.lang.String password) throws DunesMBeanException {
        try {
            ObjectName objName = new ObjectName("dunes:name=VSOWebControlCenter");
            Object[] params = new Object[]{serverUri, workflowTokenId, username, password};
            String[] sig = new String[]{"java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String"};
            mbeanServer.invoke(objName, "cancelWorkflow", params, sig);
            return;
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
     * Passes typed attribute objects as an array, in contrast to simpleExecuteWorkflow, which
     * passes them as one String.
     */
    public WorkflowTokenData executeWorkflow(String serverUri, java.lang.String workflowId, java.lang.String username, java.lang.String password, WorkflowTokenAttributeData[] attributes) throws DunesMBeanException {
        try {
            ObjectName objName = new ObjectName("dunes:name=VSOWebControlCenter");
            Object[] params = new Object[]{serverUri, workflowId, username, password, attributes};
            // The last entry is the binary name for an array of WorkflowTokenAttributeData, built
            // the same way as the String[] entry in getWorkflowTokenStatus.
            String[] sig = new String[]{"java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String", "[Lch.dunes.model.webcontrol.WorkflowTokenAttributeData;"};
            return (WorkflowTokenData) mbeanServer.invoke(objName, "executeWorkflow", params, sig);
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
     * Same argument order as executeWorkflow, but the attributes travel as a single String and the
     * signature's last entry is java.lang.String.
     */
    public WorkflowTokenData simpleExecuteWorkflow(String serverUri, java.lang.String workflowId, java.lang.String username, java.lang.String password, java.lang.String attributes) throws DunesMBeanException {
        try {
            ObjectName objName = new ObjectName("dunes:name=VSOWebControlCenter");
            Object[] params = new Object[]{serverUri, workflowId, username, password, attributes};
            String[] sig = new String[]{"java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String"};
            return (WorkflowTokenData) mbeanServer.invoke(objName, "simpleExecuteWorkflow", params, sig);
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
     * The rights value is passed through as an int; the code here does not check it.
     */
    public boolean hasRights(String serverUri, String workflowId, String username, String password, int rights) throws DunesMBeanException {
        try {
            ObjectName objName = new ObjectName("dunes:name=VSOWebControlCenter");
            // The int is autoboxed to Integer in the Object array, while the "int" entry in the
            // signature still selects an operation with a primitive parameter.
            Object[] params = new Object[]{serverUri, workflowId, username, password, rights};
            String[] sig = new String[]{"java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String", "int"};
            // The Boolean result is auto-unboxed, so a null return throws NullPointerException
            // rather than DunesMBeanException.
            return (Boolean) mbeanServer.invoke(objName, "hasRights", params, sig);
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
