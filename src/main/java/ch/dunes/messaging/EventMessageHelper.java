package ch.dunes.messaging;

import java.util.Enumeration;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TextMessage;

/**
 * Builds the messages of the event bus (PolicyEventBusTopic) and the SDK notifications: plug-in
 * triggers and gauges, module errors and texts, and reached watcher conditions. Owner and event
 * data travel as properties so that the subscribers can select them; the properties of a
 * trigger or watcher go as string properties prefixed with "SDK_".
 */
public class EventMessageHelper implements MessagingConstants {

	private static final String SDK_PROPERTY_PREFIX = "SDK_";

	/**
	 * Trigger event (type 3) of the owner id of the given owner type.
	 */
	static public Message createTriggerEventMessage(Session session, String type, String id, String triggerName,
			Properties properties) throws JMSException {
		Message msg = session.createMessage();
		msg.setIntProperty(K_TYPE_INT, V_TYPE_TRIGGER);
		msg.setStringProperty(K_OWNER_TYPE, type);
		msg.setStringProperty(K_OWNER_ID, id);
		msg.setStringProperty(K_TRIGGER_NAME, triggerName);
		setSDKProperties(msg, properties);
		return msg;
	}

	/**
	 * Gauge event (type 5): the value a device of the owner gave for a gauge, now.
	 */
	static public Message createGaugeEventMessage(Session session, String type, String id, String gaugeName,
			String device, Double value) throws JMSException {
		Message msg = session.createMessage();
		msg.setIntProperty(K_TYPE_INT, V_TYPE_GAUGE);
		msg.setStringProperty(K_OWNER_TYPE, type);
		msg.setStringProperty(K_OWNER_ID, id);
		msg.setStringProperty(K_GAUGE_NAME, gaugeName);
		msg.setStringProperty(K_GAUGE_DEVICE, device);
		msg.setLongProperty(K_GAUGE_TIME, System.currentTimeMillis());
		if (value != null) {
			msg.setDoubleProperty(K_GAUGE_VALUE, value.doubleValue());
		}
		return msg;
	}

	/**
	 * Error of an SDK module (type 220), its text as body.
	 */
	static public Message createModuleErrorMessage(Session session, String moduleName, String text, int code)
			throws JMSException {
		TextMessage msg = session.createTextMessage();
		msg.setIntProperty(K_TYPE_INT, V_TYPE_SDK_ERROR);
		msg.setStringProperty(K_SDK_MODULE_NAME, moduleName);
		msg.setIntProperty(K_ERROR_CODE_INT, code);
		msg.setLongProperty(K_LOG_TIME_LONG, System.currentTimeMillis());
		if (text != null) msg.setText(text);
		return msg;
	}

	/**
	 * Log line of an SDK module (type 210, severity info), its text as body.
	 */
	static public Message createModuleTextMessage(Session session, String moduleName, String text)
			throws JMSException {
		TextMessage msg = session.createTextMessage();
		msg.setIntProperty(K_TYPE_INT, V_TYPE_SDK_MESSAGE);
		msg.setStringProperty(K_SDK_MODULE_NAME, moduleName);
		msg.setIntProperty(K_LOG_SEVERITY_INT, 0);
		msg.setLongProperty(K_LOG_TIME_LONG, System.currentTimeMillis());
		if (text != null) msg.setText(text);
		return msg;
	}

	/**
	 * The condition of a plug-in watcher was reached (type 221); the watcher's properties are the
	 * body.
	 */
	static public Message createWatcherConditionReachedMessage(Session session, String moduleName, String watcherId,
			Properties properties) throws JMSException {
		ObjectMessage msg = session.createObjectMessage();
		msg.setIntProperty(K_TYPE_INT, V_TYPE_SDK_WATCHER_CONDITION_REACHED);
		msg.setStringProperty(K_SDK_MODULE_NAME, moduleName);
		msg.setStringProperty(K_SDK_WATCHER_ID, watcherId);
		setSDKProperties(msg, properties);
		if (properties != null) msg.setObject(properties);
		return msg;
	}

	private static void setSDKProperties(Message msg, Properties properties) throws JMSException {
		if (properties != null) {
			for (Enumeration<?> names = properties.propertyNames(); names.hasMoreElements();) {
				String name = (String) names.nextElement();
				String value = properties.getProperty(name);
				if (value != null) {
					msg.setStringProperty(SDK_PROPERTY_PREFIX + name, value);
				}
			}
		}
	}
}
