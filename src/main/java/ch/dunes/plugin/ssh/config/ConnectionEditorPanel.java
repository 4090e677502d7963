/*
 * Form panel that edits one connection's host name: updateField copies the model value into a
 * single text field, and fillObject writes the field back into a connection. Every key release in
 * the field goes to the shared configuration adaptor, which then calls fillObject on the selected
 * connection.
 */
package ch.dunes.plugin.ssh.config;

import ch.dunes.plugin.ssh.config.xml.Connection;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ConnectionEditorPanel extends JPanel {

	/**
	 * Written instead of an empty field, so the host name is never an empty string and the tree
	 * node still has a visible label.
	 */
	private static String EMPTY = "<empty>";

	private JTextField hostNameField;
	protected SshConfigurationAdaptor adapter;
	
	public ConnectionEditorPanel(SshConfigurationAdaptor adapter) {
		super();

		this.adapter = adapter;
		
		 initialize();
	}

	private void initialize() {

		setLayout(new BorderLayout());

		JPanel contentPanel = new JPanel();
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();

		contentPanel.setLayout(layout);
		
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0f;
		c.gridy = 0;

		c.gridx = 0;
		// The label's weight of 0 keeps it at its preferred width, while the text field's weight
		// of 1 gives it all the extra horizontal space.
		c.weightx = 0;
		JLabel label = new JLabel("Host name : ");
		label.setPreferredSize(new Dimension(150, 20));
		layout.setConstraints(label, c);
		contentPanel.add(label);

		c.gridx = 1;
		c.weightx = 1;
		hostNameField = new JTextField();
		layout.setConstraints(hostNameField, c);
		contentPanel.add(hostNameField);
		// The adaptor's keyReleased pushes each edit into the selected model object and refreshes
		// its tree node.
		hostNameField.addKeyListener(adapter);

		add(contentPanel, BorderLayout.NORTH);

	}

	public void updateField(Connection connection) {

		hostNameField.setText(connection.getHostName());

	}

	public void fillObject(Connection connection) {

		if (hostNameField.getText().equals("")) {
			connection.setHostName(EMPTY);
		} else {
			connection.setHostName(hostNameField.getText());
		}
	}

	public void setEditable(boolean flag) {

		hostNameField.setEditable(flag);
		
	}
}
