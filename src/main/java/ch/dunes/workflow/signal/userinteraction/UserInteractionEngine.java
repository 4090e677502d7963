/*
 * Tracks pending user interactions by workflow token id and turns answers and timeouts into calls
 * on the signal scheduler. start opens a JMS consumer on the "WorkflowsQueue" queue, filtered to
 * messages with type 121, and runs a background thread that waits up to 10 seconds per receive.
 * After each wait, whether or not a message arrived, the thread reports every interaction whose
 * timeout date has passed and removes it. Removing an interaction also looks up the workflow
 * engine through JNDI and deletes the matching workflow input. The listener thread and callers of
 * add and remove share the map by synchronizing on it.
 */
package ch.dunes.workflow.signal.userinteraction;

import ch.dunes.model.util.PolicyConstants;
import ch.dunes.util.ITerminate;
import ch.dunes.workflow.engine.mbean.IWorkflowEngine;
import ch.dunes.workflow.signal.mbean.IWorkflowSignalScheduler;

import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.jboss.logging.Logger;

public class UserInteractionEngine implements IUserInteractionService {

	private final Logger                     log = Logger.getLogger(getClass().getName());
	private final IWorkflowSignalScheduler   signalScheduler;
	private final ConnectionFactory          connectionFactory;
	private final Map<String, UserInteraction> userInteractionsMap;

	/**
	 * Null before start and after stop; stop does nothing while it is null.
	 */
	private WatcherListener listener;

	public UserInteractionEngine(IWorkflowSignalScheduler signalScheduler, ConnectionFactory connectionFactory) {
		this.userInteractionsMap = new Hashtable<>();
		this.signalScheduler = signalScheduler;
		this.connectionFactory = connectionFactory;
	}

	// -----------------------------------------------------------------------
	// Public methods
	// -----------------------------------------------------------------------

	@Override
	public void start() throws Exception {
		// The listener connects before its thread starts, so a JNDI or JMS failure propagates out
		// of start and no thread is created.
		this.listener = new WatcherListener();
		this.listener.start();
	}

	@Override
	public void stop() {
		if (this.listener != null) {
			try {
				// Clears the run flag and closes the JMS connection; the loop exits once its
				// current receive returns.
				this.listener.terminate();
			} catch (Exception ex) {
				this.log.warn("Error while stopping user interaction listener",
						ex);
			}
			this.listener = null;
		}
	}

	@Override
	public void addUserInteraction(UserInteraction userInteraction) {
		synchronized(userInteractionsMap) {
			// Replaces any earlier interaction for the same token.
			this.userInteractionsMap.put(userInteraction.getWorkflowTokenId(), userInteraction);
		}
	}

	@Override
	public boolean removeUserInteraction(String wfTokenId) {
		synchronized(userInteractionsMap) {
			if (this.userInteractionsMap.containsKey(wfTokenId)) {
				UserInteraction toRemove = this.userInteractionsMap.remove(wfTokenId);
				this.log.debug("Removing WorkflowInput '" + toRemove.getWorkflowInputId() + "'");
				InitialContext ctx = null;
				try {
					ctx = new InitialContext();
					// The map entry is already gone at this point, so a failed lookup or deletion
					// returns false without restoring it.
					IWorkflowEngine wfEngine = (IWorkflowEngine) ctx.lookup("java:/dunes/WorkflowEngine");
					wfEngine.deleteWorkflowInput(toRemove.getWorkflowInputId());
					return true;
				} catch (Exception ex) {
					this.log.warn("Unable to delete WorkflowInput '" + toRemove.getWorkflowInputId() + "' (Reason : " + ex.getMessage() + ")");
					this.log.debug("Unable to delete WorkflowInput '" + toRemove.getWorkflowInputId() + "'",
							ex);
					return false;
				} finally {
					// Closes the naming context on every path, including the early returns above.
					if (ctx != null) {
						try {
							ctx.close();
						} catch (NamingException ex) {
							this.log.debug("Unable to close naming context", ex);
						}
					}
				}
			} else {
				this.log.debug("Trying to remove a non-existing user interaction '" + wfTokenId + "'");
				return false;
			}
		}
	}

	// -----------------------------------------------------------------------
	// Private Classes
	// -----------------------------------------------------------------------

	/**
	 * The WatcherListener listens to the messages coming from the workflow engine user interactions answered<br />
	 * Each time it receives a message, it informs the WorkflowSignalScheduler that a user interaction has been answered
	 */
	private class WatcherListener implements Runnable, ITerminate {

		/**
		 * Upper bound in milliseconds on each receive, which also bounds timeout detection: a
		 * timeout date passing 1 s into a quiet 10 s wait is noticed about 9 s late.
		 */
		private static final int TIMEOUT   = 10000; // 10 seconds
		private boolean          isRunning = false;
		private Connection       jmsConnection;
		private MessageConsumer  jmsConsumer;

		// ----------------------------------------------------------------------
		// Public methods
		// ----------------------------------------------------------------------

		public void start() throws NamingException, JMSException {
			// Connects before setting the flag and starting the thread, so the loop never runs
			// without a consumer.
			this.connect();
			this.isRunning = true;
			Thread executionThread = new Thread(this,
					"UserInteractionListener");
			executionThread.setPriority(PolicyConstants.WORKFLOW_PRIORITY);
			executionThread.start();
		}

		@Override
		public void terminate() throws Exception {
			this.isRunning = false;
			this.disconnect();
		}

		@Override
		public void run() {
			try {
				while (this.isRunning) {
					// ----------------------------------------------------------------------
					// Listen to a user interaction answered message in the WorkflowsQueue
					// ----------------------------------------------------------------------

					Message message = jmsConsumer.receive(TIMEOUT);
					// The map lock is taken only after receive returns, so add and remove are
					// blocked during processing but not during the wait.
					synchronized(userInteractionsMap) {
						if (message != null) {
							try {
								// The ownerId property carries the token id; messages for tokens
								// not in the map are only logged.
								String wfTokenId = message.getStringProperty("ownerId");
								if (userInteractionsMap.containsKey(wfTokenId)) {
									signalScheduler.userInteractionAnswered(wfTokenId);
								} else {
									log.warn("Received a user interaction answered message for an unknown token '" + wfTokenId + "'");
								}
							} catch (Exception ex) {
								log.warn("Error while treating user interaction answered message",
										ex);
							}
						}

						// ----------------------------------------------------------------------
						// Verify and remove all user interaction that are timed out
						// ----------------------------------------------------------------------

						List<String> toRemove = new Vector<>();
						Collection<UserInteraction> userInteractions = userInteractionsMap.values();
						Date now = new Date();
						for (UserInteraction userInteraction : userInteractions) {
							Date timeoutDate = userInteraction.getTimeoutDate();
							if (timeoutDate != null && now.after(timeoutDate)) {
								try {
									signalScheduler.userInteractionHasTimeout(userInteraction.getWorkflowTokenId());
									// Queued only when the notification succeeds, so a failing
									// timeout call is retried on the next pass.
									toRemove.add(userInteraction.getWorkflowTokenId());
								} catch (Exception ex) {
									log.warn("Error while treating timed out user interaction '" + userInteraction.getWorkflowTokenId() + "'",
											ex);
								}
							}
						}
						// Removal happens after the scan because removing inside the loop over the
						// Hashtable's values view would break its fail-fast iterator; the nested
						// lock on the map is reentrant.
						for (String id : toRemove) {
							// Also deletes the interaction's workflow input through JNDI.
							removeUserInteraction(id);
						}
					}
				}
			} catch (Exception ex) {
				// Any exception escaping the loop, such as a receive failing after the connection
				// closes, ends the thread for good; nothing restarts it.
				log.warn("Error in user interaction listener run loop",
						ex);
			}
		}

		private void connect() throws NamingException, JMSException {
			this.jmsConnection = connectionFactory.createConnection();
			// Non-transacted with auto-acknowledge, so a message counts as consumed once received
			// even if handling it fails.
			Session jmsSession = jmsConnection.createSession(false,
															 Session.AUTO_ACKNOWLEDGE);
			Destination dest = jmsSession.createQueue("WorkflowsQueue");
			// Only type 121 messages are consumed here; other messages on the queue are left for
			// other consumers.
			String userInteractionAnsweredSelector = "type = 121";
			this.jmsConsumer = jmsSession.createConsumer(dest,
														 userInteractionAnsweredSelector);
			// Delivery starts only after the consumer exists.
			this.jmsConnection.start();
		}

		private void disconnect() throws JMSException {
			if (jmsConnection != null) {
				jmsConnection.stop();
				jmsConnection.close();
				// Reset to null so a second terminate skips the close.
				jmsConnection = null;
			}
		}
	}
}
