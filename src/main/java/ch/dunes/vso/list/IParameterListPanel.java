/*
 * Shows parameters in a two-column table of name and type, giving the inherited panel its titles,
 * cell values, sort keys, a single description field and a search match on either column.
 */
package ch.dunes.vso.list;

import ch.dunes.model.IParameter;

/**
 * UI component to handle a list of Parameters.
 */
public class IParameterListPanel extends GenericListPanel{

	/**
	 * Return the keys present in the information panel.
	 */
	protected String[] getInformationKeys(Object target) {
		IParameter parameter = (IParameter)target;
		String[] keys = {_localizator.getResourceString("DESCRIPTION")};
		return keys;
	}
	
	/**
	 * Return the values presents in the information panel.
	 * 
	 * @param target
	 */
	protected String[] getInformationValues(Object target) {
		IParameter parameter = (IParameter)target;
		// A missing description is shown as an empty string, so the value array always has one
		// entry to match the single key.
		if(parameter.getDescription() != null){
			String[] values = {parameter.getDescription()};
			return values;
		}else {
			String[] values = {""};
			return values;
		}
		
	}

	/**
	 * The following methods are used to compute a value from one element.
	 * The method to compare is called from a Comparator used when ordering
	 * the table. The element can be compared using this value.
	 * 
	 * @param column
	 * @param target
	 */
	protected Comparable getComparisonValue(int column, Object target) {
		IParameter parameter = (IParameter)target;
		// Column 0 sorts by name and column 1 by type; any other column sorts as "".
		switch(column){
		case 0:
			return parameter.getName();
		case 1:
			return parameter.getType();
		}
		return "";
	}

	protected String[] getColumnsTitle() {
		String[] values = {_localizator.getResourceString("NAME_COLUMN"),_localizator.getResourceString("TYPE_COLUMN")};
		return values;
		}

	/**
	 * Return one cell value.
	 * 
	 * @param target
	 * @param row the column index
	 */
	protected Object getObjectValue(Object target, int row) {
		IParameter iParameter = (IParameter)target;
		// Despite its name, row is the column index: 0 gives the name, 1 the type, and anything
		// else "".
		switch(row){
		case 0:
			return iParameter.getName();
		case 1:
			return iParameter.getType();
		}
		return "";
	}

	/**
	 * Return true if the text match the target.
	 * 
	 * @param target
	 * @param text
	 */
	protected boolean matchSearch(Object target, String text) {
		IParameter parameter = (IParameter)target;
		// The parameter matches when either its name or its type matches the text.
		if(matchInputString(parameter.getName(),text)){
			return true;
		}
		if(matchInputString(parameter.getType(),text)){
			return true;
		}
		return false;
	}

}
