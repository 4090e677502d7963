package ch.dunes.vso.script.editor;

import ch.dunes.gui.jedit.AutocompletionDelegate;
import ch.dunes.gui.jedit.AutocompletionItem;
import ch.dunes.model.IParameter;
import ch.dunes.vso.api.view.ApiDatasource;

import java.util.Collection;
import java.util.Collections;
import java.util.Vector;

/**
 * Completion of the script editor: the scripting API entries the datasource offers for the
 * context, plus the script's parameters at top level, and the reserved words, keeping those that
 * start with what was typed.
 */
public class ScriptEditorAutocompletion implements AutocompletionDelegate {

	private final ApiDatasource datasource;

	private final ScriptingAPITokenMarker tokenMarker;

	private Vector<IParameter> parameters = new Vector<IParameter>();

	public ScriptEditorAutocompletion(ApiDatasource datasource, ScriptingAPITokenMarker tokenMarker) {
		this.datasource = datasource;
		this.tokenMarker = tokenMarker;
	}

	public void setParameters(Collection<IParameter> params) {
		parameters = (params != null) ? new Vector<IParameter>(params) : new Vector<IParameter>();
	}

	public Collection<IParameter> getParameters() {
		return parameters;
	}

	public ScriptingAPITokenMarker getTokenMarker() {
		return tokenMarker;
	}

	/**
	 * @param context the code before the word being completed, e.g. "System." or "System.getModule("
	 * @param entered what was typed of the word
	 */
	public Collection getPossibleCompletion(String context, String entered) {
		Vector<AutocompletionItem> all = new Vector<AutocompletionItem>(datasource.getAllPossibleCompletion(context));
		boolean topLevel = (context == null) || !(context.endsWith(".") || context.endsWith("("));
		if (topLevel) {
			for (IParameter param : parameters)
				all.add(AutocompletionItem.createVariableItem(param.getName()));
			for (String word : ScriptingAPITokenMarker.getUsedKeywords())
				all.add(AutocompletionItem.createStatment(word, word, null));
		}
		Vector<AutocompletionItem> result = new Vector<AutocompletionItem>();
		String prefix = (entered != null) ? entered : "";
		for (AutocompletionItem item : all) {
			if (item.matchString(prefix))
				result.add(item);
		}
		Collections.sort(result);
		return result;
	}
}
