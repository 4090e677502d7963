/*
 * Adapts the generic list panel to BindingVariable rows. Each hook casts the list value to
 * BindingVariable and reads its name, type, origin or description. Column titles, displayed cells
 * and sort keys share one column order: 0 name, 1 type, 2 origin, 3 description.
 */
package ch.dunes.gui.workflow.editor;

import ch.dunes.vso.list.GenericListPanel;

/**
 * A panel displaying variable of a given script module.
 */
public class BindingVariableListPanel extends GenericListPanel {


	/**
	 * Pairs by position with getInformationValues, so the single DESCRIPTION key labels the
	 * variable's description.
	 */
	@Override
	protected String[] getInformationKeys(Object value) {
		String [] keys = {_localizator.getResourceString("DESCRIPTION")};
		return keys;
	}


	@Override
	protected String[] getInformationValues(Object value) {
		BindingVariable param = (BindingVariable) value;
		String[] values = { param.getDescription() };
		return values;
	}

	@Override
	protected Comparable getComparisonValue(int column, Object object) {
		BindingVariable param = (BindingVariable) object;
		// Indexes follow getColumnsTitle, and any column outside 0 to 3 sorts as an empty string.
		switch(column) {
			case 0 : return param.getName();
			case 1 : return param.getType();
			case 2 : return param.getOrigin();
			case 3 : return param.getDescription();
		}
		return "";
	}

	@Override
	protected String[] getColumnsTitle() {
		String[] values = {_localizator.getResourceString("NAME_COLUMN"), _localizator.getResourceString("RESULT_TYPE_COLUMN"), _localizator.getResourceString("RESULT_ORIGIN_COLUMN"),_localizator.getResourceString("DESCRIPTION")};
		return values;
	}

	@Override
	protected Object getObjectValue(Object value, int column) {
		BindingVariable param = (BindingVariable) value;
		switch(column) {
			case 0 : return param.getName();
			case 1 : return param.getType();
			case 2 : return param.getOrigin();
			case 3 : return param.getDescription();
		}
		return "";
	}

	@Override
	protected boolean matchSearch(Object value, String string) {
		BindingVariable param = (BindingVariable) value;

		// Search checks only name and type, so text found only in origin or description does not
		// match.
		if(matchInputString(param.getName(), string))
			return true;

		if(matchInputString(param.getType(), string))
			return true;

		// Not found !
		return false;
	}
}
