/*
 * Builds JMS messages for SDK events on a session the caller supplies, and does not send them. One
 * factory wraps a changed serializable value in an ObjectMessage. The other puts a log line in a
 * TextMessage. Both set an int "type" property from MessagingConstants and the SDK session id, so
 * a receiver can select on properties without reading the body. Both use non-persistent delivery.
 */
package ch.dunes.messaging;

import java.io.Serializable;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.jboss.logging.Logger;

public class SDKMessageHelper implements MessagingConstants {
	
	/**
	 * No payload class name is stored as a property, so a receiver learns the type only by
	 * deserializing the body. A failure in setObject is logged and rethrown as a JMSException that
	 * carries only the original message text.
	 */
	static public Message createSDKElementChangedMessage(String sessionId, Session session, String ownerId, String ownerType
			, String changeType, Serializable value) throws JMSException {
		ObjectMessage msg = session.createObjectMessage();
		msg.setIntProperty("type", V_TYPE_SDK_OBJECT_CHANGED);
		msg.setStringProperty("sdkSessionId", sessionId);
		msg.setStringProperty("ownerId", ownerId);
		msg.setStringProperty("ownerType", ownerType);
		msg.setStringProperty("changeType", changeType);

		if ((value instanceof Serializable) || value == null) {
			try {
				msg.setObject(value);
			} catch (Exception e) {
				Logger.getLogger(PolicyMessageHelper.class).error("Cannot set object : " + value +
						" [" + value.getClass().getName() + "]", e);
				throw new JMSException(e.getMessage());
			}
		} else {
			Logger.getLogger(PolicyMessageHelper.class).error("Cannot serialize object : " + value +
					" [" + value.getClass().getName() + "]");
			throw new JMSException(value.getClass().getName() + " is not serializable");
		}
		msg.setJMSPriority(Message.DEFAULT_PRIORITY);
		msg.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);		
		
		return msg;
	}

	/**
	 * Owner id and type are left unset when null, while session id, module name and severity are
	 * always set. A null message leaves the text body unset.
	 */
	static public Message createSDKMessage(String sessionId, Session session, String sdkModuleName, String ownerId, String ownerType
			, int severity, String message) throws JMSException {
		TextMessage msg = session.createTextMessage();
		msg.setIntProperty("type", V_TYPE_SDK_MESSAGE);
		if (ownerId != null) msg.setStringProperty("ownerId", ownerId);
		if (ownerType != null) msg.setStringProperty("ownerType", ownerType);
		msg.setStringProperty("sdkSessionId", sessionId);
		msg.setStringProperty("sdkModuleName", sdkModuleName);
		msg.setIntProperty("logSeverity", severity);
		if (message != null) msg.setText(message);
		msg.setJMSPriority(LOW_PRIORITY);
		msg.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);		
		return msg;
	}

}
