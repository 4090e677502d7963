package ch.dunes.jms;

import javax.jms.ExceptionListener;
import javax.jms.MessageListener;

/**
 * Receives the messages of a topic subscription, and the connection failures that tore it down
 * (so that it may subscribe again).
 */
public interface SubscriberListener extends MessageListener, ExceptionListener {
}
