package ch.dunes.vso.app.tools.convertion;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.dunes.PolicyEventDescriptor;
import ch.dunes.model.dunes.PolicyGeneric;
import ch.dunes.model.dunes.PolicyItem;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.model.workflow.WorkflowItemRunnable;
import ch.dunes.vso.script.ScriptModuleUsageFinderOld;

import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * Converts scripts to the version 3 scripting: every old style action call Action.myAction(...)
 * becomes System.getModule("module").myAction(...), the module being the action's category. The
 * element is changed in place; each rewritten call is reported by one ConvertionElement.
 */
public class ScriptingVersionConverter_3 extends ScriptingVersionConverter {

	private static final String OLD_PREFIX = "Action";

	public ScriptingVersionConverter_3(Properties props) {
		super(props);
	}

	public Collection<ConvertionElement> convertWorkflowToVersion(Workflow wf) {
		Vector<ConvertionElement> result = new Vector<ConvertionElement>();
		ScriptModuleUsageFinderOld finder = createFinder(wf.getFactory());
		if (finder == null)
			return result;
		for (WorkflowItem item : wf.getWorkflowItems()) {
			if (item instanceof WorkflowItemRunnable) {
				WorkflowItemRunnable runnable = (WorkflowItemRunnable) item;
				String converted = convertScript(finder, runnable.getScriptContent(), wf, item.getName(), result);
				if (converted != null)
					runnable.setScriptContent(converted);
			}
		}
		return result;
	}

	public Collection<ConvertionElement> convertScriptModuleToVersion(ScriptModule mod) {
		Vector<ConvertionElement> result = new Vector<ConvertionElement>();
		ScriptModuleUsageFinderOld finder = createFinder(mod.getFactory());
		if (finder == null || mod.getScriptModuleContent() == null)
			return result;
		String converted = convertScript(finder, mod.getScriptModuleContent().getScript(), mod, mod.getName(), result);
		if (converted != null)
			mod.getScriptModuleContent().setScript(converted);
		return result;
	}

	public Collection<ConvertionElement> convertPolicyGenericToVersion(PolicyGeneric pol) {
		Vector<ConvertionElement> result = new Vector<ConvertionElement>();
		ScriptModuleUsageFinderOld finder = createFinder(pol.getFactory());
		if (finder == null)
			return result;
		for (PolicyItem item : pol.getPolicyItems()) {
			for (PolicyEventDescriptor event : item.getEvents()) {
				String converted = convertScript(finder, event.getScript(), pol, event.getName(), result);
				if (converted != null)
					event.setScript(converted);
			}
		}
		return result;
	}

	/**
	 * Every action of the element's server; null when the element has no server. Fails when the
	 * actions can't be read.
	 */
	private ScriptModuleUsageFinderOld createFinder(IObjectFactory factory) {
		if (!(factory instanceof IVSOFactoryClient))
			return null;
		try {
			Collection actions = ((IVSOFactoryClient) factory).findAll("ScriptModule");
			return actions != null ? new ScriptModuleUsageFinderOld(actions) : null;
		} catch (Exception e) {
			throw new RuntimeException("Unable to read the script modules", e);
		}
	}

	/**
	 * The script with its old style calls rewritten, or null when it has none. Calls are replaced
	 * from the last to the first, so the positions found stay valid.
	 */
	static String convertScript(ScriptModuleUsageFinderOld finder, String script, Object owner, String activity,
			Collection<ConvertionElement> changes) {
		if (script == null)
			return null;
		List<ScriptModuleUsageFinderOld.ActionPosition> positions = new Vector<ScriptModuleUsageFinderOld.ActionPosition>(
				finder.findUsedActions(script));
		if (positions.isEmpty())
			return null;
		StringBuffer buffer = new StringBuffer(script);
		for (int i = positions.size() - 1; i >= 0; i--) {
			ScriptModuleUsageFinderOld.ActionPosition position = positions.get(i);
			String module = position.action.getScriptModuleCategory().getName();
			String replacement = "System.getModule(\"" + module + "\")";
			buffer.replace(position.position, position.position + OLD_PREFIX.length(), replacement);
			changes.add(ConvertionElement.createServerFunctionReplaceMessage(owner, activity,
					OLD_PREFIX + "." + position.action.getName(), replacement + "." + position.action.getName()));
		}
		return buffer.toString();
	}
}
