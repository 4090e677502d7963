/*
 * Builds a Swing login form with user name and password fields, an optional editable host combo
 * box, and an optional bottom row holding a login button and, when configured, a cancel button.
 * Each constructor stores its settings and then calls createUI, which puts the fields at NORTH, an
 * empty transparent filler at CENTER and the button row at SOUTH. A login starts from the
 * "cmd.login" command (the login button, or Enter in either field) or from Enter in the editable
 * host editor. doLogin passes host, name and password to the delegate's tryLogin, then calls
 * acceptLogin or refuseLogin. Label texts come from a resource bundle that is loaded lazily and
 * shared by all instances.
 */
package ch.dunes.gui;

import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.util.FatalError;
import ch.dunes.util.UserToken;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * Login panel asking for a user name, a password and optionally a host.
 */
public class LoginPanel extends JPanel implements ActionListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Text fields.
	 */
	private JTextField tfUserName = null;

	private JPasswordField tfPassword = null;

	private JComboBox hostPopup = null;

	private JButton cleanButton = null;

	/**
	 * Used as the background of the login fields panel; it stays at this default unless a
	 * constructor taking a Color replaces it.
	 */
	private Color backgroundColor = UIUtils.dunesGray50;

	/**
	 * Read by getLoginPanel during createUI, so it has to be assigned before createUI runs; when
	 * false, hostPopup stays null.
	 */
	private boolean showHost = false;

	/**
	 * Defaults to true; only the four-argument constructor can turn the button row off.
	 */
	private boolean showActionPanel = true;

	/**
	 * The cancel button is created only when both this command and cancelActionTarget are
	 * non-null, which only the first constructor allows.
	 */
	private String cancelAction = null;

	private ActionListener cancelActionTarget = null;

	private LoginPanelDelegate _delegate = null;

	private JButton loginButton = null;

	private JButton cancelButton = null;

	/**
	 * Starts true and is set to false just before acceptLogin is called; this class never sets it
	 * back to true.
	 */
	public boolean closed = true;

	/**
	 * Public constructor. Build the login panel.
	 */
	public LoginPanel(LoginPanelDelegate delegate, boolean showHost, String cancelAction, ActionListener cancelActionTarget) {
		// All fields are assigned before createUI because createUI and the builders it calls read
		// showHost, showActionPanel, the cancel settings and the delegate.
		super(new BorderLayout());
		_delegate = delegate;
		this.showHost = showHost;
		this.cancelAction = cancelAction;
		this.cancelActionTarget = cancelActionTarget;
		createUI();
	}

	/**
	 * Public constructor. Build the login panel with background color.
	 */
	public LoginPanel(LoginPanelDelegate delegate, boolean showHost, Color backgroundColor) {
		super(new BorderLayout());
		_delegate = delegate;
		this.showHost = showHost;
		this.cancelAction = null;
		this.cancelActionTarget = null;
		this.backgroundColor = backgroundColor;
		createUI();
	}

	/**
	 * Public constructor. Build the login panel with background color.
	 */
	public LoginPanel(LoginPanelDelegate delegate, boolean showHost, boolean showActionPanel, Color backgroundColor) {
		super(new BorderLayout());
		_delegate = delegate;
		this.showHost = showHost;
		this.cancelAction = null;
		this.cancelActionTarget = null;
		this.showActionPanel = showActionPanel;
		this.backgroundColor = backgroundColor;
		createUI();
	}

	/**
	 * Public constructor. Build the login panel.
	 */
	public LoginPanel(LoginPanelDelegate delegate, boolean showHost) {
		super(new BorderLayout());
		_delegate = delegate;
		this.showHost = showHost;
		this.cancelAction = null;
		this.cancelActionTarget = null;
		createUI();
	}
	
	private void createUI() {
		setOpaque(false);
		JPanel panel = new JPanel();
		panel.setOpaque(false);
		// The empty transparent CENTER panel takes the leftover height, which keeps the fields at
		// their preferred height at the top and the buttons at the bottom.
		add(panel,BorderLayout.CENTER);
		add(getLoginPanel(),BorderLayout.NORTH);
		if (showActionPanel)
			add(getActionPanel(),BorderLayout.SOUTH);
	}
	
	private JPanel getActionPanel() {
		// bottom of the panel
		JPanel fullPanel = new JPanel(new BorderLayout());
		fullPanel.setOpaque(false);
		// One row with two columns placed at EAST, so the buttons sit on the right; the cancel
		// button is added first and therefore appears left of the login button.
		JPanel centerPanel = new JPanel(new GridLayout(1,2));
		centerPanel.setOpaque(false);
		// This Border is the foreground interior. Used to add some insets
		Border in = new EmptyBorder(0, 0, 4, 0);
		// Outer line border
		Border out = new SoloLineBorder(1, VCOColors.BUTTONAREA.BORDER);
		// Combine both
		Border full = new CompoundBorder(out, in);
		fullPanel.setBorder(full);
		if (cancelAction!= null && cancelActionTarget!= null) {
			cancelButton = getButton(getResourceBundle().getString("CANCEL_ACTION"),cancelAction,null,cancelActionTarget);
			centerPanel.add(cancelButton);
		}
		// The command and the target route clicks to actionPerformed, which calls doLogin.
		loginButton = getButton(getResourceBundle().getString("LOGIN_ACTION"),"cmd.login",null,this);
		centerPanel.add(loginButton);
		fullPanel.add(centerPanel,BorderLayout.EAST);
		return fullPanel;
	}

	private JButton getButton(String name,String cmd,String icon, Object target) {
		JButton b = UIUtils.getActionButton(name,cmd,icon,target);
		// Padding of 8 top, 4 left, 0 bottom and 12 right inside the outer SoloLineBorder.
		Border in = new EmptyBorder(8, 4, 0, 12);
		Border out = new SoloLineBorder(7, VCOColors.BUTTONAREA.BORDER);
		Border full = new CompoundBorder(out, in);
		b.setBorderPainted(true);
		b.setBorder(full);
		return b;
	}

	/**
	 * returns the host panel
	 * 
	 * @return a JPanel
	 */

	private JPanel getHostPanel() {
		JPanel centerPanel = new JPanel();
		centerPanel.setOpaque(true);
		centerPanel.setBackground(backgroundColor);

		GridBagConstraints c = new GridBagConstraints();
		GridBagLayout layout = new GridBagLayout();
		centerPanel.setLayout(layout);
		c.fill = GridBagConstraints.HORIZONTAL;

		String[] elements = { new String("localhost") };
		int pos = 0;

		c.insets = new Insets(4, 2, 4, 2);
		c.weighty = 0;
		hostPopup = ControllerHelper.createPopup(centerPanel, pos++,
				getResourceBundle().getString("COMPUTER_FIELD"), layout, c, (String) null, elements);
		ControllerHelper.createSeparation(centerPanel, pos++, layout, c);
		hostPopup.setEditable(true);
		return centerPanel;
	}
	
	/**
	 * Returns null when showHost was false, because no combo box was built; the cast expects
	 * String items.
	 */
	public String getSelectedHostName() {
		if (hostPopup != null)
			return (String)hostPopup.getSelectedItem();
		return null;
	}
	
	public String getSelectedUserName() {
		if (tfUserName != null) {
			return tfUserName.getText();
		}
		return null;
	}

	public char[] getSelectedPassword() {
		if (tfUserName != null) {
			return tfPassword.getPassword();
		}		
		return null;
	}
	
	/**
	 * returns the panel with the login fields
	 * 
	 * @return a JPanel
	 */

	private JPanel getLoginPanel() {
		JPanel centerPanel = new JPanel();
		centerPanel.setOpaque(false);
		centerPanel.setBackground(backgroundColor);

		GridBagConstraints c = new GridBagConstraints();
		GridBagLayout layout = new GridBagLayout();
		centerPanel.setLayout(layout);
		c.fill = GridBagConstraints.HORIZONTAL;

		String[] elements = null;
		int pos = 0;

		c.insets = new Insets(4, 2, 4, 2);
		c.weighty = 0;
		if (showHost) {
			// Starts with "localhost", but a delegate's list replaces it, and a null list becomes
			// one blank entry so the combo box still has an item.
			elements = new String[] { new String("localhost") };
			if (_delegate != null) {
				elements = _delegate.getHostList();
				if (elements == null)
					elements = new String[] { "" };
			}
			JPanel hostPanel = new JPanel(new BorderLayout());
			// Caps the host row at 24 pixels high while letting it stretch horizontally.
			hostPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE,24));
			cleanButton = new JButton(UIUtils.getIconImage(this,"/ch/dunes/gui/graphics/buttons/clean_12x12.png"));
			cleanButton.setFocusPainted(false);
			cleanButton.addActionListener(this);
			cleanButton.setPreferredSize(new Dimension(18,18));
			cleanButton.setMaximumSize(new Dimension(18,18));
			cleanButton.setActionCommand("cmd.clearList");
			cleanButton.setToolTipText(getResourceBundle().getString("CLEAR_HOST_LIST"));
			cleanButton.setBorder(UIUtils.getBevelButtonBorder());
			cleanButton.setFocusable(false);
			hostPanel.add(cleanButton,BorderLayout.EAST);
			hostPopup = new JComboBox(elements);
			hostPopup.setFont(UIUtils.getFieldTextFont());
			hostPopup.setBackground(UIUtils.dunesHighlightColor);
			hostPanel.add(hostPopup,BorderLayout.CENTER);
			Border border = new LineBorder(VCOColors.BUTTONAREA.BORDER, 1);
			// On macOS an empty 1-pixel border replaces the line border; the combo's own border is
			// removed so only hostPanel draws a frame.
			if (UIUtils.isMacOs())
				border = new EmptyBorder(1,1,1,1);
			hostPopup.setBorder(null);
			hostPanel.setBorder(border);
			ControllerHelper.placeSpecialComponent(centerPanel, pos++,
					getResourceBundle().getString("COMPUTER_FIELD"), layout, c, hostPanel);
			ControllerHelper.createSeparation(centerPanel, pos++, layout, c);
			// Editable by default, then overridden by the delegate's isHostEditable when a
			// delegate exists.
			hostPopup.setEditable(true);
			if (_delegate != null) {
				boolean ed = _delegate.isHostEditable();
				hostPopup.setEditable(ed);
				if (ed) {
					// The editor's events do not carry "cmd.login", so actionPerformed recognises
					// them by their source in its final branch.
					hostPopup.getEditor().addActionListener(this);
				}
			}
		}
		tfUserName = ControllerHelper.createTextField(centerPanel, pos++,
				getResourceBundle().getString("LOGIN_NAME_FIELD"), layout, c, (String) null);
		tfPassword = ControllerHelper.createPasswordField(centerPanel, pos++,
				getResourceBundle().getString("PASSWORD_NAME_FIELD"), layout, c, (String) null);
		// Enter in either field sends "cmd.login", so pressing Enter logs in just like the button.
		tfPassword.setActionCommand("cmd.login");
		tfPassword.addActionListener(this);
		tfUserName.setActionCommand("cmd.login");
		tfUserName.addActionListener(this);
		return centerPanel;
	}

	/**
	 * Replaces every item; a null array gives a single blank entry. It needs the host combo box,
	 * which exists only when showHost was true.
	 */
	public void setHostList(String[] values) {
		hostPopup.removeAllItems();
		if (values == null)
			values = new String[] { "" };
		for (int t = 0; t < values.length; t++) {
			String val = values[t];
			hostPopup.addItem(val);
		}
	}

	public void focus() {
		if (hostPopup != null) {
			hostPopup.requestFocus();
			if (hostPopup.isEditable()) {
				hostPopup.getEditor().getEditorComponent()
						.requestFocusInWindow();
				hostPopup.getEditor().selectAll();
			}
		}
		else {
			tfUserName.requestFocus();
		}
	}

	/**
	 * Does nothing without a delegate. The host is "" when there is no combo box. An exception
	 * from tryLogin counts as a refusal and is passed to refuseLogin, while a plain false result
	 * passes null.
	 */
	public void doLogin() {
		boolean result = true;
		if (_delegate != null) {
			String hostName = "";
			if (hostPopup != null)
				hostName = (String) hostPopup.getSelectedItem();
			Exception error = null;
			try {
				result = _delegate.tryLogin(hostName, tfUserName.getText(), tfPassword.getPassword());
			} catch (Exception ex) {
				error = ex;
				result = false;
			}
			if (result) {
				// The token receives the name and the password array read from the field at this
				// moment.
				UserToken user = new UserToken(tfUserName.getText(),tfPassword.getPassword());
				closed = false;
				_delegate.acceptLogin(hostName,user);
			} else {
				// After a refusal the password is cleared and focus returns to the user name field
				// for another try.
				tfPassword.setText("");
				_delegate.refuseLogin(error);
				tfUserName.requestFocus();
			}
		}
	}

	/**
	 * Enabling the fields also overwrites the user name with the "user.name" system property.
	 */
	public void setLoginEnabled(boolean flag) {
		UIUtils.setComponentState(tfUserName, flag);
		UIUtils.setComponentState(tfPassword, flag);
		if (flag)
			tfUserName.setText(System.getProperty("user.name"));
	}
	
	/**
	 * A null argument leaves its field unchanged, so only one of the two values can be set.
	 */
	public void setValues(String userName, String password) {
		if (userName != null)
			tfUserName.setText(userName);
		if (password != null)
			tfPassword.setText(password);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String action = e.getActionCommand();
		// Commands are compared case-insensitively; "cmd.clearList" comes from the clean button
		// next to the host combo.
		if (action.equalsIgnoreCase("cmd.login")) {
			doLogin();
		}
		else if (action.equalsIgnoreCase("cmd.clearList")) {
			hostPopup.removeAllItems();
			if (_delegate != null)
				_delegate.clearHostList();
		}
		else if (hostPopup != null) {
			// Only Enter in the editable host editor reaches this point; other unknown commands
			// are ignored.
			if (hostPopup.getEditor().getEditorComponent() == e.getSource()) {
				String typed = ((JTextField) hostPopup.getEditor().getEditorComponent()).getText();
				// The typed host is added if not yet listed and selected before logging in, so
				// doLogin reads it through getSelectedItem.
				boolean listed = false;
				for (int t = 0; t < hostPopup.getItemCount(); t++) {
					if (typed.equals(hostPopup.getItemAt(t)))
						listed = true;
				}
				if (!listed)
					hostPopup.addItem(typed);
				hostPopup.setSelectedItem(typed);
				doLogin();
			}
		}
	}
	
	/**
	 * Puts the selected host first and keeps the rest in order. With items [a, b, c] and b
	 * selected the result is [b, a, c]; with d typed but not listed it is [d, a, b, c]. Returns
	 * null when nothing is selected, and expects the host combo box to exist.
	 */
	public String[] getResultHostList() {
		String newHost = getSelectedHostName();
		String[] hostList = new String[hostPopup.getItemCount()];
		for (int t = 0; t < hostList.length; t++)
			hostList[t] = (String) hostPopup.getItemAt(t);
		if (newHost != null) {
			if (hostList == null)
				hostList = new String[] {};
			boolean newItem = true;
			int oldPos = -1;
			for (int t = 0; t < hostList.length; t++) {
				if (hostList[t].equals(newHost)) {
					newItem = false;
					oldPos = t;
					// Setting t to the length ends the search at the first match and keeps its
					// index in oldPos.
					t = hostList.length;
				}
			}
			int newLength = hostList.length;
			if (newItem)
				newLength++;
			String[] newHostList = new String[newLength];
			newHostList[0] = newHost;
			int iNew = 1;
			for (int t = 0; t < hostList.length; t++) {
				// oldPos stays -1 for a new host, so every old entry is copied after it.
				if (t != oldPos) {
					newHostList[iNew] = hostList[t];
					iNew++;
				}
			}
			return newHostList;
		}
		return null;
	}
	
	public void startEdition() {
		System.out.println("LoginPanel.startEdition()");
		// With a host row the combo gets focus and its editable text is selected; otherwise the
		// user name text is selected, so typing replaces it.
		if (showHost) {
			// Give the focus to the comboBox and select its content.
			hostPopup.requestFocusInWindow();
			hostPopup.requestFocus();
			if (hostPopup.isEditable()) {
				System.out.println("LoginPanel.startEdition() selectAll on hostPopup.editor");
				hostPopup.getEditor().selectAll();
			}
		} else {
			tfUserName.requestFocusInWindow();
			tfUserName.selectAll();
		}	
	}
	
	public void setLabelsColor(Color c) {
		setLabelColorInComponent(this, c);
	}

	/**
	 * Walks the component tree depth-first and recolours every JLabel found, at any depth.
	 */
	private static void setLabelColorInComponent(Container container, Color c) {
		if (container instanceof JLabel) {
			((JLabel)container).setForeground(c);
		}
		Component[] cmps = container.getComponents();
		if (cmps != null) {
			for (int i = 0; i < cmps.length; i++) {
				Component cmp = cmps[i];
				if (cmp instanceof Container) {
					setLabelColorInComponent((Container)cmp, c);
				}
			}
		}
	}

	/**
	 * Loaded once by getResourceBundle with the default locale and this class's loader, then
	 * shared by all panels; a missing bundle is reported through FatalError.doFatalError.
	 */
	private static ResourceBundle _resourceBundle = null;
	
	public static ResourceBundle getResourceBundle() {
		if (_resourceBundle == null) {
			try {
				_resourceBundle = PropertyResourceBundle.getBundle(
						"ch/dunes/gui/resources/LoginPanel",Locale.getDefault(),LoginPanel.class.getClassLoader());
			} catch (MissingResourceException e) {
				FatalError.doFatalError(e,"Missing LoginPanel.properties");
			}
		}
		return _resourceBundle;
	}

}
