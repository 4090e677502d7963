/*
 * Tracks plugin watchers by id and reports to the signal scheduler when a watcher's condition is
 * reached or its timeout passes. addWatcher and removeWatcher keep the map and the ScriptingSDK
 * registration in step. The inner listener, started by start and ended by stop, owns a JMS
 * connection to a topic and runs on its own thread. Each pass waits for a condition message, then,
 * holding the map lock, reports the matching watcher, reports every expired one and removes all
 * reported ones. The watcher map is the state shared between callers and that thread, guarded by
 * synchronizing on the map.
 */
package ch.dunes.workflow.signal.event;

import ch.dunes.model.util.PolicyConstants;
import ch.dunes.util.ITerminate;
import ch.dunes.vso.sdk.api.PluginWatcher;
import ch.dunes.workflow.signal.mbean.IWorkflowSignalScheduler;

import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.naming.NamingException;

import org.jboss.logging.Logger;

//---------------------------------------------------------
// External system event handler
//---------------------------------------------------------

public class EventHandler implements IEventHandlerService
{

    // ========================================================================
    // Class Fields

    private final Logger                             log                 = Logger.getLogger(getClass().getName());
    private final IWorkflowSignalScheduler           signalScheduler;
    private final ConnectionFactory                  connectionFactory;

    /**
     * Both the public methods and the listener thread lock on this map; as a Hashtable it rejects
     * null keys.
     */
    private final Map<String, PluginWatcher>         watchersMap         = new Hashtable<String, PluginWatcher>();
    /**
     * Built with the handler, and the invoker's constructor throws if no MBeanServer is
     * registered.
     */
    private final ScriptingSDKInvoker                scriptingSDK = new ScriptingSDKInvoker();


    private WatcherListener                     listener;


    public EventHandler(IWorkflowSignalScheduler signalScheduler, ConnectionFactory connectionFactory)
    {
        this.signalScheduler = signalScheduler;
        this.connectionFactory = connectionFactory;
    }

    // ------------------------------------------------------------------------

    @Override
    public synchronized void start() throws Exception
    {
        // connect runs inside listener.start, so a JMS failure propagates from here before any
        // thread starts.
        listener = new WatcherListener();
        listener.start();
    }

    @Override
    public synchronized void stop()
    {
        if (listener != null)
        {
            try
            {
                listener.terminate();
            }
            catch (Exception ex)
            {
                log.warn("Error while stopping watcher listener", ex);
            }
            // Cleared even when terminate throws, so a second stop does nothing.
            listener = null;
        }
    }

    // ====================================================================

    @Override
    public void addWatcher(PluginWatcher watcher)
    {
        // The timeout is fixed before the watcher becomes visible to the listener's expiry scan.
        watcher.setTimeoutDate();
        // The listener scans under the same lock, so it never sees a watcher before it is passed
        // to the SDK; a watcher with an existing id replaces the earlier map entry.
        synchronized (watchersMap)
        {
            watchersMap.put(watcher.getId(), watcher);
            scriptingSDK.addWatcher(watcher);
        }
    }

    @Override
    public boolean removeWatcher(String watcherId)
    {
        synchronized (watchersMap)
        {
            // Only known ids reach the SDK; returns true only when an entry was removed.
            if (watchersMap.containsKey(watcherId))
            {
                scriptingSDK.removeWatcher(watchersMap.get(watcherId));
                watchersMap.remove(watcherId);
                return true;
            }
            else
                log.debug("Trying to remove a non-existing watcher '" + watcherId + "'");
        }

        return false;
    }

    // ========================================================================
    // Listens on the event bus topic for watcher events
    // ------------------------------------------------------------------------

    private class WatcherListener implements Runnable, ITerminate
    {
        /**
         * Milliseconds receive waits; on timeout it returns null and the expiry scan still runs,
         * so expiry is checked at least every ten seconds.
         */
        private static final int  TIMEOUT       = 10000;

        private boolean           isRunning     = false;
        private Connection        jmsConnection;
        private MessageConsumer   jmsConsumer;
        
        
        // --------------------------------------------------------------------

        public void start() throws NamingException, JMSException
        {
            connect();

            // Set after connect succeeds and before the thread starts, so run enters its loop.
            isRunning = true;

            Thread executionThread = new Thread(this, "WatcherEventListener");
            executionThread.setPriority(PolicyConstants.WORKFLOW_PRIORITY);
            executionThread.start();
        }

        @Override
        public void terminate() throws Exception
        {
            // Clearing the flag first lets run leave its loop at the next check once receive
            // returns.
            isRunning = false;
            disconnect();
        }

        @Override
        public void run()
        {
            try
            {
                while (isRunning)
                {
                    Message message = null;
                    try
                    {
                        // A RuntimeException leaves message null, so this pass still runs the
                        // expiry scan.
                        message = jmsConsumer.receive(TIMEOUT);
                    }
                    catch (RuntimeException ex)
                    {
                        log.warn("Error while receiving watcher condition reached message", ex);
                    }

                    // Removal waits until after the scan because Hashtable iterators are fail-fast
                    // and removing during iteration would break it.
                    List<String> watchersToRemove = new Vector<String>();
                    
                    synchronized (watchersMap)
                    {
                        // ==================================================
                        // Watcher condition reached

                        if (message != null)
                        {
                            try
                            {
                                // A message without this property gives a null id, which
                                // Hashtable.containsKey rejects with a NullPointerException,
                                // logged by the catch below.
                                String watcherId = message.getStringProperty("sdkWatcherId");
                                if (watchersMap.containsKey(watcherId))
                                {
                                    // Only ids still in the map are reported, so a watcher already
                                    // removed gets no signal.
                                    signalScheduler.watcherConditionReached(watcherId);
                                    watchersToRemove.add(watcherId);
                                }
                                else
                                    log.debug("Received a condition reached message for an unknown watcher '" + watcherId + "'");
                            }
                            catch (Exception ex)
                            {
                                log.warn("Error while treating watcher condition reached message", ex);
                            }
                        }

                        // ==================================================
                        // Watcher expired

                        Collection<PluginWatcher> watchers = watchersMap.values();
                        Date now = new Date();
                        for (PluginWatcher watcher : watchers)
                        {
                            long timeout = watcher.getTimeoutDate();
                            // A timeout of -1 or below never expires, and a watcher reported by a
                            // message in this pass is skipped. Example: a timeout 1000 ms before
                            // now makes now.after true, so the timeout is reported and the id
                            // queued for removal.
                            if ((timeout > -1) && (now.after(new Date(timeout))) && !watchersToRemove.contains(watcher.getId()))
                            {
                                try
                                {
                                    signalScheduler.watcherHasTimeout(watcher.getId());
                                    watchersToRemove.add(watcher.getId());
                                }
                                catch (RuntimeException ex)
                                {
                                    // A failed report leaves the watcher in the map, so it is
                                    // tried again on the next pass.
                                    log.warn("Error while treating watcher timeout '" + watcher.getId() + "'", ex);
                                }
                            }
                        }

                        // ==================================================
                        // Clear map if needed...

                        for (String watcherId : watchersToRemove)
                            removeWatcher(watcherId);
                    }
                }
            }
            catch (Exception ex)
            {
                // Any other exception outside the inner tries ends the loop and the thread; nothing
                // here restarts it.
                log.warn("Error in watcher condition listener run loop", ex);
            }
        }

        private void connect() throws NamingException, JMSException
        {
            jmsConnection = connectionFactory.createConnection();
            // With auto-acknowledge, a message counts as handled once receive returns it, even if
            // treating it then fails.
            Session jmsSession = jmsConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            // Subscribe to the watcher condition reached messages of the topic...
            Destination dest = jmsSession.createTopic("PolicyEventBusTopic");
            // The consumer gets only topic messages matching this selector; other traffic is never
            // delivered.
            String watcherConditionReached = "type = 221";
            jmsConsumer = jmsSession.createConsumer(dest, watcherConditionReached);

            // Start...
            jmsConnection.start();
        }


        private void disconnect() throws JMSException
        {
            if (jmsConnection != null)
            {
                jmsConnection.stop();
                jmsConnection.close();
                // A repeated disconnect finds null and does nothing.
                jmsConnection = null;
            }
        }
    }
}
