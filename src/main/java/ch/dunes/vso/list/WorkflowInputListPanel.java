/*
 * Lists workflow inputs in five columns: name, the token's business state, the LDAP group holding
 * the credential, creation date and description. Display values come from getObjectValue and sort
 * keys from getComparisonValue by the same column index, and matchSearch tests name, group name
 * and description. No information pairs are offered, so both information arrays are empty.
 */
package ch.dunes.vso.list;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.model.workflow.WorkflowInput;
import ch.dunes.util.TimeHelper;
import ch.dunes.vso.gui.VMATableCell;

import javax.swing.Icon;
import javax.swing.SwingConstants;

public class WorkflowInputListPanel extends GenericListPanel
{
	private static Icon s_workflowInputIcon;
	private static Icon s_ldapGroupIcon;

	/**
	 * Both icons are loaded once per class, using the class itself as the lookup anchor, and are
	 * shared by every panel instance.
	 */
	static
	{
		s_workflowInputIcon = UIUtils.getIconImage(WorkflowInputListPanel.class,VCOIcons.WORKFLOWS.WORKFLOWINPUT);
		s_ldapGroupIcon = UIUtils.getIconImage(WorkflowInputListPanel.class,VCOIcons.ACCESSRIGHT.GROUP);	
	}	
	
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
		return new String[0];
	}
	
	@Override
    protected String[] getColumnsTitle() {
		String[] values = {_localizator.getResourceString("NAME_COLUMN"),_localizator.getResourceString("BUSINESS_STATUS_COLUMN")
				,_localizator.getResourceString("CREDENTIAL_COLUMN"),_localizator.getResourceString("CREATION_DATE_COLUMN")
				,_localizator.getResourceString("DESCRIPTION_COLUMN")};
		return values;
	}
	
	@Override
    protected Object getObjectValue(Object value, int column) { 
		WorkflowInput w = (WorkflowInput) value;
		switch (column) 
		{
		case 0:
			return new Object[] {s_workflowInputIcon,w.getName() };
		case 1:
			return w.getWorkflowToken().getBusinessState();
		case 2:
			// Without an LDAP element the credential cell is blank instead of an icon and name
			// pair.
			if (w.getLdapElement() != null) {
				return new Object[] {s_ldapGroupIcon, w.getLdapElement().getCommonName()};
			}
			return "";
		case 3:
			// A missing creation date shows blank; otherwise TimeHelper formats it for display.
			if (w.getCreationDate() != null) {	
				return TimeHelper.formatDate(w.getCreationDate());
			}
			return "";

		case 4:
			return w.getDescription();
		default:
			return "";	
		}	 
	}
	
	@Override
    protected Comparable getComparisonValue(int column, Object value) 
	{
		WorkflowInput w = (WorkflowInput) value;
		switch (column) {
		case 0:
			return w.getName();
		case 1:
			return w.getWorkflowToken().getBusinessState();
		case 2:
			// Sorting uses getLdapGroupName rather than the common name shown in the cell.
			return w.getLdapGroupName();
		case 3:
			// The raw date is the sort key, so rows order by time, not by the formatted text.
			return w.getCreationDate();
		case 4:
			return w.getDescription();
		default:
			return "";	
		}
	}

	@Override
    protected boolean matchSearch(Object value, String searchString) 
	{
		WorkflowInput w = (WorkflowInput) value;
		if (matchInputString(w.getName(), searchString)) {
			return true;
		}
		// The group name is tested only when an LDAP element exists; the first field that matches
		// ends the search.
		if (w.getLdapElement() != null) {
			if (matchInputString(w.getLdapElement().getCommonName(), searchString)) {
				return true;
			}
		}
		if (matchInputString(w.getDescription(), searchString)) {
			return true;
		}
		return false;
	}
	

	
}
