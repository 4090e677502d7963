/*
 * Shows a password entry as a label with change and clear icon buttons to its right, and hands the
 * actual work to a DunesPasswordFieldDelegate. The panel holds no password: setText only changes
 * the label. setEnabled switches between a transparent active look and an opaque grey one.
 */
package ch.dunes.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

public class DunesPasswordField extends JPanel implements ActionListener {

	private DunesPasswordFieldDelegate delegate = null;
	private JLabel label = null;
	private JButton cleanButton = null;
	private JButton changeButton = null;

	/**
	 * createUI must run before setText, which writes to the label that createUI creates; the
	 * delegate is called directly on each button press.
	 */
	public DunesPasswordField(DunesPasswordFieldDelegate delegate, String text) {
		super(new BorderLayout());
		this.delegate = delegate;

		createUI();
		setText(text);
	}

	private void createUI() {
		this.setOpaque(false);
		label = new JLabel("");
		label.setFont(UIUtils.getNormalTextFont());
		label.setForeground(UIUtils.dunesControlBorder);
		// Width 0 leaves sizing to the BorderLayout centre region, while height 18 matches the
		// buttons.
		label.setPreferredSize(new Dimension(0, 18));
		add(label, BorderLayout.CENTER);
		JPanel rightPanel = new JPanel(new GridLayout(1, 2));
		changeButton = new JButton(UIUtils.getIconImage(this,
				"/ch/dunes/gui/resources/images/Change_12.gif"));
		changeButton.setFocusPainted(false);
		changeButton.addActionListener(this);
		changeButton.setPreferredSize(new Dimension(18, 18));
		changeButton.setMaximumSize(new Dimension(18, 18));
		// actionPerformed matches these command strings to choose the delegate call.
		changeButton.setActionCommand("cmd.change");
		changeButton.setBorder(UIUtils.getBevelButtonBorder());
		changeButton.setFocusable(false);
		rightPanel.add(changeButton);
		cleanButton = new JButton(UIUtils.getIconImage(this,
				"/ch/dunes/gui/resources/images/Clean_12.gif"));
		cleanButton.setFocusPainted(false);
		cleanButton.addActionListener(this);
		cleanButton.setPreferredSize(new Dimension(18, 18));
		cleanButton.setMaximumSize(new Dimension(18, 18));
		cleanButton.setActionCommand("cmd.clear");
		cleanButton.setBorder(UIUtils.getBevelButtonBorder());
		cleanButton.setFocusable(false);
		rightPanel.add(cleanButton);
		add(rightPanel, BorderLayout.EAST);
		
		setBorder(new LineBorder(UIUtils.dunesControlBorder));
	}

	public void setText(String label) {
		// A leading space keeps the text off the border.
		this.label.setText(" " + label);
	}

	public void setEnabled(boolean enabled) {
		this.cleanButton.setEnabled(enabled);
		this.changeButton.setEnabled(enabled);

		// Enabled shows right-aligned text on a transparent panel; disabled shows left-aligned
		// grey text on a grey opaque background.
		if (enabled) {
			this.label.setForeground(UIUtils.dunesControlBorder);
			this.label.setHorizontalAlignment(JLabel.RIGHT);
			this.setOpaque(false);
		} else {
			this.label.setForeground(UIUtils.dunesGrayText);
			this.label.setHorizontalAlignment(JLabel.LEFT);
			this.setOpaque(true);
			this.setBackground(UIUtils.dunesGray50);
		}
	}

	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();

		if (cmd.equals("cmd.clear")) {
			delegate.askToCleanPassword(this);
		} else if (cmd.equals("cmd.change")) {
			delegate.askToChangePassword(this);
		}
	}

}
