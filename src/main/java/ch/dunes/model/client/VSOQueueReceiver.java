/*
 * Pulls messages synchronously from a JMS queue on a dedicated dispatcher thread and hands each
 * one to a VSOQueueReceiverDelegate. Subclasses supply the connection factory JNDI name and an
 * optional provider URL. connect() looks up both the factory and the queue through JNDI, builds a
 * non-transacted auto-acknowledge session with an optional selector, and starts the connection.
 * start() connects on demand and launches a thread running run(), which blocks in receive() until
 * stop() clears the running flag. Connect, disconnect, start and stop all serialize on m_jmsLock,
 * and a connection failure caused by an I/O error tears everything down and reports it to the
 * delegate.
 */
package ch.dunes.model.client;

import java.io.IOException;
import java.net.SocketException;
import java.util.Properties;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.jboss.logging.Logger;

/**
 * This class will be used to receive message from a Queue Type Destination.
 * <p>
 * When this object is instantiated it allows JMS to be used to receive communications from a Queue.
 * <p>
 *
 */
public abstract class VSOQueueReceiver implements Runnable, ExceptionListener {

    /**
     * JBoss Logger for Application/Admin logging.
     */
    protected Logger log = Logger.getLogger(this.getClass().getName());

    /**
     * This is the JMS priority assigned to the JMS Queue/Topic Thread.
     */
    private static final int JMS_THREAD_PRIORITY = 3;

    /**
     * The JMS Session used to connect to the Queue.
     */
    private transient QueueSession m_queueSession;

    /**
     * The JMS Connection used to connected to the JMS Queue.
     */
    private transient QueueConnection m_queueConnection;

    /**
     * The JMS Receiver that will be used to receive JMS messages from the Queue.
     */
    private transient QueueReceiver m_queueReceiver;

    /**
     * The delegate that will be used to send received JMS Messages to.
     */
    protected VSOQueueReceiverDelegate m_receiverDelegate;

    /**
     * The JNDI Name identifying the Queue to connect to.
     */
    private String m_queueName;

    /**
     * This Id if set is used to connect to the Queue. If it is not set it is not usuaully set.
     */
    private String m_connectionId;

    /**
     * This selector is used to enable the JMS 1.1 Selector functionality (If the receiver is a
     * 1.1. OR server) to allow selecting of Messages based on a given where type criteria.
     */
    private String m_selector;

    /**
     * State variable. Indicates if the thread is still running or not.
     */
    private volatile boolean running;

    /**
     * Not used by this class.
     */
    private Object m_jmsSynchro = new Object();

    /**
     * Lock used during Connecting/Disconnecting from queue. (Should only be executed when not
     * doing anything else on the Queue).
     */
    private Object m_jmsLock = new Object();

    /**
     * This is the current Thread actually running JMS
     */
    private volatile Thread poolThread;

    /**
     * Create a Receiver with default priority to the given staged (meaning will be listening for
     * incoming messages and send to the Delegate. (There is no running thread so the method start()
     * must be called before any messages will get notified).
     * <p>
     * When messages are received they will be forwarded to the delegate in the same thread/JMS tx
     * that they were received in.
     * <p>
     * @param destination The JNDI Name used to lookup from JNDI the Queue this receiver will be
     *        listening on.
     * @param delegate The delegate that will be notified when a message is received from the queue
     *        that we attach to.
     */
    public VSOQueueReceiver(String destination, VSOQueueReceiverDelegate delegate) {
        // Passes a null connection id, so no client ID is ever set on the connection for receivers
        // built this way.
        this(destination, delegate, null);
    }

    /**
     * Create a Receiver with default priority to the given staged (meaning will be listening for
     * incoming messages and send to the Delegate. (There is no running thread so the method start()
     * must be called before any messages will get notified).
     * <p>
     * When messages are received they will be forwarded to the delegate in the same thread/JMS tx
     * that they were received in.
     * <p>
     * @param destination The JNDI Name used to lookup from JNDI the Queue this receiver will be
     *        listening on.
     * @param delegate The delegate that will be notified when a message is received from the queue
     *        that we attach to.
     * @param connectionId The Connection Id used to register with the Queue (if set or null the
     *        queue should ignore it).
     */
    public VSOQueueReceiver(String destination, VSOQueueReceiverDelegate delegate, String connectionId) {
        super();
        // Only configuration is stored here; no JNDI lookup or JMS object is created until
        // connect() or start() runs.
        this.m_queueName = destination;
        this.m_receiverDelegate = delegate;
        this.m_connectionId = connectionId;
    }

    /**
     * This method allows setting a 1.1 specific Message Selector to control the messages that will
     * be sent to the JMS queue. (Messages that do not meet the selector will not get sent to the
     * delegate.) This method will only function if the Queue exposes the functionality of JMS 1.1
     * Message Selection - otherwise it will be ignored.
     * <p>
     * @param messageSelectorWhereStatement
     */
    public void setMessageSelected(String messageSelectorWhereStatement) {
        // The selector is read only when the receiver is created, so it must be set before
        // connect() or start(); changing it on a connected receiver has no effect until a
        // disconnect and reconnect.
        this.m_selector = messageSelectorWhereStatement;
    }

    /**
     * This method should be used to connect this receiver to the underlying Queue. It does the
     * intial setup to connect to the JMS Queue. This method should be called if the object is moved
     * from the state "disconnected" to "Stopped" (Meaning you wish to run JMS on the queue but do
     * not wish to actually process the messages you recieve or need to control when they get
     * pumped). The Queue will be automatically connected to if you call the start() method.
     * <p>
     * @throws JMSException If there is a problem connecting to the Queue.
     */
    public void connect() throws JMSException {
        // Holding m_jmsLock keeps connection setup from interleaving with start(), stop() or
        // disconnect() on other threads; the monitor is reentrant, which lets start() call
        // connect() while already holding it.
        synchronized (m_jmsLock) {
            if (m_queueConnection == null) {
                createReceiverOnQueue();
            }
        }
    }

    /**
     * This method should be called to disconnect the Queue from this Receiver. If called when the
     * current state of this object is "running" then the thread will be stopped first (The state
     * will be set to disconnected). If it is currently stopped it will just disconnect from the
     * Queue (dereffering all JMS objects with it). After this method is run you will need to call
     * the connect() method before this receiver will function again.
     */
    public void disconnect() {
        synchronized (m_jmsLock) {
            // stop() runs first, so running is false before the receiver is closed and nulled; the
            // dispatcher then leaves its loop instead of reporting the closing error to the
            // delegate.
            stop();
            try {
                // Close errors are swallowed inside the destroy step; only a JMSException escaping
                // it, for example from clearing the exception listener, is caught here and logged
                // at debug level, so disconnect() never throws a checked exception.
                destoryReceiverOnQueue();
            } catch (JMSException e) {
                log.debug("Cannot disconnect to queue named : " + m_queueName, e);
            }
        }
    }

    /**
     * This abstract method should be implemented by subclasses and allows looking up the JNDI lookup
     * name for the JMS QueueConnection factory that will be used to connect to the queue with.
     * <p>
     * @return A Non null/Empty string which matches a valid JNDI entry of a Queue connection
     *         factory.
     */
    protected abstract String getQueueConnectionFactoryJndiName();

    /**
     * This abstract method should be implemented by subclasses and must return the Server JNDI URL
     * if it is required. If this method returns <tt>null</tt> then the
     * java.naming.provider.url system property must be set.
     * <p>
     * If a provider URL is set then it is primed into the JNDI context which loads the JNDI
     * settings.
     * <p>
     * JBoss Example = jnp://192.168.0.1:9999<br/>
     * Weblogic = t3://localhost:7001<br/>
     * <p>
     * @return The Server JNDI URL regardless of how it is set or should be primed into the JNDI
     *         context. If the context already knows where to locate then just return
     *         <tt>null</tt>.
     */
    protected abstract String getServerUrl();

    /**
     * This method is used to get a JNDI context for obtaining JNDI resources such as JDBC/JMS
     * Connection factories, Channels, Database, etc. etc. This method is used internally in this
     * JMS class to obtain the Queue Connection factory and the Queue but is available to any
     * subclass.
     * <p>
     * The initial context factory and the URL packages are read from the system properties (with
     * JBoss defaults). If the provided serverUrl is not <tt>null</tt> it is used as the provider
     * URL.
     * <p>
     * @param serverUrl The URL to the JNDI resource.
     * @return An Initial Context built from the system settings and the provided URL if not
     *         <tt>null</tt>.
     * @throws NamingException
     */
    protected InitialContext getServerJndiContext(String serverUrl) throws NamingException {
        // A fresh Properties holds only the naming keys set below; the factory and URL package
        // prefixes use the matching system property when set and otherwise the JNP/JBoss defaults.
        Properties sysProps = new Properties();

        // Set up a valid JNDI Context
        sysProps.setProperty("java.naming.factory.initial", System.getProperty(
                InitialContext.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory"));
        sysProps.setProperty("java.naming.factory.url.pkgs", System
            .getProperty("java.naming.factory.url.pkgs", "org.jboss.naming:org.jnp.interfaces"));
        // With a null URL the provider URL key is left out, so InitialContext resolves it from its
        // usual sources such as system properties or a jndi.properties resource.
        if (serverUrl != null) {
            sysProps.setProperty("java.naming.provider.url", serverUrl);
        }

        return new InitialContext(sysProps);
    }

    /**
     * Create the receiver object and listener object to enable JMS communications with the given
     * Queue.
     * <p>
     * @throws JMSException
     *             <p>
     */
    private void createReceiverOnQueue() throws JMSException {
        log.debug("Create Receiver on : " + m_queueName);

        // Only NamingException is handled here; any JMSException from creating the connection,
        // session or receiver propagates to the caller of connect().
        InitialContext ctx = null;
        try {
            // getServerUrl() is evaluated on every connect, so a subclass may supply a different
            // URL for each reconnection.
            ctx = getServerJndiContext(getServerUrl());
            // Both JNDI lookups happen before any JMS object exists; if either fails the catch
            // below logs it, connect() returns without throwing, and m_queueConnection keeps its
            // previous value.
            final QueueConnectionFactory factory = (QueueConnectionFactory) ctx.lookup(getQueueConnectionFactoryJndiName());

            final Queue queue = (Queue) ctx.lookup(m_queueName);
            // Construct the publisher etc...
            m_queueConnection = factory.createQueueConnection();
            // JMS allows setClientID only before the connection is otherwise used, so it must come
            // before the session is created.
            if (m_connectionId != null) {
                m_queueConnection.setClientID(m_connectionId);
            }
            // Non-transacted with AUTO_ACKNOWLEDGE: a message is acknowledged once receive()
            // returns it, before the delegate sees it, so an exception in the delegate does not
            // bring the message back.
            m_queueSession = m_queueConnection.createQueueSession(false, QueueSession.AUTO_ACKNOWLEDGE);
            // A null selector selects the plain createReceiver, which accepts every message on the
            // queue.
            if (m_selector != null) {
                m_queueReceiver = m_queueSession.createReceiver(queue, m_selector);
            } else {
                m_queueReceiver = m_queueSession.createReceiver(queue);
            }
            // The exception listener is registered before the connection starts, so failures are
            // reported to onException from the moment delivery begins.
            m_queueConnection.setExceptionListener(this);
            // A JMS connection delivers nothing until started, so a receive() issued before this
            // would just block.
            m_queueConnection.start();
            log.debug("Message Dispatcher hooked on : " + m_queueName);

        } catch (NamingException e) {
            log.error("Cannot create subscriber, Topic not found : '" + m_queueName
                + "' JBoss config is wrong !", e);
        } finally {
            if (ctx != null) {
                try {
                    ctx.close();
                } catch (NamingException e) {
                    log.debug("Cannot close naming context", e);
                }
            }
        }
    }

    /**
     * Hook that sub classes can override to configure the Queue connection object. It is not
     * called by this class itself.
     * <p>
     * This is an empty method by default and adds no additional configuration.
     * <p>
     * @param queueConnection
     *        <p>
     */
    protected void manageQueueConnection(QueueConnection queueConnection) {

    }

    /**
     * Remove the Listener on the given queue for JMS messages.
     * <p>
     * @throws JMSException
     *        - Thrown if there was a problem connecting to the JMS provider.
     */
    private void destoryReceiverOnQueue() throws JMSException {
        log.debug("Stop receiver on " + m_queueName);
        // A null connection means nothing is connected, so calling this twice or before connect()
        // does nothing beyond the log message.
        if (m_queueConnection != null) {
            // We were still notified so lets unsubscribe
            m_queueConnection.setExceptionListener(null);
            try {
                // Closing the connection also closes its session and receiver, which makes a
                // receive() blocked in run() return; a failure to close is ignored so the fields
                // below are always cleared.
                m_queueConnection.close();
            } catch (JMSException e) {

            }

            // Release the objects
            m_queueSession = null;
            // These nulls are what the rest of the class tests: start() reconnects when
            // m_queueConnection is null, and run() ends when m_queueReceiver is null.
            m_queueReceiver = null;
            m_queueConnection = null;

        }
    }

    /**
     * Handle a Connection error for the JMS Topic (Should only occur if connection is lost) If this
     * exception is received then all resources with this object will be released and then the
     * connect() method should be called to allow reconnection to the Queue.
     * <p>
     * @see javax.jms.ExceptionListener#onException(javax.jms.JMSException)
     */
    public void onException(JMSException jmsException) {
        log.warn("JMS Exception : " + jmsException.getLocalizedMessage() + "\n"
            + jmsException.getCause());

        // SocketException is a subclass of IOException, so both branches accept the same family of
        // causes; any other cause, including none, is only logged above and the connection is left
        // as is.
        boolean isDisconnected = false;
        // Execute the connect failure sequence
        Throwable throwable = jmsException.getCause();
        if (throwable instanceof SocketException) {
            isDisconnected = true;
        } else if (throwable instanceof IOException) {
            isDisconnected = true;
        }

        if (isDisconnected) {
            // No longer connected. -> tune down!

            log.warn("JMS SocketException -> Disconnected !");
            // disconnect() stops the dispatcher and releases every JMS object before the delegate
            // is told, so the delegate sees a disconnected receiver and may call connect() from
            // its callback.
            disconnect();
            log.debug("JMS SocketException -> notify listener");
            // The original exception is forwarded so the delegate can decide whether and when to
            // reconnect.
            m_receiverDelegate.notifyJMSDisconnected(this, jmsException);
        }
    }

    /**
     * This method should be called when the state of this object is "disconnected" or "stopped" and
     * will start the message pump listening for messages. This method will connect only if there
     * was not a member attribute set up as the underlying Queue Receiver, if it was set up by
     * calling the method connect() then just the Message Pump will be started listening the
     * Queue/configured receiver. If it was not, then the connect() method will be called followed
     * by the message pump being started.
     * <p>
     * This method will only have an effect if the current state of this object is "disconnected" or
     * "stopped".
     */
    protected void start() {
        synchronized (m_jmsLock) {
            // A non-null poolThread means a dispatcher was already started here, so a repeated
            // call does nothing.
            if (poolThread == null) {
                // Not running!

                // We need to make sure we have a connection!!
                try {
                    // A connection made earlier by connect() is reused as is; a new one is made
                    // only when none exists.
                    if (m_queueConnection == null) {
                        connect();
                    }

                    // running is set before the thread starts so the first check in run() passes
                    // instead of ending the loop at once.
                    running = true;
                    // Create the thread.
                    poolThread =
                        new Thread(this, "JMS Message Dispatcher thread (" + m_queueName + ")");
                    // Priority 3 is below Thread.NORM_PRIORITY (5), so where the scheduler honours
                    // priorities, dispatching yields to normal-priority threads.
                    poolThread.setPriority(JMS_THREAD_PRIORITY);

                    poolThread.start();
                } catch (JMSException e) {
                    // A connect failure is thrown before running or poolThread are assigned, so
                    // both stay unset and a later start() can retry.
                    log.error("Cannot connect to queue named : " + m_queueName + " reason : " + e);
                    log.debug("Cannot connect to queue", e);
                }
            }
        }
    }

    /**
     * This method should be called to stop the message pump in the case that it is running. If it
     * is stopped then the irregulars are allowed to pass, otherwise, the thread running the run
     * will be interrupted and the state set to stopped.
     */
    protected void stop() {
        synchronized (m_jmsLock) {
            if (poolThread != null) {
                // The interrupt is only a wake-up hint; whether a blocked receive() reacts to it
                // depends on the provider, so clearing running below is what ends the loop at its
                // next check.
                poolThread.interrupt();
            }
            running = false;
            poolThread = null;
        }
    }

    /**
     * This method listends for new messages being received from the given queue in a blocking
     * manner.
     *
     */
    public void run() {
        if (!running) {
            // The loop below is skipped when not running
            log.debug("Thread terminated before run()");
        }

        // Keep receiving until stopped; each received message is passed to the delegate
        while (running && poolThread == Thread.currentThread()) {
            try {
                if (m_queueReceiver != null) {

                    // receive() with no timeout blocks until a message arrives or the consumer is
                    // closed; a null result is skipped and the loop checks running again.
                    final Message message = m_queueReceiver.receive();
                    if (message != null) {
                        // The delegate runs on this dispatcher thread, so the next receive() waits
                        // for it to return and messages are handled one at a time, in the order
                        // received.
                        m_receiverDelegate.notifyJMSMessageReceived(this, message);
                    }
                } else {
                    // No receiver available: stop the loop
                    // Reached when start() ran but connect() left no receiver, for example after a
                    // JNDI lookup failure; the thread then exits.
                    log.debug("m_queueReceiver is null in thread");
                    break;
                }
            } catch (JMSException e) {
                // If we are not running anymore just die!
                if (running) {
                    // While still running, a JMSException goes to the delegate and the loop tries
                    // receive() again; after stop() the same exception is dropped, since closing
                    // the receiver commonly causes it.
                    this.m_receiverDelegate.notifyJMSErrorOccured(this, e);
                }

            } catch (Exception e) {
                // Any other exception, such as a RuntimeException from the delegate, is logged and
                // ends the dispatcher without notifying the delegate.
                log.error("Message Dispatcher stopped on : " + m_queueName, e);
                break;
            }
        }
        // A dispatcher that ends by itself clears its own thread, so start() can run a new one.
        synchronized (m_jmsLock) {
            if (poolThread == Thread.currentThread()) {
                poolThread = null;
                running = false;
            }
        }
    }

}
