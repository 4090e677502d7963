package ch.dunes.model.cache;

import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.workflow.Workflow;

/**
 * Server-wide cache of actions and workflows, looked up through JNDI by the web clients.
 */
public interface IGlobalCacheService {

	public ScriptModule getScriptModule(String moduleName, String actionName);

	public Workflow getWorkflow(String workflowId);

	public void resetGlobalCache();
}
