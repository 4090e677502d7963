/*
 * Lists package information as name, owner and size columns, with an empty description in the
 * information pane. Cells, sort keys and search each cast the element to PackageInfo.
 */
package ch.dunes.vso.list;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.model.pkg.impexp.PackageInfo;
import ch.dunes.vso.gui.VMATableCell;

import javax.swing.Icon;
import javax.swing.SwingConstants;

public class PackageInfoListPanel extends GenericListPanel {

	private Icon packageIcon;
	
	protected void initialize()
	{
		super.initialize();
		
		VMATableCell resultTableCell = createTableCell();
		resultTableCell.setHorizontalAlignment(SwingConstants.LEFT);
		// Column 1, the owner, is rendered left-aligned.
		getTable().getColumnModel().getColumn(1).setCellRenderer(resultTableCell);
		
		//package icon...
		this.packageIcon= UIUtils.getIconImage(this, VCOIcons.PACKAGES.PACKAGE);		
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
		PackageInfo pInfo=(PackageInfo) value;
		String[] values={""}; 
		return values;
	}

	protected Comparable getComparisonValue(int column,Object object)
	{
		PackageInfo pInfo=(PackageInfo) object;
		switch(column)
		{
		case 0:
			return pInfo.getName();
		case 1:
			return pInfo.getOwner();
		case 2:
			// Size sorts by getSize while the cell shows getReadableSize, so the order follows the
			// raw size rather than the text shown.
			return pInfo.getSize();
		default:
			return "";
	
		}

	}
	protected String[] getColumnsTitle() {
		String[] values={_localizator.getResourceString("NAME_COLUMN"),_localizator.getResourceString("OWNER_COLUMN"),_localizator.getResourceString("SIZE")}; 
		
		return values;
	}

	protected Object getObjectValue(Object value, int column) 
	{
		PackageInfo pInfo=(PackageInfo) value;
		switch (column)
		{
			case 0:
			// Unlike PackageListPanel, the name is returned as plain text, not as an icon and text
			// pair.
			return pInfo.getName();

			case 1:
			return pInfo.getOwner();

			case 2:
			return pInfo.getReadableSize();
		}
		return "";
	}

	/**
	 * Searches in the package name.
	 * @see ch.dunes.vso.list.GenericListPanel#matchSearch(Object, String)
	 */
	protected boolean matchSearch(Object value, String search) {
		PackageInfo pInfo=(PackageInfo) value;
		// Case-insensitive substring match on the name; owner and size are not searched.
		if(pInfo.getName().toUpperCase().indexOf(search.toUpperCase())!=-1)
			return true;
		
		return false;
	}

}
