/*
 * Event description that builds a FinderEvent and attaches its trigger properties to it. Trigger
 * properties are added one at a time and kept in insertion order. createFinderEvent copies each
 * one into a new FinderEventProperty, taking its name, display name, type and description.
 */
package ch.dunes.vso.sdk.policy;

import ch.dunes.model.sdk.FinderEvent;
import ch.dunes.model.sdk.FinderEventProperty;

import java.util.Vector;

/**
 * <p>The SDKFinderTrigger class describes a trigger event and its set of trigger properties,
 * and converts this description into a FinderEvent.</p>
 */
public class SDKFinderTrigger extends SDKFinderEvent
{
	/**
	 * Insertion order here becomes the order of the trigger attribute array.
	 */
	private Vector<SDKTriggerProperty> triggerProperties = new Vector<SDKTriggerProperty>() ;
	
	/**
	 * Constructor
	 * @param eventName Name of the event linked to this trigger
	 */
	public SDKFinderTrigger(String eventName)
	{
		super(eventName) ;
	}
	
	/**
	 * Add a trigger property to this trigger.
	 * @param triggerProperty Property to be added to this trigger definition.
	 */
	public void addTriggerProperty(SDKTriggerProperty triggerProperty)
	{
		triggerProperties.add(triggerProperty) ;
	}
	
	@Override
	public FinderEvent createFinderEvent()
	{
		// The event is always created with id 0; only the name and description come from this
		// description.
		FinderEvent evt = new FinderEvent(0, getEventName()) ;
		evt.setDescription(getDescription()) ;
		
		// Add event propery 
		FinderEventProperty[] properties = new FinderEventProperty[triggerProperties.size()] ;
		int i=0 ;
		for (SDKTriggerProperty property : triggerProperties)
		{
			properties[i] = new FinderEventProperty(property.getName()) ;
			properties[i].setDisplayName(property.getDisplayName()) ;
			properties[i].setType(property.getType()) ;
			properties[i].setDescription(property.getDescription()) ;
			i++ ;
		}
		evt.setTriggerAttributes(properties) ;
		
		return evt ;
	}
}
