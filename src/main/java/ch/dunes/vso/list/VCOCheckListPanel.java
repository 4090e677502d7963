/*
 * Shows model elements in a three-column table: a check box, then an icon with the display name,
 * then a category path. setObjectValue turns a Boolean from column 0 into adding the element to
 * selectedElement or removing it from there. getObjectValue reads that collection back to draw the
 * box, so the collection is the only record of what is checked. Callers read the result through
 * getSelectedElements or getSelectedElementsCount. Names come from the shared ModelObjectInfo, and
 * icons come either from state helpers or from static icons chosen by type.
 */
package ch.dunes.vso.list;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.model.ModelObjectInfo;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.authorization.AuthorizationElement;
import ch.dunes.model.authorization.AuthorizationReference;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.dunes.IVersionable;
import ch.dunes.model.dunes.Policy;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.PolicyTemplateCategory;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.resource.ResourceElementCategory;
import ch.dunes.model.task.Task;
import ch.dunes.model.webview.WebView;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.vso.app.finder.FinderListPanel;
import ch.dunes.vso.state.ConfigurationElementStateHelper;
import ch.dunes.vso.state.PolicyStateHelper;
import ch.dunes.vso.state.PolicyTemplateStateHelper;
import ch.dunes.vso.state.ResourceElementStateHelper;
import ch.dunes.vso.state.ScriptModuleStateHelper;
import ch.dunes.vso.state.TaskStateHelper;
import ch.dunes.vso.state.WebViewStateHelper;
import ch.dunes.vso.state.WorkflowStateHelper;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * This class implements a check list for VCO elements
 * 
 */
public class VCOCheckListPanel extends GenericListPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Fallback icon that getIconValue returns when the value matches none of its types.
	 */
	private final static Icon emptyIcon = UIUtils.getIconImage(
			PolicyStateHelper.class, VCOIcons.EMPTY);

	/**
	 * Icons for types whose picture does not depend on the element's state; they are loaded once
	 * when the class initializes and shared by every instance.
	 */
	private static Icon icon_workflowGroup = UIUtils.getIconImage(FinderListPanel.class, VCOIcons.WORKFLOWS.CATEGORY);
	private static Icon icon_scriptModuleGroup = UIUtils.getIconImage(FinderListPanel.class, VCOIcons.ACTIONS.MODULE);
	private static Icon icon_server = UIUtils.getIconImage(FinderListPanel.class, VCOIcons.VSOSERVER);
	private static Icon icon_package = UIUtils.getIconImage(FinderListPanel.class, VCOIcons.PACKAGES.PACKAGE);
	private static Icon icon_policyTemplateGroup = UIUtils.getIconImage(FinderListPanel.class, VCOIcons.POLICYTEMPLATES.CATEGORY);
	private static Icon icon_authorizationElement = UIUtils.getIconImage(FinderListPanel.class, VCOIcons.AUTHORIZATIONS.AUTHORIZATION);
	private static Icon icon_authorizationReference = UIUtils.getIconImage(FinderListPanel.class, VCOIcons.AUTHORIZATIONS.AUTHORIZATIONREFERENCE);
	private static Icon icon_resourceElementCategory = UIUtils.getIconImage(FinderListPanel.class, VCOIcons.RESOURCES.CATEGORY);

	/**
	 * Elements currently checked, in the order they were ticked; getSelectedElements returns this
	 * same collection, so callers see later changes.
	 */
	private Collection<IVersionable> selectedElement = new ArrayList<IVersionable>();
	
	/**
	 * Creates a new check list whose first column holds the selection check boxes.
	 */
	public VCOCheckListPanel() {
		super();
 
		// This single check box serves as the editor for every row of column 0.
		JCheckBox cb = new JCheckBox();
		// Pixel width of column 0, set as both the maximum and the minimum so the check box column
		// keeps a fixed width.
		int size = 20;
		cb.setOpaque(false);
		cb.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The row index comes from the table's current selection, not from the editor, and
				// that row is then redrawn with its new value.
				int row = mainTable.getSelectedRow();
				((DefaultTableModel) mainTable.getModel()).fireTableRowsUpdated(row, row);
			}
		});
		
		// A DefaultCellEditor built on a JCheckBox yields a Boolean as its edited value, and
		// setObjectValue casts that Boolean.
		DefaultCellEditor checkEditor = new DefaultCellEditor( cb );

		// Column 0 is drawn by CheckBoxRenderer from the Boolean that getObjectValue returns.
		mainTable.getColumnModel().getColumn(0).setCellRenderer( new CheckBoxRenderer() );							
		mainTable.getColumnModel().getColumn(0).setCellEditor( checkEditor );
		mainTable.getColumnModel().getColumn(0).setMaxWidth(size);
		mainTable.getColumnModel().getColumn(0).setMinWidth(size);
	}

	@Override
	protected String[] getInformationKeys(Object value) {
		return new String[] {_localizator.getResourceString("ELEMENT")};
	}

	@Override
	protected String[] getInformationValues(Object value) {
		// Builds a single entry of the location followed by " / " and the display name; for types
		// getLocation does not handle, the location is empty, so the text starts with " / ".
		return new String[] {getLocation(value)+" / "+ getTitle(value)};
	}

	@Override
	protected Comparable<?> getComparisonValue(int column, Object object) {
		// The column is ignored, so every column, the check box one included, compares by display
		// name.
		return getTitle(object);
	}

	@Override
	protected String[] getColumnsTitle() {
		// The blank title leaves the narrow check box column header empty.
		return new String[] { " ", _localizator.getResourceString("ELEMENT"), _localizator.getResourceString("LOCATION")};
	}

	@Override
	protected Object getObjectValue(Object value, int column) {
		if (column == 0)
		{
			// The box is ticked exactly when the element is in selectedElement; contains relies on
			// the elements' equals.
			if(selectedElement.contains(value))
				return new Boolean(true);
			return new Boolean(false);
		}
		else if (column == 1)
		{	return new Object[] { getIconValue(value), getTitle(value) }; }
		else if (column == 2)
		{
			return new String(getLocation(value));
		}	
		
		// Columns past 2 have no value.
		return null;
	}

	@Override
	protected void setObjectValue(Object element, int column,
			Object columnValue) {
			
		// columnValue must be a Boolean, as the check box editor supplies. False removes the
		// element, and true adds it only when absent, so ticking an element that is already
		// selected leaves no duplicate. Elements passed here must implement IVersionable, since
		// both branches cast to it.
		if(!(Boolean)columnValue)
			selectedElement.remove((IVersionable) element);	
		else if(!selectedElement.contains(element))
			selectedElement.add((IVersionable) element);
	}	
	
	@Override
	protected boolean matchSearch(Object value, String string) {
		String title = getTitle(value);
		// Case-insensitive substring match on the display name; an empty search string matches
		// every element, because indexOf of "" is 0.
		return title.toLowerCase().indexOf(string.toLowerCase()) != -1;
	}

	@Override
	protected boolean isTableCellEditable(int row, int column) {
		// Only the check box column accepts edits; names and locations are read-only.
		if(column == 0)
			return true;
		
		return false;
	}
	
	private String getTitle(Object value) {
		return ModelObjectInfo.getSharedInfo().getDisplayableName(value);
	}
	
	private String getLocation(Object value) {
		// Workflow, ScriptModule, PolicyTemplate, ResourceElement and ConfigurationElement give
		// their category path or name. The three category types give their own path, and anything
		// else gives an empty string.
		String location = "";
		if (value instanceof Workflow) {
			location = ((Workflow)value).getCategoryPath();
		} else if (value  instanceof ScriptModule) {
			location = ((ScriptModule) value).getScriptModuleCategoryName();
		} else if (value instanceof PolicyTemplate) {
			location = ((PolicyTemplate) value).getCategoryPath();
		} else if (value instanceof WorkflowCategory) {
			location = ((WorkflowCategory) value).getPath();
		} else if (value  instanceof PolicyTemplateCategory) {
			location = ((PolicyTemplateCategory) value).getPath();
		} else if (value instanceof ResourceElement) {
			location = ((ResourceElement) value).getCategoryPath();
		} else if (value  instanceof ConfigurationElement) {
			location = ((ConfigurationElement) value).getCategoryPath();
		} else if (value  instanceof ResourceElementCategory) {
			location = ((ResourceElementCategory) value).getPath();
		}
		
		return location;		
	}
	
	
	/**
	 * Retrieves the Icon for the value
	 * 
	 * @param value
	 *            the object
	 * @return the object's icon, or the empty icon for unknown types
	 */
	public static Icon getIconValue(Object value) {

		// Starts from the empty icon, so unmatched types fall through to it; so does null, since
		// instanceof is false for null.
		Icon icon = emptyIcon;

		// The first matching branch wins. Stateful types get their icon from the matching state
		// helper, which is passed false here and true for ResourceElement and
		// ConfigurationElement.
		if (value instanceof Workflow) {
			icon = WorkflowStateHelper.getIcon((Workflow) value, false);
		} else if (value instanceof ScriptModule) {
			icon = ScriptModuleStateHelper
					.getIcon((ScriptModule) value, false);
		} else if (value instanceof Policy) {
			icon = PolicyStateHelper.getPolicyIcon((Policy) value, false);
		} else if (value instanceof PolicyTemplate) {
			icon = PolicyTemplateStateHelper
					.getIcon((PolicyTemplate) value, false);			
		} else if (value instanceof WebView) {
			icon = WebViewStateHelper
					.getIcon((WebView) value, false);			
		} else if (value instanceof WorkflowCategory) {
			icon = icon_workflowGroup;
		} else if (value instanceof ScriptModuleCategory) {
			icon = icon_scriptModuleGroup;
		} else if (value instanceof ServerDunesObject) {
			icon = icon_server;
		} else if (value instanceof ch.dunes.model.pkg.Package) {
			icon = icon_package;
		} else if (value instanceof PolicyTemplateCategory) {
			icon = icon_policyTemplateGroup;
		}  else if (value instanceof Task) {
			icon = TaskStateHelper.getTaskIcon((Task) value);
		} else if (value instanceof ResourceElement) {
			icon = ResourceElementStateHelper.getIcon((ResourceElement) value, true);
		} else if (value instanceof ConfigurationElement) {
			icon = ConfigurationElementStateHelper.getIcon((ConfigurationElement) value, true);			
		} else if (value instanceof AuthorizationElement) {
			icon = icon_authorizationElement;	
		} else if (value instanceof AuthorizationReference) {
			icon = icon_authorizationReference;
		} else if (value instanceof ResourceElementCategory) {
			icon = icon_resourceElementCategory;
		}

		return icon;
	}
	
 
 
 
 
    /**
     * Renderer that reuses one check box for every cell and ticks it from a Boolean value; a
     * non-Boolean value leaves the box as the last rendered cell set it.
     */
    public static class CheckBoxRenderer extends JCheckBox implements TableCellRenderer {
        
		private static final long serialVersionUID = 1L;

		public CheckBoxRenderer() {
            // Not opaque, so the table row's background shows through behind the box.
            setOpaque(false);
        }
        
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            if(value instanceof Boolean) {
                setSelected(((Boolean) value).booleanValue());
            }            
            return this;
        }        
    }
    
	/**
	 * Gets the selected Element
	 * @return A Collection of selected IVersionable objects
	 */
	public Collection<IVersionable> getSelectedElements()
	{
		// Returns the collection itself rather than a copy, so edits through it change what the
		// table shows as checked.
		return this.selectedElement;
	}	
	
	/**
	 * Gets the number of elements selected
	 * @return number of elements selected
	 */
	public int getSelectedElementsCount()
	{
		return this.selectedElement.size();
	}	
}
