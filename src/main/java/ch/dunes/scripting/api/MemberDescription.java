/*
 * A member of a scripting object (attribute or method): its return type and code examples.
 */
package ch.dunes.scripting.api;

import java.util.Iterator;
import java.util.Vector;

public abstract class MemberDescription extends BrowsableDescription {
	private ReturnType returnType;
	/**
	 * Raw Vector of CodeExample entries in the order they were added; getCodeExamples returns this
	 * same list.
	 */
	private Vector codeExamples = new Vector();

	public MemberDescription(String name) {
		super(name);
	}

	public ReturnType getReturnType() {
		return returnType;
	}

	public void setReturnType(ReturnType returnType) {
		this.returnType = returnType;
	}

	public void addCodeExample(CodeExample example) {
		codeExamples.add(example);
	}

	public Vector getCodeExamples() {
		return codeExamples;
	}

	/**
	 * The return type's help text comes first, then each example under its own bold "Example"
	 * heading. The result is an empty string when there is neither.
	 */
	public String getAdditionalHyperInformations() {
		StringBuffer buffer = new StringBuffer();
		if (returnType != null) {
			buffer.append(returnType.getHyperDescription());
		}
		for (Iterator it = codeExamples.iterator(); it.hasNext();) {
			buffer.append("\n<b>Example</b>\n" + ((CodeExample) it.next()).getCode() + "\n");
		}
		return buffer.toString();
	}

	/**
	 * Tab-indented, then the type ("void" with no return type), then the inherited description
	 * text. For example, "\tString Gets the name".
	 */
	public String toString() {
		return "\t" + (returnType == null ? "void" : returnType.getType()) + " " + super.toString();
	}
}
