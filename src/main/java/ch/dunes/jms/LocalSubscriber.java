/*
 * Receives messages from one JMS topic by attaching the given listener to a subscriber, which may
 * be durable and may filter with a selector. connect builds the connection, session and subscriber
 * and only logs failures; disconnect closes the session and connection and clears the fields. The
 * client ID and durable name are fixed by the constructor, while the selector must be set before
 * connect to be used.
 */
package ch.dunes.jms;

import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.jboss.logging.Logger;

public class LocalSubscriber {
	
	private MessageListener m_messageListener;
	private String m_topicName;

	protected Logger log = Logger.getLogger(this.getClass().getName());
	
	//JMS
	private transient TopicSession m_topicSession;
	private transient TopicConnection m_topicConnection;
	private transient TopicSubscriber m_topicSubscriber;
	private String m_connectionId;
	private String m_durableSubscriberName;
	private String m_selector;
	
	public LocalSubscriber(String topicName, MessageListener ml) {
		// With no client ID and no subscriber name, the subscription is non-durable.
		this(topicName, ml, null,null);
	}
	
	public LocalSubscriber(String topicName, MessageListener ml, String connId,String subscriberName) {
		m_topicName = topicName;
		m_messageListener=ml;
		m_connectionId=connId;
		m_durableSubscriberName=subscriberName;
	}
	
	/**
	 * Read only while connecting, so a change applies at the next connect.
	 */
	public void setMessageSelected(String sel)
	{
		m_selector=sel;
	}
	
	public void connect() {
		try {
			createSubscriberOnTopic();
		} catch (JMSException e) {
			log.error("Cannot connect to topic named : " + m_topicName + " reason : " + e);
		}
	}
	
	
	public void disconnect() {
		try {
			destorySubscriberOnTopic();
		} catch (JMSException e) {
			log.debug("Cannot disconnect to topic named : " + m_topicName);
		}
	}
	
	
	private void createSubscriberOnTopic() throws JMSException {
		
		log.debug("Create Subscriber on : " + m_topicName);
		try {
			InitialContext jndiContext = new InitialContext();
			TopicConnectionFactory topicConnectionFactory =
				(TopicConnectionFactory) jndiContext.lookup("java:/ConnectionFactory");
			Topic topic = (Topic) jndiContext.lookup("topic/" + m_topicName);
			
			m_topicConnection = topicConnectionFactory.createTopicConnection();
			// A durable subscription is identified by the client ID together with the subscriber
			// name, so both are needed to resume one.
			if(m_connectionId!=null) m_topicConnection.setClientID(m_connectionId);
			
			m_topicSession = m_topicConnection.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
			// Four cases: durable or not, each with or without a selector; for example a
			// subscriber name with a null selector gives a durable subscriber that receives every
			// message.
			if(m_durableSubscriberName!=null)
			{
				if(m_selector!=null)
					m_topicSubscriber= m_topicSession.createDurableSubscriber(topic, m_durableSubscriberName, m_selector,false);
				else
					m_topicSubscriber= m_topicSession.createDurableSubscriber(topic, m_durableSubscriberName);
			}
			else
			{
				if(m_selector!=null)
					m_topicSubscriber= m_topicSession.createSubscriber(topic,m_selector,false);
				else
					m_topicSubscriber= m_topicSession.createSubscriber(topic);
			}
			m_topicSubscriber.setMessageListener(m_messageListener);
			// The connection starts only after the listener is attached, so no message arrives
			// before the listener is set.
			m_topicConnection.start();
			log.debug("Message Dispatcher hooked on : " + m_topicName);
		} catch (NamingException e) {
			// The lookups come before the connection is created, so a missing topic leaves every
			// field null.
			log.error(
			"Cannot create subscriber, Topic not found : topic/" + m_topicName + " JBoss config is wrong !",
				e);
		} catch (JMSException e) {
			// Releases what was opened, then rethrows for connect to log.
			destorySubscriberOnTopic();
			throw e;
		}
	}
	
	private void destorySubscriberOnTopic() throws JMSException {
		// No pending-work wait is needed here, since this class only receives.
		log.debug("Stop subscription on " + m_topicName);
		if (m_topicConnection != null) {
				try {
					// Close errors are ignored so the fields are cleared whenever a connection
					// existed.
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
		m_topicSubscriber = null;
		m_topicConnection = null;
	}
	}
	
	protected TopicSession getSession() {
		// May still return null when the lazy connect fails.
		if (m_topicSession == null) {
			connect();
		}
		return m_topicSession;
	}
}
