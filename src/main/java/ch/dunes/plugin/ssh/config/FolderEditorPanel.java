/*
 * Form panel that edits one root folder's path: updateField loads the model value into a single
 * text field, and fillObject writes it back. Key releases are forwarded to the shared
 * configuration adaptor, which calls fillObject on the selected folder.
 */
package ch.dunes.plugin.ssh.config;

import ch.dunes.plugin.ssh.config.xml.Folder;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class FolderEditorPanel extends JPanel {

	/**
	 * Saved in place of an empty path, so the folder never holds an empty string and its tree node
	 * keeps a readable label.
	 */
	private static String EMPTY = "<empty>";

	private JTextField pathField;

	protected SshConfigurationAdaptor adapter;
	
	public FolderEditorPanel(SshConfigurationAdaptor adapter) {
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
		// The label stays at its preferred width of 150 pixels, and the field's weight of 1 lets
		// it take the remaining width.
		c.weightx = 0;
		JLabel label = new JLabel("Path : ");
		label.setPreferredSize(new Dimension(150, 20));
		layout.setConstraints(label, c);
		contentPanel.add(label);

		c.gridx = 1;
		c.weightx = 1;
		pathField = new JTextField();
		layout.setConstraints(pathField, c);
		contentPanel.add(pathField);
		// Each key release makes the adaptor copy this field into the selected folder and redraw
		// its node.
		pathField.addKeyListener(adapter);

		add(contentPanel, BorderLayout.NORTH);

	}

	public void updateField(Folder folder) {

		pathField.setText(folder.getPath());

	}

	public void fillObject(Folder folder) {

		if (pathField.getText().equals("")) {
			folder.setPath(EMPTY);
		} else {
			folder.setPath(pathField.getText());
		}
	}

	public void setEditable(boolean flag) {

		pathField.setEditable(flag);
		
	}
}
