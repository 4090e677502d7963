/*
 * Lists packages as name and owner columns, the name paired with a package icon, and shows the
 * package description in the information pane. A null owner is shown and sorted as an empty
 * string.
 */
package ch.dunes.vso.list;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.model.pkg.Package;
import ch.dunes.util.ObjectCompare;
import ch.dunes.vso.gui.VMATableCell;

import javax.swing.Icon;
import javax.swing.SwingConstants;

public class PackageListPanel extends GenericListPanel {

	private Icon packageIcon =UIUtils.getIconImage(PackageListPanel.class,VCOIcons.PACKAGES.PACKAGE);
		
	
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
		Package pkg=(Package)value;
		
		String[] values={pkg.getDescription()}; 
		return values;
	}

	protected Comparable getComparisonValue(int column,Object object)
	{
		Package pkg=(Package)object;
		switch(column)
		{
		case 0:
			return pkg.getName();
		case 1:
			// A null owner sorts as the empty string, so the comparison gets a string for every
			// row.
			if(pkg.getOwner()==null)
				return "";
			return pkg.getOwner();
		default:
			return "";
	
		}

	}
	protected String[] getColumnsTitle() {
		String[] values={_localizator.getResourceString("NAME_COLUMN"),_localizator.getResourceString("OWNER_COLUMN")}; 
		
		return values;
	}

	protected Object getObjectValue(Object value, int column) 
	{
		Package pkg=(Package)value;
		switch (column)
		{
			case 0:
			// The name cell is an icon and text pair built from the package icon field.
			return new Object[]{packageIcon,pkg.getName()};

			case 1:
			if(pkg.getOwner()==null)
				return "";
			return pkg.getOwner();
		}
		return "";
	}

	/**
	 * Searches in display value and owner.
	 * @see ch.dunes.vso.list.GenericListPanel#matchSearch(Object, String)
	 */
	protected boolean matchSearch(Object value, String search) {
		Package pkg=(Package)value;
		// The name matches on a case-insensitive substring.
		if(pkg.getName().toUpperCase().indexOf(search.toUpperCase())!=-1)
			return true;
		
		// The owner is tested with ObjectCompare.equals against the whole search text, not as a
		// substring like the name.
		if(ObjectCompare.equals(pkg.getOwner(), search))
			return true;
		
		return false;
	}

	
}
