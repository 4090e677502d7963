/*
 * Sends messages to one JMS queue through a connection, session and sender looked up and built
 * from the server's JNDI names. The constructor can connect immediately; otherwise connect or
 * getSession does it. disconnect waits for send calls still in progress, then closes the session
 * and connection and clears the fields so a later connect can reopen them. Connection errors are
 * logged and not rethrown.
 */
package ch.dunes.jms;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.jboss.logging.Logger;

public class LocalSender {

    private static transient long threadCounter=0;

    private String m_queueName;

    protected Logger log = Logger.getLogger(this.getClass().getName());

    //JMS
    private transient QueueSession m_queueSession;
    private transient QueueConnection m_queueConnection;
    private transient QueueSender m_queueSender;
    
    /**
     * Number of send calls in progress; send changes it under the lock on this and teardown polls
     * it.
     */
    private volatile int messageCount;
    
    private MessageStatistics statistics = new MessageStatistics();
    
    public LocalSender(String queueName, boolean autoconnect) {
        m_queueName = queueName;
        // Without autoconnect, m_queueSender stays null until connect or getSession succeeds.
        if(autoconnect) this.connect();
    }

    public void connect() {
    	try {
			createSenderOnQueue();
		} catch (JMSException e) {
			log.error("Cannot connect to queue named : " + m_queueName + " reason : " + e);
		}
    }
    
    
	public void disconnect() {
		try {
			destorySenderOnQueue();
		} catch (JMSException e) {
			log.debug("Cannot disconnect to queue named : " + m_queueName);
		}
	}


	private void createSenderOnQueue() throws JMSException {
		log.debug("Create Sender on : " + m_queueName);
		try {
			InitialContext jndiContext = new InitialContext();
			QueueConnectionFactory queueConnectionFactory =
			(QueueConnectionFactory) jndiContext.lookup("java:/ConnectionFactory");
			// The queue name gets the "queue/" prefix, so a name "orders" is looked up as
			// "queue/orders".
			Queue queue = (Queue) jndiContext.lookup("queue/" + m_queueName);

			m_queueConnection = queueConnectionFactory.createQueueConnection();
			m_queueSession = m_queueConnection.createQueueSession(false, QueueSession.AUTO_ACKNOWLEDGE);
			m_queueSender = m_queueSession.createSender(queue);
			m_queueConnection.start();
			log.debug("Message Dispatcher hooked on : " + m_queueName);
		} catch (JMSException e) {
			// Closes what was already opened, then rethrows so connect logs the failure.
			destorySenderOnQueue();
			throw e;
		} catch (NamingException e) {
			// Both lookups precede connection creation, so a naming failure leaves nothing open.
			log.error(
			"Cannot create publisher, Queue not found : queue/" + m_queueName + " JBoss config error !",
				e);
		}
	}

    private void waitForPendingMessages() {
        // Polls every 100 ms with no time limit; an interrupt sets the count to zero under the
        // lock and ends the wait.
        while (messageCount > 0) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                synchronized (this) {
                    messageCount = 0;
                }
            }
        }
    }

    private void destorySenderOnQueue() throws JMSException {
        log.debug("Stop sender on " + m_queueName);
        waitForPendingMessages();
        log.debug("Sender stopped : " + m_queueName);
        if (m_queueConnection != null) {
            try {
            	// Close errors are ignored so the fields are always cleared when a connection
            	// existed.
            	if (m_queueSession != null) m_queueSession.close();
            } catch (JMSException e1) {
                //failure but do nothing
            }
            try {
                m_queueConnection.close();
            } catch (JMSException e) {
                //failure but do nothing
            }
            m_queueSession = null;
            m_queueSender = null;
            m_queueConnection = null;
        }
    }
    

    public QueueSession getSession() {
        // Returns null if the lazy connect fails.
        if (m_queueSession == null) {
            connect();
        }
        return m_queueSession;
    }

    public void send(Message mess, int deliveryMode, int priority, long ttl) throws JMSException
	{
		synchronized (this) {
			messageCount++;
		}
		try {
			// With no successful connect, m_queueSender is null and a NullPointerException leaves
			// this method; the count is still decremented.
			m_queueSender.send(mess, deliveryMode, priority, ttl);
		} catch (JMSException e) {
			// Every JMSException from the sender is caught and logged here, so callers never
			// receive one from send despite the throws clause.
			log.error("JMS Error : " + e);
		} finally {
			synchronized (this) {
				messageCount--;
			}
		}
	}

	/**
	 * Returns the queueName.
	 * @return String
	 */
	public String getQueueName() {
		return m_queueName;
	}

}
