package ch.dunes.model.ognl;

import ch.dunes.model.dunes.ScriptModule;

/**
 * An action call found in an OGNL text: the action resolved for GetAction(...) and the
 * arguments of its .call(...), trimmed.
 */
public class ScriptModuleCallInfo extends DunesActionCall {

	private String[] arguments = new String[0];

	public ScriptModuleCallInfo(ScriptModule scriptModule) {
		super(scriptModule);
	}

	public String[] getArguments() {
		return arguments;
	}

	public void setArguments(String[] arguments) {
		this.arguments = arguments;
	}
}
