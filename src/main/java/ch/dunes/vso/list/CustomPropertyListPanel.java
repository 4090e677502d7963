/*
 * Fills the generic list columns for CustomProperty rows with the key, content type and content
 * string, the content string also being the detail text.
 */
package ch.dunes.vso.list;

import ch.dunes.model.CustomProperty;

/**
 * List of the custom properties of an object: key, content type and value, filtered locally by key
 * or value.
 */
public class CustomPropertyListPanel extends GenericListPanel {

	protected String[] getInformationKeys(Object value) {
		return new String[] { _localizator.getResourceString("VALUE") };
	}

	protected String[] getInformationValues(Object value) {
		String content = ((CustomProperty) value).getContentString();
		// A null content string is shown as empty text.
		return new String[] { content != null ? content : "" };
	}

	protected String[] getColumnsTitle() {
		return new String[] { _localizator.getResourceString("KEY_COLUMN"), _localizator.getResourceString("TYPE_COLUMN"),
				_localizator.getResourceString("VALUE_COLUMN") };
	}

	protected Object getObjectValue(Object value, int column) {
		CustomProperty property = (CustomProperty) value;
		switch (column) {
		case 0:
			return property.getKey();
		case 1:
			return property.getContentType();
		case 2:
			return property.getContentString();
		}
		return "";
	}

	protected Comparable getComparisonValue(int column, Object value) {
		// Sorting reuses the cell values as strings, so a null cell sorts as empty text and
		// numeric-looking values sort by characters, "10" before "9".
		Object cell = getObjectValue(value, column);
		return cell != null ? cell.toString() : "";
	}

	protected boolean matchSearch(Object value, String search) {
		CustomProperty property = (CustomProperty) value;
		return matchInputString(property.getKey(), search) || matchInputString(property.getContentString(), search);
	}
}
