/*
 * Describes a scripting method as a name, an ordered list of parameter descriptions and the return
 * type inherited from the member base. It renders that data both as plain signatures and as tagged
 * help text. getSignature is the core: getDisplayName, toString and getAdditionalHyperInformations
 * all build on it. The help text also adds one tagged line per parameter through each parameter's
 * getHtmlText.
 */
package ch.dunes.scripting.api;

import java.util.Iterator;
import java.util.Vector;

public class MethodDescription extends MemberDescription {
	/**
	 * Parameters are kept in insertion order, which is the order they appear in every signature;
	 * getParameters hands out this live Vector.
	 */
	private Vector parameters = new Vector();

	public MethodDescription(String aName) {
		super(aName);
	}

	/* public methods */
	public void addParameter(ParameterDescription addParameter) {
		parameters.add(addParameter);
	}

	public Vector getParameters() {
		return parameters;
	}

	/**
	 * With complete false the return type leads and each parameter shows type and name, e.g.
	 * "String f(int a,String b)". With complete true names are dropped and the return type trails,
	 * e.g. "f(int,String) : String". A null return type prints as void.
	 */
	public String getSignature(boolean complete) {
		StringBuffer buffer = new StringBuffer("");

		if (!complete) {
			// In the short form any type beginning with "[" collapses to the word Array, while the
			// complete form prints the raw type string.
			if (getReturnType() == null)
				buffer.append("void ");
			else if (getReturnType().getType().startsWith("["))
				buffer.append("Array ");
			else
				buffer.append(getReturnType().getType() + " ");
		}

		buffer.append(getName() + "(");

		Iterator iterator = parameters.iterator();
		ParameterDescription tempParameterDescription;

		while (iterator.hasNext()) {
			tempParameterDescription = (ParameterDescription) iterator.next();
			buffer.append(tempParameterDescription.getType());

			if (!complete)
				buffer.append(" " + tempParameterDescription.getName());

			// The comma goes only between parameters, with no trailing comma and no space after
			// it.
			if (iterator.hasNext())
				buffer.append(",");
		}

		buffer.append(")");

		if (complete)
			buffer.append(" : " + (getReturnType() == null ? "void" : getReturnType().getType()));

		return buffer.toString();
	}

	/* overridden super class methods */
	public String getHyperTitle() {
		return "<t>Method : " + getName() + "</t>";
	}

	public String getAdditionalHyperInformations() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<b>Signature</b>\n");
		buffer.append("\t" + getSignature(false) + "\n\n");

		buffer.append("<b>Parameters</b>\n");

		if (parameters.size() > 0) {
			Iterator iterator = parameters.iterator();
			ParameterDescription tempPar;

			while (iterator.hasNext()) {
				tempPar = (ParameterDescription) iterator.next();
				buffer.append(tempPar.getHtmlText() + "\n");
			}
		} else {
			buffer.append("\t<i>none</i>\n");
		}

		buffer.append("\n");
		// Inherited member details follow the parameter block, after a blank line.
		buffer.append(super.getAdditionalHyperInformations());

		return buffer.toString();
	}

	public String getDisplayName() {
		return getSignature(true);
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer("[METHOD : " + getSignature(false) + "]\n");
		buffer.append(super.toString());
		return buffer.toString();
	}

	public String getInfoName() {
		return getName() + "()";
	}

	public String getTypeInfo() {
		return "Method";
	}
}
