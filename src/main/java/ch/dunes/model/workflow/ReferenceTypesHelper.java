package ch.dunes.model.workflow;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import ch.dunes.model.dunes.ScriptModuleParameter;

/**
 * Computes the reference types of a workflow: the types of its input parameters, each in
 * parentheses, "(VirtualMachine)(string)". Finders look for the workflows taking a type with a
 * LIKE query on "*(type)*".
 */
public class ReferenceTypesHelper {

	private ReferenceTypesHelper() {
	}

	/**
	 * Sets the reference types of the workflow from its input parameters, each type once, in the
	 * order of the parameters.
	 */
	public static void computeReferenceTypes(Workflow workflow) {
		Set<String> types = new LinkedHashSet<String>();
		Collection<ScriptModuleParameter> parameters = workflow.getParameters();
		if (parameters != null) {
			for (ScriptModuleParameter parameter : parameters) {
				if (parameter.getType() != null && parameter.getType().length() > 0) {
					types.add(parameter.getType());
				}
			}
		}
		StringBuffer sb = new StringBuffer();
		for (String type : types) {
			sb.append('(').append(type).append(')');
		}
		workflow.setReferenceTypes(sb.toString());
	}
}
