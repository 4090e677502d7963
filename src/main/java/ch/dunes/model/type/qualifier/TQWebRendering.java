/*
 * Declares a string-valued qualifier, registered as "web-rendering", whose value is one of
 * "wizard" or "tabs" and defaults to "tabs". The choice is offered through a string editor
 * constrained by a TQGenericEnumeration qualifier that lists both constants. TypeQualifierLink
 * reports the value's type as "string". validateObject performs no check, so the limit to the two
 * constants comes only from the editor qualifiers.
 */
package ch.dunes.model.type.qualifier;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IParameter;
import ch.dunes.model.type.TypeQualifier;
import ch.dunes.model.type.TypeQualifierLink;
import ch.dunes.model.type.TypeQualifierValidationException;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.util.Localizator;

import java.util.Map;

/**
 * <p>
 * Title: TQWebRendering
 * </p>
 * <p>
 * Description: Qualifier describing how a set of values should be rendered
 * by the web ui: a simple wizard, or tabs
 * </p>
 */
public class TQWebRendering implements TypeQualifier, TypeQualifierLink {
	private static final String WIZARD = "wizard";
	private static final String TABS = "tabs";

	private static final Localizator _localizator = new Localizator(TQGenericEnumeration.class
			.getClassLoader(), "ch.dunes.model.type.qualifier.TypeQualifiers");

	/**
	 * A single enumeration qualifier listing WIZARD and TABS in that order;
	 * getEditorQualifierValues returns this shared array.
	 */
	private static TypeQualifierValue[] QUALIFIERS = new TypeQualifierValue[] {
			TypeQualifierValue.createStaticTypeQualifierValue(
					new TQGenericEnumeration(), new String[] { WIZARD, TABS })
	};
	
	public String getDisplayName() {
		return _localizator.getResourceString("TQWebRendering.display");
	}

	public String getName() {
		return "web-rendering";
	}

	public String getDescription() {
		return _localizator.getResourceString("TQWebRendering.description");
	}

	public String getEditorType(String baseType) {
		return "string";
	}

	public TypeQualifierValue[] getEditorQualifierValues() {
		return QUALIFIERS;
	}
	
	public void validateObject(TypeQualifierValue value, IParameter param, Object object, IObjectFactory factory, 
			Map<String, ?> parameters)
			throws TypeQualifierValidationException {
		// Do nothing more
	}
	
	public String getLinkedType() {
		return "string";
	}

	public boolean isValidInArray() {
		return false;
	}
	
	public int getEditionModeMask() {
		return 3;
	}
	
	public TypeQualifierValue createDefaultValue() {
		// TABS is the default, one of the two values the enumeration offers.
		return TypeQualifierValue.createStaticTypeQualifierValue(this, TABS);
	}
	
	public boolean isValidator() {
		return false;
	}
}
