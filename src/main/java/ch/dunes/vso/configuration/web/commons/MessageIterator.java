/*
 * Iterates a MessageList by popping from it, so walking the messages empties the list and each
 * message can be read only once.
 */
package ch.dunes.vso.configuration.web.commons;

import java.util.Iterator;

public class MessageIterator implements Iterator<Message> {

	private MessageList messageList = null;

	public MessageIterator(MessageList messageList) {
		this.messageList = messageList;
	}

	public boolean hasNext() {
		// The list's current size is the only state, so this turns false once every message has
		// been popped.
		return (this.messageList.size() > 0);
	}

	public Message next() {
		return this.messageList.pop();
	}

	public void remove() {
		this.messageList.pop();
	}
}
