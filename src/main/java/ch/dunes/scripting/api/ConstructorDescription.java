/*
 * A constructor of a scripting object: a method named after the object, called with new.
 */
package ch.dunes.scripting.api;

public class ConstructorDescription extends MethodDescription {

	public ConstructorDescription(String aName) {
		super(aName);
	}

	public String getHyperTitle() {
		return "<t>Constructor : " + getName() + "</t>";
	}

	public String getInfoName() {
		return "new " + getName() + "()";
	}

	public String getTypeInfo() {
		return "Constructor";
	}
}
