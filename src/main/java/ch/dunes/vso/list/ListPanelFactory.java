/*
 * Maps model-object type names to the list panel classes used to show them and to an optional
 * expression that fetches every object of that type. The constructor fills the table with fixed
 * registrations, and registerList can add or replace entries afterwards. Lookups compare type
 * names ignoring case, so callers need not match the registered spelling. Panels are built
 * reflectively; an unknown type or a failed instantiation falls back to a plain ObjectListPanel.
 * Objects are fetched by evaluating the stored expression against the supplied factory client
 * through Reflector.
 */
package ch.dunes.vso.list;

import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.reflection.Reflector;
import ch.dunes.reflection.ReflectorException;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class create list panel with model object type
 */
public class ListPanelFactory
{
	/**
	 * Keyed by the type string exactly as registered, with a FactoryElement as each value;
	 * registering the same string again replaces the earlier entry, but keys differing only in
	 * case are kept as separate entries.
	 */
	private Hashtable m_map = new Hashtable();

	/**
	 * Created on the first getSharedFactory call and returned unchanged on every later call.
	 */
	private static ListPanelFactory s_shared;

	/**
	 * @return the shared list panel factory
	 */
	public static ListPanelFactory getSharedFactory()
	{
		if (s_shared == null)
		{
			s_shared = new ListPanelFactory();
		}
		return s_shared;
	}

	/**
	 * Constructor
	 */
	public ListPanelFactory()
	{
		// Each call gives the normal panel class, the class used when a search panel is requested,
		// and the fetch expression; where that expression is null none is stored for the type.
		registerList("Package", PackageListPanel.class, PackageListPanel.class, "getAllPackages()");
		registerList("Policy", PolicyListPanel.class, PolicyListPanel.class, "getAllPolicies()");
		registerList("PolicyTemplate", PolicyTemplateListPanel.class, PolicyTemplateFinderListPanel.class, "getAllPolicyTemplates()");
		registerList("PolicyTemplateCategory", PolicyTemplateCategoryFinderListPanel.class, PolicyTemplateCategoryFinderListPanel.class, "getAllPolicyTemplateCategory()");
		registerList("Workflow", WorkflowListPanel.class, WorkflowFinderListPanel.class, null);
		registerList("WorkflowToken", WorkflowTokenListPanel.class, WorkflowTokenFinderListPanel.class, null);
		registerList("WorkflowCategory", WorkflowCategoryListPanel.class, WorkflowCategoryFinderListPanel.class, null);
		registerList("ScriptModule", ScriptModuleListPanel.class, ScriptModuleFinderListPanel.class, null);
		registerList("Task", TaskListPanel.class, TaskListPanel.class, "getAllTasks()");
		registerList("WebView", WebViewListPanel.class, WebViewListPanel.class, "getAllWebViews()");

		registerList("LdapGroup", LdapElementSimpleListPanel.class, LdapGroupListPanel.class, "getAllLdapGroups()");
		registerList("LdapUser", LdapElementSimpleListPanel.class, LdapUserListPanel.class, "getAllLdapUsers()");

		registerList("Module", ScriptModuleCategoryListPanel.class, ScriptModuleCategoryListPanel.class, "getRootScriptModuleCategorys()");
		registerList("Action", ScriptModuleListPanel.class, ScriptModuleFinderListPanel.class, "getAllScriptModules()");

		registerList("ConfigurationElementCategory", ConfigurationElementCategoryFinderListPanel.class, ConfigurationElementCategoryFinderListPanel.class, null);
		registerList("ConfigurationElement", ConfigurationElementListPanel.class, ConfigurationElementFinderListPanel.class, null);

		registerList("ResourceElementCategory", ResourceElementCategoryFinderListPanel.class, ResourceElementCategoryFinderListPanel.class, null);
		registerList("ResourceElement", ResourceElementListPanel.class, ResourceElementFinderListPanel.class, null);

		registerList("AuthorizationElement", AuthorizationElementListPanel.class, AuthorizationElementListPanel.class, "findAll(\"AuthorizationElement\")");

	}

	/**
	 * Register list
	 * 
	 * @param type The type of object
	 * @param clazz The class to instance for type
	 * @param searchClazz The class to instance for type when searching
	 * @param methodName The expression invoked on the factory to get all objects
	 */
	public void registerList(String type, Class clazz, Class searchClazz, String methodName)
	{
		// FactoryElement substitutes clazz when searchClazz is null, so both panel kinds always
		// have a class to instantiate.
		FactoryElement element = new FactoryElement(clazz, searchClazz, methodName);
		m_map.put(type, element);
	}

	/**
	 * Create a list panel for type
	 * 
	 * @param type the type for this panel
	 * @return a list panel for type
	 */
	public GenericListPanel createListPanelForType(String type, boolean search)
	{
		// The search flag only chooses between the two registered classes; the lookup itself is
		// the same for both.
		FactoryElement factoryElementForType = getFactoryElementForType(type);

		GenericListPanel panel = null;
		if (factoryElementForType != null)
		{
			if (search)
			{
				panel = factoryElementForType.createSearchListPanel();
			}
			else
			{
				panel = factoryElementForType.createListPanel();
			}

		}

		// Null here means the type was not registered or its class could not be instantiated; for
		// example "SecureString" has no entry, so it gets an ObjectListPanel marked crypted. Type
		// must not be null, since equals is called on it.
		if (panel == null)// defaut panel for OBJECT and value string
		{
			panel = new ObjectListPanel();

			if (type.equals("SecureString"))
			{
				panel.setCrypted(true);
			}

		}
		return panel;
	}

	private FactoryElement getFactoryElementForType(String type)
	{
		// Linear scan because matching ignores case: "policy" finds the "Policy" entry. If two
		// keys differ only in case, the one reached first in the Hashtable's enumeration order
		// wins.
		Enumeration enumeration = m_map.keys();
		while (enumeration.hasMoreElements())
		{
			String key = (String) enumeration.nextElement();
			if (key.equalsIgnoreCase(type))
			{
				return (FactoryElement) m_map.get(key);
			}
		}
		return null;
	}

	/**
	 * Return all object in VSO for type
	 * 
	 * @param type the type
	 * @param iVSOFactory The VSO Factory
	 * @return all objects of type or null if not exist
	 */
	public Collection getAllObjectsForType(String type, IVSOFactoryClient iVSOFactory)
	{
		// Returns null for a type with no registration, as opposed to an empty collection.
		FactoryElement factoryElementForType = getFactoryElementForType(type);
		if (factoryElementForType != null)
		{
			return factoryElementForType.getAllObjects(iVSOFactory);

		}
		return null;
	}

	/**
	 * One registration: the two panel classes and the expression string used to fetch every object
	 * of the type.
	 */
	private static class FactoryElement
	{
		public String methodName;

		public Class clazz;
		public Class searchClazz;

		public FactoryElement(Class clazz1, Class searchClazz1, String aMethodName)
		{
			this.clazz = clazz1;
			this.searchClazz = searchClazz1;
			// Fallback so a registration made without a search class reuses the normal panel
			// class.
			if (searchClazz == null)
				searchClazz = clazz;
			this.methodName = aMethodName;
		}

		public Collection getAllObjects(IVSOFactoryClient iVSOFactory)
		{
			Object result = null;
			try
			{
				// The expression, such as a no-argument getter call, is evaluated on the factory
				// client; a ReflectorException is printed and null is returned. A result that is
				// not a Collection makes the cast below throw ClassCastException.
				result = Reflector.invokeExpressionOnTarget(methodName, iVSOFactory);
			}
			catch (ReflectorException e)
			{
				e.printStackTrace();
			}
			return (Collection) result;
		}

		public GenericListPanel createListPanel()
		{
			try
			{
				// Needs an accessible no-argument constructor; on InstantiationException or
				// IllegalAccessException null is returned, which createListPanelForType turns into
				// an ObjectListPanel.
				return (GenericListPanel) clazz.newInstance();
			}
			catch (InstantiationException e)
			{
				e.printStackTrace();
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}
			return null;
		}

		public GenericListPanel createSearchListPanel()
		{
			try
			{
				// Same creation and failure handling as createListPanel, using the search class
				// instead.
				return (GenericListPanel) searchClazz.newInstance();
			}
			catch (InstantiationException e)
			{
				e.printStackTrace();
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}
			return null;
		}
	}
}
