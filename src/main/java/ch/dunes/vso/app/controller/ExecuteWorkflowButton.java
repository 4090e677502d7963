/*
 * A Swing button that carries workflow state with it: the workflow, its token, an id, a current
 * name, an index and a clicked flag. The constructor gives it a hand cursor, a raised bevel with
 * padding, gray text and the workflow element icon. changeBorder swaps that look for a thin black
 * line border with black text. The other methods only store and return fields for callers to use.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.DunesBevelBorder;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.vso.state.ScriptModuleStateHelper;

import java.awt.Cursor;

import javax.swing.JButton;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

@SuppressWarnings("serial")
public class ExecuteWorkflowButton extends JButton{

	/**
	 * Rebuilt by changeBorder; nothing in this class ever restores the raised bevel look.
	 */
	private Border labelBorder;
	
	private Workflow workflow;
	private WorkflowToken token;
	private String workflowID;
	private String currentName;
	private int index;
	/**
	 * Stored only; setting it does not change the button's appearance or call changeBorder.
	 */
	private boolean clicked;
	
	public ExecuteWorkflowButton(){
		super();
		
		this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		this.setFont(UIUtils.getNormalTextFont());
		Border inBorder = new EmptyBorder(2, 4, 2, 4);
		Border outBorder = new DunesBevelBorder(DunesBevelBorder.RAISED);
		// The outer raised bevel wraps 2 px of padding above and below and 4 px on each side.
		labelBorder = new CompoundBorder(outBorder, inBorder);
		this.setForeground(UIUtils.dunesGrayText);
		this.setBorder(labelBorder);
		this.setIcon(UIUtils.getIconImage(ScriptModuleStateHelper.class, VCOIcons.WORKFLOWS.ELEMENT));
	}
	
	public void changeBorder(){
		// Padding shrinks to 0 px vertically and 3 px horizontally, so the button keeps about the
		// same size while the black line border is drawn.
		Border inBorder = new EmptyBorder(0, 3, 0, 3);
		Border outBorder = new LineBorder(UIUtils.dunesBlackColor);
		labelBorder = new CompoundBorder(outBorder, inBorder);
		this.setForeground(UIUtils.dunesBlackColor);
		this.setBorder(labelBorder);
	}
	
	public WorkflowToken getToken() {
		return token;
	}

	public void setToken(WorkflowToken token) {
		this.token = token;
	}

	public Workflow getWorkflow() {
		return workflow;
	}

	public void setWorkflow(Workflow workflow) {
		this.workflow = workflow;
	}

	public String getWorkflowID() {
		return workflowID;
	}

	public void setWorkflowID(String workflowID) {
		this.workflowID = workflowID;
	}

	public String getCurrentName() {
		return currentName;
	}

	public void setCurrentName(String currentName) {
		this.currentName = currentName;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public boolean isClicked() {
		return clicked;
	}

	public void setClicked(boolean clicked) {
		this.clicked = clicked;
	}
	
}
