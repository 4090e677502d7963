package ch.dunes.workflow.engine.mbean.helper;

import ch.dunes.model.connection.SharedFactoryFinderHelper;
import ch.dunes.model.connection.SharedVSOFactoryClient;
import ch.dunes.model.util.PolicyConstants;
import ch.dunes.model.util.invokers.WorkflowEngineInvoker;
import ch.dunes.model.workflow.SubWorkflowToken;
import ch.dunes.model.workflow.SubWorkflowTokenContent;
import ch.dunes.model.workflow.WorkflowItemSubElement;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.UserToken;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;

import org.jboss.logging.Logger;

/** Class handling SubWorkflow[local] ------------------------------ This class
 * handles the execution thread of the 'local' subworkflow It uses the dunes
 * engine invoker to start workflow. Once started, it waits for the workflow to
 * be finished and then populates the out binding of the
 * WorkflowItemSubELement.
 */

public class SubWorkflowLocalHandler implements ISubWorkflowHandler {
    // Const ------------------------------------------------------------------
    // Sleep time in milli second for the polling thread

    private int SLEEP_TIME = 5000;
    // Attribute --------------------------------------------------------------

    // Local Logger
    private Logger log = Logger.getLogger(this.getClass().getName());
    // The thread responsible for the execution
    private Thread executionThread = null;
    // Is the handler running
    private volatile boolean isRunning = false;
    // Is it completed
    private volatile boolean isCompleted = false;
    // The MBean server
    private MBeanServer mbeanServer = null;
    // The shared factory
    private SharedVSOFactoryClient sharedFactory;
    // The workflow token
    private WorkflowToken workflowToken;
    // The sub-workflow token
    private SubWorkflowToken subWorkflowToken;
    // The token content to be filled
    private SubWorkflowTokenContent subWorkflowTokenContent;
    // The wrapping item sub element
    private WorkflowItemSubElement subElement;
    // The user token
    private UserToken userToken;
    // The local engine invoker
    private WorkflowEngineInvoker wfEngine;

    // Constructor ------------------------------------------------------------
    /**
     * Simple constructor
     * @param aToken WorkflowToken
     * @param aSubToken sub workflowToken
     * @param anItem related wrapper item
     * @param anUserToken associated user token
     * @throws ch.dunes.util.DunesServerException if a parameter is missing
     */
    public SubWorkflowLocalHandler(WorkflowToken aToken, SubWorkflowToken aSubToken, WorkflowItemSubElement anItem, UserToken anUserToken) throws DunesServerException {
        // The checks run in this order: item, workflow token, sub token, user token. The first
        // missing one throws, so the message names only that one.
        if (anItem != null) {
            subElement = anItem;
        } else {
            throw new DunesServerException("No WorkflowItemSubElement");
        }

        if (aToken != null) {
            workflowToken = aToken;
        } else {
            throw new DunesServerException("No WorkflowToken");
        }

        if (aSubToken != null) {
            subWorkflowToken = aSubToken;
        } else {
            throw new DunesServerException("No SubWorkflowToken");
        }

        if (anUserToken != null) {
            userToken = anUserToken;
        } else {
            throw new DunesServerException("No UserToken");
        }

        //Dunes Engine invoker
        wfEngine = new WorkflowEngineInvoker();
    }

    // Public methods ---------------------------------------------------------
    /**
     * Does this handler execution is finished ?
     * @return boolean
     */
    public boolean isCompleted() {
        // This becomes true only when the polled state is completed, failed or canceled. It stays
        // false after an interrupt, an init failure or a polling error.
        return isCompleted;
    }

    /**
     * Starts the local execution
     */
    public void start() {
        // isRunning must be true before the thread starts, or the polling loop in execute would
        // not run at all. terminate only interrupts while this flag is set.
        isRunning = true;
        // The thread is named after the sub workflow token id, which is also the key used to
        // unregister this handler in end().
        executionThread = new Thread(this, subWorkflowToken.getId());
        executionThread.setPriority(PolicyConstants.WORKFLOW_PRIORITY);
        executionThread.start();
    }

    /**
     * Terminates this subworkflow execution
     */
    @Override
    public void terminate() {
        if (isRunning && executionThread != null) {
            // The interrupt breaks Thread.sleep in the polling loop. The InterruptedException is
            // swallowed, end() still runs, and isCompleted stays false.
            executionThread.interrupt();
        }
    }

    /**
     * Functional implementation of the runnable interface Runs the execution
     */
    @Override
    public void run() {
        log.debug("SubWorkflow[local] '" + subElement.getName() + "' is running...");

        try {
            // Failures are only logged here, so a thread-based caller learns of them only through
            // isCompleted staying false.
            execute();
        } catch (Exception ex) {
            log.warn("Error while executing SubWorkflow[local] '" + subWorkflowToken.getId() + "'", ex);
        }

        log.debug("SubWorkflow[local] '" + subElement.getName() + "' is finished.");
    }

    /**
     * The real execution method, kept public to allow result filling from the
     * connector
     * @throws ch.dunes.util.DunesServerException Dunes Exception
     */
    public void execute() throws DunesServerException {

        //Init phase
        try {
            // This has to run before polling, because reloadWorkflowToken reads through the shared
            // factory it connects.
            init();
        } catch (Exception ex) {
            log.warn("Unable to initialize a SubWorkflow[local] handler", ex);
            throw new DunesServerException("Unable to initialize a SubWorkflow[local] handler");
        }

        //Retrieve sub workflow token content
        try {
            // The content is fetched once and the same object is written back on every
            // terminal-state update.
            subWorkflowTokenContent = subWorkflowToken.getSubWorkflowTokenContent();
        } catch (Exception ex) {
            log.warn("Unable to retrieve a sub workflow token content", ex);
            end();
            throw new DunesServerException("Unable to retrieve a SubWorkflowTokenContent from DB");
        }

        try {

            log.debug("Waiting on the SubHandler[local] '" + subElement.getName() + "' to finish...");

            // The first state check happens only after a full sleep. With SLEEP_TIME at 5000 ms,
            // the end of a workflow is seen up to 5 s late.
            while (isRunning) {

                Thread.sleep(SLEEP_TIME);

                //-------------------------------------------------------------------
                //Each cycle, we should reload the workflow token
                //-------------------------------------------------------------------
                reloadWorkflowToken();

                // Only "completed", "failed" and "canceled" end the loop; any other value keeps
                // polling. A null state throws NullPointerException, which the generic catch turns
                // into a DunesServerException.
                String globalState = workflowToken.getGlobalState();

                //Completed state
                if (globalState.equals("completed")) {
                    // Only the completed branch copies the attribute stacks into the sub token
                    // content as out bindings. Failed and canceled only carry over the state.
                    log.debug("SubWorkflow[local] '" + subElement.getName() + "' completed, populating out bindings...");

                    //Get xml data conf attributes
                    subWorkflowTokenContent.setXmlAttributeStacks(workflowToken.getWorkflowTokenContent().getXmlAttributeStacks());

                    // set local token global state to completed
                    subWorkflowToken.setGlobalState("completed");
                    //update WF token and content
                    updateSubWorkflowToken();

                    //-------------------------------------------------------------------
                    //Completed - could be fused with failed or canceled
                    //-------------------------------------------------------------------
                    isCompleted = true;
                    // Clearing the flag ends the loop after this iteration, with no further sleep.
                    isRunning = false;

                } //failed state
                else if (globalState.equals("failed")) {
                    // set local token global state to failed
                    subWorkflowToken.setGlobalState("failed");
                    //update WF token and content
                    updateSubWorkflowToken();

                    //-------------------------------------------------------------------
                    //Failed - could be fused with completed or canceled
                    //-------------------------------------------------------------------
                    isCompleted = true;
                    isRunning = false;

                } //canceled state
                else if (globalState.equals("canceled")) {
                    // set local token global state to canceled
                    subWorkflowToken.setGlobalState("canceled");
                    //update WF token and content
                    updateSubWorkflowToken();

                    //-------------------------------------------------------------------
                    // Canceled - could be fused with failed or completed
                    //-------------------------------------------------------------------
                    isCompleted = true;
                    isRunning = false;

                } else {
                    log.debug("SubWorkflow[local] '" + subElement.getName() + "' is still running, waiting...");
                }
            }

        } catch (InterruptedException ex) {
        //Normal way
        } catch (Exception ex) {
            //Other Exceptions are less normal
            log.warn("Error while executing SubWorkflowHandler[local]", ex);
            throw new DunesServerException("Error while executing SubWorkflowHandler[local]");
        } finally {
            // This runs after a normal end, an interrupt or an error. Every run that reached the
            // loop therefore releases the shared factory and unregisters itself from the engine.
            isRunning = false;

            //Ending phase
            end();
        }


    }

    // Private methods ----------------------------------------------------------------
    /**
     * Connect to the shared factory
     * @throws DunesServerException Dunes Exception
     */
    private void connectSharedFactory() throws DunesServerException {

        //If already connected, disconnect
        if (sharedFactory != null) {
            // A reconnect releases the earlier retain first, so each retain has exactly one
            // matching release.
            disconnectSharedFactory();
        }

        try {
            sharedFactory = SharedFactoryFinderHelper.findFactory(mbeanServer, userToken, false);
            // This retain is paired with the release in disconnectSharedFactory, which end()
            // always calls.
            sharedFactory.retain();
        } catch (Exception ex) {
            log.error("Cannot find shared factory", ex);
            throw new DunesServerException("Cannot find shared factory");
        }
    }

    /**
     * Disconnects from the shared factory
     */
    private void disconnectSharedFactory() {
        if (sharedFactory != null) {
            // Nulling the field after release makes a second disconnect a no-op.
            sharedFactory.release();
            sharedFactory = null;
        }
    }

    /**
     * Initialization operations
     * @throws DunesServerException Dunes Exception
     */
    private void init() throws DunesServerException {

        // This takes the first MBean server found in the JVM. If there is none, next() throws
        // NoSuchElementException, which execute reports as an init failure.
        mbeanServer = MBeanServerFactory.findMBeanServer(null).iterator().next();

        //Connect to shared factory
        connectSharedFactory();
    }

    /**
     * Ending operations performed at the end of the execution
     */
    private void end() {
        //Disconnect the shared factory
        disconnectSharedFactory();

        //Unregister itself from the local engine
        if (subWorkflowToken != null) {
            try {
                // Errors are ignored so that end(), called from a finally block, never throws and
                // replaces the exception already in flight.
                wfEngine.removeSubWorkflowHandler(subWorkflowToken.getId());
            } catch (Exception ex) {
            //Should not fail, but do not care
            }
        }
    }

    /**
     * Updates the SubWorkflowToken in DB
     */
    private void updateSubWorkflowToken() {
        // A failed update is only logged; the caller still marks the handler completed.
        try {
            //Update both the token and the token content
            wfEngine.updateSubWorkflowTokenContent(subWorkflowToken, subWorkflowTokenContent);
        } catch (Exception ex) {
            //Should not fail, but do not care
            log.warn("Unable to update a sub workflow token / content", ex);
        }
    }

    /**
     * Reloads the workflow token to have up to date state information
     */
    private void reloadWorkflowToken() {
        try {
            // The cached instance is unregistered before the lookup by id. If the lookup throws,
            // workflowToken keeps the previous object, and the next state check reads that older
            // state.
            sharedFactory.unregisterObject(workflowToken);
            workflowToken = sharedFactory.getWorkflowTokenForId(workflowToken.getId());
        } catch (Exception ex) {
            log.warn("Cannot reload workflow token", ex);
        }
    }
}
