/*
 * Shows workflow categories as two-column rows: the name beside a category icon, and how many
 * workflows the category holds. getObjectValue fills the cells, getComparisonValue gives the sort
 * key for the same column index, and matchSearch filters on the name alone. The icon is loaded in
 * initialize, so that call has to come before any row is drawn.
 */
package ch.dunes.vso.list;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.vso.gui.VMATableCell;

import javax.swing.Icon;
import javax.swing.SwingConstants;

public class WorkflowCategoryListPanel extends GenericListPanel
{
	private Icon templateCategoryIcon;

	@Override
    protected void initialize()
	{
		super.initialize();
		
		VMATableCell resultTableCell = createTableCell();
		resultTableCell.setHorizontalAlignment(SwingConstants.LEFT);
		// Only the count column (index 1) gets the left-aligned cell from createTableCell.
		getTable().getColumnModel().getColumn(1).setCellRenderer(resultTableCell);		

		this.templateCategoryIcon = UIUtils.getIconImage(this, VCOIcons.WORKFLOWS.CATEGORY);
	}

	@Override
    protected String[] getInformationKeys(Object value) {
		String[] keys = {_localizator.getResourceString("DESCRIPTION")};
		
		return keys;
	}	
	
	@Override
    protected String[] getInformationValues(Object value) {
		WorkflowCategory cat =  (WorkflowCategory)value;
		String desc = "";
		// A null description becomes an empty string, so the single value still pairs with the
		// single DESCRIPTION key.
		if (cat.getDescription() != null) {
			desc = cat.getDescription();
		}
		String[] values = {desc};
		return values;
	}
	
	@Override
    protected String[] getColumnsTitle() {
		String[] values = {_localizator.getResourceString("NAME_COLUMN"),_localizator.getResourceString("COUNT_COLUMN")};
		return values;
	}
	
	@Override
    protected Object getObjectValue(Object value, int column) { 
		WorkflowCategory cat = (WorkflowCategory) value;
		switch (column) 
		{
		case 0:
			return new Object[] {this.templateCategoryIcon,cat.getName() };
		case 1:
			// Exactly one workflow takes the singular label, e.g. "1 " plus ELEMENT; zero or three
			// take ELEMENT(S).
			if (cat.getWorkflows().size() == 1) {
				return cat.getWorkflows().size()+ " " + _localizator.getResourceString("ELEMENT");
			} else {
				return cat.getWorkflows().size() + " " + _localizator.getResourceString("ELEMENT(S)");
			}
		default:
			return "";	
		}	 
	}
	
	@Override
    protected Comparable getComparisonValue(int column, Object value) 
	{
		WorkflowCategory cat =  (WorkflowCategory)value;
		switch (column) {
		case 0:
			return cat.getName();
		case 1:
			// Sorts by the raw count, so 10 lands after 9, which comparing the "10 ..." text
			// against "9 ..." would not give.
			return new Integer(cat.getWorkflows().size());
		default:
			return "";	
		}
	}

	@Override
    protected boolean matchSearch(Object value, String searchString) 
	{
		WorkflowCategory cat =  (WorkflowCategory)value;
		if (matchInputString(cat.getName(), searchString)) {
			return true;
		}
		return false;
	}
}
