package ch.dunes.model.sdk;

import java.io.Serializable;

/**
 * An event an SDK type can raise in a policy: a trigger (type 0) or a gauge (type 1), with its
 * name, description and the properties it carries.
 */
public class FinderEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int type;
	private final String eventName;
	private String description;
	private FinderEventProperty[] triggerAttributes;

	public FinderEvent(int type, String eventName) {
		this.type = type;
		this.eventName = eventName;
	}

	public int getType() {
		return type;
	}

	public String getEventName() {
		return eventName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public FinderEventProperty[] getTriggerAttributes() {
		return triggerAttributes;
	}

	public void setTriggerAttributes(FinderEventProperty[] triggerAttributes) {
		this.triggerAttributes = triggerAttributes;
	}

	public String toString() {
		return eventName;
	}
}
