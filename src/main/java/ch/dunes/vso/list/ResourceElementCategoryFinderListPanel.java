/*
 * Supplies ElementCategoryFinderListPanel with the type name, icon, parent link and element count
 * for resource element categories.
 */
package ch.dunes.vso.list;

import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.resource.ResourceElementCategory;

/** Finder over ResourceElementCategory objects: name, ancestor path and number of elements. */
public class ResourceElementCategoryFinderListPanel extends ElementCategoryFinderListPanel {

	public ResourceElementCategoryFinderListPanel() {
		super("ResourceElementCategory", VCOIcons.RESOURCES.CATEGORY);
	}

	/**
	 * Each hook casts its argument to ResourceElementCategory, so a category of another type
	 * throws ClassCastException.
	 */
	@Override
	protected DunesObject getParentCategory(DunesObject category) {
		return ((ResourceElementCategory) category).getParentResourceElementCategory();
	}

	@Override
	protected int getElementCount(DunesObject category) {
		return ((ResourceElementCategory) category).getResourceElements().size();
	}
}
