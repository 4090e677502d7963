package ch.dunes.model.client;

import javax.jms.Message;

/**
 * Receives what a VSOTopicSubscriber gets from its topic: the messages, the loss of the connection
 * and errors.
 */
public interface VSOTopicSubscriberDelegate {

	public void notifyJMSMessageReceived(VSOTopicSubscriber subscriber, Message message);

	public void notifyJMSDisconnected(VSOTopicSubscriber subscriber, Exception exception);

	public void notifyJMSErrorOccured(VSOTopicSubscriber subscriber, Exception exception);
}
