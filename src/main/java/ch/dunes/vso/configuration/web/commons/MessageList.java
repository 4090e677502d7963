/*
 * Keeps messages as a last-in, first-out stack on a Vector: add(Message) inserts at index 0 and
 * pop takes index 0, so the newest comes out first.
 */
package ch.dunes.vso.configuration.web.commons;

import java.util.Iterator;
import java.util.Vector;

public class MessageList extends Vector<Message> {

    private static final long serialVersionUID = -7693862565483328937L;

    public MessageList() {

    }

    public void add(String type, String message) {
        push(new Message(type, message));
    }

    public Message pop() {
        // Returns null instead of throwing when empty.
        if (size() == 0)
            return null;
        return remove(0);
    }

    public void push(Message message) {
        add(message);
    }

    @Override
    public boolean add(Message o) {
        add(0, o);
        return true;
    }

    public Iterator<Message> popIterator() {
        return new MessageIterator(this);
    }
}
