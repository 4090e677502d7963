/*
 * Builds three buttons in the constructor, each sending its action events to the panel itself.
 * actionPerformed forwards the command together with whatever workflow was last set, so the
 * delegate gets null if setWorkflow was never called. A click does nothing while no delegate is
 * set. Only the edit button is kept in a field, so that setEditable can switch it.
 */
package ch.dunes.vso.app.workflow;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOButtons;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.util.Localizator;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Shows start, schedule and edit buttons for one workflow. Each click passes its action command
 * ("cmd.start", "cmd.schedule" or "cmd.edit") to the delegate along with the current workflow.
 */
public class WorkflowCommandPanel extends JPanel implements ActionListener {

	private static Localizator _localizator = new Localizator(WorkflowCommandPanel.class.getClassLoader(), "ch/dunes/vso/app/resources/PolicyCommands");

	private Workflow workflow;

	private WorkflowCommandPanelDelegate delegate;

	private JButton editButton;

	public WorkflowCommandPanel() {
		super(new BorderLayout());
		setOpaque(false);
		// Three rows of equal height, ordered start, schedule, edit; placing the grid WEST keeps
		// the buttons at their preferred width instead of stretching them across the panel.
		JPanel commandPanel = new JPanel(new GridLayout(3, 1));
		commandPanel.setOpaque(false);
		commandPanel.add(UIUtils.getActionButton(_localizator.getResourceString("START"), "cmd.start", VCOButtons.WORKFLOWS.START, this));
		commandPanel.add(UIUtils.getActionButton(_localizator.getResourceString("SCHEDULE"), "cmd.schedule", VCOButtons.WORKFLOWS.SCHEDULE, this));
		editButton = UIUtils.getActionButton(_localizator.getResourceString("EDIT"), "cmd.edit", "/ch/dunes/gui/graphics/buttons/edit_16x16.png", this);
		commandPanel.add(editButton);
		commandPanel.setBorder(new EmptyBorder(0, 4, 0, 4));
		add(commandPanel, BorderLayout.WEST);
	}

	public void setWorkflow(Workflow workflow) {
		this.workflow = workflow;
	}

	public Workflow getWorkflow() {
		return workflow;
	}

	/**
	 * Start and schedule stay enabled whatever the flag.
	 */
	public void setEditable(boolean flag) {
		editButton.setEnabled(flag);
	}

	public WorkflowCommandPanelDelegate getDelegate() {
		return delegate;
	}

	public void setDelegate(WorkflowCommandPanelDelegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * The command string is the one given to each button at creation, such as "cmd.edit" for the
	 * edit button.
	 */
	public void actionPerformed(ActionEvent e) {
		if (delegate != null)
			delegate.performAction(this, e.getActionCommand(), workflow);
	}
}
