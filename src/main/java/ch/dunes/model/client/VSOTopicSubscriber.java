/*
 * Subscribes to a JMS topic and decouples delivery from processing. The provider's listener thread
 * calls onMessage, which buffers each message, and a separate dispatcher thread drains the buffer
 * and hands the messages to a VSOTopicSubscriberDelegate. Subclasses supply the connection factory
 * JNDI name and an optional provider URL; the topic itself is created by name through the session,
 * and the subscription may be durable and filtered by a selector. messageList is guarded by
 * its own monitor, m_jmsLock serializes connect, disconnect, start and stop, and m_jmsSynchro is the
 * monitor that the dispatcher waits on and onMessage signals. A connection failure caused by an
 * I/O error tears everything down and reports it to the delegate.
 */
package ch.dunes.model.client;

import java.io.IOException;
import java.net.SocketException;
import java.util.Properties;
import java.util.Vector;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.jboss.logging.Logger;

/**
 * This class will be used to receive message from a Topic Type Destination.
 * <p>
 * When this object is instantiated it allows JMS to be used to subscribe to a Topic.
 * <p>
 *
 */
public abstract class VSOTopicSubscriber implements Runnable, MessageListener, ExceptionListener {

    /**
     * JBoss Logger for Application/Admin logging.
     */
    protected Logger log = Logger.getLogger(this.getClass().getName());

    /**
     * The JMS Session used to connect to the Topic.
     */
    private transient TopicSession m_topicSession;

    /**
     * The JMS Connection used to connected to the JMS Topic.
     */
    private transient TopicConnection m_topicConnection;

    /**
     * The JMS Subscriber that will be used to receive JMS messages from the Topic.
     */
    private transient TopicSubscriber m_topicSubscriber;

    /**
     * The delegate that will be used to send received JMS Messages to.
     */
    protected VSOTopicSubscriberDelegate m_subscriberDelegate;

    /**
     * The JNDI Name identifying the Topic to connect to.
     */
    private String m_topicName;

    /**
     * This Id if set is used to connect to the Topic. If it is not set it is not usuaully set.
     */
    private String m_connectionId;

    /**
     * This name is the name of the durable subscription under which messages are stored while the
     * subscriber is not listening at the time the message is published.
     */
    private String m_durableSubscriberName;

    /**
     * This selector is used to enable the JMS 1.1 Selector functionality (If the receiver is a
     * 1.1. OR server) to allow selecting of Messages based on a given where type criteria.
     */
    private String m_selector;

    /**
     * These are the messages that need to be processed by the thread.
     */
    private Vector messageList = new Vector();

    /**
     * State variable. Indicates if the thread is still running or not.
     */
    private boolean running;

    /**
     * This is the common Lock used to synchronize with the running application. The application
     * should wait on it pulling from the Queue/ Topic when the application adds another message
     * into the Queue it should signal this lock to wake up the application to process more
     * messages.
     */
    private Object m_jmsSynchro = new Object();

    /**
     * Lock used while connecting/disconnecting and while starting/stopping the dispatcher.
     */
    private Object m_jmsLock = new Object();

    /**
     * This is the current Thread actually running JMS
     */
    private Thread poolThread;

    /**
     * Create a Receiver with default priority to the given staged (meaning will be listening for
     * incoming messages and send to the Delegate. (There is no running thread so the method start()
     * must be called before any messages will get notified).
     * <p>
     * Received messages are queued and forwarded to the delegate by the dispatcher thread.
     * <p>
     * @param destination The name of the Topic this subscriber will be listening on.
     * @param delegate The delegate that will be notified when a message is received from the topic
     *        that we attach to.
     */
    public VSOTopicSubscriber(String destination, VSOTopicSubscriberDelegate delegate) {
        // Null connection id and null durable name give a non-durable subscription with no client
        // ID set.
        this(destination, delegate, null, null);
    }

    /**
     * Create a Receiver with default priority to the given staged (meaning will be listening for
     * incoming messages and send to the Delegate. (There is no running thread so the method start()
     * must be called before any messages will get notified).
     * <p>
     * Received messages are queued and forwarded to the delegate by the dispatcher thread.
     * <p>
     * @param destination The name of the Topic this subscriber will be listening on.
     * @param delegate The delegate that will be notified when a message is received from the topic
     *        that we attach to.
     * @param connectionId The Connection Id used to register with the Topic (if set or null the
     *        topic should ignore it).
     * @param durableSubscriberName The name of the Subscriber which should be used to make the
     *        subscriber a durable subscription.
     */
    public VSOTopicSubscriber(String destination, VSOTopicSubscriberDelegate delegate,
            String connectionId, String durableSubscriberName) {
        super();
        // Only configuration is stored here; nothing touches JNDI or JMS until connect(),
        // getSession() or start() runs.
        this.m_topicName = destination;
        this.m_subscriberDelegate = delegate;
        this.m_connectionId = connectionId;
        this.m_durableSubscriberName = durableSubscriberName;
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
        // The selector is read only when the subscriber is created, so it must be set before
        // connect() or start() to take effect.
        this.m_selector = messageSelectorWhereStatement;
    }

    /**
     * This method should be used to connect this subscriber to the underlying Topic. It does the
     * intial setup to connect to the JMS Topic. This method should be called if the object is moved
     * from the state "disconnected" to "Stopped" (Meaning you wish to run JMS on the topic but do
     * not wish to actually process the messages you recieve or need to control when they get
     * pumped). The Topic will be automatically connected to if you call the start() method.
     * <p>
     * Problems connecting to the Topic are logged.
     */
    public void connect() {
        // JMS failures are only logged here, so connect() returns normally either way and callers
        // learn the outcome only from whether the connection fields were set.
        synchronized (m_jmsLock) {
            if (m_topicConnection != null) {
                return;
            }
            try {
                createStatePublisherOnTopic();
            } catch (JMSException e) {
                log.error("Cannot connect to topic named : " + m_topicName + " reason : " + e);
            }
        }
    }

    /**
     * This method should be called to disconnect the Topic from this subscriber. If called when the
     * current state of this object is "running" then the thread will be stopped first (The state
     * will be set to disconnected). If it is currently stopped it will just disconnect from the
     * Topic (dereffering all JMS objects with it). After this method is run you will need to call
     * the connect() method before this subscriber will function again.
     */
    public void disconnect() {
        synchronized (m_jmsLock) {
            // stop() runs first so running is false and the dispatcher is interrupted before the
            // session and connection are closed.
            stop();
            try {
                destoryPublisherOnTopic();
            } catch (JMSException e) {
                log.debug("Cannot disconnect to topic named : " + m_topicName);
            }
        }
    }

    /**
     * This abstract method should be implemented by subclasses and allows looking up the JNDI lookup
     * name for the JMS TopicConnection factory that will be used to connect to the topic with.
     * <p>
     * @return A Non null/Empty string which matches a valid JNDI entry of a Topic connection
     *         factory.
     */
    protected abstract String getTopicConnectionFactoryJndiName();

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
     * JMS class to obtain the Topic Connection factory but is available to any subclass.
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
        // Only the initial context factory, the URL package prefixes and, if given, the provider
        // URL go into the environment; the first two fall back to JNP/JBoss defaults when the
        // matching system properties are unset.
        Properties sysProps = new Properties();

        // Set up a valid JNDI Context
        sysProps.setProperty("java.naming.factory.initial", System.getProperty(
                InitialContext.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory"));
        sysProps.setProperty("java.naming.factory.url.pkgs", System
            .getProperty("java.naming.factory.url.pkgs", "org.jboss.naming:org.jnp.interfaces"));
        // With a null URL the provider URL key is left out, and InitialContext resolves it from
        // its usual sources such as system properties or a jndi.properties resource.
        if (serverUrl != null) {
            sysProps.setProperty("java.naming.provider.url", serverUrl);
        }

        return new InitialContext(sysProps);
    }

    /**
     * Create the subscriber object and listener object to enable JMS communications with the given
     * Topic.
     * <p>
     * @throws JMSException
     */
    private void createStatePublisherOnTopic() throws JMSException {
        log.debug("Create Subscriber on : " + m_topicName);

        try {
            // Only the connection factory comes from JNDI; the topic is not looked up here but
            // created by name through the session below.
            InitialContext ctx = getServerJndiContext(getServerUrl());
            final TopicConnectionFactory factory;
            try {
                factory = (TopicConnectionFactory) ctx.lookup(getTopicConnectionFactoryJndiName());
            } finally {
                ctx.close();
            }

            // Construct the publisher etc...
            m_topicConnection = factory.createTopicConnection();
            // setClientID must precede any other use of the connection; durable subscriptions are
            // keyed by client ID plus subscription name, so the same pair reattaches to the same
            // stored messages.
            if (m_connectionId != null) {
                m_topicConnection.setClientID(m_connectionId);
            }

            // With AUTO_ACKNOWLEDGE and a listener, a message is acknowledged when onMessage
            // returns, which is after it is buffered but before the delegate has seen it, so a
            // message still in messageList is not redelivered if the process stops.
            m_topicSession = m_topicConnection.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);

            // createTopic maps a provider-specific name to a Topic rather than creating a physical
            // topic, so m_topicName must be a name the provider already knows.
            final Topic topic = m_topicSession.createTopic(m_topicName);
            // Four combinations: durable or not, with or without selector; for example durable
            // name "d1" with selector "x = 1" calls createDurableSubscriber(topic, "d1", "x = 1",
            // false), where false (noLocal) still delivers messages published on this same
            // connection.
            if (m_durableSubscriberName != null) {
                if (m_selector != null) {
                    m_topicSubscriber =
                        m_topicSession.createDurableSubscriber(topic, m_durableSubscriberName, m_selector, false);
                } else {
                    m_topicSubscriber =
                        m_topicSession.createDurableSubscriber(topic, m_durableSubscriberName);
                }
            } else {
                if (m_selector != null) {
                    m_topicSubscriber = m_topicSession.createSubscriber(topic, m_selector, false);
                } else {
                    m_topicSubscriber = m_topicSession.createSubscriber(topic);
                }
            }
            // With a listener registered, the provider's own thread calls onMessage regardless of
            // start(), so after connect() alone messages pile up in messageList until a dispatcher
            // drains them.
            m_topicSubscriber.setMessageListener(this);
            m_topicConnection.setExceptionListener(this);

            // Delivery begins once the connection starts, which is why both listeners are
            // registered first.
            m_topicConnection.start();
            log.debug("Message Dispatcher hooked on : " + m_topicName);

        } catch (JMSException e) {
            destoryPublisherOnTopic();
            throw e;
        } catch (NamingException e) {
            log.error("Cannot create subscriber, Topic not found : topic/" + m_topicName
                + " JBoss config is wrong !", e);
        }
    }

    /**
     * Hook that sub classes can override to configure the Topic connection object. It is not
     * called by this class itself.
     * <p>
     * This is an empty method by default and adds no additional configuration.
     * <p>
     * @param topicConnection
     */
    protected void manageTopIcConnection(TopicConnection topicConnection) {

    }

    /**
     * Remove the subscription on the given topic for JMS messages.
     * <p>
     * @throws JMSException - Thrown if there was a problem connecting to the JMS provider.
     */
    private void destoryPublisherOnTopic() throws JMSException {
        log.debug("Stop subscription on " + m_topicName);
        // A null connection means nothing is connected, so repeated disconnects only log.
        if (m_topicConnection != null) {
            try {
                // The session is closed before the connection and each close failure is ignored,
                // so the fields below are always cleared even when the provider is unreachable.
                if (m_topicSession != null) {
                    m_topicSession.close();
                }
            } catch (JMSException e1) {
            }
            try {
                // We were still notified so lets unsubscribe
                m_topicConnection.close();
            } catch (JMSException e1) {
            }

            // Release the objects
            m_topicSession = null;
            // With these fields null, getSession() and start() see no connection and reconnect
            // before use.
            m_topicSubscriber = null;
            m_topicConnection = null;

        }
    }

    /**
     * Handle a Connection error for the JMS Topic (Should only occur if connection is lost) If this
     * exception is received then all resources with this object will be released and then the
     * connect() method should be called to allow reconnection to the Topic.
     * <p>
     * @see javax.jms.ExceptionListener#onException(javax.jms.JMSException)
     */
    public void onException(JMSException jmsException) {

        log.warn("JMS Exception : " + jmsException.getLocalizedMessage() + "\n"
            + jmsException.getCause());

        // Only an IOException cause, SocketException included since it is a subclass, counts as a
        // lost connection; any other cause, or none, is only logged.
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
            // Teardown happens before the delegate is told, so the delegate sees a disconnected
            // subscriber and may call connect() from its callback.
            disconnect();
            log.debug("JMS SocketException -> notify listener");
            m_subscriberDelegate.notifyJMSDisconnected(this, jmsException);
        }
    }

    /**
     * Connects lazily when no session exists; because connect() only logs failures, this can still
     * return null after a failed attempt, so callers must allow for that.
     */
    protected TopicSession getSession() {
        if (m_topicSession == null) {
            connect();
        }
        return m_topicSession;
    }

    /**
     * This method should be called when the state of this object is "disconnected" or "stopped" and
     * will start the message pump listening for messages. This method will connect only if there
     * is no underlying Topic connection yet, if it was set up by calling the method connect() then
     * just the Message Pump will be started. If it was not, then the connect() method will be
     * called followed by the message pump being started.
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
                if (m_topicConnection == null) {
                    // Connection failures are logged inside connect(), so the dispatcher is
                    // started even when no connection was made; it then just wakes every second
                    // and finds no messages.
                    connect();
                }

                // Set before the thread starts so the first check of running in run() passes.
                running = true;
                // Create the thread.
                poolThread =
                    new Thread(this, "JMS Message Dispatcher thread (" + m_topicName + ")");

                // No priority is set, so the dispatcher inherits the priority of the thread that
                // calls start().
                poolThread.start();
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
                // The interrupt wakes the dispatcher from m_jmsSynchro.wait(), which throws
                // InterruptedException and ends the loop; a delegate call already in progress
                // finishes first unless it reacts to interrupts itself.
                poolThread.interrupt();
                poolThread = null;
            }
            running = false;
        }
    }

    /**
     * This method gets notfied with a message being received from the Topic. This method
     * will push the message into the queue, wake the dispatcher allowing it to notifiy the
     * delegate of the message in another thread.
     * <p>
     * @param message The new message to be pushed to the message Dispatcher.
     * @see javax.jms.MessageListener#onMessage(javax.jms.Message)
     */
    public void onMessage(final Message message) {

        try {
            // This runs on the provider's delivery thread and only buffers the message, so the
            // provider is not held up by the delegate's processing.
            pushMessage(message);
        } catch (Exception e) {
            // A buffering failure is reported from the provider's thread; because onMessage still
            // returns normally, AUTO_ACKNOWLEDGE acknowledges a message that never reached the
            // buffer.
            m_subscriberDelegate.notifyJMSErrorOccured(this, e);
        }
    }

    /**
     * This method is called from onMessage to put the message into the message Queue ready for
     * processing.
     * <p>
     * @param message The message to be added into the Queue.
     */
    private void pushMessage(Message message) {
        synchronized (messageList) {
            // New messages go to index 0 and popMessage removes the last element, so the Vector
            // acts as a FIFO: after pushing A then B the list is [B, A] and A is popped first.
            messageList.add(0, message);
            synchronized (m_jmsSynchro) {
                // notify() must be called while holding m_jmsSynchro; a notify that arrives while
                // the dispatcher is busy is lost, but run() drains the list before each wait and
                // waits at most one second, so such a message is only delayed.
                m_jmsSynchro.notify();
            }
        }
    }

    private Message popMessage() {
        Message message = null;
        synchronized (messageList) {
            // The oldest message sits at index size - 1; for an empty list this is -1, so null is
            // returned and nothing is removed.
            int tmp = messageList.size() - 1;
            if (tmp > -1) {
                message = (Message) messageList.remove(tmp);
            }
        }
        return message;
    }

    private boolean hasNewMessage() {
        int tmp = 0;
        synchronized (messageList) {
            // Size is read under the messageList lock; as long as run() is the only caller of popMessage(), a
            // true result means the following pop finds a message.
            tmp = messageList.size();
        }
        return tmp != 0;
    }

    /**
     * This method dispatches the queued messages to the delegate and waits for new ones until it
     * is stopped.
     * <p>
     * @see java.lang.Runnable#run()
     */
    public void run() {
        while (running) {
            try {
                // Every buffered message is delivered before waiting, so a burst queued while the
                // delegate was busy is handled in one pass.
                while (hasNewMessage()) {
                    final Message message = popMessage();
                    // The delegate runs on the dispatcher thread in arrival order; a slow delegate
                    // makes messages pile up in messageList rather than slowing the provider.
                    m_subscriberDelegate.notifyJMSMessageReceived(this, message);
                }
                // Lets wait for new messages
                synchronized (m_jmsSynchro) {
                    // The one-second timeout lets the loop recheck running and pick up messages
                    // whose notify was missed, even without a signal.
                    m_jmsSynchro.wait(1000);
                }
            } catch (InterruptedException e) {
                // Finished
                break;
            } catch (Exception e1) {
                e1.printStackTrace();
                // Any other exception, such as one thrown by the delegate, is printed and reported
                // to the delegate; the message being delivered is not retried and the loop
                // continues with the rest.
                m_subscriberDelegate.notifyJMSErrorOccured(this, e1);
            }
        }
    }

}
