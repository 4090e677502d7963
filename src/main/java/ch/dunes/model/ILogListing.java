package ch.dunes.model;

import java.util.Collection;

/**
 * An object that keeps a list of log events.
 */
public interface ILogListing {

	public Collection getLogItems();
}
