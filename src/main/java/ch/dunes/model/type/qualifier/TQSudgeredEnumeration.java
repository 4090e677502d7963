/*
 * Enumeration qualifier whose list only suggests values: the editor offers the list in an
 * editable combo, so a value outside it may still be typed.
 */
package ch.dunes.model.type.qualifier;

import ch.dunes.util.Localizator;

public class TQSudgeredEnumeration extends TQGenericEnumeration {
	private static final Localizator _localizator = new Localizator(TQSudgeredEnumeration.class.getClassLoader(), "ch.dunes.model.type.qualifier.TypeQualifiers");

	public String getDisplayName() { return _localizator.getResourceString("TQSudgeredEnumeration.display"); }
	public String getName() { return "sudgeredEnumeration"; }
	public String getDescription() { return _localizator.getResourceString("TQSudgeredEnumeration.description"); }
}
