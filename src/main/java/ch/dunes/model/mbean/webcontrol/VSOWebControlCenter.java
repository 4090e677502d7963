/*
 * Exposes the web-control operations as a JBoss service MBean and binds itself into JNDI so
 * in-process callers can look it up. Every operation builds a fresh VSOWebControlHandler for the
 * given host, converts model data objects into web-service objects with
 * WebControlObjectsConverter, delegates the call and converts the answer back. Failures never
 * reach the caller: each method logs a warning and returns null, false or nothing. The lifecycle
 * binds on start and unbinds on stop, so lookups succeed only between the two.
 */
package ch.dunes.model.mbean.webcontrol;

import ch.dunes.model.webcontrol.WorkflowData;
import ch.dunes.model.webcontrol.WorkflowTokenAttributeData;
import ch.dunes.model.webcontrol.WorkflowTokenData;
import ch.dunes.util.DunesServerException;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NamingException;

import org.jboss.naming.NonSerializableFactory;
import org.jboss.system.ServiceMBeanSupport;

/**
 * Implementation of the {@link VSOWebControlCenterMBean} interface.
 */
public class VSOWebControlCenter extends ServiceMBeanSupport implements VSOWebControlCenterMBean {

    /**
     * A binding failure is logged and not rethrown, so the service still counts as started even
     * though a JNDI lookup of it will fail.
     */
    protected void startService() throws Exception {
        try {
            this.bind();
            log.debug("VSOWebControlCenter started");
        } catch (Exception e) {
            log.error("Unable to initialize the VSOWebControlCenter MBean", e);
        }
    }

    /**
     * Removes the JNDI entry before calling end, whose body is empty.
     */
    protected void stopService() throws Exception {
        this.unbind();
        this.end();
        log.debug("VSOWebControlCenter stopped");
    }

    public String echo(final String host, final String message) {
        try {
            // Every call creates a new handler, and with it a new web-service stub and
            // VSOFactoryClient connection. The handler is not terminated here, so its client is
            // disconnected only when the handler's finalize runs.
            VSOWebControlHandler handler = new VSOWebControlHandler(host);
            return handler.echo(message);
        } catch (Exception e) {
            log.warn("Unable to execute 'echo'", e);
            return null;
        }
    }

    public WorkflowData echoWorkflow(final String host, final WorkflowData data) {
        try {
            VSOWebControlHandler handler = new VSOWebControlHandler(host);
            // Round trip through both converter directions: a null data argument is sent as a null
            // Workflow, and a null reply comes back as null WorkflowData.
            return WebControlObjectsConverter.convertFromWeb(handler.echoWorkflow(WebControlObjectsConverter
                    .convertToWeb(data)));
        } catch (Exception e) {
            log.warn("Unable to execute 'echoWorkflow'", e);
            return null;
        }
    }

    public void sendCustomEvent(final String host, final String sessionId, final String eventName) {
        try {
            VSOWebControlHandler handler = new VSOWebControlHandler(host);
            handler.sendCustomEvent(sessionId, eventName);
        } catch (Exception e) {
            log.warn("Unable to execute 'sendCustomEvent'", e);
        }
    }

    /**
     * Any exception is caught below, including a DunesServerException that the handler raises for
     * a web-service fault. Despite the throws clause, the caller sees a null result and never an
     * exception; the same holds for the other lookup and execution methods.
     */
    public WorkflowData[] getAllWorkflows(final String host, final String sessionId, final String criteria) throws DunesServerException {
        try {
            VSOWebControlHandler handler = new VSOWebControlHandler(host);
            // The converter turns an empty array from the service into null, so null here means
            // either a failure or no workflows.
            return WebControlObjectsConverter.convertFromWeb(handler.getAllWorkflows(sessionId, criteria));
        } catch (Exception e) {
            log.warn("Unable to execute 'getAllWorkflows'", e);
            return null;
        }
    }

    public WorkflowData[] getWorkflowsWithName(final String host, final String sessionId, final String name,
            final String criteria) throws DunesServerException {
        try {
            VSOWebControlHandler handler = new VSOWebControlHandler(host);
            return WebControlObjectsConverter.convertFromWeb(handler.getWorkflowsWithName(sessionId, name, criteria));
        } catch (Exception e) {
            log.warn("Unable to execute 'getWorkflowsWithName'", e);
            return null;
        }
    }

    public WorkflowData getWorkflowForId(final String host, final String sessionId, final String workflowId,
            final String criteria) throws DunesServerException {
        try {
            VSOWebControlHandler handler = new VSOWebControlHandler(host);
            return WebControlObjectsConverter.convertFromWeb(handler.getWorkflowForId(sessionId, workflowId, criteria));
        } catch (Exception e) {
            log.warn("Unable to execute 'getWorkflowForId'", e);
            return null;
        }
    }

    public WorkflowTokenData getWorkflowTokenForId(final String host, final String sessionId, final String tokenId,
            final String criteria) throws DunesServerException {
        try {
            VSOWebControlHandler handler = new VSOWebControlHandler(host);
            return WebControlObjectsConverter.convertFromWeb(handler.getWorkflowTokenForId(sessionId, tokenId,
                    criteria));
        } catch (Exception e) {
            log.warn("Unable to execute 'getWorkflowTokenForId'", e);
            return null;
        }
    }

    public String[] getWorkflowTokenStatus(final String host, final String[] ids, final String sessionId,
            final String criteria) throws DunesServerException {
        try {
            VSOWebControlHandler handler = new VSOWebControlHandler(host);
            // Status strings pass through without conversion.
            return handler.getWorkflowTokenStatus(ids, sessionId, criteria);
        } catch (Exception e) {
            log.warn("Unable to execute 'getWorkflowTokenStatus'", e);
            return null;
        }
    }

    public void cancelWorkflow(final String host, final String sessionId, final String workflowId, final String tokenId)
            throws DunesServerException {
        try {
            VSOWebControlHandler handler = new VSOWebControlHandler(host);
            // Cancellation failures are only logged, so the caller cannot tell whether the cancel
            // took effect.
            handler.cancelWorkflow(sessionId, workflowId, tokenId);
        } catch (Exception e) {
            log.warn("Unable to execute 'cancelWorkflow'", e);
        }
    }

    public WorkflowTokenData executeWorkflow(final String host, final String sessionId, final String workflowId,
            final String name, final WorkflowTokenAttributeData[] attributeDatas) throws DunesServerException {
        try {
            VSOWebControlHandler handler = new VSOWebControlHandler(host);
            // Each attribute is converted into a web WorkflowTokenAttribute, and a null or empty
            // array is sent as null.
            return WebControlObjectsConverter.convertFromWeb(handler.executeWorkflow(sessionId, workflowId, name,
                    WebControlObjectsConverter.convertToWeb(attributeDatas)));
        } catch (Exception e) {
            log.warn("Unable to execute 'executeWorkflow'", e);
            return null;
        }
    }

    public WorkflowTokenData simpleExecuteWorkflow(final String host, final String sessionId, final String workflowId,
            final String name, final String value) throws DunesServerException {
        try {
            VSOWebControlHandler handler = new VSOWebControlHandler(host);
            return WebControlObjectsConverter.convertFromWeb(handler.simpleExecuteWorkflow(sessionId, workflowId, name,
                    value));
        } catch (Exception e) {
            log.warn("Unable to execute 'simpleExecuteWorkflow'", e);
            return null;
        }
    }

    public boolean hasRights(final String host, final String sessionId, final String userId, final String path, final int values)
            throws DunesServerException {
        try {
            VSOWebControlHandler handler = new VSOWebControlHandler(host);
            // Returning false on any failure means an unreachable host or service reads as a
            // denial.
            return handler.hasRights(sessionId, userId, path, values);
        } catch (Exception e) {
            log.warn("Unable to execute 'hasRights'", e);
            return false;
        }
    }

    public String getName() {
        return "VSOWebControlCenter";
    }

    /**
     * Uses the name the server passes in and falls back to the OBJECT_NAME constant when none is
     * given.
     */
    protected ObjectName getObjectName(final MBeanServer server, final ObjectName name) throws MalformedObjectNameException {
        return name == null ? OBJECT_NAME : name;
    }

    // private methods
    private void bind() throws NamingException {
        InitialContext iniCtx = new InitialContext();
        // Parses the name with the context's own name syntax so that rebind receives a Name
        // object.
        Name name = iniCtx.getNameParser("").parse("java:/dunes/VSOWebControlCenter");
        // NonSerializableFactory keeps the live object in an in-memory map and binds a reference
        // to it, so lookups in the same JVM get this very instance without serialization. The true
        // flag asks it to create any missing subcontexts.
        NonSerializableFactory.rebind(name, this, true);
    }

    private void unbind() {
        try {
            InitialContext iniCtx = new InitialContext();
            // Both the JNDI entry and the factory's map entry have to go, otherwise the factory
            // still holds the stopped instance. A NamingException from the first step is logged
            // and skips the second.
            iniCtx.unbind("java:/dunes/VSOWebControlCenter");
            NonSerializableFactory.unbind("java:/dunes/VSOWebControlCenter");
        } catch (NamingException e) {
            log.error("Failed to unbind", e);
        }
    }

    private void end() {
    }

}
