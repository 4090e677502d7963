package ch.dunes.gui.workflow.editor;

import ch.dunes.gui.workflow.StartFigure;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.vso.list.ListPanelEvent;
import ch.dunes.vso.list.ListPanelListener;
import ch.dunes.vso.plaf.VSOUIUtils;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;

/**
 * Editor for the start figure. It lists every item of the workflow, and choosing one moves the
 * editor selection to that item.
 */
public class EIStart extends EditorItem
{
	private JTabbedPane tabbedPane;
	private WorkflowItemListPanel listPanel;
	
	protected void initizlize()
	{
		super.initizlize();
		
		tabbedPane = VSOUIUtils.getTabbedPane();
		tabbedPane.add(getResourceString("START_GENERAL_TAB"), createGeneralTab());
		
		this.add(tabbedPane);
	}

	/**
	 * Create the tab panel as a node panel
	 */
	private JComponent createGeneralTab()
	{
		listPanel = new WorkflowItemListPanel();
		listPanel.setFilterPanelVisible(false);
		
		listPanel.addListPanelListener(new ListPanelListener() {
			public void listPanelDidSelect(ListPanelEvent e) 
			{
				WorkflowItem item = (WorkflowItem) listPanel.getSelectedElement();
				// The cast relies on the list holding WorkflowItems as set in updateField. The
				// item is selected by its name.
				getEditionPanel().setSelectedItem(item.getName(), "");
			}
			public void listPanelSelectionChanged(ListPanelEvent e) {}
		});
		
		return listPanel;
	}
	
	/**
	 * @see javax.swing.JComponent#getMinimumSize()
	 */
	public Dimension getMinimumSize()
	{
		super.getMinimumSize();
		
		int tc = tabbedPane.getTabCount();
		return tabbedPane.getLayout().minimumLayoutSize(tabbedPane);
	}
	
	/**
	 * Update field from linked element
	 */
	public void updateField()
	{
		// The list is reloaded from the figure's workflow on each update, so the edited figure
		// must be a StartFigure.
		StartFigure figure = (StartFigure) this.getEditedFigure();
		listPanel.setElements(figure.getWorkflow().getWorkflowItems());
		
	}
	
	/**
	 * Return the object edited in this component
	 */
	public Object updateObject()
	{
		return this.getEditedObject();
	}
		
	/**
	 * Manage edition state of the component
	 */
	public void setEditable(boolean editable)
	{
		super.setEditable(editable);
	}
	
	private Workflow getWorkflow()
	{
		StartFigure sf = (StartFigure) this.getEditedFigure();
		return sf.getWorkflow();
	}
	
	
	/**
	 * Give the ability to select a specific viewer in the edited object
	 */
	public boolean selectViewer(String tabName)
	{
		return false;
	}
}
