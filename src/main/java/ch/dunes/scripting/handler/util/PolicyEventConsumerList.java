/*
 * Keeps policy event consumers in descending priority order and runs an event through them one
 * after another. Consumers are unique per policy id and tag, checked through match when one is
 * added, and the list is re-sorted after every insertion. executeEvent claims the list through the
 * executing flag, waiting in one-second steps while another event is running, then hands the event
 * to a new thread. That thread calls each consumer in turn as a workflow or a script, stops
 * calling them once the event is consumed, and filters gauge consumers by their value range.
 */
package ch.dunes.scripting.handler.util;

import ch.dunes.scripting.event.PolicyEvent;
import ch.dunes.scripting.event.PolicyEventGauge;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

import org.jboss.logging.Logger;

/**
 * This is a sorted list of Policy event Consumer.
 * it implements a sorted list of PolicyEventConsumer by
 * using  priority of individual consumer.
 */
public class PolicyEventConsumerList implements Collection, Comparator {

	/**
	 * Kept sorted with the highest priority first. Removal keeps the existing order, so only the
	 * adding methods re-sort.
	 */
	private final Vector<PolicyEventConsumer> elements = new Vector<PolicyEventConsumer>();
	private boolean abort = false;
	/**
	 * Set by tryStartExecuting and cleared by the worker thread when it finishes; it is volatile
	 * so waiting callers see the reset.
	 */
	private volatile boolean executing = false;
	protected Logger log = Logger.getLogger(getClass());

	public int size() {
		return elements.size();
	}

	public void clear() {
		elements.clear();
	}

	public boolean isEmpty() {
		return elements.isEmpty();
	}

	public Object[] toArray() {
		return elements.toArray();
	}

	/**
	 * Duplicates are found through match on the policy id and tag, not through equals; a second
	 * consumer for the same pair is logged and refused. Any other object is refused silently.
	 */
	public synchronized boolean add(Object o) {
		if (o instanceof PolicyEventConsumer) {
			PolicyEventConsumer pec = (PolicyEventConsumer) o;
			PolicyEventConsumer already = getEventConsumer(pec.getPolicyId(), pec.getTag());
			if (already != null) {
				log.error("Event consumer already added :" + pec);
				return false;
			}
			elements.add(pec);
			sortElements();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the first element that matches, which is the highest-priority match because the list
	 * is sorted, or null if none matches.
	 */
	public PolicyEventConsumer getEventConsumer(String policyId, String tag) {
		PolicyEventConsumer result = null;
		synchronized (elements) {
			Iterator iter = elements.iterator();
			while (iter.hasNext()) {
				PolicyEventConsumer pec = (PolicyEventConsumer) iter.next();
				if (pec.match(policyId, tag)) {
					result = pec;
					break;
				}
			}
			return result;
		}
	}

	public boolean contains(Object o) {
		return elements.contains(o);
	}

	public boolean remove(Object o) {
		return elements.remove(o);
	}

	/**
	 * Every element added here must be a PolicyEventConsumer, because compare casts each element
	 * during the sort.
	 */
	public synchronized boolean addAll(Collection c) {
		boolean result = elements.addAll(c);
		sortElements();
		return result;
	}

	public boolean containsAll(Collection c) {
		return elements.containsAll(c);
	}

	public synchronized boolean removeAll(Collection c) {
		return elements.removeAll(c);
	}

	public boolean retainAll(Collection c) {
		return elements.retainAll(c);
	}

	/**
	 * Iterates over a copy, so _executeEvent can walk the consumers while other threads add or
	 * remove them.
	 */
	public synchronized Iterator iterator() {
		return new Vector(elements).iterator();
	}

	public Object[] toArray(Object[] a) {
		return elements.toArray(a);
	}

	protected void sortElements() {
		synchronized (elements) {
			log.debug("Sorting list");
			// Collections.sort is stable, so consumers with equal priority keep the order in which
			// they were added.
			Collections.sort(elements, this);
		}
	}

	public int compare(Object o1, Object o2) {
		PolicyEventConsumer pec1 = (PolicyEventConsumer) o1;
		PolicyEventConsumer pec2 = (PolicyEventConsumer) o2;
		// Descending order: for priorities 5 and 2 this gives 2 - 5 = -3, so 5 sorts first.
		return pec2.getPriority() - pec1.getPriority();
	}

	/**
	 * Returns once the worker thread has started, not when the consumers are done. If the thread
	 * is interrupted while waiting, the event is dropped without running.
	 */
	public void executeEvent(final PolicyEvent event) {
		while (!tryStartExecuting()) {
			log.debug("*********** Already executing another sequence... waiting");
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
		}
		Runnable run = new Runnable() {
			public void run() {
				try {
					_executeEvent(event);
				} finally {
					// Clearing the flag in finally keeps the list usable after a consumer throws.
					executing = false;
				}
			}
		};
		Thread t = new Thread(run, "Script Execution list");
		t.start();
	}

	/**
	 * Synchronized check-and-set, so only one caller can claim the list at a time.
	 */
	private synchronized boolean tryStartExecuting() {
		if (executing) {
			return false;
		}
		executing = true;
		return true;
	}

	protected void _executeEvent(PolicyEvent mainEvent) {
		log.debug("Start executing event management !");
		mainEvent.notifyStart();
		Iterator iterator = iterator();
		while (iterator.hasNext()) {
			PolicyEventConsumer consumer = (PolicyEventConsumer) iterator.next();
			// After the event is consumed, the remaining lower-priority consumers are only logged,
			// not called.
			if (mainEvent.isConsumed()) {
				log.debug("(***)Event consumed by : " + mainEvent.getConsumer() + " script not called");
				continue;
			}
			try {
				boolean executeIt = true;
				if (consumer.isGaugeEvent()) {
					// This cast relies on gauge consumers receiving only PolicyEventGauge events.
					executeIt = isInRange(((PolicyEventGauge) mainEvent).value, consumer);
				}
				if (executeIt) {
					if (consumer.useWorklow()) {
						EventExecutionHelper.executeAsWorkflow(mainEvent, consumer);
					} else {
						EventExecutionHelper.executeAsScript(mainEvent, consumer);
					}
				}
			} catch (InterruptedException e) {
				log.debug("Script interupted !");
				// An interruption ends the whole remaining chain, not just the current consumer.
				break;
			}

		}
		log.debug("Stop executing event management !");
	}

	/**
	 * Both bounds are inclusive and a null bound is open. With min 10 and max 20, a value of 20
	 * runs, while 20.5 and 9.9 do not.
	 */
	private boolean isInRange(double value, PolicyEventConsumer consumer) {
		// check if have to fire the event for value
		if (consumer.getMaxValue() != null) {
			if (value > consumer.getMaxValue()) {
				return false;
			}
		}
		if (consumer.getMinValue() != null) {
			if (value < consumer.getMinValue()) {
				return false;
			}
		}
		return true;
	}
}
