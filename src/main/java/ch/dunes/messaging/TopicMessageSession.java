/*
 * Holds a JMS topic connection and session, reached through a connection factory looked up in
 * JNDI. The constructor only performs that lookup. initConnection must run before closeConnection,
 * and before the connection and session getters return anything but null.
 */
package ch.dunes.messaging;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class TopicMessageSession {

	/**
	 * Factory name used by the one-argument constructor.
	 */
	private static String FACTORY_JNDI_NAME = "java:/ConnectionFactory";

	private InitialContext context = null;
	protected TopicConnectionFactory topicFactory;
	protected TopicConnection topicConnection;
	protected TopicSession topicSession;

	public TopicMessageSession(String topicJNDI) throws JMSException, NamingException {
		this(FACTORY_JNDI_NAME, topicJNDI);
	}
	
	protected TopicMessageSession(String factoryJNDI, String topicJNDI) throws JMSException, NamingException {
		context = new InitialContext();
		topicFactory = (TopicConnectionFactory) context.lookup(factoryJNDI);
	}

	/**
	 * Init connection
	 * @throws JMSException
	 */
	public void initConnection() throws JMSException {
		topicConnection = topicFactory.createTopicConnection();
		// The session is non-transacted with automatic acknowledgement, so received messages need
		// no commit or explicit acknowledge.
		topicSession = topicConnection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
	}
	
	/**
	 * Close Connection
	 * @throws JMSException
	 */
	public void closeConnection() throws JMSException {
		// Closing the connection also closes the session created from it, so the session is not
		// closed separately.
		topicConnection.close();
	}

	protected InitialContext getContext() {
		return context;
	}

	public TopicConnectionFactory getTopicFactory() {
		return topicFactory;
	}

	public TopicConnection getTopicConnection() {
		return topicConnection;
	}

	public TopicSession getTopicSession() {
		return topicSession;
	}

}
