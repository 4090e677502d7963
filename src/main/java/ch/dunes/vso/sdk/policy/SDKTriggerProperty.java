/*
 * Describes one property of a trigger event. The name is fixed at construction, while the display
 * name, type and description are filled in later by setters and stay null until then. The vso.xml
 * reader fills them from a trigger-property element.
 */
package ch.dunes.vso.sdk.policy;

/** A property that a trigger carries: its name, display name, type and description. */
public class SDKTriggerProperty
{
	private final String name;
	private String displayName;
	private String type;
	private String description;

	public SDKTriggerProperty(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
}
