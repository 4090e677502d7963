/*
 * Base for converters that inspect a workflow, script module or generic policy and return the
 * ConvertionElement changes it needs; options such as the vendor are read through getProperty.
 */
package ch.dunes.vso.app.tools.convertion;

import ch.dunes.model.dunes.PolicyGeneric;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.workflow.Workflow;

import java.util.Collection;
import java.util.Properties;

public abstract class ScriptingVersionConverter {
	
	private Properties properties;
	
	public ScriptingVersionConverter(Properties props) {
		this.properties = props;
		
		// A null props falls back to an empty set, so getProperty returns null instead of
		// throwing.
		if(this.properties == null)
			this.properties = new Properties();
	}
	
	public String getProperty(String name) 
	{
		return this.properties.getProperty(name);
	}
	
	/**
	 * The dialog treats a null or empty result as up to date.
	 */
	public abstract Collection<ConvertionElement> convertWorkflowToVersion(Workflow wf);
	
	public abstract Collection<ConvertionElement> convertScriptModuleToVersion(ScriptModule mod);
	
	public abstract Collection<ConvertionElement> convertPolicyGenericToVersion(PolicyGeneric pol);
}
