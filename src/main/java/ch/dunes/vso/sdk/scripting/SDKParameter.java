package ch.dunes.vso.sdk.scripting;

/** A parameter of a plug-in's scripting constructor or method, as vso.xml describes it. */
public class SDKParameter
{
	private String m_name ;
	private String m_type ;
	private String m_description ;

	public SDKParameter(String name, String type)
	{
		m_name = name ;
		m_type = type ;
	}

	public String getName()
	{
		return m_name;
	}

	public String getType()
	{
		return m_type;
	}

	public String getDescription()
	{
		return m_description;
	}

	public void setDescription(String description)
	{
		m_description = description;
	}
}
