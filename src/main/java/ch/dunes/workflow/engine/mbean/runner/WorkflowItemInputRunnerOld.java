/*
 * Runs a user-input item. When the workflow is resumed, it reloads the existing WorkflowInput;
 * otherwise it creates and stores a new one describing the expected answer. It then marks the
 * token waiting and blocks on a JMS queue until a message for that input arrives or an optional
 * timeout date passes. After that, the input's attributes are copied into the item's out bindings,
 * the token is routed to the out item or marked completed, and the WorkflowInput is deleted. Any
 * exception marks the token and the handler failed. The inner listener shares workflowInput,
 * timeoutDate and the handler with the outer runner.
 */
package ch.dunes.workflow.engine.mbean.runner;

import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.workflow.BindingElement;
import ch.dunes.model.workflow.WorkflowInput;
import ch.dunes.model.workflow.WorkflowInputContent;
import ch.dunes.model.workflow.WorkflowItemInput;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.util.DunesServerException;
import ch.dunes.workflow.engine.mbean.AttributesConverterHelper;
import ch.dunes.workflow.engine.mbean.ScriptExecutionException;
import ch.dunes.workflow.engine.mbean.helper.WorkflowHandler;
import ch.dunes.workflow.engine.mbean.helper.WorkflowTokenStackHelper;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.jboss.logging.Logger;

public class WorkflowItemInputRunnerOld extends AbstractWorkflowItemRunner {

    private Logger log = Logger.getLogger(this.getClass().getName());
    /**
     * Set in execute, either loaded or newly inserted. It is null when the resumed lookup fails,
     * which sends execution to the failure branch.
     */
    private WorkflowInput workflowInput = null;
    /**
     * Null means no timeout, so the listener waits until a message arrives.
     */
    private Date timeoutDate = null;
    private boolean isInterrupted = false;

    public WorkflowItemInputRunnerOld(WorkflowHandler aHandler, WorkflowItemInput anItem, boolean fromSubWorkflow) {
        super(aHandler, anItem, fromSubWorkflow);
    }

    @Override
    public void execute() throws ScriptExecutionException, InterruptedException, DunesServerException, RemoteException {
        WorkflowDisplayer.displayWorkflowItem(log, item);
        try {
            // Reuse the existing input when resumed, otherwise create a new one
            if (workflowHandler.isResumed()) {
                try {
                    // A lookup failure is only logged. workflowInput stays null, and the null
                    // branch below fails the workflow.
                    workflowInput = factory.getWorkflowInputForWorkflowTokenId(workflowToken.getId());
                } catch (Exception ex) {
                    log.warn("Unable to find WorkflowInput", ex);
                }
            } else {
                workflowInput = new WorkflowInput("_none_");
                workflowInput.setName(workflowToken.getDisplayTitle() + " : " + item.getDisplayName());
                // Runs before the insert, so the group name is stored with the input.
                findAndSetLdapGroupName(workflowInput);
                workflowInput.setCreationDate(new Date());
                workflowInput.setState(WorkflowInput.STATE_WAITING); // Not yet validated
                workflowInput.setDescription(item.getDescription());
                workflowInput.setWorkflowTokenId(workflowToken.getId());

                WorkflowInputContent content = new WorkflowInputContent("_none_");
                // The parameters are built from the item's out bindings, the same bindings later
                // filled from the answer. The attributes start empty.
                Collection parameters = WorkflowTokenStackHelper.createScriptModuleParametersForBinding(item.getOutBinding());
                content.setParameters(parameters);
                content.setPresentation(((WorkflowItemInput) item).getPresentation());
                content.setAttributes(new Vector<>());
                // The XML form is stored before the insert, so the serialised content is saved
                // with the input.
                content.storeXml();
                // The returned instance replaces the local one, so later reads such as getId in
                // the JMS selector use the stored input.
                workflowInput = factory.insertNewWorkflowInput(workflowInput, content);
            }
            // Wait for result
            workflowToken.setCurrentItemState("waiting");
            workflowToken.setGlobalState("waiting");
            // The token is saved before blocking, so the waiting state is visible during the wait.
            workflowHandler.updateWorkflowToken();
            wfLogger.logWorkflowAction("Workflow is waiting on user input", null);

            if (workflowInput != null) {
                // Test if timeout
                findAndSetTimeoutDateName();
                // Wait for answer
                int state = workflowInput.getState();
                // Any state other than waiting skips the listener and uses the attributes already
                // on the input.
                if (state == WorkflowInput.STATE_WAITING) {
                    // Listen on JMS for an update
                    WorkflowsTopicListener listener = new WorkflowsTopicListener();
                    try {
                        listener.connect();
                        listener.runLoop();
                    } finally {
                        // The finally block closes the JMS connection even if runLoop throws. That
                        // exception then reaches the outer catch.
                        listener.disconnect();
                    }
                    // Reload the input so the answered attributes are read
                    workflowInput = factory.getWorkflowInputForWorkflowTokenId(workflowToken.getId());
                }

                // Get the result and update the out bindings (with binding value and exception binding)
                WorkflowTokenStackHelper.populateOutBindings(item, workflowInput.getAttributes(), workflowToken, workflowHandler);
                workflowToken.getWorkflowTokenContent().storeAsXml();
                // Print object in binding
                WorkflowTokenStackHelper.displayAttributeStack(workflowToken.getCurrentAttributeStack());
            } else {
                log.warn("WorkflowInput is null (Can't populate out bindings)");
                workflowToken.setCurrentItemState("failed");
                workflowToken.setGlobalState("failed");
                workflowToken.setEndDate(new Date());
                workflowHandler.updateWorkflowToken();
                wfLogger.logWorkflowAction("Workflow has failed", "Can't populate out bindings");
                workflowHandler.setIsFailed(true);
            }
        } catch (Exception ex) {
            log.warn("Workflow input error", ex);
            workflowToken.setCurrentItemState("failed");
            workflowToken.setGlobalState("failed");
            workflowToken.setEndDate(new Date());
            workflowHandler.updateWorkflowToken();
            wfLogger.logWorkflowAction("Workflow has failed", ex.getMessage());
            workflowHandler.setIsFailed(true);
        }
        // A timeout sets the handler failed inside runLoop, so a timed-out input skips routing and
        // the answered log entry.
        if (!workflowHandler.isFailed() && !workflowHandler.isCanceled() && !isInterrupted) {
            String outItemName = item.getOutName();
            if ((outItemName != null) && (!outItemName.equals(""))) {
                workflowToken.setCurrentItemName(outItemName);
                workflowToken.setCurrentItemStackForDisplay(outItemName);
                workflowToken.setCurrentItemState("running");
            } else {
                // With no out item, the token is marked completed and saved at once. The running
                // branch does not save the token here.
                workflowToken.setCurrentItemName("__item-completed__");
                workflowToken.setCurrentItemStackForDisplay("__item-completed__");
                workflowToken.setCurrentItemState("completed");
                workflowHandler.updateWorkflowToken();
            }
            wfLogger.logWorkflowAction("Workflow input has been answered", null);
        }

        try {
            // Remove the WorkflowInput from the DB (not when interrupted, unless canceled)
            if ((workflowInput != null) && (!isInterrupted || workflowHandler.isCanceled())) {
                log.debug("Removing WorkflowInput '" + workflowInput.getName() + "'");
                factory.deleteWorkflowInput(workflowInput);
            }
        } catch (Exception ex) {
            log.warn("Unable to remove WorkflowInput", ex);
        }
    }

    /**
     * Copies the value of the attribute bound by the item's LDAP-group binding onto the new input.
     * Nothing is set when the binding is absent, has no export name, is explicitly not bound, or
     * matches no attribute.
     */
    private void findAndSetLdapGroupName(WorkflowInput wfInput) {
        BindingElement ldapBe = ((WorkflowItemInput) item).getLdapGroupBindingElement();
        // Search for the attribute linked to this ldapBe
        if (ldapBe != null) {
            String expName = ldapBe.getExportName();
            if ((expName != null) && (!ldapBe.isExplicitlyNotBound())) {
                WorkflowTokenAttribute srcAtt = getAttribute(expName, workflowToken.getCurrentAttributeStack());
                if (srcAtt != null) {
                    wfInput.setLdapGroupName(srcAtt.getValue());
                }
            }
        }
    }

    /**
     * Resolves timeoutDate from the attribute bound by the item's timeout-date binding, converting
     * its stored string according to its type. A non-Date result or a conversion failure clears
     * the date, while a null conversion leaves the previous value.
     */
    private void findAndSetTimeoutDateName() {
        BindingElement ldapBe = ((WorkflowItemInput) item).getTimeoutDateBindingElement();
        // Search for the attribute linked to this ldapBe
        if (ldapBe != null) {
            String expName = ldapBe.getExportName();
            if ((expName != null) && (!ldapBe.isExplicitlyNotBound())) {
                WorkflowTokenAttribute srcAtt = getAttribute(expName, workflowToken.getCurrentAttributeStack());
                if (srcAtt != null) {
                    try {
                        Object convertedObj = AttributesConverterHelper.convertAttributeValueToObject(srcAtt.getValue(), srcAtt.getType(), factory);
                        if (convertedObj != null) {
                            if (convertedObj instanceof Date) {
                                timeoutDate = (Date) convertedObj;
                            } else {
                                timeoutDate = null;
                                log.warn("'timeout.date' is not a Date (" + convertedObj.getClass().getName() + ")");
                            }
                        }
                    } catch (ConvertorException ex) {
                        timeoutDate = null;
                        log.warn("Unable to convert 'timeout.date'", ex);
                    }
                }
            }
        }
    }

    /**
     * Linear search that returns the first attribute with the given name, or null. atts must not
     * be null.
     */
    private WorkflowTokenAttribute getAttribute(String name, Collection atts) {
        Iterator iter = atts.iterator();
        while (iter.hasNext()) {
            WorkflowTokenAttribute att = (WorkflowTokenAttribute) iter.next();
            if (name.equals(att.getName())) {
                return att;
            }
        }
        return null;
    }

    /**
     * Waits on a JMS queue for one message about the current input. connect, runLoop and
     * disconnect must be called in that order; runLoop returns at once unless connect succeeded.
     */
    private class WorkflowsTopicListener {

        private boolean isRunning = false;
        private Connection jmsConnection;
        private MessageConsumer jmsConsumer;

        public WorkflowsTopicListener() {
        }

        public void connect() throws NamingException, JMSException {
            String connectionFactoryName = "UIL2ConnectionFactory";
            //  Get a JMS connection.
            connectionFactoryName = "java:/ConnectionFactory";
            ConnectionFactory connectionFactory = (ConnectionFactory) new InitialContext().lookup(connectionFactoryName);
            jmsConnection = connectionFactory.createConnection();
            // Create a Session
            Session jmsSession = jmsConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            // The selector below limits delivery to messages whose ownerId property equals this
            // input's id and whose type property has the fixed value.
            Destination dest = jmsSession.createQueue("WorkflowsQueue");
            // Create a consumer that only receives messages for this input
            String equalType = "type = 121";
            String ownerEqual = "ownerId = '" + workflowInput.getId() + "'";
            String messageSelector = "(" + equalType + ") AND (" + ownerEqual + ")";
            jmsConsumer = jmsSession.createConsumer(dest, messageSelector);
            // Start the Connection
            jmsConnection.start();
            isRunning = true;
        }

        /**
         * The null check lets this run even when connect failed before creating the connection.
         * Closing the connection also closes its session and consumer.
         */
        public void disconnect() throws JMSException {
            isRunning = false;
            if (jmsConnection != null) {
                jmsConnection.stop();
                jmsConnection.close();
                jmsConnection = null;
            }
        }

        public void runLoop() throws JMSException {
            while (isRunning) {
                // Polls with a one-second timeout, so the timeout date is checked about once per
                // second.
                Message mess = jmsConsumer.receive(1000);
                if (mess != null) {
                    // Any received message ends the wait. Its body is not read; the caller reloads
                    // the input instead.
                    isRunning = false;
                } else if (timeoutDate != null) {
                    Date now = new Date();
                    // A timeout records an exception text on the token and fails the handler, so
                    // execute skips routing.
                    if (now.after(timeoutDate)) {
                        workflowToken.setException("Timeout on User interaction");
                        workflowHandler.setIsFailed(true);
                        isRunning = false;
                    }
                }
            }
        }
    }
}
