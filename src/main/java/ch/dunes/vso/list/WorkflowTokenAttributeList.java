/*
 * Lists workflow token attributes as name, type and value rows, with the filter panel hidden. The
 * information pane shows the attribute's raw value converted to display form by the shared
 * TypeConverter. Every callback casts the element to WorkflowTokenAttribute. useFactory always
 * reports false, and getFactory only returns the stored field.
 */
package ch.dunes.vso.list;

import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.vso.gui.VMATableCell;

import javax.swing.Icon;
import javax.swing.SwingConstants;

/**
 * ListPanel for Workflow attributes
 *
 */
public class WorkflowTokenAttributeList extends GenericListPanel {

	private Icon workflowTokenAttributeIcon;
	private IVSOFactoryClient factory;

    @Override
	protected void initialize() {
		super.initialize();
		VMATableCell cell = createTableCell();
		cell.setHorizontalAlignment(SwingConstants.LEFT);
		// Column 1, the type column, is rendered left-aligned.
		getTable().getColumnModel().getColumn(1).setCellRenderer(cell);
		
		// Hides the filter panel for this list.
		setFilterPanelVisible(false);
	}

	@Override
	protected String[] getInformationKeys(Object element) {
		return new String[] {
			_localizator.getResourceString("VALUE")
		};
	}

	@Override
	protected String[] getInformationValues(Object element) {
		WorkflowTokenAttribute attribute = (WorkflowTokenAttribute) element;
		return new String[] {
			getReadableTokenValue(attribute)
		};
	}
	
	private String getReadableTokenValue(WorkflowTokenAttribute a){
		String value = a.getValue();
		String type = a.getType();
		String readableValue = "";
		// A null raw value yields null instead of a converted string; otherwise the shared
		// TypeConverter formats the value according to its type name.
		if(value == null) return null;
		readableValue = TypeConverter.getSharedConverter().toDisplayValue(type,value);
		return readableValue;
	}

	@Override
	protected String[] getColumnsTitle() {
		return new String[] {
			_localizator.getResourceString("NAME_COLUMN"),
			_localizator.getResourceString("TYPE_COLUMN"),
			_localizator.getResourceString("VALUE_COLUMN")
		};
	}

	@Override
	protected Object getObjectValue(Object element, int columnIndex) {
		WorkflowTokenAttribute attribute = (WorkflowTokenAttribute) element;
		switch (columnIndex) {
			case 0:
				return attribute.getName();
			case 1:
				return attribute.getType();
			case 2:
				// The value column shows the object from toAttribute(), while sorting uses the raw
				// string from getValue().
				return attribute.toAttribute();
		}
		return "";
	}

	@Override
	protected Comparable getComparisonValue(int columnIndex, Object element) {
		WorkflowTokenAttribute attribute = (WorkflowTokenAttribute) element;
		switch (columnIndex) {
			case 0:
				return attribute.getName();
			case 1:
				return attribute.getType();
			case 2:
				return attribute.getValue();
		}
		return "";
	}

	@Override
	protected boolean matchSearch(Object element, String upperCaseSearchText) {
		WorkflowTokenAttribute attribute = (WorkflowTokenAttribute) element;
		// A name matches only if it contains the given search text exactly as passed in.
		return attribute.getName().indexOf(upperCaseSearchText) != -1;
	}

	public IVSOFactoryClient getFactory() {
		return factory;
	}

	public boolean useFactory() {
		// Always reports that this list does not use a factory.
		return false;
	}


}
