/*
 * Maps installation action type names to action classes and builds actions by reflection. An
 * action can be built either from a bare type name or from a SAX element's attributes. In the
 * attribute form, every attribute is copied into the new action as a property before initFromXml
 * runs. A process-wide instance is created on the first getSharedFactory call and reused
 * afterwards.
 */
package ch.dunes.vso.sdk.install;

import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Factory used to create action objects.
 *
 */
public class InstallationActionFactory
{
	private static InstallationActionFactory _shared ; 
	/**
	 * Keys are the values expected in the "type" attribute. Each class needs a no-argument
	 * constructor for newInstance, and its instances are cast to AbstractInstallationAction.
	 */
	private Hashtable<String, Class>actions = new Hashtable<String, Class>() ;
	
	/**
	 * Constructor
	 */
	public InstallationActionFactory()
	{
		actions.put("install-package"	, Action_InstallPackage.class) ;
		actions.put("execute-workflow"	, Action_StartWorkflow.class) ;
		actions.put("execute-script"	, Action_ExecuteScript.class) ;
	}

	public static InstallationActionFactory getSharedFactory()
	{
		// The instance is created lazily on the first call, and later calls return that same
		// object.
		if (_shared == null)
			_shared = new InstallationActionFactory() ;
		return _shared ;
	}
	
	public AbstractInstallationAction createAction(String type) throws InstantiationException, IllegalAccessException, IllegalArgumentException
	{
		if (type == null)
			throw new IllegalArgumentException("action installation type is missing") ;
		
		// An unknown type returns null here, while the Attributes overload turns that null into an
		// IllegalArgumentException.
		Class cls = actions.get(type) ;
		if (cls != null)
			return (AbstractInstallationAction) cls.newInstance() ;
		return null ;
	}
	
	public AbstractInstallationAction createAction(Attributes at) throws InstantiationException, IllegalAccessException, IllegalArgumentException, SAXException
	{
		String type = at.getValue("type") ;
		if (type == null)
			throw new IllegalArgumentException("action installation type is missing") ;
		
		AbstractInstallationAction action = createAction(type) ;
		if (action != null)
		{
			// All attributes are copied, including "type" itself, under their qualified names.
			for (int i=0;i<at.getLength();i++)
			{
				action.setProperty(at.getQName(i), at.getValue(i)) ;
			}
			// Runs only after every property has been set, so initFromXml sees the complete
			// attribute set.
			action.initFromXml() ;
			return action ;
		}
		throw new IllegalArgumentException("installation type '" + type + "' is unknown" ) ;
	}
}
