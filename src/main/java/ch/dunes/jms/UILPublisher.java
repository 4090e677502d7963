/*
 * Publishes messages to a JMS topic on a JBoss server reached through a JNDI provider URL, using a
 * JNDI context and connection factory it sets up itself instead of the default local ones. The
 * connection, session and publisher are created by connect, getSession or the first publish.
 * publish rethrows JMS failures and throws when no publisher could be made; disconnect closes the
 * connection and clears the fields so the next publish connects again.
 */
package ch.dunes.jms;

import java.util.Properties;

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

public class UILPublisher {

    private String m_topicName;
    private String m_jndiUrl;

    protected Logger log = Logger.getLogger(this.getClass().getName());

    //JMS
    private transient TopicSession m_topicSession;
    private transient TopicConnection m_topicConnection;
    private transient TopicPublisher m_topicPublisher;


    //
    // The JNDI url built from host and port is used to connect
    // with the server and create a publisher on a specific topic name.
    //
    public UILPublisher(String topicName, String host, int jndiPort) {
        m_topicName = topicName;
        // For example host "localhost" and port 1099 give the provider URL "localhost:1099".
        m_jndiUrl =host+":"+jndiPort;
    }
    
    public UILPublisher(String topicName, String url) {
        m_topicName = topicName;
        // The string is used unchanged as the JNDI provider URL.
        m_jndiUrl =url;
    }
    
    public void connect() {
        try {
            createStatePublisherOnTopic();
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

    
    
    //Create a new PublisherOnTopic based on
    //properties set in the constructor
    
    
     private synchronized void createStatePublisherOnTopic() throws JMSException {

        // The method is synchronized, so only one thread at a time builds the connection on this
        // instance.
        log.debug("Create Publisher on : " + m_topicName);
        try {
            Properties props=new Properties();
            // These properties select the JBoss naming client; the provider URL decides which
            // server the lookups go to.
            props.setProperty("java.naming.factory.initial","org.jnp.interfaces.NamingContextFactory");
            props.setProperty("java.naming.factory.url.pkgs",
                                "org.jboss.naming:org.jnp.interfaces");
            props.setProperty("java.naming.provider.url", m_jndiUrl);

            InitialContext jndiContext = new InitialContext(props);
            TopicConnectionFactory topicConnectionFactory =
                (TopicConnectionFactory) jndiContext.lookup("UIL2ConnectionFactory");
            Topic topic = (Topic) jndiContext.lookup("topic/" + m_topicName);
            m_topicConnection = topicConnectionFactory.createTopicConnection();
            m_topicSession =
                m_topicConnection.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
            m_topicPublisher = m_topicSession.createPublisher(topic);
            m_topicConnection.start();
            log.debug("Message Dispatcher hooked on : " + m_topicName);
        } catch (JMSException e) {
            // Closes anything already opened, then rethrows to connect or to publish.
            destoryPublisherOnTopic();
            throw e;
        } catch (NamingException e) {
        	// A naming failure is only logged and leaves m_topicPublisher null, which publish
        	// turns into a JMSException.
        	log.error(
                "Cannot create publisher, Topic not found : topic/" + m_topicName + " JBoss config is wrong !",
                e);
        }
    }

    private void destoryPublisherOnTopic() throws JMSException {
        log.debug("Stop publishing on " + m_topicName);
        if (m_topicConnection != null) {
            try {
                // Closing the connection also closes its session and publisher under JMS rules, so
                // they are not closed separately.
                m_topicConnection.close();
            } catch (JMSException e1) {
                log.warn("Cannot close connection !");
            }
            m_topicSession = null;
            m_topicPublisher = null;
            m_topicConnection = null;
        }
    }

    protected TopicSession getSession() {
        // Returns null if the lazy connect fails, since connect only logs.
        if (m_topicSession == null) {
            connect();
        }
        return m_topicSession;
    }

    
    //Purpose of this class : publish a message !
    public void publish(Message mess, int deliveryMode, int priority, long ttl) throws JMSException {
		// Builds the publisher on first use or after disconnect; a JMSException from setup reaches
		// the caller directly.
		if(m_topicPublisher==null)
			createStatePublisherOnTopic();
		// Still null here means setup failed on a naming lookup.
		if(m_topicPublisher==null)
			throw new JMSException("Cannot create publisher on topic named : " + m_topicName);
		// Unlike the local publisher, no in-flight count is kept and publish errors propagate to
		// the caller.
		m_topicPublisher.publish(mess, deliveryMode, priority, ttl);    
    }


}
