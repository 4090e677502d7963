package ch.dunes.vso.sdk.policy;

import ch.dunes.model.sdk.FinderEvent;

/** A gauge event (FinderEvent type 1): a named value that a plug-in pushes for one of its objects. */
public class SDKFinderGauge extends SDKFinderEvent
{
	public SDKFinderGauge(String eventName)
	{
		super(eventName);
	}

	@Override
	public FinderEvent createFinderEvent()
	{
		FinderEvent evt = new FinderEvent(1, getEventName());
		evt.setDescription(getDescription());
		evt.setTriggerAttributes(new ch.dunes.model.sdk.FinderEventProperty[0]);
		return evt;
	}
}
