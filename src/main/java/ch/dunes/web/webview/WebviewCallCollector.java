package ch.dunes.web.webview;

import ch.dunes.stats.CallCollectorItem;
import ch.dunes.stats.CallTracer;
import ch.dunes.stats.ICallCollector;

import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * Times calls in a tracer named "Webview", only between beginCollection and endCollection.
 */
public class WebviewCallCollector implements ICallCollector {

	private volatile boolean collecting = false;
	private CallTracer tracer = new CallTracer("Webview");

	public WebviewCallCollector() {

	}

	@Override
	public void beginCollection() {
		// Cleared before enabling, so each collection starts empty.
		tracer.clear();
		collecting = true;
	}

	@Override
	public void dumpToLogger(Logger log4jLogger) {
		tracer.dumpStatistics("Webview", log4jLogger);
	}

	@Override
	public void endCollection() {
		collecting = false;
	}

	@Override
	public String getCollectorName() {
		return "Webview";
	}

	public CallTracer.CallWatcher markBegin(String methodName) {
		if (shouldCollect(methodName))
			return this.tracer.begin(methodName);
		// Outside a collection the shared NullWatcher is returned, so callers still get a watcher.
		return CallTracer.NullWatcher;
	}

	/**
	 * If this method returns true, then a new {@link CallTracer.CallWatcher } is returned,
	 * otherwise {@link CallTracer#NullWatcher} singleton is returned.
	 * 
	 * @param method
	 *            the method
	 * @return true if method should perform statistics
	 */
	protected boolean shouldCollect(String method) {
		// Subclasses may filter by method name; here every method is collected while collecting is
		// on.
		return collecting;
	}

	public Collection<CallCollectorItem> getCollectedItems() {
		return tracer.getCollectedItems(getCollectorName());
	}
}
