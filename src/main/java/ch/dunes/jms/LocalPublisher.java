/*
 * Publishes messages to one JMS topic through a connection, session and publisher it builds from
 * the server's JNDI names. The constructor can connect at once; otherwise connect or getSession
 * opens the resources. disconnect waits until no publish call is running, then closes the session
 * and connection and clears the fields so a later connect can reopen them. Connection failures are
 * logged and not rethrown.
 */
package ch.dunes.jms;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.jboss.logging.Logger;

public class LocalPublisher {

    private static transient long threadCounter=0;

    private String m_topicName;

    protected Logger log = Logger.getLogger(this.getClass().getName());

    //JMS
    private transient TopicSession m_topicSession;
    private transient TopicConnection m_topicConnection;
    private transient TopicPublisher m_topicPublisher;

    /**
     * Count of publish calls in progress, changed under the lock on this and polled before
     * teardown.
     */
    private volatile int messageCount;

    private MessageStatistics statistics = new MessageStatistics();

    public LocalPublisher(String topicName, boolean autoconnect) {
        m_topicName = topicName;
        // With autoconnect false, connect or getSession must be called before publish, because
        // m_topicPublisher stays null until then.
        if(autoconnect) this.connect();
    }

    public void connect() {
        try {
            createPublisherOnTopic();
        } catch (JMSException e) {
        	log.error("Cannot connect to topic named : " + m_topicName + " reason : " + e);
        }
    }


    public void disconnect() {
        try {
            destoryPublisherOnTopic();
        } catch (JMSException e) {
        	log.debug("Cannot disconnect to topic named : " + m_topicName);
        }
    }


    private void createPublisherOnTopic() throws JMSException {
    	log.debug("Create Publisher on : " + m_topicName);
        try {
            InitialContext jndiContext = new InitialContext();
            TopicConnectionFactory topicConnectionFactory =
                    (TopicConnectionFactory) jndiContext.lookup("java:/ConnectionFactory");
            Topic topic = (Topic) jndiContext.lookup("topic/" + m_topicName);

            m_topicConnection = topicConnectionFactory.createTopicConnection();
            // The session is non-transacted and auto-acknowledging, so every publish is sent on
            // its own.
            m_topicSession = m_topicConnection.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
            m_topicPublisher = m_topicSession.createPublisher(topic);
            m_topicConnection.start();
            log.debug("Message Dispatcher hooked on : " + m_topicName);
        } catch (JMSException e) {
            // Releases anything opened before the failure, then rethrows for connect to log.
            destoryPublisherOnTopic();
            throw e;
        } catch (NamingException e) {
            // Lookups come before the connection is created, so on a naming failure nothing is
            // open and the fields stay null.
            log.error(
                    "Cannot create publisher, Topic not found : topic/" + m_topicName + " JBoss config is wrong !",
                    e);
        }
    }

    private void waitForPendingMessages() {
        while (messageCount > 0) {
            try {
                // Checks every 100 ms with no timeout; an interrupt sets the count to zero, which
                // ends the loop.
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                messageCount = 0;
            }
        }
    }

    private void destoryPublisherOnTopic() throws JMSException {
        log.debug("Stop publishing on " + m_topicName);
        // Publish calls still running finish before the session they use is closed.
        waitForPendingMessages();
        log.debug("Publishing stopped : " + m_topicName);
        if (m_topicConnection != null) {
            try {
                // Close errors are swallowed so the fields below are always cleared once a
                // connection existed.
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
            m_topicConnection = null;
        }
    }


    public TopicSession getSession() {
        // Returns null if the lazy connect fails.
        if (m_topicSession == null) {
            connect();
        }
        return m_topicSession;
    }

    public void publish(Message mess, int deliveryMode, int priority, long ttl) {
        synchronized (this) {
            messageCount++;
        }
        try {
            // Throws a NullPointerException when no connect has succeeded; the finally block still
            // decrements the count.
            m_topicPublisher.publish(mess, deliveryMode, priority, ttl);
        } catch (JMSException e) {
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

}
