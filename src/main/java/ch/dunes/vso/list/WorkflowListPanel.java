/*
 * Lists workflows in four columns: name with a state icon, version, category path and an icon for
 * allowed operations. Rows may be NotFoundObject placeholders, and the information, display, sort
 * and search overrides check for them before casting, handing them to the superclass helpers where
 * there is one, so a placeholder shows a value only in the first column, sorts by one shared key
 * and never matches a search.
 */
package ch.dunes.vso.list;

import ch.dunes.model.dunes.VersionableHelper;
import ch.dunes.model.type.NotFoundObject;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.vso.app.util.OperationsDisplayHelper;
import ch.dunes.vso.gui.VMATableCell;
import ch.dunes.vso.state.WorkflowStateHelper;

import javax.swing.SwingConstants;

public class WorkflowListPanel extends GenericListPanel
{
	@Override
    protected void initialize()
	{
		super.initialize();
		
		VMATableCell resultTableCell = createTableCell();
		resultTableCell.setHorizontalAlignment(SwingConstants.LEFT);
		getTable().getColumnModel().getColumn(1).setCellRenderer(resultTableCell);
	}

	@Override
    protected String[] getInformationKeys(Object value) {
		String[] keys = {_localizator.getResourceString("DESCRIPTION")};
		
		return keys;
	}	
	
	@Override
    protected String[] getInformationValues(Object value) {
		// Placeholders take their information values from getNotFoundInformationValues instead of
		// a description.
		if (value instanceof NotFoundObject) {
			return getNotFoundInformationValues((NotFoundObject)value);
		}
		Workflow w = (Workflow) value;
		String[] values = {w.getDescription()};
		return values;
	}
	
	@Override
    protected String[] getColumnsTitle() {
		String[] values = {_localizator.getResourceString("NAME_COLUMN"),_localizator.getResourceString("VERSION_COLUMN")
				,_localizator.getResourceString("CATEGORY_COLUMN"),_localizator.getResourceString("RIGHTS_COLUMN")};
		return values;
	}
	
	@Override
    protected Object getObjectValue(Object value, int column) { 
		// A null row shows "?" in every column.
		if (value == null) {
			return "?";
		}
		if (value instanceof NotFoundObject) {
			if (column == 0) {
				return getNotFoundObjectValue();
			} else {
				return "";
			}
		}
		Workflow w = (Workflow) value;
		switch (column) 
		{
		case 0:
			String workflowName =  w.getName();
			// Locally modified workflows get a " *" suffix, e.g. "Deploy" becomes "Deploy *";
			// sorting still uses the plain name.
			if (VersionableHelper.isLocallyModified(w)) {
				workflowName += " *";
			}	
			return new Object[] {WorkflowStateHelper.getIcon(w, false),workflowName };
		case 1:
			return w.getVersion();
		case 2:
			return getCategoryDisplay(w);
			
		case 3:
			return OperationsDisplayHelper.getDisplayableIcon(w);
		default:
			return "";	
		}	 
	}
	
	/**
	 * Shared by display and sort, so the category column orders by exactly the text it shows.
	 */
	private String getCategoryDisplay(Workflow w) {
		return w.getCategoryPath();
	}
	@Override
    protected Comparable getComparisonValue(int column, Object value) 
	{
		if (value instanceof NotFoundObject) {
			return getNotFoundComparison();
		}
		Workflow w = (Workflow) value;
		switch (column) {
		case 0:
			return w.getName();
		case 1:
			return w.getVersion();
		case 2:
			return getCategoryDisplay(w);
		case 3:
			// The cell shows an icon, but the sort key is the allowed-operations value itself.
			return w.getAllowedOperations();
		default:
			return "";	
		}
	}

	@Override
    protected boolean matchSearch(Object value, String searchString) 
	{
		if (value instanceof NotFoundObject) {
			return false;
		}
		Workflow w = (Workflow) value;
		if (matchInputString(w.getName(), searchString)) {
			return true;
		}
		return false;
	}
	

	
}
