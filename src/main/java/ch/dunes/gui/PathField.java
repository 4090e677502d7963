/*
 * Pairs a text field with two small icon buttons. "Choose" asks an optional delegate for a path,
 * starting from the current text, and "clear" empties the field. The panel listens to both buttons
 * itself and tells them apart by event source, not by action command. The requested editable and
 * choose-enabled states are kept in fields and applied only while the panel is enabled. This lets
 * setEnabled(false) followed by setEnabled(true) restore whatever the caller last asked for.
 */
package ch.dunes.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * Adds to a JTextField two buttons.
 * First button is used to call a
 * delegate's method to choose a path.
 * The second button just clears the textfield.
 * 
 * A delegate can be used to provide a customized
 * behaviour for the choose button.
 */
public class PathField extends JPanel
		implements ActionListener {
	
	/**
	 * Requested states, kept even while the panel is disabled, and replayed by setEnabled(true).
	 */
	private boolean editable = true;
	private boolean chooseEnabled = true;
		
	private JTextField textField;
	private JButton chooseButton;
	private JButton clearButton;
	
	/**
	 * May be null, in which case the choose button does nothing.
	 */
	private PathFieldDelegate delegate = null;
	
	/**
	 * Creates a PathField with a delegate.
	 */
	public PathField(PathFieldDelegate del) {
		// The text field goes in the centre, and the two buttons sit to the east.
		super(new BorderLayout());
		delegate = del;
		initialize();
	}
	
	/**
	 * Creates a PathField without 
	 * a delegate
	 */
	public PathField() {
		this(null);
	}
	
	/**
	 * Sets the delegate for this
	 * PathField
	 */
	public void setDelegate(PathFieldDelegate del) {
		delegate = del;
	}
	
	/**
	 * Initialization.
	 */
	private void initialize() {
		new JPanel(new GridLayout(1, 1));
		textField = new JTextField();
		textField.setFont(UIUtils.getFieldTextFont());
		textField.setMargin(new Insets(0, 4, 0, 4));
		textField.setBorder(new EmptyBorder(0, 2, 0, 2));
		add(textField, BorderLayout.CENTER);
		JPanel buttonPanel = new JPanel(new GridLayout(1, 2));
		// The action commands set here are not read by actionPerformed, which compares event
		// sources instead.
		chooseButton = getCommonButton("/ch/dunes/gui/resources/images/Search_12.gif", "choose");
		buttonPanel.add(chooseButton);
		clearButton = getCommonButton("/ch/dunes/gui/resources/images/Clean_12.gif", "clear");
		buttonPanel.add(clearButton);
		setBorder(new LineBorder(UIUtils.dunesControlBorder));
		add(buttonPanel, BorderLayout.EAST);
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == chooseButton) {
			askDelegateToChoose();
		} else if (e.getSource() == clearButton) {
			setPath("");
		}
	}
	
	private void askDelegateToChoose() {
		if (delegate != null) {
			// The delegate gets this field and the current text. A null result leaves the text
			// unchanged.
			String result = delegate.choosePath(this, getPath());
			if (result != null) setPath(result);
		}
	}
		
	/**
	 * Creates a common button
	 * with an image loaded
	 * from the given resource path
	 */
	private JButton getCommonButton(String path, String action) {
		JButton bouton = new JButton(UIUtils.getIconImage(this, path));
		bouton.setFocusPainted(false);
		bouton.addActionListener(this);
		bouton.setPreferredSize(new Dimension(18, 18));
		bouton.setMaximumSize(new Dimension(18, 18));
		bouton.setActionCommand(action);
		bouton.setBorder(UIUtils.getBevelButtonBorder());
		bouton.setFocusable(false);
		return bouton;
	}
	
	public void setEnabled(boolean enable) {
		// super.setEnabled runs first, so the setters called below already see the new isEnabled
		// value.
		super.setEnabled(enable);
		// Disabling turns the buttons and editing off directly, without touching the remembered
		// flags.
		if (!enable) {
			chooseButton.setEnabled(false);
			clearButton.setEnabled(false);
			textField.setEditable(false);
			UIUtils.setComponentState(textField, false);
		} else {
			// Enabling replays the stored flags through the normal setters.
			setChooseEnabled(chooseEnabled);
			setEditable(editable);
		}
	}
	
	public void setChooseEnabled(boolean choose) {
		chooseEnabled = choose;
		// The flag is stored before this override. For example, setChooseEnabled(true) on a
		// disabled panel records true but leaves both buttons off until setEnabled(true).
		if (!isEnabled()) choose = false;
		chooseButton.setEnabled(choose);
		// The clear button always follows the same flag as the choose button.
		clearButton.setEnabled(choose);
	}
	
	public boolean isChooseEnabled() {
		return chooseEnabled;
	}

	public void setEditable(boolean edit) {
		editable = edit;
		// As with choose, a disabled panel keeps the text read-only whatever the stored flag says.
		if (!isEnabled()) edit = false;
		textField.setEditable(edit);
		UIUtils.setComponentState(textField, edit);		
	}
	
	public boolean isEditable() {
		return editable;
	}

	public void setPath(String path) {
		textField.setText(path);
	}
	
	public String getPath() {
		return textField.getText();
	}
	
	/**
	 * Test method
	 */
	public static void main(String[] args) {
		UIUtils.setDunesLookAndFeel();
		JFrame f = new JFrame("TEST");
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		f.setSize(300, 300);
		f.getContentPane().setLayout(new BorderLayout());
		// This test delegate appends a slash, so each choose click grows the path, for example "a"
		// to "a/" to "a//".
		final PathField pf = new PathField(new PathFieldDelegate() {
			public String choosePath(PathField field, String currentPath) {	
				System.out.println("CHOOSE : " + currentPath);			
				return currentPath + "/";
			}
		});		
		f.getContentPane().add(pf, BorderLayout.NORTH);
		JButton toggle = new JButton("TOGGLE");
		toggle.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				pf.setEnabled(!pf.isEnabled());
			}
		});	
		f.getContentPane().add(toggle, BorderLayout.CENTER);
		f.show();
	}
}
