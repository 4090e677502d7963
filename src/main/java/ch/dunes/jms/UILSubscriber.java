/*
 * Subscribes a SubscriberListener to a named JMS topic, looked up on a JNDI server at a given URL,
 * and tears that subscription down again. The optional client ID, durable subscription name and
 * message selector are read only while the connection is built, so they must be set before
 * connect() or getSession(). The connection, session and subscriber are created together and
 * cleared together, so a null session means not connected. When the connection reports an
 * exception caused by an I/O failure, the object disconnects itself and passes the exception on to
 * the same listener.
 */
package ch.dunes.jms;

import java.io.IOException;
import java.net.SocketException;
import java.util.Properties;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.jboss.logging.Logger;

public class UILSubscriber implements ExceptionListener
{

    /**
     * Receives every message from the subscriber and also the connection failures forwarded by
     * onException.
     */
    private SubscriberListener m_messageListener;
    private String m_topicName;
    private String m_jndiUrl;
    /** LOGGER **/
    protected Logger log = Logger.getLogger(getClass().getName());
    /**
     * Set together in createStatePublisherOnTopic and nulled together in destorySubscriberOnTopic.
     */
    private transient TopicSession m_topicSession;
    private transient TopicConnection m_topicConnection;
    private transient TopicSubscriber m_topicSubscriber;
    /**
     * These three are optional and null means unused; they take effect only on the next connect.
     */
    private String m_connectionId;
    private String m_durableSubscriberName;
    private String m_selector;


    public UILSubscriber(String topicName, SubscriberListener ml, String aJndiUrl)
    {
        m_jndiUrl = aJndiUrl;
        m_topicName = topicName;
        m_messageListener = ml;
    }

    public void setConnectionId(String connId)
    {
        m_connectionId = connId;

    }

    public void setDurableSubscriberName(String name)
    {
        m_durableSubscriberName = name;
    }
    
    public void setMessageSelected(String sel)
    {
        m_selector = sel;
    }

    /**
     * A JMS failure is logged and not rethrown, and the partial connection is already closed by
     * then, so callers can only detect failure through a null session.
     */
    public void connect()
    {
        try
        {
            createStatePublisherOnTopic();
        }
        catch (JMSException e)
        {
            log.error("(*****) Cannot connect to topic named : " + m_topicName + " reason : " + e);
        }
    }
    
    /**
     * Detaches this object as the connection's exception listener, so errors reported from here on
     * no longer reach onException.
     */
    public void preDisconnect()
    {
      if (m_topicConnection != null) {
        try {
          m_topicConnection.setExceptionListener(null);
        } catch (JMSException e) {
          log.debug("Cannot SET LISTENER TO NULL : " + m_topicName);
        }
      }
    }

    /**
     * Shares the object monitor with createStatePublisherOnTopic and getSession, so a teardown
     * cannot interleave with a connect.
     */
    public synchronized void disconnect()
    {
        preDisconnect();
        try
        {
            destorySubscriberOnTopic();
        }
        catch (JMSException e)
        {
             log.debug("Cannot disconnect to topic named : " + m_topicName);
        }
    }

    /**
     * The client ID is applied immediately after the connection is created, because JMS allows it
     * only before any other use of the connection. A durable subscription also depends on that ID.
     */
    private synchronized void createStatePublisherOnTopic() throws JMSException
    {

        Topic topic = null;
        log.debug("Create Subscriber on : " + m_topicName);

        try
        {
            Properties props = new Properties();
            props.setProperty("java.naming.factory.initial", "org.jnp.interfaces.NamingContextFactory");
            props.setProperty("java.naming.factory.url.pkgs", "org.jboss.naming:org.jnp.interfaces");
            props.setProperty("java.naming.provider.url", m_jndiUrl);
  
            InitialContext jndiContext = new InitialContext(props);
            TopicConnectionFactory topicConnectionFactory = (TopicConnectionFactory) jndiContext
                    .lookup("UIL2ConnectionFactory");
            // For example, a topic name of "events" is looked up as "topic/events".
            topic = (Topic) jndiContext.lookup("topic/" + m_topicName);
            m_topicConnection = topicConnectionFactory.createTopicConnection();
            if (m_connectionId != null)
            {
                 m_topicConnection.setClientID(m_connectionId);
            }
            m_topicSession = m_topicConnection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            // Chooses among four subscriber forms. Passing false for noLocal still delivers
            // messages published over this same connection.
            if (m_durableSubscriberName != null) {
              if (m_selector != null) {
                m_topicSubscriber = m_topicSession.createDurableSubscriber(topic, m_durableSubscriberName,m_selector,false);
              } else {
                m_topicSubscriber = m_topicSession.createDurableSubscriber(topic, m_durableSubscriberName);
              }
            }
            else {
                  if (m_selector != null) {
                    m_topicSubscriber = m_topicSession.createSubscriber(topic,m_selector,false);
                  } else {
                    m_topicSubscriber = m_topicSession.createSubscriber(topic);
                  }
            }
            m_topicSubscriber.setMessageListener(m_messageListener);
            m_topicConnection.setExceptionListener(this);
            // Starting comes last so that delivery begins only once the message listener and the
            // exception listener are attached.
            m_topicConnection.start();
            log.debug("Message Dispatcher hooked on : " + m_topicName);
        }
        catch (NamingException e)
        {
            // Naming failures happen before any connection exists, so they are only logged and
            // connect() sees no error.
            log.error("(***) Cannot create subscriber, Topic not found : topic/" + m_topicName
                    + " JBoss config is wrong !",e);
        }
        catch (JMSException e)
        {
            // Closes whatever was created so far, then rethrows to connect().
            destorySubscriberOnTopic();
            throw e;
        }
        

    }

    /**
     * Does nothing when not connected. Close errors are only logged, and the fields are nulled
     * regardless, so a later connect starts fresh.
     */
    private void destorySubscriberOnTopic() throws JMSException
    {
        log.debug("Stop subscription on " + m_topicName);
        if (m_topicConnection != null)
        {
               try
               {
                  m_topicConnection.close();
               }
               catch (Exception e1)
               {
                  log.warn("Cannot close connection !");
               }
               m_topicSession = null;
               m_topicSubscriber = null;
               m_topicConnection = null;
		}
    }

    protected synchronized TopicSession getSession()
    {
        // Connects lazily. The return value can still be null if that connect fails.
        if (m_topicSession == null)
        {
            connect();
        }
        return m_topicSession;
    }

    public void onException(JMSException exception)
    {
        log.warn("JMS Exception : " + exception.getLocalizedMessage() + "\n" + exception.getCause());
        boolean notifyDisconnect = false; 
        Throwable cause = exception.getCause();
        // SocketException is itself an IOException, so both branches trigger the same path. Other
        // causes, including a null cause, are only logged.
        if (cause instanceof SocketException)
        {
           notifyDisconnect = true;
        } else 
        if (cause instanceof IOException)
        {
           notifyDisconnect = true;
	    }    	
        if (notifyDisconnect) {
        	log.warn("JMS SocketException -> Disconnected !");
        	// Disconnects before notifying, so the listener sees the subscription already closed.
        	disconnect();
        	log.debug("JMS SocketException -> notify listener");
        	m_messageListener.onException(exception);
        }
    }

}
