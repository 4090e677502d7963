/*
 * Swing panel with a localized header and a column of three command buttons (start/stop, reset,
 * edit) for one Policy. setPolicy and setEditable both call refresh, which first enables the
 * buttons from the editable flag and then adjusts them by the policy's state string. A button
 * click does no work itself: its action command is passed, together with the current policy, to
 * the delegate.
 */
package ch.dunes.vso.app.policy;

import ch.dunes.gui.UIUtils;
import ch.dunes.model.dunes.Policy;
import ch.dunes.util.Localizator;
import ch.dunes.vso.gui.VMATableHeader;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class PolicyCommandPanel extends JPanel implements ActionListener
{
	/**
	 * Static and shared by every instance; supplies the header and button labels from the
	 * PolicyCommands resource bundle.
	 */
	private static Localizator _localizator = new Localizator(PolicyCommandPanel.class.getClassLoader(),	"ch/dunes/vso/app/resources/PolicyCommands");
	
	private JButton startStopButton;
	private JButton editButton;
	private JButton resetButton;
	
	private Icon startIcon;
	private Icon stopIcon;
	
	private Policy policy;
	
	private PolicyCommandPanelDelegate delegate;
	
	/**
	 * Starts false, so once a policy is set refresh disables all buttons until setEditable(true)
	 * is called, apart from reset in the stopped state.
	 */
	private boolean editable;
	
	
	public PolicyCommandPanel() {
		super(new BorderLayout());
		initialize();
	}
	
	
	public void setPolicy(Policy p) {
		this.policy = p;
		
		refresh();
	}
	
	
	private void initialize() {
		this.setOpaque(true);
		this.setBackground(UIUtils.dunesControlBackground);
		
		VMATableHeader cell = new VMATableHeader();
		cell.setFont(UIUtils.getNormalTextFont());
		cell.setText(_localizator.getResourceString("COMMANDS"));
		cell.setPreferredSize(new Dimension(0, 18));
		
		this.add(cell, BorderLayout.NORTH);
		
		JPanel commandPanel = new JPanel();
		commandPanel.setOpaque(false);
		commandPanel.setLayout(new GridLayout(3,1));
		
		startIcon = UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/startPolicy_16x16.png");
		stopIcon = UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/stopPolicy_16x16.png");
		
		// Starts as a start button sending cmd.start; refresh swaps its icon, label and command
		// between start and stop as the policy state changes.
		startStopButton = createButton(_localizator.getResourceString("START"), "/ch/dunes/gui/graphics/buttons/startPolicy_16x16.png", "cmd.start");
		commandPanel.add(startStopButton);
		
		resetButton = createButton(_localizator.getResourceString("RESET"), "/ch/dunes/gui/graphics/buttons/reset_16x16.png", "cmd.reset");
		commandPanel.add(resetButton);
		
		editButton = createButton(_localizator.getResourceString("EDIT"), "/ch/dunes/gui/graphics/buttons/edit_16x16.png", "cmd.edit");
		commandPanel.add(editButton);
		
		commandPanel.setBorder(new EmptyBorder(0, 4, 0, 4));
		
		
		this.add(commandPanel, BorderLayout.WEST);
	}
	

	private JButton createButton(String title, String icon, String cmd) {
		return UIUtils.getActionButton(title, cmd, icon, this);
	}
	
	
	/**
	 * With no policy the buttons keep whatever state they had and only revalidate runs.
	 */
	public void refresh() {
		if(policy != null) {
			startStopButton.setEnabled(editable);
			editButton.setEnabled(editable);
			resetButton.setEnabled(editable);
			
			// For example, started gives a Stop button sending cmd.stop with edit disabled;
			// stopped gives Start sending cmd.start with reset enabled even if editable is false;
			// any other state disables start/stop and reset, and edit follows editable.
			String state = policy.getState();
			
			// Null is mapped to an empty string so the equals calls below cannot throw and it
			// falls into the last branch.
			if(state == null) {
				state = "";
			}
			
			if(state.equals("started")) {
				startStopButton.setIcon(stopIcon);
				startStopButton.setText(_localizator.getResourceString("STOP"));
				startStopButton.setActionCommand("cmd.stop");
				editButton.setEnabled(false);	// Can't edit started policies
			}
			else if(state.equals("stopped")) {
				startStopButton.setIcon(startIcon);
				startStopButton.setText(_localizator.getResourceString("START"));
				startStopButton.setActionCommand("cmd.start");
				resetButton.setEnabled(true);
			}
			else {
				startStopButton.setEnabled(false);
				resetButton.setEnabled(false);
			}
		}
		
		this.revalidate();
	}
	
	
	public void setEditable(boolean flag) {
		this.editable = flag;
		refresh();
	}
	
	
	public boolean isEditable() {
		return editable;
	}
	
	
	/**
	 * ActionListener
	 */
	public void actionPerformed(ActionEvent e) {
		// From this panel's buttons the command is cmd.start, cmd.stop, cmd.reset or cmd.edit;
		// with no delegate the click is dropped.
		String action = e.getActionCommand();
		
		if(delegate != null) {
			delegate.performAction(this, action, policy);
		}
	}

	
	public PolicyCommandPanelDelegate getDelegate() {
		return delegate;
	}


	public void setDelegate(PolicyCommandPanelDelegate delegate) {
		this.delegate = delegate;
	}
}
