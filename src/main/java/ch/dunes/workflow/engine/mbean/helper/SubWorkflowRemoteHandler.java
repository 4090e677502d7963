package ch.dunes.workflow.engine.mbean.helper;

import ch.dunes.model.connection.SharedFactoryFinderHelper;
import ch.dunes.model.connection.SharedVSOFactoryClient;
import ch.dunes.model.util.PolicyConstants;
import ch.dunes.model.util.invokers.VSOWebControlCenterInvoker;
import ch.dunes.model.util.invokers.WorkflowEngineInvoker;
import ch.dunes.model.webcontrol.WorkflowTokenData;
import ch.dunes.model.workflow.SubWorkflowToken;
import ch.dunes.model.workflow.SubWorkflowTokenContent;
import ch.dunes.model.workflow.WorkflowItemSubElement;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.UserToken;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;

import org.jboss.logging.Logger;

/**
 * Class handling SubWorkflow[remote] ------------------------------ This class
 * handles the execution thread of the 'remote' subworkflow Actually, this
 * subworkflow is executed on a remote 'worker' server It uses the dunes engine
 * invoker to start workflow. Once started, it waits for the workflow to be
 * finished and then populates the out binding of the
 * WorkflowItemSubElement.
 *
 */
public class SubWorkflowRemoteHandler implements ISubWorkflowHandler {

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
    // The remote control center invoker
    private VSOWebControlCenterInvoker webInvoker;
    // The local workflow token for the remote execution
    private WorkflowToken remoteWorkflowToken;
    // The sub-workflow token, local bookeeping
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
     *
     * @param aToken the remote WorkflowToken
     * @param aSubToken the disaptching sub workflowToken
     * @param anItem the WorkflowItemSubElement
     * @param anUserToken the associated user token
     * @throws ch.dunes.util.DunesServerException if a parameter is missing
     */
    public SubWorkflowRemoteHandler(WorkflowToken aToken, SubWorkflowToken aSubToken, WorkflowItemSubElement anItem, UserToken anUserToken) throws DunesServerException {

        // The checks run in this order: item, workflow token, sub token, user token. The first
        // missing one throws, so the message names only that one.
        if (anItem != null) {
            subElement = anItem;
        } else {
            throw new DunesServerException("No WorkflowItemSubElement");
        }

        if (aToken != null) {
            // This token is replaced by reloadWorkflowToken only when the remote state is
            // completed. Until then it is the token passed in here.
            remoteWorkflowToken = aToken;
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

        //The remote control center invoker
        webInvoker = new VSOWebControlCenterInvoker();

        //Dunes local engine invoker
        wfEngine = new WorkflowEngineInvoker();
    }

    // Public methods ---------------------------------------------------------
    /**
     * Is it completed ?
     *
     * @return boolean
     */
    public boolean isCompleted() {
        return isCompleted;
    }

    /**
     * Starts the local Thread for the execution of the sub workflow
     *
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
     * Terminates this subworkflow
     *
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
     *
     */
    @Override
    public void run() {
        log.debug("SubWorkflow[remote] '" + subElement.getName() + "' is running...");

        try {
            // Failures are only logged here, so a thread-based caller learns of them only through
            // isCompleted staying false.
            execute();
        } catch (Exception ex) {
            log.warn("Error while executing SubWorkflow[remote] '" + subWorkflowToken.getId() + "'", ex);
        }

        log.debug("SubWorkflow[remote] '" + subElement.getName() + "' is finished.");
    }

    /**
     * The real execution method, kept public to allow result filling from the
     * connector
     *
     * @throws ch.dunes.util.DunesServerException Dunes Exception
     */
    public void execute() throws DunesServerException {

        //Init phase
        try {
            // State polling goes through webInvoker, yet init still connects and retains the
            // shared factory. end() releases it.
            init();
        } catch (Exception ex) {
            log.warn("Unable to initialize a SubWorkflow[remote] handler", ex);
            throw new DunesServerException("Unable to initialize a SubWorkflow[remote] handler");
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

        //Wait on the state of the remote workflow
        try {
            log.debug("Waiting on the SubHandler[remote] '" + subElement.getName() + "' to finish...");

            while (isRunning) {

                // Each cycle costs one sleep of SLEEP_TIME (5000 ms) plus one remote status call.
                Thread.sleep(SLEEP_TIME);

                //-------------------------------------------------------------------
                //Each cycle, we should retrieve the state of the workflow token
                //-------------------------------------------------------------------
                String globalState = retrieveWorkflowTokenStatus();
                // retrieveWorkflowTokenStatus never returns null; any failure reads as "running".
                // An unreachable remote server therefore keeps this loop waiting until terminate()
                // interrupts it.
                log.debug("--SubHandler[remote] '" + subElement.getName() + "' is in state '" + globalState + "'.");

                //Completed state
                if (globalState.equals("completed")) {

                    // The full remote token is fetched only here, because only completion needs
                    // its attribute stacks. If that fetch fails, the stacks come from the token
                    // given to the constructor.
                    log.debug("SubWorkflow[remote] '" + subElement.getName() + "' completed, populating out bindings...");

                    //Reload the workflow token remotely
                    reloadWorkflowToken();

                    //Get xml data conf attributes
                    subWorkflowTokenContent.setXmlAttributeStacks(remoteWorkflowToken.getWorkflowTokenContent().getXmlAttributeStacks());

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

                } //Failed state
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

                } //Canceled state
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
                    log.debug("SubWorkflow[remote] '" + subElement.getName() + "' is still running, waiting...");
                }
            }

        } catch (InterruptedException ex) {
        //Normal way
        } catch (Exception ex) {
            //Other Exceptions are less normal
            log.warn("Error while executing SubWorkflowHandler[remote]", ex);
            throw new DunesServerException("Error while executing SubWorkflowHandler[remote]");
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
     *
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
            sharedFactory = SharedFactoryFinderHelper.findFactory(mbeanServer,userToken, false);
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
     *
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
     *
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
     *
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
     * Update the local sub workflow token
     *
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
     * Retrieve the global state from the concerning workflow token
     *
     * @return String
     */
    private String retrieveWorkflowTokenStatus() {
        // The state stays "running" when the remote call returns null, an empty array or a null
        // first entry, so the caller simply polls again.
        String retState = "running"; //Default
        try {
            // Exactly one id is sent, so only the first entry of the reply is read.
            String[] ids = {subWorkflowToken.getWorkflowTokenId()}; //One id

            //Call the web invoker
            String[] states = webInvoker.getWorkflowTokenStatus(subWorkflowToken.getServerUri(), ids, userToken.getUserName(), String.valueOf(userToken.getPassword()));
            if (states != null && states.length > 0) {
                if (states[0] != null) {
                    retState = states[0];
                    log.debug("Remote workflow token state = '" + retState + "'");
                } else {
                    log.debug("Remote workflow token state is null");
                }
            }
        } catch (Exception ex) {
            // This resets the state in case the exception came after retState was assigned, so a
            // failed call always reads as still running.
            retState = "running"; //Default
            log.warn("Unable to retrieve workflow token state", ex);
        }

        return retState;
    }

    /**
     * Reloads the remote workflow token to have up to date state information
     *
     */
    private void reloadWorkflowToken() {
        try {
            // Retrieve remotely the workflow token.
            WorkflowTokenData webToken = webInvoker.getWorkflowTokenForId(subWorkflowToken.getServerUri(),
                    subWorkflowToken.getWorkflowTokenId(),
                    userToken.getUserName(),
                    String.valueOf(userToken.getPassword()));

            if (webToken == null) {
                log.debug("WebToken is null");
            }
            // On any exception the assignment is skipped and the previous remoteWorkflowToken is
            // kept.
            remoteWorkflowToken = DataObjectConverter.convertFromData(webToken);
        } catch (Exception ex) {
            log.warn("Cannot reload workflow token", ex);
        }
    }

    private void display(String[] array) {
        if (array != null) {
            for (int ii = 0; ii < array.length; ii++) {
                System.out.println("Item[" + ii + "]='" + array[ii] + "'");
            }
        }
    }
}
