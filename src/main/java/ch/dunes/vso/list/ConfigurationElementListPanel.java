/*
 * Shows an already supplied list of configuration elements in a three-column table: name with
 * state icon, version, and category path. It gives the inherited GenericListPanel its column
 * titles, cell values, sort keys, description text and a name-only search match. It builds no
 * query and holds no factory of its own.
 */
package ch.dunes.vso.list;

import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.configuration.ConfigurationElementCategory;
import ch.dunes.vso.state.ConfigurationElementStateHelper;

/**
 * UI component to handle a list of ConfigurationElements.
 */
public class ConfigurationElementListPanel extends GenericListPanel {

	/**
	 * Create an instance of ConfigurationElementListPanel.
	 */
	public ConfigurationElementListPanel() {
		super();
	}

	/**
	 * Adds nothing to the inherited setup; it remains as a point to extend.
	 */
	protected void initialize() {
		super.initialize();
	}

	/**
	 * Return the keys present in the information panel.
	 */
	protected String[] getInformationKeys(Object target) {
		String[] keys = { _localizator.getResourceString("DESCRIPTION") };
		return keys;
	}

	/**
	 * Return the values presents in the information panel.
	 * 
	 * @param target
	 */
	protected String[] getInformationValues(Object target) {
		ConfigurationElement configurationElement = (ConfigurationElement) target;
		String[] values = { configurationElement.getDescription() };
		return values;
	}

	/**
	 * Return columns title for the table.
	 */
	protected String[] getColumnsTitle() {
		String[] values = { _localizator.getResourceString("NAME_COLUMN"),
				_localizator.getResourceString("VERSION_COLUMN"),
				_localizator.getResourceString("CATEGORY_COLUMN") };
		return values;
	}

	/**
	 * Return one cell value.
	 * 
	 * @param target
	 * @param column
	 */
	protected Object getObjectValue(Object target, int column) {
		// A null row shows "?" in every column.
		if (target == null) {
			return "?";
		}
		ConfigurationElement configurationElement = (ConfigurationElement) target;
		switch (column) {
		case 0:
			// Column 0 yields a two-element array of the element's state icon and its name.
			Object[] values = {
					ConfigurationElementStateHelper.getIcon(
							configurationElement, true),
					configurationElement.getName() };
			return values;
		case 1:
			return configurationElement.getVersion();
		case 2:
			return this.getCategoryDisplay(configurationElement);
		}
		// Any column past 2 is shown as empty.
		return "";
	}

	/**
	 * Fill-up a buffer with all category names and return a string.
	 * 
	 * @param configurationElement
	 */
	private String getCategoryDisplay(ConfigurationElement configurationElement) {
		StringBuffer display = new StringBuffer("");
		ConfigurationElementCategory category = configurationElement
				.getConfigurationElementCategory();
		// Prepends names from the element's category up to the root, so category B under parent A
		// gives "A / B"; an element with no category gives "".
		while (category != null) {
			display.insert(0, category.getName());
			category = category.getParentConfigurationElementCategory();
			if (category != null) {
				display.insert(0, " / ");
			}
		}
		return display.toString();
	}

	/**
	 * The following methods are used to compute a value from one element. The
	 * method to compare is called from a Comparator used when ordering the
	 * table. The element can be compared using this value.
	 * 
	 * @param column
	 * @param target
	 */
	protected Comparable getComparisonValue(int column, Object target) {
		ConfigurationElement configurationElement = (ConfigurationElement) target;
		switch (column) {
		// Column 0 sorts by name only, and column 2 sorts by the full category path string.
		case 0:
			return configurationElement.getName();
		case 1:
			return configurationElement.getVersion();
		case 2:
			return this.getCategoryDisplay(configurationElement);
		}
		return "";
	}

	/**
	 * Return true if the text match the target.
	 * 
	 * @param target
	 * @param text
	 */
	protected boolean matchSearch(Object target, String text) {
		ConfigurationElement configurationElement = (ConfigurationElement) target;
		// Only the name is tested, so version and category text never match.
		if (matchInputString(configurationElement.getName(), text)) {
			return true;
		}
		return false;
	}

}
