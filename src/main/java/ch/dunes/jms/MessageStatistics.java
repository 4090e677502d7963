package ch.dunes.jms;

/**
 * Statistics holder of a JMS sender or publisher. The senders create one but record nothing in
 * it yet, so it has no members.
 */
public class MessageStatistics {
}
