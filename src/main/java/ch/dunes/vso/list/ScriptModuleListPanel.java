/*
 * Presents ScriptModule objects as rows of a GenericListPanel table. The base class asks this
 * subclass for column titles, cell display values, sort keys, search matches and the key/value
 * pairs shown for a selected element. Every callback casts the element to ScriptModule, so the
 * list must hold only script modules. Display and comparison values are chosen per column index,
 * in the same order as getColumnsTitle.
 */
package ch.dunes.vso.list;

import ch.dunes.model.OperationsUtilities;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.VersionableHelper;
import ch.dunes.vso.app.util.OperationsDisplayHelper;
import ch.dunes.vso.gui.VMATableCell;
import ch.dunes.vso.state.ScriptModuleStateHelper;

import javax.swing.Icon;
import javax.swing.SwingConstants;

public class ScriptModuleListPanel extends GenericListPanel {

    @Override
	protected void initialize() {
		super.initialize();
		// Only column 1, the version column, gets this left-aligned renderer.
		VMATableCell cell = createTableCell();
		cell.setHorizontalAlignment(SwingConstants.LEFT);
		getTable().getColumnModel().getColumn(1).setCellRenderer(cell);
	}

	@Override
	protected String[] getInformationKeys(Object element) {
		return new String[] {
			_localizator.getResourceString("SIGNATURE")
		};
	}

	@Override
	protected String[] getInformationValues(Object element) {
		ScriptModule scriptModule = (ScriptModule) element;
		return new String[] {
			scriptModule.getSignature()
		};
	}

	@Override
	protected String[] getColumnsTitle() {
		return new String[] {
			_localizator.getResourceString("NAME_COLUMN"),
			_localizator.getResourceString("VERSION_COLUMN"),
			_localizator.getResourceString("RESULT_TYPE_COLUMN"),
			_localizator.getResourceString("MODULE_COLUMN"),
			_localizator.getResourceString("RIGHTS_COLUMN")
		};
	}

	@Override
	protected Object getObjectValue(Object element, int columnIndex) {
		ScriptModule scriptModule = (ScriptModule) element;
		switch (columnIndex) {
			case 0:
				// The name cell is an {icon, text} pair, and a trailing " *" marks a locally
				// modified module; for example, "utils" becomes "utils *".
				String value = scriptModule.getName();
				if (VersionableHelper.isLocallyModified(scriptModule))
					value += " *";
				Icon i = ScriptModuleStateHelper.getIcon(scriptModule, false);
				return new Object[] {
					i, value};
			case 1:
				return scriptModule.getVersion();
			case 2:
				return scriptModule.getResultType();
			case 3:
				return scriptModule.getScriptModuleCategory().getName();
			case 4:
				return OperationsDisplayHelper.getDisplayableIcon(scriptModule);
		}
		// Column indexes outside 0-4 show an empty string.
		return "";
	}

	@Override
	protected Comparable getComparisonValue(int columnIndex, Object element) {
		ScriptModule scriptModule = (ScriptModule) element;
		switch (columnIndex) {
			case 0:
				// Sort keys use the plain name, without the icon or the " *" marker, so modified
				// and unmodified modules sort together by name.
				return scriptModule.getName();
			case 1:
				return scriptModule.getVersion();
			case 2:
				return scriptModule.getResultType();
			case 3:
                return scriptModule.getScriptModuleCategory().getName();
			case 4:
				// Rights sort by the value from OperationsUtilities rather than by the icon shown
				// in column 4.
				return OperationsUtilities.getDisplayableRgihts(scriptModule);
		}
		return "";
	}

	@Override
	protected boolean matchSearch(Object element, String upperCaseSearchText) {
		ScriptModule scriptModule = (ScriptModule) element;
		// A match on either the name or the category name is enough; the search text arrives
		// already upper-cased.
		if (matchInputString(scriptModule.getName(), upperCaseSearchText))
			return true;
		if (matchInputString(scriptModule.getScriptModuleCategory().getName(), upperCaseSearchText))
			return true;
		return false;
	}
}
