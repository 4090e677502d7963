/*
 * Lists license elements in a two-column table of target and owner, with the description as the
 * only information entry for the selected element. Cells, sort keys and search all cast each
 * element to LicenseElement, so the panel must be given only such elements.
 */
package ch.dunes.vso.list;

import ch.dunes.model.license.LicenseElement;
import ch.dunes.util.ObjectCompare;
import ch.dunes.vso.gui.VMATableCell;

import javax.swing.SwingConstants;

public class LicenseElementListPanel extends GenericListPanel {

	protected void initialize()
	{
		super.initialize();

		// Column 1, the owner, gets a left-aligned renderer; this runs after the superclass
		// initialization because it reaches the table through getTable.
		VMATableCell resultTableCell = createTableCell();
		resultTableCell.setHorizontalAlignment(SwingConstants.LEFT);
		getTable().getColumnModel().getColumn(1).setCellRenderer(resultTableCell);
	}

	
	/**
	 * @see ch.dunes.vso.list.GenericListPanel#getInformationKeys(Object)
	 */
	protected String[] getInformationKeys(Object value) {
		return new String[]{_localizator.getResourceString("DESCRIPTION")}; /*$NON-NLS-1$*/ 
	}

	/**
	 * @see ch.dunes.vso.list.GenericListPanel#getInformationValues(Object)
	 */
	protected String[] getInformationValues(Object value) 
	{
		LicenseElement le=(LicenseElement)value;
	
		return new String[]{le.getLicenseDescription()};
	}

	protected Comparable getComparisonValue(int column,Object object)
	{
		LicenseElement le=(LicenseElement)object;
		switch(column)
		{
		case 0:
			// A null target sorts as the empty string, while getObjectValue shows the localized
			// VSO_SERVER text for it, so such rows sort with empty keys rather than by the text
			// shown.
			if(le.getPluginTarget()!=null)
			return le.getPluginTarget();
			else
			return "";
		case 1:
			return le.getOwner();
		case 2:
			return le.getPluginTarget();
		default:
			return "";
	
		}

	}
	protected String[] getColumnsTitle() {
		String[] values={_localizator.getResourceString("TARGET_COLUMN"),_localizator.getResourceString("OWNER_COLUMN")};
		
		return values;
	}

	protected Object getObjectValue(Object value, int column) {
		LicenseElement le=(LicenseElement)value;
		
		switch(column)
		{
			case 0:
				if(le.getPluginTarget()!=null)
					return le.getPluginTarget();

				// A null target is displayed as the localized VSO_SERVER label.
				return _localizator.getResourceString("VSO_SERVER");
	
			case 1:
				return le.getOwner();

			case 2:
				return le.getPluginTarget();
		}
		return "";
	}

	/**
	 * Searches in display value and owner.
	 * @see ch.dunes.vso.list.GenericListPanel#matchSearch(Object, String)
	 */
	protected boolean matchSearch(Object value, String search) {
		LicenseElement le=(LicenseElement)value;
	
		// The owner and the displayed target both match on a case-insensitive substring.
		if(le.getOwner().toUpperCase().indexOf(search.toUpperCase())!=-1)
			return true;
		
		// The displayed column 0 value is searched, so an element with a null target also matches
		// text from the localized server label.
		if(String.valueOf(getObjectValue(value, 0)).toUpperCase().indexOf(search.toUpperCase())!=-1)
			return true;

		return false;
	}

}
