/*
 * Lists policy template categories in a two-column table. The first column pairs a shared category
 * icon with the name, and the second shows how many templates the category holds. Column values
 * come from getObjectValue, comparison values from getComparisonValue, and search works from the
 * name alone.
 */
package ch.dunes.vso.list;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.model.dunes.PolicyTemplateCategory;
import ch.dunes.vso.gui.VMATableCell;

import javax.swing.Icon;
import javax.swing.SwingConstants;

public class TemplateCategoryListPanel extends GenericListPanel   {

	/**
	 * Loaded once in initialize and reused for every row of column 0; it stays null until
	 * initialize has run.
	 */
	private Icon templateCategoryIcon;
	
	@Override
	protected void initialize() {
		super.initialize();
		
        // Column 1, which holds the count text, gets its own left-aligned cell renderer.
        VMATableCell resultTableCell = createTableCell();
        resultTableCell.setHorizontalAlignment(SwingConstants.LEFT);
        getTable().getColumnModel().getColumn(1).setCellRenderer(resultTableCell);
        
		templateCategoryIcon = UIUtils.getIconImage(this, VCOIcons.POLICYTEMPLATES.CATEGORY);
	}
	
	

	@Override
	protected String[] getInformationKeys(Object value) {
		String[] keys = {_localizator.getResourceString("DESCRIPTION")};
		return keys;
	}

	@Override
	protected String[] getInformationValues(Object value) {
		PolicyTemplateCategory cat = (PolicyTemplateCategory) value;
		String[] values = {cat.getDescription()};
		return values;
	}

	@Override
	protected String[] getColumnsTitle() {
		String[] values = {_localizator.getResourceString("NAME_COLUMN"), _localizator.getResourceString("COUNT_COLUMN")};
		return values;
	}

	@Override
	protected Object getObjectValue(Object value, int column) {
		PolicyTemplateCategory cat = (PolicyTemplateCategory) value;
		switch (column) {
		case 0:
			return new Object[]{templateCategoryIcon,cat.getName()};
		case 1:
			// Exactly one template uses the singular ELEMENT string, while zero or two or more use
			// the plural one; for example, 3 templates give "3 " followed by the ELEMENT(S) text.
			if(cat.getPolicyTemplates().size() == 1)
				return cat.getPolicyTemplates().size()+" "+_localizator.getResourceString("ELEMENT");
			return cat.getPolicyTemplates().size()+" "+_localizator.getResourceString("ELEMENT(S)");
		}
		
		// Any column other than 0 or 1 yields an empty string.
		return "";
	}

	@Override
	protected Comparable getComparisonValue(int column, Object value) {
		PolicyTemplateCategory cat = (PolicyTemplateCategory) value;
		switch (column) {
		case 0:
			return cat.getName();
		case 1:
			// Returns the count as an Integer so column 1 compares numerically: 10 ranks above 9,
			// whereas the displayed strings would compare character by character and put "10"
			// before "9".
			return new Integer(cat.getPolicyTemplates().size());
		}
		
		return "";
	}

	@Override
	protected boolean matchSearch(Object value, String string) {
		PolicyTemplateCategory cat = (PolicyTemplateCategory) value;
		// Only the name is searched; the description and the count are ignored.
		return matchInputString(cat.getName(), string);
	}

}
