package ch.dunes.stats;

import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * Collects statistics of calls between beginCollection and endCollection, for a
 * CallCollectorCenter.
 */
public interface ICallCollector {

	public String getCollectorName();

	public void beginCollection();

	public void endCollection();

	public void dumpToLogger(Logger logger);

	public Collection<CallCollectorItem> getCollectedItems();
}
