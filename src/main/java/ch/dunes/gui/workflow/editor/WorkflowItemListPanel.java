/*
 * Shows WorkflowItem objects in a five-column list built on GenericListPanel: name, ID, type,
 * interaction and description. getObjectValue and getComparisonValue map columns the same way, so
 * sorting follows the shown text. Type and interaction are derived from the item's class and its
 * task interaction code. The information area shows only the description, and search matches the
 * item name.
 */
package ch.dunes.gui.workflow.editor;

import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.model.workflow.WorkflowItemCustomCondition;
import ch.dunes.model.workflow.WorkflowItemEnd;
import ch.dunes.model.workflow.WorkflowItemGenericCondition;
import ch.dunes.model.workflow.WorkflowItemInput;
import ch.dunes.model.workflow.WorkflowItemTask;
import ch.dunes.util.Localizator;
import ch.dunes.vso.gui.VMATableCell;
import ch.dunes.vso.list.GenericListPanel;

import javax.swing.SwingConstants;

/**
 * A panel for listing workflow items.
 * 
 */
public class WorkflowItemListPanel extends GenericListPanel {
    
    protected static Localizator _localizator = new Localizator(
        WorkflowItemListPanel.class.getClassLoader(),
        "ch/dunes/gui/workflow/editor/Editor");
        
	

	/**
	 * @see GenericListPanel#initialize()
	 */
	protected void initialize() {
		super.initialize();
        
        // The ID column, index 1, gets a left-aligned renderer, and the type column, index 2, is
        // capped at 100 pixels.
        VMATableCell resultTableCell = createTableCell();
        resultTableCell.setHorizontalAlignment(SwingConstants.LEFT);
        getTable().getColumnModel().getColumn(1).setCellRenderer(resultTableCell);
        getTable().getColumnModel().getColumn(2).setMaxWidth(100);        
		
	}

    /**
	 * Returns the description
	 */
	protected String[] getInformationKeys(Object value) {
		String [] keys = {_localizator.getResourceString("DESCRIPTION")};
		return keys;
	}
	
	/**
	 * Returns the description
	 */
	protected String[] getInformationValues(Object value) {
		// The cast expects every listed value to be a WorkflowItem; any other object raises a
		// ClassCastException.
		WorkflowItem workflowItem = (WorkflowItem)value;
		String [] values = {workflowItem.getDescription()};
		return values;
	}
	
	/**
	 * Returns the value used to sort the given column.
	 */
	protected Comparable getComparisonValue(int column, Object object) {
		WorkflowItem workflowItem = (WorkflowItem)object;
		// Indexes follow the order of getColumnsTitle; any other index sorts as an empty string.
		switch(column) {
			case 0 : return workflowItem.getDisplayName();
			case 1 : return workflowItem.getName();
			case 2 : return getWorkflowItemType(workflowItem);
			case 3 : return getWorkflowItemInteraction(workflowItem);
			case 4 : return workflowItem.getDescription();
			default : return "";
		}
	}
		
	
    /**
	 * @see GenericListPanel#getColumnsTitle()
	 */
	protected String[] getColumnsTitle() {
		String [] values = {
			_localizator.getResourceString("NAME_COLUMN"),
			"ID",		
			_localizator.getResourceString("TYPE_COLUMN"),			
			_localizator.getResourceString("INTERACTION"),
			_localizator.getResourceString("DESCRIPTION")		
			};
		return values;
	}
	
	
	/**
	 * Returns the value displayed in the given column.
	 */
	protected Object getObjectValue(Object value, int column) {
		WorkflowItem workflowItem = (WorkflowItem)value;
		switch(column) {
			case 0: return workflowItem.getDisplayName();
			case 1: return workflowItem.getName();
			case 2: return getWorkflowItemType(workflowItem);
			case 3: return getWorkflowItemInteraction(workflowItem);
			case 4: return workflowItem.getDescription();	
			default: return "";
		}
	}		
	
	protected String getWorkflowItemInteraction(WorkflowItem item) {
        // Only tasks carry an interaction. "io" shows as "IN / OUT", while null or any other code
        // shows as empty.
        if (item instanceof WorkflowItemTask) {
            String inter = ((WorkflowItemTask)item).getInteraction();
            if (inter != null) {
                if (inter.equals("i")) {
                    return "IN";
                } else if (inter.equals("o")) {
                    return "OUT";
                } else if (inter.equals("io")) {
                    return "IN / OUT";
                }
            }
        }
		return "";
	}
    
    protected String getWorkflowItemType(WorkflowItem item) {
        // Checks run in this order and the first match wins; an item of none of these types shows
        // an empty type.
        if (item instanceof WorkflowItemGenericCondition) {
            return _localizator.getResourceString("CONDITION");
        } else if (item instanceof WorkflowItemCustomCondition) {
            return _localizator.getResourceString("CUSTOM_CONDITION");
        } else if (item instanceof WorkflowItemTask) {
            return _localizator.getResourceString("TASK");
        } else if (item instanceof WorkflowItemInput) {
            return _localizator.getResourceString("USER_INTERACTION");
        } else if (item instanceof WorkflowItemEnd) {
            return _localizator.getResourceString("END");
        }
        return "";
    }
	
	
	/**
	 * 	Searches a specifical string in the item name. 
	 */
	protected boolean matchSearch(Object value, String string) {
		WorkflowItem workflowItem = (WorkflowItem)value;
		// Case-sensitive substring match on the name shown in the ID column, not the display name.
		// An empty search string matches every item, since indexOf("") is 0.
		return workflowItem.getName().indexOf(string) != -1;
	}	
}
