/*
 * Lists plain type-name strings in a single-column table with an empty information pane. Each
 * element is cast to String and used as-is for display, sorting and search.
 */
package ch.dunes.vso.list;

import javax.swing.Icon;

public class TypeListPanel extends GenericListPanel {

	private Icon taskIcon;


    @Override
	protected void initialize() {
		super.initialize();
	}

	@Override
	protected String[] getInformationKeys(Object element) {
		String[] keys = { };
		return null;
	}

	@Override
	protected String[] getInformationValues(Object element) {
		return new String[] { };
	}

	@Override
	protected String[] getColumnsTitle() {
		return new String[] {
			_localizator.getResourceString("TYPE_COLUMN")
		};
	}

	@Override
	protected Object getObjectValue(Object element, int columnIndex) {
		String result = (String) element;
		switch (columnIndex) {
			case 0:
				return result;
		}
		return "";
	}

	@Override
	protected Comparable getComparisonValue(int columnIndex, Object element) {
		String result = (String) element;
		switch (columnIndex) {
			case 0:
				return result;
			case 1:
				// Sorting by column 1 uses the text after the first ':'; for example, "AD:User"
				// gives "User". Strings without ':' fall through to the empty string.
				int position = result.indexOf(':');
				if (position != -1)
					return result.substring(position + 1);
		}
		return "";
	}


	@Override
	protected boolean matchSearch(Object element, String upperCaseSearchText) {
		String result = (String) element;
		if (matchInputString(result, upperCaseSearchText))
			return true;
		return false;
	}
}
