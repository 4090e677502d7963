/*
 * Supplies ElementCategoryFinderListPanel with the type name, icon, parent link and element count
 * for policy template categories.
 */
package ch.dunes.vso.list;

import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.PolicyTemplateCategory;

/** Finder over PolicyTemplateCategory objects: name, ancestor path and number of elements. */
public class PolicyTemplateCategoryFinderListPanel extends ElementCategoryFinderListPanel {

	public PolicyTemplateCategoryFinderListPanel() {
		super("PolicyTemplateCategory", VCOIcons.POLICYTEMPLATES.CATEGORY);
	}

	/**
	 * Each hook casts its argument to PolicyTemplateCategory, so a category of another type throws
	 * ClassCastException.
	 */
	@Override
	protected DunesObject getParentCategory(DunesObject category) {
		return ((PolicyTemplateCategory) category).getParentPolicyTemplateCategory();
	}

	@Override
	protected int getElementCount(DunesObject category) {
		return ((PolicyTemplateCategory) category).getPolicyTemplates().size();
	}
}
