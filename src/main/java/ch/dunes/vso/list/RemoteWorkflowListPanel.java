/*
 * Adapts WorkflowData entries to GenericListPanel's two columns: the name with a shared workflow
 * icon, and the id. The description is the single information entry, and the name is the only
 * field the search looks at.
 */
package ch.dunes.vso.list;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.model.webcontrol.WorkflowData;

import javax.swing.Icon;

/**
 * List of the workflows of a remote server, as the web control service describes them: name and
 * id, filtered locally by name.
 */
public class RemoteWorkflowListPanel extends GenericListPanel {

	/**
	 * Loaded once when the class initialises and reused for the name cell of every row.
	 */
	private static Icon workflowIcon = UIUtils.getIconImage(RemoteWorkflowListPanel.class, VCOIcons.WORKFLOWS.ELEMENT);

	protected String[] getInformationKeys(Object value) {
		return new String[] { _localizator.getResourceString("DESCRIPTION") };
	}

	/**
	 * A null description becomes an empty string, so this array never holds null.
	 */
	protected String[] getInformationValues(Object value) {
		String desc = ((WorkflowData) value).getDescription();
		return new String[] { desc != null ? desc : "" };
	}

	protected String[] getColumnsTitle() {
		return new String[] { _localizator.getResourceString("NAME_COLUMN"), _localizator.getResourceString("ID_COLUMN") };
	}

	protected Object getObjectValue(Object value, int column) {
		WorkflowData data = (WorkflowData) value;
		switch (column) {
		case 0:
			return new Object[] { workflowIcon, data.getName() };
		case 1:
			return data.getId();
		}
		return "";
	}

	/**
	 * Sorts on the same name and id the cells show; any other column compares as an empty string.
	 */
	protected Comparable getComparisonValue(int column, Object value) {
		WorkflowData data = (WorkflowData) value;
		switch (column) {
		case 0:
			return data.getName();
		case 1:
			return data.getId();
		}
		return "";
	}

	protected boolean matchSearch(Object value, String search) {
		return matchInputString(((WorkflowData) value).getName(), search);
	}
}
