/*
 * Blocks a caller until a matching trigger message arrives on the policy event bus topic, a time
 * limit passes, or the wait is canceled. waitCustomEvent subscribes and then polls the volatile
 * state. Meanwhile onMessage, called on the JMS delivery thread, sets that state to received or
 * canceled, and checkTimeout and cancel can also move it out of waiting. Each instance serves a
 * single wait.
 */
package ch.dunes.scripting.server.script;

import ch.dunes.jms.LocalSubscriber;
import ch.dunes.scripting.event.PolicyEventTrigger;
import ch.dunes.scripting.handler.util.SDKTriggerPropertiesHelper;
import ch.dunes.util.ThreadHelper;

import java.util.Calendar;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

import org.jboss.logging.Logger;

public class TriggerEventWaiting implements MessageListener{

	private final static String TOPIC_NAME = null;

	/**
	 * Only the waiting state keeps the poll loop going; received is final, because timeout and
	 * cancel never overwrite it.
	 */
	public final int STATE_VIRGINE = 0;
	public final int STATE_WAITING = 1;	
	public final int STATE_RECEIVED = 2;
	public final int STATE_TIMEOUT = -1;
	public final int STATE_CANCELED = -2;
	
	private PolicyEventTrigger m_event;		
	private String m_id;
	private String m_triggerName;
	private long m_timeout;
	private volatile int m_state = STATE_VIRGINE; 
	protected Logger log = Logger.getLogger(getClass());	
	private LocalSubscriber m_eventBusSubscriber = new LocalSubscriber("PolicyEventBusTopic",this);
	private long m_start;
	private JMSException m_error;
	private Calendar m_endDate;
	
	public TriggerEventWaiting(String id,String triggerName,long timeoutMili){
		m_triggerName = triggerName;
		m_id = id;
		m_timeout = timeoutMili;
		if ( m_triggerName == null ) throw new IllegalArgumentException("eventName == null");
		if ( m_id == null ) throw new IllegalArgumentException("id == null");
		if ( timeoutMili < 0 ) throw new IllegalArgumentException("timeoutMili < 0");
	}
	
	/**
	 * In this deadline form m_timeout stays 0, so only the calendar end date applies.
	 */
	public TriggerEventWaiting(String id,String triggerName,Calendar calendar){
		m_triggerName = triggerName;
		m_id = id;
		m_endDate = calendar; 
		if ( m_triggerName == null ) throw new IllegalArgumentException("eventName == null");
		if ( m_id == null ) throw new IllegalArgumentException("id == null");
		if ( m_endDate== null ) throw new IllegalArgumentException("calendar == null");
	}

	
	public PolicyEventTrigger waitCustomEvent() 
			throws JMSException,InterruptedException{

		boolean isInterrupted = false;

		// A second call fails here, even after an earlier wait has finished.
		if ( m_state != STATE_VIRGINE ) throw new IllegalStateException("Already used");
		m_state = STATE_WAITING;

		connectJms();

		m_start = System.currentTimeMillis();
		boolean result = false;

		// Poll until the trigger is received, times out or is canceled
		while (m_state == STATE_WAITING){	
			try{
				ThreadHelper.randomSleep(150);			
				checkTimeout();
			}catch (InterruptedException e){
				isInterrupted = true;
				cancel();
			}
		}

		disconnectJms();			

		if (isInterrupted)
			throw new InterruptedException("Interrupted");

		result = (m_state == STATE_RECEIVED);

		if ( m_error!=null ) {
			throw m_error;
		}

		// The result is null unless a matching message was received, so timeout and cancel return
		// null rather than throwing.
		return m_event;
	}

	private void connectJms(){
		m_eventBusSubscriber.connect();
	}

	private void disconnectJms(){
		m_eventBusSubscriber.disconnect();
	}
	
	private void checkTimeout(){
		
		boolean cont = true;
		long now = System.currentTimeMillis();
		// Example: with a timeout of 5000 and 5001 ms elapsed, the state becomes timeout. For the
		// millisecond constructor m_endDate is null and Calendar.after(null) is false, so only
		// elapsed time counts; a timeout of 0 means no time limit.
		if ( m_timeout > 0 && now - m_start > m_timeout ){
			cont = false;
		}else {

			Calendar cal = Calendar.getInstance();
			if ( cal.after(m_endDate) ){
				cont = false;
			}
		}
		
		if ( !cont ){
			if ( m_state != STATE_RECEIVED ){
				m_state = STATE_TIMEOUT;
			}
		}
	}

	public void cancel(){
		if ( m_state != STATE_RECEIVED ) {
			m_state = STATE_CANCELED;
		}
	}

	
	protected void received( Properties prop ){				
		m_event = new PolicyEventTrigger(m_triggerName,prop);
		m_state = STATE_RECEIVED;
	}


	public void onMessage(Message mess){

		try{
			int type = mess.getIntProperty("type");
			// Only type 3 messages whose ownerId and triggerName both equal this waiter's values
			// are accepted; all others are ignored.
			if ( type == 3){ 

				String id = mess.getStringProperty("ownerId");
				String triggerName = mess.getStringProperty("triggerName");

				// Catched !
				if ( triggerName != null  && id != null
						&& id.equals(m_id) && triggerName.equals(m_triggerName)){

					received(SDKTriggerPropertiesHelper.extractProperties(mess));
				}
			}
		}catch ( JMSException e ){
			// The error is stored so the waiting thread rethrows it after its loop ends.
			m_error = e;
			log.error("JMS Error" , e);
			m_state = STATE_CANCELED;
		}
	}
}
