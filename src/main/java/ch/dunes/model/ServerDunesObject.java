/*
 * Exposes the server root of the model as one object and lazily loads its top-level collections
 * from the factory returned by getFactory(), cast to IVSOFactory, IResourceElementFactory or
 * IConfigurationElementFactory. Each getter caches its result in a field, where null means not yet
 * loaded. objectInserted and objectDeleted keep the lists already loaded in step with server
 * changes. invalidate drops every cache, so the next getter call loads from the factory again.
 * Connection details and the logged user are available only when the factory is an
 * IVSOFactoryClient; otherwise those methods return null or fall back to the id.
 */
package ch.dunes.model;

import ch.dunes.model.ar.AccessRights;
import ch.dunes.model.ar.IAccessRightsOwner;
import ch.dunes.model.authorization.AuthorizationElement;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.configuration.ConfigurationElementCategory;
import ch.dunes.model.configuration.IConfigurationElementFactory;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.PolicyTemplateCategory;
import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.model.resource.IResourceElementFactory;
import ch.dunes.model.resource.ResourceElementCategory;
import ch.dunes.model.task.Task;
import ch.dunes.model.users.VSOUser;
import ch.dunes.model.webview.WebView;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.model.workflow.WorkflowInput;
import ch.dunes.util.DunesServerException;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

/**
 * Represent the server itself, and the ativities performed on the server like :
 * <ul>
 * <li>Get the list of all packages</li>
 * <li>Get the list of all web views</li>
 * <li>Get the list of all workflows</li>
 * <li>Get the list of all actions</li>
 * </ul>
 * 
 */
public class ServerDunesObject extends DunesObject implements IModelObject,
		IAccessRightsOwner, Serializable {

	private static final long serialVersionUID = 4L;

	/**
	 * Holds the workflow categories in a relation object that tracks its own loading state. Unlike
	 * the fields below, it is final and not transient, and getRootWorkflowCategorys locks on it.
	 */
	private final ModelObjectRelationToMany<WorkflowCategory> m_workflowCategories = new ModelObjectRelationToMany<WorkflowCategory>();

	/**
	 * Each of these transient caches is null until its getter loads it, and again after
	 * invalidate. Because they are transient, they are also null after deserialization and get
	 * reloaded on first use.
	 */
	private transient Collection m_policyTemplateCategories = null;

	private transient Collection m_tasks = null;

	private transient Collection m_scriptModuleCategories = null;

	private transient Collection m_accessRights = null;

	private transient Collection m_packages = null;

	private transient Collection m_webViews = null;

	private transient Collection m_authorizationElements = null;

	private transient Collection m_resourceElementCategories = null;

	private transient Collection m_configurationElementCategories = null;

	/**
	 * Caches the server's debug flag; null means it has not been queried yet.
	 */
	private transient Boolean debugModeEnable = null;

	/**
	 * The string argument is not used; the id passed to the superclass is always "_ROOT".
	 */
	public ServerDunesObject(final IObjectFactory factory, final String ignored) {
		super(factory, "_ROOT");
	}

	/**
	 * Delegates with a null factory, so every factory call made later depends on a factory being
	 * supplied some other way.
	 */
	public ServerDunesObject(final String ignored) {
		this(null, "_ROOT");
	}

	/**
	 * Get the RIL name of the server type
	 * 
	 */
	public String getDunesObjectName() {
		return "VSOServer";
	}

	/**
	 * Resets every cache so each getter fetches from the factory on its next call. The transient
	 * lists are set to null, and the workflow relation is invalidated through its own method.
	 */
	public void invalidate() {
		super.invalidate();

		this.m_workflowCategories.invalidate();
		this.m_policyTemplateCategories = null;
		this.m_tasks = null;
		this.m_resourceElementCategories = null;
		this.m_configurationElementCategories = null;
		this.m_scriptModuleCategories = null;
		this.m_accessRights = null;
		this.m_packages = null;
		this.m_authorizationElements = null;
		this.m_webViews = null;
		this.debugModeEnable = null;

		// For client factories, the factory-side cache is cleared too, so a reload cannot be
		// served stale objects from there.
		if (getFactory() instanceof IVSOFactoryClient) {
			((IVSOFactoryClient) getFactory()).clearCache();
		}

		// Force full garbage collection
		System.gc();
	}

	/**
	 * Method to get the Workflow Categories located on the server
	 */
	public Collection getRootWorkflowCategorys() {
		// Locking on the relation keeps the needLoading check and setElements together, so
		// concurrent callers do not load it twice.
		synchronized (m_workflowCategories) {
			if (this.m_workflowCategories.needLoading()) {
				try {
					// If the remote call throws, the exception is only printed, and the relation
					// is returned in whatever state it already had.
					this.m_workflowCategories
							.setElements((List) ((IVSOFactory) getFactory())
									.getRootWorkflowCategorys());
				} catch (RemoteException e) {
					e.printStackTrace();
				} catch (DunesServerException e) {
					e.printStackTrace();
				}
			}
			return m_workflowCategories.getElements();
		}
	}

	/**
	 * Reports the relation's state without triggering a load.
	 */
	public boolean isRootWorkflowCategorysLoaded() {
		return this.m_workflowCategories.isLoaded();
	}

	/**
	 * Method to get the ScriptModule Categories located on the server
	 */
	public Collection getRootScriptModuleCategorys() {
		// Same lazy pattern as the other getters: on a RemoteException or DunesServerException the
		// field stays null, null is returned, and the next call tries the factory again.
		if (this.m_scriptModuleCategories == null) {
			try {
				this.m_scriptModuleCategories = ((IVSOFactory) getFactory())
						.getRootScriptModuleCategorys();
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (DunesServerException e) {
				e.printStackTrace();
			}

		}
		return this.m_scriptModuleCategories;
	}

	/**
	 * Method to get all packages
	 */
	public Collection getAllPackages() {
		if (m_packages == null) {
			try {
				m_packages = ((IVSOFactory) getFactory()).getAllPackages();
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (DunesServerException e) {
				e.printStackTrace();
			}
		}
		return m_packages;
	}

	/**
	 * Method to get all web views
	 */
	public Collection getAllWebViews() {
		if (m_webViews == null) {
			try {
				m_webViews = ((IVSOFactory) getFactory()).getAllWebViews();
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (DunesServerException e) {
				e.printStackTrace();
			}
		}
		return m_webViews;
	}

	/**
	 * Method to get all tasks
	 */
	public Collection getAllTasks() {
		// Unlike the sibling getters, this one catches every Exception, including runtime ones, so
		// a failure here always yields null.
		if (m_tasks == null) {
			try {
				m_tasks = ((IVSOFactory) getFactory()).getAllTasks();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return m_tasks;
	}

	@Override
	public IAccessRightsOwner getAccessRightsParent() {
		return null;
	}

	/**
	 * Returns null when the factory is not an IVSOFactoryClient, for example on the server side.
	 */
	public String getConnectionURL() {
		if (getFactory() instanceof IVSOFactoryClient) {
			return ((IVSOFactoryClient) getFactory()).getConnectionUrl();
		}

		return null;
	}

	public VSOUser getLoggedUser() {
		if (getFactory() instanceof IVSOFactoryClient) {
			return ((IVSOFactoryClient) getFactory()).getVSOUser();
		}
		return null;
	}

	/**
	 * Get the ROOT category of the Policy templates
	 */
	public Collection getRootPolicyTemplateCategorys() {
		if (this.m_policyTemplateCategories == null) {
			try {
				this.m_policyTemplateCategories = ((IVSOFactory) getFactory())
						.getRootPolicyTemplateCategorys();
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (DunesServerException e) {
				e.printStackTrace();
			}
		}
		return this.m_policyTemplateCategories;
	}

	/**
	 * Get all script modules on the server (for all categories at all level)
	 * 
	 * @return List of script modules
	 */
	public Collection getAllScriptModules() {
		// Concatenates getScriptModules() of each category returned by
		// getRootScriptModuleCategorys, which triggers that lazy load if needed.
		Vector r = new Vector();
		Collection cats = getRootScriptModuleCategorys();
		if (cats == null) {
			return r;
		}
		for (ScriptModuleCategory sc : (Collection<ScriptModuleCategory>) cats) {
			r.addAll(sc.getScriptModules());
		}
		return r;
	}

	/**
	 * Get all policy templates on the server (for all categories at any level)
	 * 
	 * @return List of policy templates
	 */
	public Collection getAllPolicyTemplates() {
		Vector r = new Vector();
		// Walks every root policy template category through appendPolicyTemplates and gathers the
		// results into one Vector.
		Collection cats = getRootPolicyTemplateCategorys();
		if (cats == null) {
			return r;
		}
		for (PolicyTemplateCategory pc : (Collection<PolicyTemplateCategory>) cats) {
			appendPolicyTemplates(r, pc);
		}
		return r;
	}

	/**
	 * Depth-first recursion that adds a category's own templates before descending into its
	 * subcategories, so parents always come before children in the result.
	 */
	private void appendPolicyTemplates(Collection c,
			PolicyTemplateCategory category) {
		c.addAll(category.getPolicyTemplates());
		Collection subCats = category.getPolicyTemplateCategorys();
		for (PolicyTemplateCategory cat : (Collection<PolicyTemplateCategory>) subCats) {
			appendPolicyTemplates(c, cat);
		}
	}

	/**
	 * Get all workflows on the server (for all categories at any level)
	 * 
	 * @return List of workflows
	 */
	public Collection getAllWorkflows() {
		Vector r = new Vector();
		// Goes through getRootWorkflowCategorys, so this also loads the workflow relation on first
		// use.
		for (WorkflowCategory pc : (Collection<WorkflowCategory>) getRootWorkflowCategorys()) {
			appendWorkflows(r, pc);
		}
		return r;
	}

	/**
	 * Same depth-first walk as appendPolicyTemplates, applied to workflows and their
	 * subcategories.
	 */
	private void appendWorkflows(Collection c, WorkflowCategory category) {
		c.addAll(category.getWorkflows());
		Collection subCats = category.getWorkflowCategorys();
		for (WorkflowCategory cat : (Collection<WorkflowCategory>) subCats) {
			appendWorkflows(c, cat);
		}
	}

	/**
	 * Get all workflow inputs on the server
	 * 
	 * @return List of workflow inputs
	 */
	public Collection getAllWorkflowInputs() {
		// Not cached: every call goes to the factory, and a failure returns a new empty Vector
		// rather than null.
		try {
			return ((IVSOFactory) getFactory()).getAllWorkflowInputs();
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (DunesServerException e) {
			e.printStackTrace();
		}
		return new Vector();
	}

	/**
	 * Produces "<user display name> @ <server name>", for example "admin @ myhost". It falls back
	 * to getId() when there is no user or when any exception occurs.
	 */
	public String getDisplayName() {
		try {
			VSOUser user = ((IVSOFactory) getFactory()).getVSOUser();
			if (user != null) {
				return user.getDisplayName() + " @ " + getServerName();
			} else {
				return getId();
			}
		} catch (Exception e) {
			return getId();
		}
	}

	/**
	 * This method is called when the given object is inserted related to this
	 * object. The object is only added to lists already loaded; lists not yet
	 * loaded are left untouched.
	 */
	public void objectInserted(final Object object) {
		Object permissions = null;
		// Dispatches on the first instanceof that matches. WorkflowInput objects are deliberately
		// caught by an empty branch, since getAllWorkflowInputs keeps no cache to update.
		if (object instanceof ch.dunes.model.pkg.Package) {
			insertObjectInList(object, m_packages);
		} else if (object instanceof AccessRights) {
			insertObjectInList(object, m_accessRights);
		} else if (object instanceof PolicyTemplateCategory) {
			insertObjectInList(object, m_policyTemplateCategories);
		} else if (object instanceof ScriptModuleCategory) {
			insertObjectInList(object, m_scriptModuleCategories);
		} else if (object instanceof Task) {
			insertObjectInList(object, m_tasks);
		} else if (object instanceof WebView) {
			insertObjectInList(object, m_webViews);
		} else if (object instanceof WorkflowCategory) {
			insertObjectInList((WorkflowCategory) object,
					this.m_workflowCategories);
		} else if (object instanceof WorkflowInput) {
		} else if (object instanceof ResourceElementCategory) {
			insertObjectInList(object, m_resourceElementCategories);
		} else if (object instanceof ConfigurationElementCategory) {
			insertObjectInList(object, m_configurationElementCategories);
		} else if (object instanceof AuthorizationElement) {
			insertObjectInList(object, this.m_authorizationElements);
		}
	}

	/**
	 * Skips a null list, meaning it is not loaded, and skips objects already present, so the same
	 * insertion event can be received twice without creating duplicates.
	 */
	private void insertObjectInList(final Object object, Collection list) {
		if (list != null) {
			synchronized (list) {
				if (!list.contains(object)) {
					list.add(object);
				}
			}
		}
	}

	/**
	 * Overload for the workflow relation, which decides by itself how to handle an insert.
	 */
	private <T> void insertObjectInList(T object,
			ModelObjectRelationToMany<T> list) {
		list.insertElement(object);
	}

	private <T> void deleteObjectInList(T object,
			ModelObjectRelationToMany<T> list) {
		list.removeElement(object);
	}

	/**
	 * A null list means it was never loaded, so there is nothing to remove.
	 */
	private void deleteObjectInList(final Object object, Collection list) {
		if (list != null) {
			list.remove(object);
		}
	}

	/**
	 * This method is called when the given object is deleted related to this
	 * object. The object is only removed from lists already loaded; lists not
	 * yet loaded are left untouched.
	 */
	public void objectDeleted(final Object object) {
		Object permissions = null;
		// Mirrors the dispatch in objectInserted, so the two must stay in the same order and cover
		// the same types.
		if (object instanceof ch.dunes.model.pkg.Package) {
			deleteObjectInList(object, m_packages);
		} else if (object instanceof AccessRights) {
			deleteObjectInList(object, m_accessRights);
		} else if (object instanceof PolicyTemplateCategory) {
			deleteObjectInList(object, m_policyTemplateCategories);
		} else if (object instanceof ScriptModuleCategory) {
			deleteObjectInList(object, m_scriptModuleCategories);
		} else if (object instanceof Task) {
			deleteObjectInList(object, m_tasks);
		} else if (object instanceof WebView) {
			deleteObjectInList(object, m_webViews);
		} else if (object instanceof WorkflowCategory) {
			deleteObjectInList((WorkflowCategory) object,
					this.m_workflowCategories);
		} else if (object instanceof WorkflowInput) {
		} else if (object instanceof ResourceElementCategory) {
			deleteObjectInList(object, m_resourceElementCategories);
		} else if (object instanceof ConfigurationElementCategory) {
			deleteObjectInList(object, m_configurationElementCategories);
		} else if (object instanceof AuthorizationElement) {
			deleteObjectInList(object, this.m_authorizationElements);
		}
	}

	/**
	 * Get the ROOT category of the resource element
	 */
	public Collection getRootResourceElementCategorys() {
		if (m_resourceElementCategories == null) {
			try {

				// This cache is filled through IResourceElementFactory rather than IVSOFactory, so
				// the factory must implement that interface as well.
				m_resourceElementCategories = ((IResourceElementFactory) this
						.getFactory()).getRootResourceElementCategorys();
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (DunesServerException e) {
				e.printStackTrace();
			}
		}
		return m_resourceElementCategories;
	}

	/**
	 * Get the ROOT category of the configuration elements
	 */
	public Collection getRootConfigurationElementCategorys() {
		if (m_configurationElementCategories == null) {
			try {
				m_configurationElementCategories = ((IConfigurationElementFactory) this
						.getFactory()).getRootConfigurationElementCategorys();
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (DunesServerException e) {
				e.printStackTrace();
			}
		}
		return m_configurationElementCategories;
	}

	/**
	 * Get all authorization elements
	 */
	public Collection getAllAuthorizationElements() {
		if (m_authorizationElements == null) {
			try {
				m_authorizationElements = ((IVSOFactory) this.getFactory())
						.findAll("AuthorizationElement");
				// A null result is turned into an empty Vector, so a successful lookup is cached
				// and never queried again until invalidate.
				if (m_authorizationElements == null) {
					m_authorizationElements = new Vector();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (DunesServerException e) {
				e.printStackTrace();
			}
		}
		return m_authorizationElements;
	}

	@Override
	public void setId(String id) {
		// Ignores the argument, so the id of this object always stays "_ROOT".
		super.setId("_ROOT");
	}

	public String getServerName() {
		if (this.getFactory() instanceof IVSOFactoryClient) {
			String r = ((IVSOFactoryClient) this.getFactory())
					.getConnectionUrl();
			// Keeps only the text before the first colon, for example "myhost:8280" becomes
			// "myhost"; a URL without a colon is returned whole.
			if (r.indexOf(':') != -1) {
				r = r.substring(0, r.indexOf(':'));
			}
			return r;
		}
		return this.getId();
	}

	/**
	 * Gett the status of the debug mode for the related server
	 */
	public boolean isInDebugMode() {
		// Any failure while querying the server caches false, so later calls return false without
		// asking again until invalidate.
		if (debugModeEnable == null) {
			try {
				debugModeEnable = new Boolean(
						((IVSOFactory) this.getFactory()).isInDebugMode());
			} catch (Exception e) {
				e.printStackTrace();
				debugModeEnable = new Boolean(false);
			}
		}
		return debugModeEnable.booleanValue();
	}

	/**
	 * set the status of the debug mode for the related server
	 */
	public void setInDebugMode(final boolean enable) {
		try {
			((IVSOFactory) this.getFactory()).setDebugMode(enable);
			// The cache is updated only after the server accepts the change; if the call fails,
			// the cache is set to false regardless of the requested value.
			debugModeEnable = new Boolean(enable);
		} catch (Exception e) {
			e.printStackTrace();
			debugModeEnable = new Boolean(false);
		}

	}

	/**
	 * Send message to the configured administrator
	 */
	public void sendAdminMessage(final int messageType, final String msg)
			throws Exception {
		((IVSOFactory) this.getFactory()).sendAdminMessage(messageType, msg);
	}

}
