/*
 * Shows FinderResult rows whose columns and description fields are chosen from the FinderAttribute
 * array given at construction. computeFinderAttributes splits that array once into table and
 * description attributes. Every later lookup reads a row's value by the attribute's name through
 * FinderResult.get. NotFoundObject rows go to the inherited not-found helpers and never match a
 * search. Two FinderResults count as the same object when their ids are equal.
 */
package ch.dunes.vso.list;

import ch.dunes.model.sdk.FinderAttribute;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.type.NotFoundObject;
import ch.dunes.util.Localizator;

import java.util.Vector;

import javax.swing.Icon;

/**
 * UI use to display a list of FinderResults.
 * 
 * It uses the name from FinderAttribute to retrieve the values from the
 * FinderResult. The FinderAttribute to use are defined in the constructor.
 */
public class FinderResultListPanel extends GenericListPanel {
	
	protected static Localizator        _localizator = new Localizator(FinderResultListPanel.class.getClassLoader(),"ch/dunes/vso/list/ListPanel");
	private String type;
	private FinderAttribute[] m_finderAttributesForTable;
	private FinderAttribute[] m_finderAttributesForDescription;
	private Icon m_icon;
	/**
	 * Create a new instance of FinderResultListPanel.
	 */
	public FinderResultListPanel(String type, FinderAttribute[] attributes,Icon icon) {
		// reloadStructure is called only after the attribute arrays and the icon are set, so it
		// works from the final columns.
		super();
		this.type = type;
		this.computeFinderAttributes(attributes);
		this.m_icon = icon;
		this.reloadStructure();
	}
	
	/**
	 * Return the type of object wich this class is designed for.
	 * 
	 */
	public String getType(){
		return this.type;
	}
	
	/**
	 * Compute internal array of FinderAttributes.
	 * 
	 * Check array of FinderAttributes to show in Description and to show in
	 * Table.
	 * 
	 * @param attributes
	 */
	private void computeFinderAttributes(FinderAttribute[] attributes) {
		Vector<FinderAttribute> tableColumns = new Vector<FinderAttribute>();
		Vector<FinderAttribute> fieldDescription = new Vector<FinderAttribute>();
		// An attribute can land in both arrays; a null attributes array throws
		// NullPointerException here.
		for (int i = 0; i < attributes.length; i++) {
			FinderAttribute attribute = attributes[i];
			if( attribute.isShowInTable() ){
				tableColumns.add(attribute);
			}
			// The description list takes only attributes flagged for it whose getType() returns 0.
			if(attribute.isShowInDescription() && attribute.getType()==FinderAttribute.TYPE_ATTRIBUTE){
				fieldDescription.add(attribute);
			}
		}
		this.m_finderAttributesForTable = new FinderAttribute[tableColumns.size()];
		tableColumns.toArray(this.m_finderAttributesForTable);
		this.m_finderAttributesForDescription = new FinderAttribute[fieldDescription.size()];
		fieldDescription.toArray(this.m_finderAttributesForDescription);
	}
	
	/**
	 * Returns the keys present in the information panel.
	 * 
	 * Id is in any case the first element.
	 */
	protected String[] getInformationKeys(Object target) {
		if(target instanceof NotFoundObject){
			return getNotFoundInformationKeys();
		}
		// The array is one longer than the description attributes: index 0 holds the localized ID
		// label and index i+1 the display name of attribute i, so two description attributes give
		// three keys.
		String[] keys = new String[this.m_finderAttributesForDescription.length+1];
		keys[0]=_localizator.getResourceString("ID");
		for (int i = 0; i < this.m_finderAttributesForDescription.length; i++) {
			 FinderAttribute attribute = m_finderAttributesForDescription[i];
			 keys[i+1] = attribute.getDisplayName();
		}
		return keys;
	}
	
	/**
	 * Return the values presents in the information panel.
	 * 
	 * @param target
	 */
	protected String[] getInformationValues(Object target) {
		if(target instanceof NotFoundObject){
			return getNotFoundInformationValues((NotFoundObject)target);
		}
		String[] keys = new String[this.m_finderAttributesForDescription.length+1];
		// Values line up index for index with getInformationKeys: the id first, then each
		// description attribute's value.
		keys[0]= ((FinderResult)target).getId();
		for (int i = 0; i < this.m_finderAttributesForDescription.length; i++) {
			 FinderAttribute attribute = m_finderAttributesForDescription[i];
			 keys[i+1] = ((FinderResult)target).get(attribute.getName());
		}
		return keys;
	}
	
	/**
	 * Returns the value to use for comparing two objects when the list must be sorted.
	 * 
	 * @param column
	 * @param target
	 */
	protected Comparable getComparisonValue(int column, Object target) {
		if(target instanceof NotFoundObject){
			return getNotFoundComparison();
		}
		// The column index maps straight into the table attribute array, so columns follow the
		// order of the attributes flagged for the table.
		String key = m_finderAttributesForTable[column].getName();
		return ((FinderResult)target).get(key);
	}

	/**
	 * Returns columns title for the table.
	 */
	protected String[] getColumnsTitle() {
		 // Before computeFinderAttributes has run, the array is null and the table gets no
		 // columns.
		 if (this.m_finderAttributesForTable != null) {
		 	String[] titles = new String[this.m_finderAttributesForTable.length];
		 	for (int i = 0; i < this.m_finderAttributesForTable.length; i++) {
		 		 FinderAttribute attribute = m_finderAttributesForTable[i];
				titles[i] = attribute.getDisplayName();
		 	}
		 	return titles;
		 }
		 return new String[]{};
	}

	/**
	 * Returns one cell value for the specified row object and column.
	 * 
	 * @param target
	 * @param rowColumn
	 */
	protected Object getObjectValue(Object target, int rowColumn) {
		if(target instanceof NotFoundObject){
			if(rowColumn == 0){
				return getNotFoundObjectValue();
			}
			return "";
		}
		String key = this.m_finderAttributesForTable[rowColumn].getName();
		// With an icon, column 0 returns an icon and value pair; other columns, and panels without
		// an icon, return the plain value.
		if(m_icon!=null && rowColumn==0){
			return new Object[]{m_icon,((FinderResult)target).get(key)};
		}
		return ((FinderResult)target).get(key);
	}

	protected boolean matchSearch(Object element, String text) {
		if(element instanceof NotFoundObject){
			return false;
		}
		for (int i = 0; i < this.m_finderAttributesForTable.length; i++) {
			 FinderAttribute attribute = m_finderAttributesForTable[i];
			 String key = attribute.getName();
			 String value = ((FinderResult)element).get(key);
			 // Case-insensitive substring test over every table column's value; null values are
			 // skipped and the first hit returns true.
			 if(value!=null && value.toUpperCase().indexOf(text.toUpperCase())!=-1){
			 	return true;
			 }
		}
		return false;
	}
	
	/**
	 * @see ch.dunes.vso.list.GenericListPanel#isSameObject(java.lang.Object, java.lang.Object)
	 */
	protected boolean isSameObject(Object obj1, Object obj2) {
		if((obj1 instanceof FinderResult) && (obj2 instanceof FinderResult)){
			FinderResult finder1 = (FinderResult) obj1;
			FinderResult finder2 = (FinderResult) obj2;
			// Two FinderResults are compared by id alone; any other pair falls back to the
			// inherited comparison.
			return finder1.getId().equals(finder2.getId());
		}else{
			return super.isSameObject(obj1,obj2);
		}
	}	

}
