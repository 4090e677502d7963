package ch.dunes.model.client;

import javax.jms.Message;

/**
 * Receives what a VSOQueueReceiver gets from its queue: the messages, the loss of the connection
 * and errors.
 */
public interface VSOQueueReceiverDelegate {

	public void notifyJMSMessageReceived(VSOQueueReceiver receiver, Message message);

	public void notifyJMSDisconnected(VSOQueueReceiver receiver, Exception exception);

	public void notifyJMSErrorOccured(VSOQueueReceiver receiver, Exception exception);
}
