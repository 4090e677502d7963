/*
 * Runs ScriptUnits one at a time on a dedicated worker thread that owns one Rhino Context and one
 * MainScriptingObject, so successive units share that scripting environment.
 * executeSynchronousUnit claims the single currentUnit slot under unitLocker, wakes the worker
 * through queueLocker, and blocks until the unit is finished. The run loop picks up idle units and
 * executes them. The worker stops itself after DEACTIVATION_TIMEOUT with no unit, or on interrupt,
 * by setting executionThread to null, and a later submission starts a new one. executionThread
 * thus also serves as the loop's running flag.
 */
package ch.dunes.scripting.handler.mbean;

import ch.dunes.mbean.util.DunesMBeanException;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.connection.SharedFactoryFinderHelper;
import ch.dunes.model.connection.SharedVSOFactoryClient;
import ch.dunes.scripting.server.script.MainScriptingObject;
import ch.dunes.util.UserToken;

import javax.management.MBeanServer;
import javax.naming.NamingException;

import org.jboss.logging.Logger;
import org.mozilla.javascript.Context;

public class ScriptUnitContext implements Runnable {

    /**
     * 1000 * 6 = 6000 ms that the idle worker waits for a unit before it stops itself.
     */
    private static final long DEACTIVATION_TIMEOUT = 1000 * 6;
    private MainScriptingObject mainScriptingObject;
    private VSOFactoryClient factory;
    private UserToken token;
    private MBeanServer mbeanServer;
    private Thread executionThread;
    private String identifier;
    /**
     * The single slot. It is non-null from the submitter's setUnit(unit) until that submitter's
     * finally block clears it.
     */
    private ScriptUnit currentUnit;
    /**
     * Monitor the worker waits on when no unit is set; submitters notify it after setting a unit.
     */
    private Object queueLocker;
    /**
     * Guards currentUnit and lines up submitters waiting for the slot.
     */
    private Object unitLocker;

    public ScriptUnitContext(MBeanServer server, UserToken token, String identifier) {
        this.queueLocker = new Object();
        this.unitLocker = new Object();

        this.token = token;
        this.mbeanServer = server;
        this.identifier = identifier;
    }

    public ScriptUnitContext(UserToken token, String identifier, VSOFactoryClient factory) {
        this.queueLocker = new Object();
        this.unitLocker = new Object();

        this.token = token;
        this.factory = factory;
        this.identifier = identifier;
    }

    public boolean isActive() {
        return executionThread != null;
    }

    /**
     * Storing the factory first makes startContext skip the lookup through the MBean server.
     */
    public synchronized void startContext(VSOFactoryClient factory) throws DunesMBeanException, NamingException {
        this.factory = factory;
        startContext();
    }

    /**
     * Does nothing while a worker thread exists. Without a factory, it looks one up through the
     * MBean server with the token and retains it, and stopContext releases it later.
     */
    public synchronized void startContext() throws DunesMBeanException, NamingException {
        if (executionThread == null) {
            Logger.getLogger(getClass()).debug("Starting script context : " + identifier);
            if (factory == null) {
                factory = SharedFactoryFinderHelper.findFactory(mbeanServer, token);
                ((SharedVSOFactoryClient) factory).retain();
            }
            executionThread = new Thread(this, "ScriptUnit thread : " + identifier);
            executionThread.start();
        }
    }

    /**
     * Clearing executionThread is what ends the run loop. A SharedVSOFactoryClient factory is
     * released and dropped, so the next start looks one up again.
     */
    private synchronized void stopContext() {
        if (executionThread != null) {
            Logger.getLogger(getClass()).debug("Stoping script context : " + identifier);
            executionThread = null;
            if (factory instanceof SharedVSOFactoryClient) {
                ((SharedVSOFactoryClient) factory).release();
                factory = null;
            }
        }

    }

    /**
     * Enters a Rhino Context on the worker thread so that every queued unit runs inside it. The
     * exit calls after the loop balance this enter.
     */
    public void run() {
        Context.enter();

        // build the main scripting context. The constructor 
        // will init the environment with default properties
        // inherited from ScriptableObject. 
        mainScriptingObject = new MainScriptingObject(factory, identifier, MainScriptingObject.MODE_GENERAL);

        while (executionThread != null) {

            try {

                // Only an idle unit is executed, so a unit that is running or already finished is
                // never run a second time.
                if (isUnitReady()) { // a unit is queued
                    // execute it
                    getUnit().executeScript(mainScriptingObject, factory);
                } else if (currentUnit != null) {
                    // a unit is set but not idle
                    Thread.yield();
                } else {
                    // no unit running, wait
                    synchronized (queueLocker) {
                        // Wakes either on a submitter's notifyAll or after 6000 ms. A unit set by
                        // then keeps the loop going; otherwise the worker stops.
                        queueLocker.wait(DEACTIVATION_TIMEOUT);
                        if (currentUnit != null) {
                            // a unit has been queued while waiting
                            continue;
                        } else {
                            // no unit is running, after timeout, stop me
                            stopContext();
                            break;
                        }
                    }
                }
            } catch (InterruptedException ex) {
                // Interruption also stops the context. The loop condition then sees a null
                // executionThread and exits.
                stopContext();
            }
        } // while (executionThread != null) ...

        // exit is called to leave context
        // this prevent for context leaks
        mainScriptingObject.exit();
        Context.exit();
    }

    /**
     * Blocks until the unit is finished. Script failures are not thrown here; they are reported
     * through the unit's hasError and getErrorMessage.
     */
    public void executeSynchronousUnit(ScriptUnit unit) throws InterruptedException, DunesMBeanException, NamingException {
        if (executionThread == null) {
            startContext();
        }
        // A script already running on the worker that submits another unit runs it directly.
        // Waiting for the slot would never end, because the slot is held by the unit this same
        // thread is executing.
        if (Thread.currentThread() == executionThread) {
            // reentrant call
            unit.executeScript(mainScriptingObject, factory);
        } else {
            synchronized (unitLocker) {
                // Submitters wait here one after another; each finishing submitter notifies one of
                // them.
                while (currentUnit != null) {
                    unitLocker.wait();
                }
                setUnit(unit);
            }
            try {
                synchronized (queueLocker) {
                    // The run loop may have stopped itself after its idle check, so it is
                    // started again here.
                    if (executionThread == null) {
                        startContext();
                    }
                    queueLocker.notifyAll();
                }
                // Returns this caller's unit, since only the submitter that set the slot clears
                // it.
                getUnit().waitForFinished();
            } finally {
                // Once the slot is taken it is always cleared, even on interrupt, and one waiting
                // submitter is woken to take the slot.
                synchronized (unitLocker) {
                    setUnit(null);
                    unitLocker.notify();
                }
            }
        }
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String value) {
        identifier = value;
    }

    public UserToken getUserToken() {
        return token;
    }

    private void setUnit(ScriptUnit su) {
        synchronized (unitLocker) {
            currentUnit = su;
        }
    }

    private ScriptUnit getUnit() {
        synchronized (unitLocker) {
            return currentUnit;
        }
    }

    private boolean isUnitReady() {
        synchronized (unitLocker) {
            return currentUnit != null && currentUnit.isIdle();
        }
    }
}
