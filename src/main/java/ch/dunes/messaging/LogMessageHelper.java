package ch.dunes.messaging;

import java.io.Serializable;
import java.util.Collection;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;

/**
 * Builds the messages of the log topic (PolicyLogTopic).
 */
public class LogMessageHelper implements MessagingConstants {

	/**
	 * A batch of execution log lines (type 11): the collection of ScriptingExecutionLog is the
	 * body.
	 */
	static public Message createLogsMessage(Session session, Collection<?> logs) throws JMSException {
		ObjectMessage msg = session.createObjectMessage();
		msg.setIntProperty(K_TYPE_INT, V_TYPE_LOG_2);
		msg.setObject(logs instanceof Serializable ? (Serializable) logs : new Vector<Object>(logs));
		return msg;
	}
}
