/*
 * Times EJB container invocations per bean, but only while a statistics collection is open. create
 * builds a LocalCollector named after the container and bean, and registers it with the shared
 * CallCollectorCenter. The center switches collection on and off and reads results through the
 * ICallCollector methods. On each call, invoke checks the collector's flag and, when it is set,
 * wraps the rest of the chain in a CallTracer watcher.
 */
package ch.dunes.model.ejb.util;

import ch.dunes.stats.CallCollectorCenter;
import ch.dunes.stats.CallCollectorItem;
import ch.dunes.stats.CallTracer;
import ch.dunes.stats.ICallCollector;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.jboss.ejb.plugins.AbstractInterceptor;
import org.jboss.invocation.Invocation;

public class CallStatisticContainerInterceptor extends AbstractInterceptor {
	private LocalCollector collector;

	/**
	 * Records the call under "DeclaringClass.method". The watcher is ended in finally, so a call
	 * that throws is still closed. create must have run first, because collector is used without a
	 * null check.
	 */
	public Object invoke(Invocation inv) throws Exception {
		boolean trace = shouldTrace(inv);
		if (trace) {
			String name = inv.getMethod().getDeclaringClass().getName() + "." + (inv.getMethod().getName());
			CallTracer.CallWatcher watcher = collector.tracer.begin(name);
			Object result = null;
			try {
				result = getNext().invoke(inv);
			} finally {
				watcher.end();
			}
			return result;
		} else {
			return getNext().invoke(inv);
		}
	}

	public void create() throws Exception {
		super.create();
		String name = getContainer().getName() + "-" + getContainer().getBeanMetaData().getEjbName();
		collector = new LocalCollector(name);
		CallCollectorCenter.getSharedCenter().registerCallCollector(collector);

	}

	protected boolean shouldTrace(Invocation inv) {
		return collector.collecting;
	}

	private class LocalCollector implements ICallCollector {
		CallTracer tracer;
		String collectorName;
		/**
		 * Volatile, so a change made by beginCollection or endCollection is seen by the threads
		 * running invoke.
		 */
		volatile boolean collecting;

		public LocalCollector(String name) {
			this.collectorName = name;
			this.tracer = new CallTracer(name);
		}

		/**
		 * Clears earlier data before raising the flag, so a new collection starts empty.
		 */
		public void beginCollection() {
			tracer.clear();
			collecting = true;
		}

		public void dumpToLogger(Logger log4jLogger) {
			tracer.dumpStatistics(collectorName, log4jLogger);
		}

		public void endCollection() {
			collecting = false;
		}

		public String getCollectorName() {
			return collectorName;
		}

		public Collection<CallCollectorItem> getCollectedItems() {
			return tracer.getCollectedItems(getCollectorName());
		}
	}
}
