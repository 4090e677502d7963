package ch.dunes.vso.sdk.jms;

import ch.dunes.jms.LocalPublisher;
import ch.dunes.messaging.EventMessageHelper;

import java.util.Properties;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;

import org.jboss.logging.Logger;

/**
 * Class with helper methods for doing stuff with Triggers in the JMS and Monitoring layers.
 * 
 */
public class JMSMessageHelper {
	private static Logger s_log = Logger.getLogger(JMSMessageHelper.class);

	/**
	 * Generates a corresponding TriggerEvent on the message queue
	 * 
	 * @param jmsPublisher
	 *            Object receiving messages
	 * @param type
	 *            Source type for the message
	 * @param id
	 *            Source id for the message
	 * @param triggerName
	 *            Trigger name for the message
	 * @param properties
	 *            Properties for the message
	 */
	public static void generateTriggerEventMessage(LocalPublisher jmsPublisher, String type, String id, String triggerName, Properties properties) {
		// A null publisher means nothing is sent and nothing is reported. This holds for every
		// method in this class.
		if (jmsPublisher != null) {
			try {
				Message mess = EventMessageHelper.createTriggerEventMessage(jmsPublisher.getSession(), type, id, triggerName, properties);
				// All messages are non-persistent, so they can be lost if the broker restarts.
				// Time to live is 10 * 60 * 1000 = 600000 ms, which is 10 minutes. Priority 9 is
				// the top of the JMS 0–9 range, so triggers go ahead of gauges, errors and watcher
				// messages at 5 and text at 1.
				jmsPublisher.publish(mess, DeliveryMode.NON_PERSISTENT, 9, 10 * 60 * 1000);
			} catch (JMSException e) {
				// A JMSException is logged and not rethrown, so callers never learn that a publish
				// failed.
				s_log.error("Cannot write JMS message : " + e);
			}
		}
	}

	/**
	 * Generates a corresponding GaugeEvent on the message queue
	 * 
	 * @param jmsPublisher
	 *            Object receiving messages
	 * @param type
	 *            Source type for the message
	 * @param id
	 *            Source id for the message
	 * @param gaugeName
	 *            Gauge type for the message
	 * @param device
	 *            Devices name creating triggers and referencing this gauge
	 * @param value
	 *            Value for the gauge
	 */
	public static void generateGaugeEventMessage(LocalPublisher jmsPublisher, String type, String id, String gaugeName, String device, Double value) {
		if (jmsPublisher != null) {
			try {
				Message mess = EventMessageHelper.createGaugeEventMessage(jmsPublisher.getSession(), type, id, gaugeName, device, value);
				// Priority 5 sits in the upper half of the JMS range.
				jmsPublisher.publish(mess, DeliveryMode.NON_PERSISTENT, 5, 10 * 60 * 1000);
			} catch (JMSException e) {
				s_log.error("Cannot write JMS message : " + e);
			}
		}
	}

	/**
	 * Generates a corresponding module error log on the message queue
	 * 
	 * @param jmsPublisher
	 *            Object receiving messages
	 * @param moduleName
	 *            Source module for the message
	 * @param text
	 *            Text for the message
	 * @param code
	 *            Error code for the message
	 */
	public static void generateModuleErrorMessage(LocalPublisher jmsPublisher, String moduleName, String text, int code) {
		if (jmsPublisher != null) {
			try {
				Message mess = EventMessageHelper.createModuleErrorMessage(jmsPublisher.getSession(), moduleName, text, code);
				jmsPublisher.publish(mess, DeliveryMode.NON_PERSISTENT, 5, 10 * 60 * 1000);
			} catch (JMSException e) {
				s_log.error("Cannot write JMS message : " + e);
			}
		}
	}

	/**
	 * Generates a corresponding simple text message on the message queue
	 * 
	 * @param jmsPublisher
	 *            Object receiving messages
	 * @param moduleName
	 *            Source module for the message (can be mostly anything)
	 * @param text
	 *            Text for the message
	 */
	public static void generateTextMessage(LocalPublisher jmsPublisher, String moduleName, String text) {
		// The try encloses the null check here, but the behaviour matches the other methods.
		try {
			if (jmsPublisher != null) {
				Message mess = EventMessageHelper.createModuleTextMessage(jmsPublisher.getSession(), moduleName, text);
				// Priority 1 is the lowest used in this class.
				jmsPublisher.publish(mess, DeliveryMode.NON_PERSISTENT, 1, 10 * 60 * 1000);
			}
		} catch (JMSException e) {
			s_log.error("Cannot write JMS message : " + e);
		}
	}

	/**
	 * Generates a corresponding watcher condition reached message on the message queue
	 * 
	 * @param jmsPublisher
	 *            Object receiving messages
	 * @param moduleName
	 *            Source module for the message
	 * @param watcherId
	 *            Id of the watcher whose condition was reached
	 * @param properties
	 *            Properties for the message
	 */
	public static void generateWatcherConditionReachedMessage(LocalPublisher jmsPublisher, String moduleName, String watcherId, Properties properties) {
		if (jmsPublisher != null) {
			try {
				Message mess = EventMessageHelper.createWatcherConditionReachedMessage(jmsPublisher.getSession(), moduleName, watcherId, properties);
				jmsPublisher.publish(mess, DeliveryMode.NON_PERSISTENT, 5, 10 * 60 * 1000);
			} catch (JMSException e) {
				s_log.error("Cannot write JMS message : " + e);
			}
		}
	}

}
