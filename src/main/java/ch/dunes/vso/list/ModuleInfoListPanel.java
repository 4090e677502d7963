/*
 * Lists module information as name and version columns, with each name drawn next to the icon
 * ModuleInfoHelper gives for that module. The information pane has a description key, but its
 * value is always the empty string.
 */
package ch.dunes.vso.list;

import ch.dunes.model.sdk.ModuleInfo;
import ch.dunes.vso.app.sdk.ModuleInfoHelper;
import ch.dunes.vso.gui.VMATableCell;

import javax.swing.Icon;
import javax.swing.SwingConstants;

public class ModuleInfoListPanel extends GenericListPanel {
	
	
	protected void initialize()
	{
		super.initialize();
	
		VMATableCell resultTableCell = createTableCell();
		resultTableCell.setHorizontalAlignment(SwingConstants.LEFT);
		// Column 1, the version, is rendered left-aligned.
		getTable().getColumnModel().getColumn(1).setCellRenderer(resultTableCell);
	
		
	}
	
	/**
	 * @see ch.dunes.vso.list.GenericListPanel#getInformationKeys(Object)
	 */
	protected String[] getInformationKeys(Object value) {
		String[] keys= {_localizator.getResourceString("DESCRIPTION")}; 
		return keys;
	}

	/**
	 * @see ch.dunes.vso.list.GenericListPanel#getInformationValues(Object)
	 */
	protected String[] getInformationValues(Object value) 
	{
		ModuleInfo pInfo=(ModuleInfo) value;
		String[] values={""}; 
		return values;
	}

	protected Comparable getComparisonValue(int column,Object object)
	{
		ModuleInfo pInfo=(ModuleInfo) object;
		switch(column)
		{
		case 0:
			// Sorting uses the same name and version text that the cells show, so the order
			// matches what is displayed.
			return pInfo.getModuleDisplayName();
		case 1:
			return pInfo.getModuleVersion();
		case 2:
			return "";
		default:
			return "";
	
		}

	}
	protected String[] getColumnsTitle() {
		String[] values={_localizator.getResourceString("NAME_COLUMN"),_localizator.getResourceString("VERSION_COLUMN")}; 
		
		return values;
	}

	protected Object getObjectValue(Object value, int column) 
	{
		ModuleInfo pInfo=(ModuleInfo) value;
		switch (column)
		{
			case 0:
				Icon i=ModuleInfoHelper.getModuleIcon(pInfo);
				return new Object[]{i,pInfo.getModuleDisplayName()};

			case 1:
				return pInfo.getModuleVersion();

			case 2:
				return "";
		}
		return "";
	}

	/**
	 * Searches in the module display name.
	 * @see ch.dunes.vso.list.GenericListPanel#matchSearch(Object, String)
	 */
	protected boolean matchSearch(Object value, String search) {
		ModuleInfo pInfo=(ModuleInfo) value;
		// Case-insensitive substring match on the display name only; the version is not searched.
		if(pInfo.getModuleDisplayName().toUpperCase().indexOf(search.toUpperCase())!=-1)
			return true;
		
		return false;
	}
	
}
