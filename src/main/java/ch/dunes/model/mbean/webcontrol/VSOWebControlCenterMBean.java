/*
 * Declares the management operations of a service registered under a fixed object name. Each
 * operation takes the target host first; most also take a session id, and the workflow queries
 * take a criteria string. The lookup, execution, cancel and rights operations may throw
 * DunesServerException, while echo, echoWorkflow and sendCustomEvent declare none.
 */
package ch.dunes.model.mbean.webcontrol;

import ch.dunes.model.webcontrol.WorkflowData;
import ch.dunes.model.webcontrol.WorkflowTokenAttributeData;
import ch.dunes.model.webcontrol.WorkflowTokenData;
import ch.dunes.util.DunesServerException;

import javax.management.ObjectName;

import org.jboss.mx.util.ObjectNameFactory;
import org.jboss.system.ServiceMBean;

/**
 * MBean interface of the VSOWebControlCenter service: the web-control operations on the server
 * at the given host, called through VSOWebControlCenterInvoker.
 */
public interface VSOWebControlCenterMBean extends ServiceMBean {

    /** The MBean's object name. */
    public final static ObjectName OBJECT_NAME = ObjectNameFactory.create("dunes:name=VSOWebControlCenter");

    /**
     * Takes only the host and a message, with no session id.
     */
    public String echo(String host, String message);

    public WorkflowData echoWorkflow(String host, WorkflowData data);

    public void sendCustomEvent(String host, String sessionId, String eventName);

    public WorkflowData[] getAllWorkflows(String host, String sessionId, String criteria) throws DunesServerException;

    public WorkflowData[] getWorkflowsWithName(String host, String sessionId, String name, String criteria)
            throws DunesServerException;

    public WorkflowData getWorkflowForId(String host, String sessionId, String workflowId, String criteria)
            throws DunesServerException;

    public WorkflowTokenData getWorkflowTokenForId(String host, String sessionId, String tokenId, String criteria)
            throws DunesServerException;

    /**
     * Takes an array of token ids and returns an array of status strings; here the session id
     * comes after the ids, not straight after the host.
     */
    public String[] getWorkflowTokenStatus(String host, String[] ids, String sessionId, String criteria)
            throws DunesServerException;

    public void cancelWorkflow(String host, String sessionId, String workflowId, String tokenId)
            throws DunesServerException;

    /**
     * Takes the inputs as an array of WorkflowTokenAttributeData; simpleExecuteWorkflow takes a
     * single name and value string instead.
     */
    public WorkflowTokenData executeWorkflow(String host, String sessionId, String workflowId, String name,
            WorkflowTokenAttributeData[] attributeDatas) throws DunesServerException;

    public WorkflowTokenData simpleExecuteWorkflow(String host, String sessionId, String workflowId, String name,
            String value) throws DunesServerException;

    /**
     * The rights to check are passed as an int named values, next to the user id and path.
     */
    public boolean hasRights(String host, String sessionId, String userId, String path, int values)
            throws DunesServerException;
}
