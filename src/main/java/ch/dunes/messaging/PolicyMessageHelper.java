package ch.dunes.messaging;

import java.io.Serializable;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.jboss.logging.Logger;

/**
 * Policy Message Helper
 */
public class PolicyMessageHelper implements MessagingConstants {
	
	/**
	 * Create ObjectChanged Message
	 * 
	 * @param session JMS Session
	 * @param ownerId Owner ID
	 * @param changeType Change Type
	 * @param changeTarget Change Target
	 * @param value Objcet to place in the capsule
	 * @param origin Originator session ID
	 * @return Message
	 * @throws JMSException
	 */
	static public Message createObjectChangedMessage(Session session, String ownerId
			, String changeType, String changeTarget, Serializable value, String origin) throws JMSException {
		// Header properties can be read by JMS message selectors, while the object body cannot. So
		// owner, change type, target and originator travel as properties next to the value.
		ObjectMessage msg = session.createObjectMessage();
		msg.setIntProperty("type", V_TYPE_OBJECT_CHANGED);
		msg.setStringProperty("ownerId", ownerId);
		msg.setStringProperty("changeType", changeType);
		// objectType is only set for a non-null value, so a null change carries no objectType
		// property and an empty object body.
		if (value != null && value.getClass() != null) {
			msg.setStringProperty("objectType", value.getClass().getSimpleName());
		}
		msg.setStringProperty("changeTarget", changeTarget);
		msg.setStringProperty("originatorSessionId", origin);

		if ((value instanceof Serializable) || value == null) {
			try {
				// Any failure in setObject is logged with the value's class and rethrown as a
				// JMSException that carries only the original message text.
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
		// Priority 4 is the JMS default on the 0 to 9 scale. Delivery mode 1 is
		// DeliveryMode.NON_PERSISTENT, so the message is not kept across a provider restart.
		msg.setJMSPriority(Message.DEFAULT_PRIORITY);
		msg.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);		
		
		return msg;
	}

	/**
	 * Create Error Message
	 * 
	 * @param session JMS Session
	 * @param ownerId Owner ID
	 * @param errCode Error Code
	 * @param errClass Error Class
	 * @param message Message
	 * @return Message
	 * @throws JMSException
	 */
	static public Message createErrorMessage(Session session, String ownerId
			, int errCode, String errClass, String message) throws JMSException {
		TextMessage msg = session.createTextMessage();
		// Each factory in this class and in SDKMessageHelper stamps its own int "type", and no two
		// share one. Here it is 30.
		msg.setIntProperty("type", V_TYPE_VMA_ERROR);
		msg.setStringProperty("ownerId", ownerId);
		msg.setStringProperty("errKind", errClass);
		msg.setIntProperty("errCode", errCode);
		// Without a message the text body stays unset rather than empty.
		if (message != null) msg.setText(message);
		// Priority 9 is the top of the 0 to 9 range, above the 4 used for change and wakeup
		// messages.
		msg.setJMSPriority(HIGH_PRIORITY);
		msg.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);		
		
		return msg;
	}	

	/**
	 * Create Execute Workflow Message
	 * 
	 * @param session JMS Session
	 * @param value Objcet to place in the capsule
	 * @return Message
	 * @throws JMSException
	 */
	static public Message createExecuteWorkflowMessage(Session session, Serializable value) throws JMSException {
		ObjectMessage msg = session.createObjectMessage();
		msg.setIntProperty("type", V_TYPE_EXECUTE_WORKFLOW);
		if ((value instanceof Serializable) || value == null) {
			try {
				// A null value gives an empty object body. Failures are logged and rethrown as
				// JMSException, as for change messages.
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
		// Same priority 9 as error messages.
		msg.setJMSPriority(HIGH_PRIORITY);
		msg.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);		
		
		return msg;
	}

	/**
	 * Create WfInputAnswered Message
	 * 
	 * @param session JMS Session
	 * @param wfInputId Workflow Input ID
	 * @param wfTokenId Workflow Token ID
	 * @return Message
	 * @throws JMSException
	 */
	static public Message createWorkflowInputAnsweredMessage(Session session
			, String wfInputId, String wfTokenId) throws JMSException {
		TextMessage msg = session.createTextMessage();
		msg.setIntProperty("type", V_TYPE_WORKFLOW_INPUT_ANSWERED);
		// The token ID goes into ownerId, the property other messages use for their owner.
		msg.setStringProperty("ownerId", wfTokenId);
		msg.setStringProperty("wfInputId", wfInputId);
		msg.setJMSPriority(Message.DEFAULT_PRIORITY);
		msg.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);		
		
		return msg;
	}

	/**
	 * Create Admin Message
	 * 
	 * @param session JMS Session
	 * @param adminMessageMode Admin Message Mode
	 * @param message Message
	 * @param originatorSessionId Originator session ID
	 * @return Message
	 * @throws JMSException
	 */
	static public Message createAdminMessage(Session session
			, int adminMessageMode, String message, String originatorSessionId) throws JMSException {
		TextMessage msg = session.createTextMessage();
		msg.setIntProperty("type", V_TYPE_ADMIN);
		msg.setIntProperty("adminMessageMode", adminMessageMode);
		msg.setStringProperty("originatorSessionId", originatorSessionId);
		// Priority 8 puts admin messages below errors and workflow execution (9) and above change
		// and wakeup messages (4).
		msg.setJMSPriority(8);
		msg.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);		
		if (message != null) msg.setText(message);
		return msg;
	}	

	/**
	 * Create WakeupSignal Timer Message
	 * 
	 * @param session JMS Session
	 * @param ownerId Owner Id
	 * @return Message
	 * @throws JMSException
	 */
	static public Message createWorkflowWakeupTimerSignalMessage(Session session, String ownerId)
		throws JMSException {
		
		// The capsule already sets type 122, ownerId, priority and delivery mode. Timer, watcher
		// and user-interaction signals differ only in signalType 310, 311 or 312.
		Message msg = createWorkflowWakeupSignalCapsule(session, ownerId);
		msg.setIntProperty("signalType", V_TYPE_SIGNAL_TIMER);		
		return msg;
	}

	/**
	 * Create WakeupSignal Timer In The Past Message
	 * 
	 * @param session JMS Session
	 * @param ownerId Owner Id
	 * @return Message
	 * @throws JMSException
	 */
	static public Message createWorkflowWakeupTimerSignalInThePastMessage(Session session, String ownerId)
		throws JMSException {
		
		// Same signalType 310 as the timer message, but on the in-the-past capsule, whose type is
		// 123 instead of 122.
		Message msg = createWorkflowWakeupSignalInThePastCapsule(session, ownerId);
		msg.setIntProperty("signalType", V_TYPE_SIGNAL_TIMER);		
		return msg;
	}

	/**
	 * Create WakeupSignal Watcher Message
	 * 
	 * @param session JMS Session
	 * @param ownerId Owner Id
	 * @return Message
	 * @throws JMSException
	 */
	static public Message createWorkflowWakeupWatcherSignalMessage(Session session, String ownerId)
	throws JMSException {
		
		Message msg = createWorkflowWakeupSignalCapsule(session, ownerId);
		msg.setIntProperty("signalType", V_TYPE_SIGNAL_WATCHER);		
		return msg;
	}
	
	/**
	 * Create WakeupSignal Watcher In The Past Message
	 * 
	 * @param session JMS Session
	 * @param ownerId Owner Id
	 * @return Message
	 * @throws JMSException
	 */
	static public Message createWorkflowWakeupWatcherSignalInThePastMessage(Session session, String ownerId)
	throws JMSException {
		
		Message msg = createWorkflowWakeupSignalInThePastCapsule(session, ownerId);
		msg.setIntProperty("signalType", V_TYPE_SIGNAL_WATCHER);		
		return msg;
	}

	/**
	 * Create WakeupSignal User Interaction Message
	 * 
	 * @param session JMS Session
	 * @param ownerId Owner Id
	 * @return Message
	 * @throws JMSException
	 */
	static public Message createWorkflowWakeupUserInteractionSignalMessage(Session session, String ownerId)
	throws JMSException {
		
		Message msg = createWorkflowWakeupSignalCapsule(session, ownerId);
		msg.setIntProperty("signalType", V_TYPE_SIGNAL_USERINTERACTION);		
		return msg;
	}

	/**
	 * Create WakeupSignal User Interaction In The Past Message
	 * 
	 * @param session JMS Session
	 * @param ownerId Owner Id
	 * @return Message
	 * @throws JMSException
	 */
	static public Message createWorkflowWakeupUserInteractionSignalInThePastMessage(Session session, String ownerId)
	throws JMSException {
		
		Message msg = createWorkflowWakeupSignalInThePastCapsule(session, ownerId);
		msg.setIntProperty("signalType", V_TYPE_SIGNAL_USERINTERACTION);		
		return msg;
	}

	/**
	 * Create Workflow WakeupSignal
	 * 
	 * @param session JMS Session
	 * @param ownerId OwnerId
	 * @return Message
	 * @throws JMSException
	 */
	static private Message createWorkflowWakeupSignalCapsule(Session session, String ownerId)
			throws JMSException {
		// Shared base for the three wakeup signals. Properties stay writable until send, so
		// callers add signalType afterwards.
		TextMessage msg = session.createTextMessage();
		msg.setIntProperty("type", V_TYPE_WORKFLOW_WAKEUP_SIGNAL);
		msg.setStringProperty("ownerId", ownerId);
		msg.setJMSPriority(Message.DEFAULT_PRIORITY);
		msg.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);		
		
		return msg;
	}

	/**
	 * Create Workflow WakeupSignal In The Past
	 * 
	 * @param session JMS Session
	 * @param ownerId OwnerId
	 * @return Message
	 * @throws JMSException
	 */
	static private Message createWorkflowWakeupSignalInThePastCapsule(Session session, String ownerId)
			throws JMSException {
		// Identical to the wakeup capsule except for type 123, which marks the in-the-past
		// variant.
		TextMessage msg = session.createTextMessage();
		msg.setIntProperty("type", V_TYPE_WORKFLOW_WAKEUP_SIGNAL_IN_THE_PAST);
		msg.setStringProperty("ownerId", ownerId);
		msg.setJMSPriority(Message.DEFAULT_PRIORITY);
		msg.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);		
		
		return msg;
	}

}
