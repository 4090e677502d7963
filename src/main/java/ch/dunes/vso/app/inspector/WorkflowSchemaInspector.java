/*
 * Draws a workflow as a non-selectable diagram for inspection. For each Workflow, setEditorValue
 * builds a fresh diagram generator on the view and applies the link drawing mode from the
 * application preference. It then fills the diagram and resizes the view; other values leave the
 * current diagram as it is.
 */
package ch.dunes.vso.app.inspector;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.Application;
import ch.dunes.gui.editor.Inspector;
import ch.dunes.gui.workflow.WorkflowView;
import ch.dunes.gui.workflow.util.WorkflowDiagramGenerator;
import ch.dunes.model.workflow.Workflow;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class WorkflowSchemaInspector implements Inspector {
	private WorkflowView workflowView = new WorkflowView();
	
	public WorkflowSchemaInspector() {
		workflowView.setMinimumSize(new Dimension(200, 200));
		workflowView.setBorder(null);
		workflowView.setDiagramBackground(new Color(223, 223, 223));
		workflowView.setSelectable(false);

		Border inBorder = new LineBorder(UIUtils.dunesGrayBorder);
		Border outBorder = new EmptyBorder(4, 0, 4, 0);
		// Replaces the null border set above with a gray line inside a 4-pixel top and bottom
		// margin.
		workflowView.setBorder(new CompoundBorder(outBorder, inBorder));
		
		workflowView.setOpaque(false);
	}

	// 0 = simple links, 1 = regular links
	private void applyDrawingMode(){
		// Without a default application the preference can't be read, so simple links, mode 0, are
		// used.
		boolean simple = true;
		int drawMode = 1;
		if(Application.getDefaultApplication() != null)
			simple = Application.getDefaultApplication().getBooleanPreference("WORKFLOW_LINK_SIMPLE");

		if(simple){
			drawMode = 0;
		} else {
			drawMode = 1;
		}
		workflowView.setDrawingMode(drawMode);
	}
	
	public void setEditorValue(Object val){
		if(val instanceof Workflow){
			WorkflowDiagramGenerator generator = new WorkflowDiagramGenerator(workflowView.getView());
			applyDrawingMode();
			generator.fillDiagramWithWorkflow((Workflow) val, true);
			workflowView.resizeAsNeeed();
			workflowView.getViewport().setSize(0, 0);
		}
	}
	
	public JComponent getComponent(boolean editableMode, boolean isSelected){
		return workflowView;
	}
}
