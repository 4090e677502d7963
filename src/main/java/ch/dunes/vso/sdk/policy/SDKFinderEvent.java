package ch.dunes.vso.sdk.policy;

import ch.dunes.model.sdk.FinderEvent;

/**
 * An event that a plug-in type declares in its vso.xml (a trigger or a gauge): its name and
 * description, and the FinderEvent that policies are built from.
 */
public abstract class SDKFinderEvent
{
	private final String eventName;

	private String description;

	public SDKFinderEvent(String eventName)
	{
		this.eventName = eventName;
	}

	public String getEventName()
	{
		return eventName;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public abstract FinderEvent createFinderEvent();
}
