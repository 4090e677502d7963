package ch.dunes.model.workflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A stack of ids kept as one string, the ids separated by '/', the first pushed first: "id1/id2"
 * has id1 at the bottom and id2 on top. The string form is what the tokens store (for instance
 * the workflow execution stack), so a single id is a stack of one element.
 */
public class IdStack implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String SEPARATOR = "/";

	private final List<String> ids = new ArrayList<String>();

	/**
	 * Builds the stack from its string form; null or an empty string gives an empty stack. Empty
	 * ids are skipped.
	 */
	public IdStack(String stack) {
		if (stack != null) {
			StringTokenizer tokens = new StringTokenizer(stack, SEPARATOR);
			while (tokens.hasMoreTokens()) {
				String id = tokens.nextToken();
				if (id.length() > 0) {
					ids.add(id);
				}
			}
		}
	}

	/**
	 * Pushes an id on top of the stack. A null or empty id is ignored.
	 */
	public synchronized void pushId(String id) {
		if (id != null && id.length() > 0) {
			ids.add(id);
		}
	}

	/**
	 * Removes and returns the id on top of the stack, or null when the stack is empty.
	 */
	public synchronized String popId() {
		if (ids.isEmpty()) {
			return null;
		}
		return ids.remove(ids.size() - 1);
	}

	/**
	 * The id on top of the stack (the last pushed), or null when the stack is empty.
	 */
	public synchronized String getLastStackId() {
		return ids.isEmpty() ? null : ids.get(ids.size() - 1);
	}

	/**
	 * The id at the bottom of the stack (the first pushed), or null when the stack is empty.
	 */
	public synchronized String getFirstStackId() {
		return ids.isEmpty() ? null : ids.get(0);
	}

	public synchronized boolean hasMoreElement() {
		return !ids.isEmpty();
	}

	public synchronized int getElementCount() {
		return ids.size();
	}

	/**
	 * The ids from the bottom to the top of the stack.
	 */
	public synchronized List getStackAsIdList() {
		return new ArrayList<String>(ids);
	}

	/**
	 * The string form of the stack, "" when it is empty.
	 */
	public synchronized String getStack() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < ids.size(); i++) {
			if (i > 0) {
				sb.append(SEPARATOR);
			}
			sb.append(ids.get(i));
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return getStack();
	}
}
