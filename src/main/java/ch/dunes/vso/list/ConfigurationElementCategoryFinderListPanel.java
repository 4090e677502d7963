/*
 * Plugs configuration element categories into the category finder: queries use the type name
 * "ConfigurationElementCategory", the path walks getParentConfigurationElementCategory, and the
 * count is the size of the category's element list.
 */
package ch.dunes.vso.list;

import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.configuration.ConfigurationElementCategory;

/** Finder over ConfigurationElementCategory objects: name, ancestor path and number of elements. */
public class ConfigurationElementCategoryFinderListPanel extends ElementCategoryFinderListPanel {

	public ConfigurationElementCategoryFinderListPanel() {
		super("ConfigurationElementCategory", VCOIcons.CONFIGURATION.CATEGORY);
	}

	@Override
	protected DunesObject getParentCategory(DunesObject category) {
		// A null parent ends the ancestor path.
		return ((ConfigurationElementCategory) category).getParentConfigurationElementCategory();
	}

	@Override
	protected int getElementCount(DunesObject category) {
		return ((ConfigurationElementCategory) category).getConfigurationElements().size();
	}
}
