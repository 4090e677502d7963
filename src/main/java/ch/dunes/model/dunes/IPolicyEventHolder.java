/*
 * Contract for objects that own a set of PolicyEventDescriptor entries. It supports adding,
 * removing, lookup by event name and wholesale replacement of the raw collection.
 */
package ch.dunes.model.dunes;

import java.util.Collection;

/**
 * Interface marking adaptee as a holder for events, i.e. for
 * PolicyEventDescriptor's.
 */

public interface IPolicyEventHolder {
	public void removeEvent(PolicyEventDescriptor ded);

	public void addEvent(PolicyEventDescriptor ded);

	public PolicyEventDescriptor getEventForName(String eventName);

	public Collection getEvents();

	/**
	 * Clients must not call this methods, unless there reason to set all events
	 * at once.
	 * 
	 * @param events
	 */
	public void setEvents(Collection events);
}
