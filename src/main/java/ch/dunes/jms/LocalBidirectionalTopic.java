/*
 * Publishes to and receives from one JMS topic over a single connection and session. connect
 * builds the connection, session, publisher and subscriber and only logs failures; disconnect
 * waits until no publish call is in progress, then closes the session and connection and clears
 * the fields so a later connect or getSession can rebuild them. The selector is read only while
 * connecting, so it must be set before connect.
 */
package ch.dunes.jms;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.jboss.logging.Logger;

public class LocalBidirectionalTopic {

    private static transient long threadCounter=0;

    private MessageListener m_messageListener;
    private String m_topicName;

    protected Logger log = Logger.getLogger(this.getClass().getName());

    //JMS
    private transient TopicSession m_topicSession;
    private transient TopicConnection m_topicConnection;
    private transient TopicPublisher m_topicPublisher;
    private transient TopicSubscriber m_topicSubscriber;
    private String m_connectionId;
    private String m_selector;

    /**
     * Number of publish calls now running; it is changed under the lock on this and polled by
     * waitForPendingMessages before teardown.
     */
    private volatile int messageCount;

    private MessageStatistics statistics = new MessageStatistics();

    /**
     * Nothing is opened here; the listener is only attached to a subscriber once connect or
     * getSession runs.
     */
    public LocalBidirectionalTopic(String topicName, SubscriberListener listener) {
        m_topicName = topicName;
        m_messageListener=listener;
    }

    public void connect() {
        try {
            createPublisherAndSubscriberOnTopic();
        } catch (JMSException e) {
        	// The JMSException stops here, so a caller learns of the failure only through the
        	// fields staying null.
        	log.error("Cannot connect to topic named : " + m_topicName + " reason : " + e);
        }
    }


    public void disconnect() {
        try {
            destoryPublisherAndSubscriberOnTopic();
        } catch (JMSException e) {
        	log.debug("Cannot disconnect to topic named : " + m_topicName);
        }
    }


    private void createPublisherAndSubscriberOnTopic() throws JMSException {

    	log.debug("Create Publisher on : " + m_topicName);
        try {
            InitialContext jndiContext = new InitialContext();
            TopicConnectionFactory topicConnectionFactory =
                (TopicConnectionFactory) jndiContext.lookup("java:/ConnectionFactory");
            Topic topic = (Topic) jndiContext.lookup("topic/" + m_topicName);

            m_topicConnection = topicConnectionFactory.createTopicConnection();
            // The client ID has to be set right after the connection is created, before the
            // session is made, as JMS requires.
            if(m_connectionId!=null) m_topicConnection.setClientID(m_connectionId);

            m_topicSession =
                m_topicConnection.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);

            m_topicPublisher = m_topicSession.createPublisher(topic);
            // The third argument, true, is noLocal: messages published over this same connection
            // are not delivered back to the listener. A null selector lets every message through.
            m_topicSubscriber= m_topicSession.createSubscriber(topic,m_selector, true);
            m_topicSubscriber.setMessageListener(m_messageListener);
            // Delivery starts only after the listener is attached, so no message arrives before
            // the subscriber is ready.
            m_topicConnection.start();
        } catch (JMSException e) {
            // Closes whatever was opened before the failure, then rethrows so connect logs it.
            destoryPublisherAndSubscriberOnTopic();
            throw e;
        } catch (NamingException e) {
        	// Both lookups happen before createTopicConnection, so a missing topic or factory
        	// leaves nothing open and all fields null.
        	log.error(
                "Cannot create publisher, Topic not found : topic/" + m_topicName + " JBoss config is wrong !",
                e);
        }
    }

    private void destoryPublisherAndSubscriberOnTopic() throws JMSException {
        log.debug("Stop publishing on " + m_topicName);
        // Waiting first keeps a publish call from running on a session that is being closed.
        waitForPendingMessages();
        log.debug("Publisher Stopped : " + m_topicName);
        if (m_topicConnection != null) {
            try {
                // The session is closed before its connection; close errors are ignored so the
                // fields below are still cleared.
                if (m_topicSession != null) m_topicSession.close();
            } catch (JMSException e1) {
                //failure but do nothing
            }
            try {
                m_topicConnection.close();
            } catch (JMSException e) {
                //failure but do nothing
            }
            m_topicSession = null;
            m_topicPublisher = null;
            m_topicSubscriber = null;
            m_topicConnection = null;
        }
    }

    private void waitForPendingMessages() {
        // Polls every 100 ms with no time limit; an interrupt sets the count to zero, which ends
        // the wait.
        while (messageCount > 0) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                synchronized (this) {
                    messageCount = 0;
                }
            }
        }
    }



    public TopicSession getSession() {
        if (m_topicSession == null) {
            // May still return null when connect failed, since connect does not rethrow.
            connect();
        }
        return m_topicSession;
    }

    public void publish(Message mess, int deliveryMode, int priority, long ttl) {
        synchronized (this) {
            messageCount++;
        }
        try {
            // Needs a prior successful connect; while m_topicPublisher is null this throws a
            // NullPointerException, which is not caught here, and the finally block still restores
            // the count.
            m_topicPublisher.publish(mess, deliveryMode, priority, ttl);
        } catch (JMSException e) {
        	// Publish errors are logged and not passed to the caller.
        	log.error("JMS Error : " + e);
        } finally {
            synchronized (this) {
                messageCount--;
            }
        }
    }

	/**
	 * Returns the topicName.
	 * @return String
	 */
	public String getTopicName() {
		return m_topicName;
	}

	/**
	 * @return Returns the selector.
	 */
	public String getSelector() {
		return m_selector;
	}
	/**
	 * @param selector The selector to set.
	 */
	public void setSelector(String selector) {
		// Takes effect only on the next connect, because the subscriber is created with the
		// selector at that time.
		m_selector = selector;
	}
}
