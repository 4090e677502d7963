/*
 * Wraps one client stub of the web-control web service together with a VSOFactoryClient connected
 * to the local JBoss server. The constructor turns the host string into the service URL, then
 * creates the stub and opens the factory connection, so a handler is usable only if construction
 * succeeded. Each public method forwards to the stub. For the query and execution calls, a
 * web-service fault surfaces as a DunesServerException, while any other failure is logged and
 * yields null, false or nothing. terminate, also reached from finalize, disconnects the factory
 * client.
 */
package ch.dunes.model.mbean.webcontrol;

import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.net.NetworkPort;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.ITerminate;
import ch.dunes.util.InternalUserToken;
import ch.dunes.vso.webservice.client.VSOWebControl;
import ch.dunes.vso.webservice.client.VSOWebControlServiceLocator;
import ch.dunes.vso.webservice.client.Workflow;
import ch.dunes.vso.webservice.client.WorkflowToken;
import ch.dunes.vso.webservice.client.WorkflowTokenAttribute;

import java.net.URL;

import org.apache.axis.AxisFault;
import org.jboss.logging.Logger;

/**
 * This class is responsible to handle for the VSOWebControl.
 */
public class VSOWebControlHandler implements ITerminate {

    /**
     * Helper for the logging
     */
    private Logger log = Logger.getLogger(getClass().getName());

    /**
     * Use our own VSOFactory client to be able to override the ip address of
     * the server.
     */
    private VSOFactoryClient vsoFactory = null;

    /**
     * The web service entry point.
     */
    private VSOWebControl webService = null;

    /**
     * Constructor.
     * 
     * @param host
     *            the host on which is registered the server, can be in the
     *            format [ipAddress:port] or [ipAddress] (where default port is
     *            the default http port of the server)
     * @throws Exception
     *             in case of problem
     */
    public VSOWebControlHandler(final String host) throws Exception {
        super();
        // A null host fails here with a NullPointerException before any connection is attempted.
        URL url = computeConnectionUrl(host);

        // Any failure to create the stub or connect the factory client is thrown out of the
        // constructor.
        initialize(url);
    }

    public String echo(final String message) {
        try {
            return this.webService.echo(message);
        } catch (Exception e) {
            // The short message goes to warn and the full stack trace only to debug. echo,
            // echoWorkflow and sendCustomEvent never call handleException, so they never throw.
            this.log.warn("Unable to execute 'echo' (" + e.getMessage() + ")");
            this.log.debug("Unable to execute 'echo'", e);
            return null;
        }
    }

    public Workflow echoWorkflow(final Workflow workflow) {
        try {
            return this.webService.echoWorkflow(workflow);
        } catch (Exception e) {
            this.log.warn("Unable to execute 'echoWorkflow' (" + e.getMessage() + ")");
            this.log.debug("Unable to execute 'echoWorkflow'", e);
            return null;
        }
    }

    public void sendCustomEvent(final String sessionId, final String eventId) {
        try {
            this.webService.sendCustomEvent(sessionId, eventId);
        } catch (Exception e) {
            this.log.warn("Unable to execute 'sendCustomEvent' (" + e.getMessage() + ")");
            this.log.debug("Unable to execute 'sendCustomEvent'", e);
        }
    }

    public Workflow[] getAllWorkflows(final String idPrefix, final String sessionId) throws DunesServerException {
        Workflow[] workflows = null;
        try {
            workflows = this.webService.getAllWorkflows(idPrefix, sessionId);
        } catch (Exception e) {
            this.log.warn("Unable to execute 'getAllWorkflows' (" + e.getMessage() + ")");
            this.log.debug("Unable to execute 'getAllWorkflows'", e);
            // Only an AxisFault is rethrown, as a DunesServerException. Any other exception falls
            // through and the method returns the initial null.
            this.handleException(e);
        }
        return workflows;
    }

    public Workflow[] getWorkflowsWithName(final String idPrefix, final String name, final String sessionId) throws DunesServerException {
        Workflow[] workflows = null;
        try {
            workflows = this.webService.getWorkflowsWithName(idPrefix, name, sessionId);
        } catch (Exception e) {
            this.log.warn("Unable to execute 'getWorkflowsWithName' (" + e.getMessage() + ")");
            this.log.debug("Unable to execute 'getWorkflowsWithName'", e);
            this.handleException(e);
        }
        return workflows;
    }

    public Workflow getWorkflowForId(final String idPrefix, final String workflowId, final String sessionId)
            throws DunesServerException {
        Workflow workflow = null;
        try {
            workflow = this.webService.getWorkflowForId(idPrefix, workflowId, sessionId);
        } catch (Exception e) {
            this.log.warn("Unable to execute 'getWorkflowForId' (" + e.getMessage() + ")");
            this.log.debug("Unable to execute 'getWorkflowForId'", e);
            this.handleException(e);
        }
        return workflow;
    }

    public WorkflowToken getWorkflowTokenForId(final String idPrefix, final String workflowTokenId, final String sessionId)
            throws DunesServerException {
        WorkflowToken workflowToken = null;
        try {
            workflowToken = this.webService.getWorkflowTokenForId(idPrefix, workflowTokenId, sessionId);
        } catch (Exception e) {
            this.log.warn("Unable to execute 'getWorkflowTokenForId' (" + e.getMessage() + ")");
            this.log.debug("Unable to execute 'getWorkflowTokenForId'", e);
            this.handleException(e);
        }
        return workflowToken;
    }

    public String[] getWorkflowTokenStatus(final String[] workflowTokenIds, final String idPrefix, final String sessionId)
            throws DunesServerException {
        String[] status = null;
        try {
            // The ids array is forwarded as is; null or empty input is left to the service to
            // handle.
            status = this.webService.getWorkflowTokenStatus(workflowTokenIds, idPrefix, sessionId);
        } catch (Exception e) {
            this.log.warn("Unable to execute 'getWorkflowTokenStatus' (" + e.getMessage() + ")");
            this.log.debug("Unable to execute 'getWorkflowTokenStatus'", e);
            this.handleException(e);
        }
        return status;
    }

    public void cancelWorkflow(final String idPrefix, final String sessionID, final String workflowId) throws DunesServerException {
        try {
            this.webService.cancelWorkflow(idPrefix, sessionID, workflowId);
        } catch (Exception e) {
            this.log.warn("Unable to execute 'cancelWorkflow' (" + e.getMessage() + ")");
            this.log.debug("Unable to execute 'cancelWorkflow'", e);
            this.handleException(e);
        }
    }

    public WorkflowToken executeWorkflow(final String idPrefix, final String sessionId, final String workflowId,
            final WorkflowTokenAttribute[] attributes) throws DunesServerException {
        WorkflowToken workflowToken = null;
        try {
            // The attributes array may be null, which is what the converter produces for an empty
            // list.
            workflowToken = this.webService.executeWorkflow(idPrefix, sessionId, workflowId, attributes);
        } catch (Exception e) {
            this.log.warn("Unable to execute 'executeWorkflow' (" + e.getMessage() + ")");
            this.log.debug("Unable to execute 'executeWorkflow'", e);
            this.handleException(e);
        }
        return workflowToken;
    }

    public WorkflowToken simpleExecuteWorkflow(final String idPrefix, final String workflowId,
            final String attributeName, final String attributeValue) throws DunesServerException {
        WorkflowToken workflowToken = null;
        try {
            workflowToken = this.webService.simpleExecuteWorkflow(idPrefix, workflowId, attributeName, attributeValue);
        } catch (Exception e) {
            this.log.warn("Unable to execute 'simpleExecuteWorkflow' (" + e.getMessage() + ")");
            this.log.debug("Unable to execute 'simpleExecuteWorkflow'", e);
            this.handleException(e);
        }
        return workflowToken;
    }

    public boolean hasRights(final String idPrefix, final String id, final String name, final int rights)
            throws DunesServerException {
        boolean status = false;
        try {
            status = this.webService.hasRights(idPrefix, id, name, rights);
        } catch (Exception e) {
            this.log.warn("Unable to execute 'hasRights' (" + e.getMessage() + ")");
            this.log.debug("Unable to execute 'hasRights'", e);
            this.handleException(e);
        }
        return status;
    }

    @Override
    protected void finalize() throws Throwable {
        // The superclass is finalized before terminate runs. finalize can also run on an instance
        // whose constructor threw, which is why disconnect tolerates a null client.
        super.finalize();

        terminate();
    }

    public void terminate() {
        disconnect();
    }

    // private methods
    private void initialize(final URL url) throws Exception {
        // The stub talks to the URL built by computeConnectionUrl, not to any address in the
        // service description.
        this.webService = new VSOWebControlServiceLocator().getwebservice(url);

        // create our VSOFactoryClient to be able to override the ip address of
        // the server.
        this.vsoFactory = new VSOFactoryClient(false);
        String ipAddress = System.getProperty("jboss.bind.address");
        int jbossServerPort = NetworkPort.getJbossServerPort();
        String connectUrl = ipAddress + ":" + jbossServerPort;
        // The connection uses an InternalUserToken rather than the credentials of a user.
        this.vsoFactory.connect(connectUrl, new InternalUserToken());
    }

    private void disconnect() {
        if (this.vsoFactory != null) {
            try {
                // Errors on disconnect are dropped, so terminate, and therefore finalize, never
                // throws.
                this.vsoFactory.disconnect();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    private URL computeConnectionUrl(final String host) throws Exception {
        String connectionUrl = host;
        // Any colon is taken as a port separator, so only a host without one gets the server's
        // HTTP port appended.
        if (connectionUrl.indexOf(':') == -1) {
            connectionUrl = connectionUrl.concat(":" + NetworkPort.getServerHttpPort());
        }
        this.log.debug("Using connection url '" + connectionUrl + "'");
        String wsdl = "http://" + connectionUrl + "/vmware-vmo-webcontrol/webservice";
        // A malformed result makes the URL constructor throw, and the exception propagates out of
        // the handler constructor.
        return new URL(wsdl);
    }

    private void handleException(final Exception e) throws DunesServerException {
        if (e instanceof AxisFault) {
            // The fault string becomes the message; the original fault and its stack trace are not
            // attached as a cause.
            throw new DunesServerException(((AxisFault) e).getFaultString());
        }
    }

    /**
     * Sets the bind address property first, then builds one handler against a fixed test host,
     * which exercises URL building, stub creation and the factory connection. Any failure is
     * printed to standard error.
     */
    public static void main(final String[] args) {
        try {
            System.setProperty("jboss.bind.address", "devhost.example");
            new VSOWebControlHandler("devhost.example");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
