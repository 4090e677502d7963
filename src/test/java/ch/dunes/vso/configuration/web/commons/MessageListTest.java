/*
 * Checks that MessageList hands messages back in reverse order of adding, and that reading them
 * through popIterator removes them from the list.
 */
package ch.dunes.vso.configuration.web.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Iterator;

import org.junit.jupiter.api.Test;

/**
 * The messages of the configuration pages are shown newest first, and each only once.
 */
class MessageListTest {

	@Test
	void messagesComeOutNewestFirstAndAreGoneOnceRead() {
		MessageList messages = new MessageList();
		messages.add(Message.NOTICE, "saved");
		messages.add(Message.ERROR, "failed");

		// The error added last must come out first; once both are read the list is empty and pop
		// returns null.
		Iterator<Message> it = messages.popIterator();
		Message first = it.next();
		assertEquals(Message.ERROR, first.getType());
		assertEquals("failed", first.getMessage());
		assertTrue(it.hasNext());
		assertEquals("saved", it.next().getMessage());
		assertFalse(it.hasNext());
		assertTrue(messages.isEmpty());
		assertNull(messages.pop());
	}
}
