/*
 * Lists workflow tokens in seven columns, filtered and sorted within the panel rather than by a
 * server query. getObjectValue builds cell content, using WorkflowTokenStateHelper for the icon
 * and state cells, while getComparisonValue returns raw values for the same column index, and
 * matchSearch tests four text fields. No information keys are given; the information values hold
 * the current item name.
 */
package ch.dunes.vso.list;

import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.util.TimeHelper;
import ch.dunes.vso.gui.VMATableCell;
import ch.dunes.vso.state.WorkflowTokenStateHelper;

import javax.swing.SwingConstants;

public class WorkflowTokenListPanel extends GenericListPanel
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
    protected void didDeleteObject(Object deletedObject) 
	{
		super.didDeleteObject(deletedObject);		
	}

	
	
	@Override
    protected String[] getInformationKeys(Object value) {
		return new String[0];
	}	
	
	@Override
    protected String[] getInformationValues(Object value) {
		WorkflowToken w =  (WorkflowToken)value;
		String[] values = {w.getCurrentItemName()};
		return values;
	}
	
	@Override
    protected String[] getColumnsTitle() {
		String[] values = {_localizator.getResourceString("NAME_COLUMN"),_localizator.getResourceString("STATE_COLUMN"),_localizator.getResourceString("START_DATE_COLUMN")
				,_localizator.getResourceString("END_DATE_COLUMN"),_localizator.getResourceString("ITEM_NAME_COLUMN")
				,_localizator.getResourceString("RUNNING_USER_COLUMN"),_localizator.getResourceString("BUSINESS_STATUS_COLUMN")};
		return values;
	}
	
	@Override
    protected Object getObjectValue(Object value, int column) { 
		WorkflowToken w = (WorkflowToken) value;
		switch (column) 
		{
		case 0:
			return new Object[] {WorkflowTokenStateHelper.getWorkflowTokenIcon(w),w.getDisplayTitle() };
		case 1:
			// The state cell comes from the helper, but sorting for this column uses
			// getGlobalState.
			return WorkflowTokenStateHelper.getWorkflowTokenCellState(w);
		case 2:
			// Dates are formatted for display and left blank when missing; sort keys use the raw
			// dates.
			if (w.getStartDate() != null) {	
				return TimeHelper.formatDate(w.getStartDate());
			}
			return "";
		case 3:	
			if (w.getEndDate() != null) {	
				return TimeHelper.formatDate(w.getEndDate());
			}
			return "";
		case 4:
			return w.getCurrentItemDisplayName();
		case 5:
			return w.getRunningUserName();	
		case 6:
			// A null business state falls through to default and gives an empty cell;
			// getComparisonValue does the same, so it sorts as an empty string.
			if (w.getBusinessState() != null) {	
				return w.getBusinessState();
			}
		default:
			return "";	
		}	 
	}
	
	@Override
    protected Comparable getComparisonValue(int column, Object value) 
	{
		WorkflowToken w = (WorkflowToken) value;
		switch (column) {
		case 0:
			return w.getDisplayTitle();
		case 1:
			return w.getGlobalState();
		case 2:
			return w.getStartDate();
		case 3:
			return w.getEndDate();
		case 4:
			return w.getCurrentItemDisplayName();
		case 5:
			return w.getRunningUserName();	
		case 6:
			if (w.getBusinessState() != null) {	
				return w.getBusinessState();
			}			
		default:
			return "";	
		}
	}

	@Override
    protected boolean matchSearch(Object value, String searchString) 
	{
		WorkflowToken w = (WorkflowToken) value;
		// Fields are tried in order: title, current item name, running user, global state; the
		// first hit returns true.
		if (matchInputString(w.getDisplayTitle(), searchString)) {
			return true;
		}
		if (matchInputString(w.getCurrentItemName(), searchString)) {
			return true;
		}
		if (matchInputString(w.getRunningUserName(), searchString)) {
			return true;
		}
		if (matchInputString(w.getGlobalState(), searchString)) {
			return true;
		}
		return false;
	}
	
}
