/*
 * Singleton that registers one web call collector with the shared collection center when first
 * used and hands out watchers that time named methods.
 */
package ch.dunes.vso.web.webform;

import ch.dunes.stats.CallCollectorCenter;
import ch.dunes.stats.CallTracer;
import ch.dunes.web.webview.WebviewCallCollector;

public enum WebformStats {
	INSTANCE;
	private WebviewCallCollector collector = new WebviewCallCollector();

	WebformStats(){
		CallCollectorCenter.getSharedCenter().registerCallCollector(collector);
	}

	public CallTracer.CallWatcher beginNewWatcher(String methodName)
	{
		return collector.markBegin(methodName);
	}

}
