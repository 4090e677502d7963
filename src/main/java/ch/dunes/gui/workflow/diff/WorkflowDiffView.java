/*
 * A side-by-side, read-only view of two workflows, each in its own WorkflowEditorPanel, with name
 * captions above them in the top part of a vertical split. Switching tabs in either panel switches
 * the other panel to the same tab. synchronize loads both workflows, rebuilds the WorkflowDiff
 * element list and sets the captions. It also registers selection listeners, so that selecting an
 * item in one diagram selects the item with the same name in the other, or clears the other
 * diagram's selection when no such item exists.
 */
package ch.dunes.gui.workflow.diff;

import ch.dunes.diagram.DiagramSelectionListener;
import ch.dunes.diagram.Figure;
import ch.dunes.diagram.SelectionModel;
import ch.dunes.gui.DunesBevelBorder;
import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.jedit.TextAreaDefaults;
import ch.dunes.gui.workflow.WorkflowItemFigure;
import ch.dunes.gui.workflow.editor.WorkflowEditorPanel;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.util.Localizator;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class WorkflowDiffView extends JComponent {

	protected static Localizator _local = new Localizator(WorkflowDiffView.class.getClassLoader(), "ch/dunes/gui/workflow/diff/Diff");
	
	private WorkflowEditorPanel leftView;
	private WorkflowEditorPanel rightView;

	/**
	 * Replaced on each synchronize call with the elements of a new WorkflowDiff.
	 */
	private Vector<WorkflowDiff.Element> changes = new Vector<WorkflowDiff.Element>();
	private WorkflowDiff.Element selectedChange;
	private JLabel leftTextLabel;
	private JLabel rightTextLabel;
	/**
	 * Each panel has its own listener instance, so each one has its own adding guard.
	 */
	private DiagramSelectionListener itemSelListenerLeft = new LocalDiagramSelectionListener();
	private DiagramSelectionListener itemSelListenerRight = new LocalDiagramSelectionListener();
	private JSplitPane split;
	
	public WorkflowDiffView() {
		initialize();
	}
	
	private void initialize() {
		// A one-cell grid makes the split pane fill the whole component.
		setLayout(new GridLayout(1, 1));
		JPanel bottomPanel = new JPanel(new GridLayout(1, 2));
		JPanel topPanel = new JPanel(new BorderLayout());
		// Both captions share one border: a raised bevel outside and a one-pixel empty inset
		// inside.
		Border in = new EmptyBorder(1, 1, 1, 1);
		Border out = new DunesBevelBorder(DunesBevelBorder.RAISED);
		Border full = new CompoundBorder(out, in);
		leftTextLabel = new JLabel();
		// A single space, rather than empty text, keeps the label at text height before any
		// workflow is loaded.
		leftTextLabel.setText(" "); //$NON-NLS-1$
		leftTextLabel.setBorder(full);
		rightTextLabel = new JLabel();
		rightTextLabel.setText(" ");//$NON-NLS-1$
		rightTextLabel.setBorder(full);
		JPanel headerPanel = new JPanel(new GridLayout(1, 2));
		headerPanel.add(leftTextLabel);
		headerPanel.add(rightTextLabel);
		TextAreaDefaults def = TextAreaDefaults.getDefaults();
		def.lineHighlight = false;
		leftView = new WorkflowEditorPanel();
		def = TextAreaDefaults.getDefaults();
		def.lineHighlight = false;
		rightView = new WorkflowEditorPanel();
		leftView.setEditable(false);
		rightView.setEditable(false);
		rightView.setBorder(new SoloLineBorder(7, UIUtils.dunesGrayBorder));
		bottomPanel.add(leftView);
		bottomPanel.add(rightView);
		// The header sits at the bottom of the top panel, so the captions are directly above the
		// divider and the two panels.
		topPanel.add(headerPanel, BorderLayout.SOUTH);
		split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, topPanel, bottomPanel);
		split.setDividerSize(8);
		split.setBorder(new EmptyBorder(0, 0, 0, 0));
		this.add(split);
		
		// The selected tab is mirrored by its name, so both panels show the same tab whichever one
		// the user switches.
		rightView.getTabComponent().addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				String sel = rightView.getSelectedTab();
				leftView.setSelectedTab(sel);
			}
		});
		
		leftView.getTabComponent().addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				String sel = leftView.getSelectedTab();
				rightView.setSelectedTab(sel);
			}
		});

		
	}
	
	public void synchronize(Workflow leftWorkflow, Workflow rightWrokflow) {
		leftView.setCurrentWorkflow(leftWorkflow);
		rightView.setCurrentWorkflow(rightWrokflow);
		changes = new WorkflowDiff(leftWorkflow, rightWrokflow).getElements();
		// synchronize captions
		if (leftWorkflow != null) {
			// The caption comes from the diff bundle, with the workflow name as its parameter; a
			// null workflow gives a blank caption.
			leftTextLabel.setText(_local.getResourceString("LOCAL_TEXT", new Object[] {leftWorkflow.getName()})); //$NON-NLS-1$
		} else {
			leftTextLabel.setText(" "); //$NON-NLS-1$
		}
		
		if (rightWrokflow != null) {
			rightTextLabel.setText(_local.getResourceString("REMOTE_TEXT", new Object[] {rightWrokflow.getName()})); //$NON-NLS-1$
		} else {
			rightTextLabel.setText(" "); //$NON-NLS-1$
		}

		// sync selection listener
		leftView.getWorkflowView().getView().getSelectionModel().addSelectionListener(itemSelListenerLeft);
		rightView.getWorkflowView().getView().getSelectionModel().addSelectionListener(itemSelListenerRight);
	}

	public Workflow getLeftWorkflow() {
		return leftView.getCurrentWorkflow();
	}
	
	public Workflow getRightWorkflow() {
		return rightView.getCurrentWorkflow();
	}
	
	private class LocalDiagramSelectionListener implements DiagramSelectionListener {
		boolean adding = false;
		boolean removing = false;
		
		public void figureAdded(SelectionModel model, Figure figure) {
			// Example: selecting item "Start" on the left sets the left listener's adding flag,
			// then selects "Start" on the right. The right listener echoes that selection back to
			// the left, and the left listener stops it here because its flag is still set.
			if (adding) return;
			WorkflowEditorPanel other = null;
			// The source panel is found by comparing selection models by identity; any model other
			// than the left one is treated as the right one.
			if (model == leftView.getWorkflowView().getView().getSelectionModel()) {
				other = rightView;
			} else {
				other = leftView;
			}
			adding = true;
			// if the added figure is a WorkflowItem => select
			if (figure instanceof WorkflowItemFigure) {
				String itemName = ((WorkflowItemFigure) figure).getWorkflowItem().getName();
				// Items are paired only by name, so an item renamed between the two workflows
				// finds no match, and the other panel's selection is cleared instead.
				WorkflowItemFigure otherFigure = other.getWorkflowView().getWorkflowItemFigureWithName(itemName);
				if (otherFigure != null) {
					other.setSelectedItem(itemName, "");
				} else {
					other.deselectAll();
				}
			}
			// The guard is reset after every call, and figures that are not WorkflowItemFigure
			// leave the other panel's selection unchanged.
			adding = false;
		}

		public void figureRemoved(SelectionModel model, Figure figure) {
		}
	}
	
}
