/*
 * Builds a tree path for a model object, starting at the server object reached through the
 * object's factory and descending through the object's categories to the object itself. Each
 * branch handles one model type. Category chains are walked upward through parent links, and each
 * parent is inserted at index 1, so the root-most category ends up directly after the server.
 * Unsupported types yield null.
 */
package ch.dunes.vso.app.views;

import ch.dunes.gui.viewer.tree.ViewerViewTreePath;
import ch.dunes.model.IModelObject;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.configuration.ConfigurationElementCategory;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.PolicyTemplateCategory;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.resource.ResourceElementCategory;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.model.workflow.WorkflowToken;

import java.util.Vector;

public class DataPathHelper {

	public static ViewerViewTreePath dataPathForObject(Object obj) {
		// The server lookup applies only to IModelObject. Any failure, such as a factory that is
		// not an IVSOFactoryClient, leaves server null, and the path then begins with a null
		// element.
		ServerDunesObject server = null;
		if (obj instanceof IModelObject) {
			try {
				server = ((IVSOFactoryClient) ((IModelObject) obj)
						.getFactory()).getServerObject();
			} catch (Exception e) {
				server = null;
			}
		}
		if (obj instanceof ch.dunes.model.pkg.Package) {
			ch.dunes.model.pkg.Package pckg = (ch.dunes.model.pkg.Package) obj;
			// Packages always get a two-element path, server then package, with no nesting.
			return new ViewerViewTreePath(new Object[] { server, pckg });
		} else if (obj instanceof WorkflowCategory) {
			Vector<Object> data = new Vector<Object>(2);
			data.add(server);
			WorkflowCategory category = (WorkflowCategory) obj;
			// Example: category C has parent B, and B has parent A. Data starts as [server], then
			// becomes [server, C], [server, B, C] and finally [server, A, B, C]. The loop stops
			// when a parent is null.
			while (category != null) {
				data.insertElementAt(category, 1);
				category = category
						.getParentWorkflowCategory();
			}
			return new ViewerViewTreePath(data.toArray());
		} else if (obj instanceof Workflow) {
			Vector<Object> data = new Vector<Object>(2);
			data.add(server);
			Workflow wf = (Workflow) obj;
			// The workflow is appended before the walk, so the categories inserted at index 1 all
			// land ahead of it and the path ends with the workflow.
			data.add(wf);
			WorkflowCategory category = wf.getWorkflowCategory();
			while (category != null) {
				data.insertElementAt(category, 1);
				category = category
						.getParentWorkflowCategory();
			}
			return new ViewerViewTreePath(data.toArray());
		} else if (obj instanceof WorkflowToken) {
			Vector<Object> data = new Vector<Object>(3);
			data.add(server);
			WorkflowToken token = (WorkflowToken) obj;

			// If looking up the root workflow or walking its categories throws, the exception is
			// printed and whatever path was built so far is returned; for example, only [server]
			// if getRootWorkflow fails.
			try {
				Workflow wf = token.getRootWorkflow();
				data.add(wf);
				// The token follows its root workflow, giving server, categories, workflow, token.
				data.add(token);
				WorkflowCategory category = wf
						.getWorkflowCategory();
				while (category != null) {
					data.insertElementAt(category, 1);
					category = category
							.getParentWorkflowCategory();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return new ViewerViewTreePath(data.toArray());
		} else if (obj instanceof ScriptModule) {
			ScriptModule module = (ScriptModule) obj;
			// A script module's category is taken as a single level; no parent chain is walked.
			return new ViewerViewTreePath(new Object[] { server,
					module.getScriptModuleCategory(), module });
		} else if (obj instanceof ScriptModuleCategory) {
			ScriptModuleCategory category = (ScriptModuleCategory) obj;
			// A script module category gets a two-element path; its parents are not followed.
			return new ViewerViewTreePath(new Object[] { server,
					category });
		} else if (obj instanceof PolicyTemplate) {
			Vector<Object> data = new Vector<Object>(2);
			data.add(server);
			PolicyTemplate template = (PolicyTemplate) obj;
			data.add(template);
			PolicyTemplateCategory category = template
					.getPolicyTemplateCategory();
			while (category != null) {
				data.insertElementAt(category, 1);
				category = category
						.getParentPolicyTemplateCategory();
			}
			return new ViewerViewTreePath(data.toArray());
		} else if (obj instanceof PolicyTemplateCategory) {
			Vector<Object> data = new Vector<Object>(2);
			data.add(server);
			PolicyTemplateCategory category = (PolicyTemplateCategory) obj;
			while (category != null) {
				data.insertElementAt(category, 1);
				category = category
						.getParentPolicyTemplateCategory();
			}
			return new ViewerViewTreePath(data.toArray());
		} else if (obj instanceof ResourceElementCategory) {
			Vector<Object> data = new Vector<Object>(2);
			data.add(server);
			ResourceElementCategory category = (ResourceElementCategory) obj;
			while (category != null) {
				data.insertElementAt(category, 1);
				category = category
						.getParentResourceElementCategory();
			}
			return new ViewerViewTreePath(data.toArray());
		} else if (obj instanceof ResourceElement) {
			Vector<Object> data = new Vector<Object>(2);
			data.add(server);
			ResourceElement element = (ResourceElement) obj;
			data.add(element);
			ResourceElementCategory category = element
					.getResourceElementCategory();
			while (category != null) {
				data.insertElementAt(category, 1);
				category = category
						.getParentResourceElementCategory();
			}
			return new ViewerViewTreePath(data.toArray());
		} else if (obj instanceof ConfigurationElement) {
			Vector<Object> data = new Vector<Object>(2);
			data.add(server);
			ConfigurationElement element = (ConfigurationElement) obj;
			data.add(element);
			ConfigurationElementCategory category = element
					.getConfigurationElementCategory();
			while (category != null) {
				data.insertElementAt(category, 1);
				category = category
						.getParentConfigurationElementCategory();
			}
			return new ViewerViewTreePath(data.toArray());
		} else if (obj instanceof ConfigurationElementCategory) {
			Vector<Object> data = new Vector<Object>(2);
			data.add(server);
			ConfigurationElementCategory category = (ConfigurationElementCategory) obj;
			while (category != null) {
				data.insertElementAt(category, 1);
				category = category
						.getParentConfigurationElementCategory();
			}
			return new ViewerViewTreePath(data.toArray());
		}
		// Reached for null and for every type not listed above.
		return null;
	}

}
