/*
 * Declares the remote lookups a client uses to fetch model objects from the server. Most lookups
 * take an id. A few take something else: a script module by header and category name, a package by
 * name, a web view by URL folder, and category getters by their owning template or module. Every
 * method declares RemoteException, so each call may cross a remote boundary. Callers must handle
 * that failure as well as DunesServerException.
 */
package ch.dunes.model.dunes;

import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.sdk.SDKFinderException;
import ch.dunes.model.sdk.SDKNoSuchTypeException;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.webview.WebView;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;

/**
 * Interface, marking the DunesObjectFinder.
 * 
 * It is used to retrieve specific DunesObject's from the server.
 */

public interface IDunesObjectFinder {
	public PolicyTemplate getPolicyTemplateForId(String id)
			throws RemoteException, DunesServerException;

	public Workflow getWorkflowForId(String workflowId)
			throws RemoteException, DunesServerException;

	public Policy getPolicyForId(String sourcePolicyId)
			throws RemoteException, DunesServerException;

	public ScriptModule getScriptModule(String headerName, String categoryName)
			throws RemoteException, DunesServerException;

	public PolicyTemplateCategory getPolicyTemplateCategory(
			PolicyTemplate policyTemplate) throws RemoteException,
			DunesServerException;

	public ScriptModuleCategory getScriptModuleCategoryForName(String name)
			throws RemoteException, DunesServerException;

	public ScriptModuleCategory getScriptModuleCategory(
			ScriptModule scriptModule) throws RemoteException,
			DunesServerException;

	public ConfigurationElement getConfigurationElementForId(
			String configurationElementId) throws RemoteException,
			DunesServerException;

	public ch.dunes.model.pkg.Package getPackageForId(String id)
			throws RemoteException, DunesServerException;

	public ch.dunes.model.pkg.Package getPackageForName(String packageName)
			throws RemoteException, DunesServerException;

	public WebView getWebViewForId(String webViewId) throws RemoteException,
			DunesServerException;

	public WebView getWebViewForUrlFolder(String urlFolder)
			throws RemoteException, DunesServerException;

	public ResourceElement getResourceElementForId(String resourceElementId)
			throws RemoteException, DunesServerException;

	/**
	 * Takes both a raw query string and a DunesQuery object and returns their combined result as a
	 * DunesQueryResult.
	 */
	public DunesQueryResult findForQuery(String query, DunesQuery q)
			throws RemoteException, DunesServerException;

	/**
	 * The generic lookup names the type as a string and converts through the given
	 * ConvertorContext. It adds SDK-specific exceptions for an unknown type or a failed find.
	 */
	public Object findForId(String type, String id, ConvertorContext context)
			throws SDKNoSuchTypeException, SDKFinderException, RemoteException,
			DunesServerException;

	public WorkflowToken getWorkflowTokenForId(String id)
			throws RemoteException, DunesServerException;
}
