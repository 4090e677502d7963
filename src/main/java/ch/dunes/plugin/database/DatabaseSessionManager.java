package ch.dunes.plugin.database;

import ch.dunes.vso.sdk.api.IPluginFactory;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Manages a set of plugin factories.
 * Allows for notifying them of objects to be invalidated.
 */
public class DatabaseSessionManager {

	protected static final Logger log = Logger.getLogger(DatabaseSessionManager.class);

	/**
	 * addPluginFactory keeps duplicates out, so each factory is notified once per call.
	 */
	private List<IPluginFactory> pluginFactories = new Vector<IPluginFactory>();

	public DatabaseSessionManager() {
	}

	public void addPluginFactory(IPluginFactory pluginFactory) {
		if (!pluginFactories.contains(pluginFactory)) {
			pluginFactories.add(pluginFactory);
		}
	}

	public void removePluginFactory(IPluginFactory pluginFactory) {
		pluginFactories.remove(pluginFactory);
	}

	/** Asks every registered factory to invalidate the given object. */
	public void notifyObjectInvalidate(String type, String id) {

		// Factories are called in registration order. An exception from one ends the loop before
		// the rest are called.
		Iterator<IPluginFactory> factoriesIter = pluginFactories.iterator();
		while (factoriesIter.hasNext()) {
			IPluginFactory factory = factoriesIter.next();
			factory.invalidate(type, id);
		}
	}
}
