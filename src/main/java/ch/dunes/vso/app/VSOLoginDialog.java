/*
 * Shows a modal login form for a host, user name and password, connects to the server on a
 * background thread, and reports the result to an optional delegate. initialize lays the form out
 * on a TableLayout over a background image. The host combo box and its clear button come from one
 * of two platform builders, which must run before anything else uses hostPopup or cleanButton.
 * executeLogin disables the inputs and starts _doLogin, which queues endLogin and then the outcome
 * on the event thread. Success, repeated counted failures and cancel each end in an adapter method
 * that disposes the dialog and calls the delegate; the shared canceled flag drops a late outcome.
 */
package ch.dunes.vso.app;

import ch.dunes.gui.ColorHelper;
import ch.dunes.gui.ComponentBlinker;
import ch.dunes.gui.ImagePanel;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOBorders;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.plaf.VCOComboBoxEditor;
import ch.dunes.gui.plaf.VCOComboBoxRenderer;
import ch.dunes.gui.plaf.VCOComboBoxUI;
import ch.dunes.gui.plaf.VCOFieldPanel;
import ch.dunes.gui.plaf.VCOPasswordFieldUI;
import ch.dunes.gui.plaf.VMOButtonUI;
import ch.dunes.gui.plaf.VMOLabelUI;
import ch.dunes.gui.plaf.VMOTextFieldUI;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.net.NetworkPort;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.LicenseException;
import ch.dunes.util.Localizator;
import ch.dunes.util.UserToken;
import ch.dunes.vso.plaf.VSOUIUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InvalidClassException;
import java.lang.reflect.UndeclaredThrowableException;
import java.rmi.RemoteException;
import java.util.Set;

import javax.security.auth.login.LoginException;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicLabelUI;

import layout.TableLayout;

public class VSOLoginDialog extends JDialog
{
	private static final long serialVersionUID = 1L;
	/**
	 * Shared by all instances; every visible string in the dialog is looked up from it by key.
	 */
	private static Localizator _localizator = new Localizator(VSOLoginDialog.class.getClassLoader(), "ch/dunes/vso/app/resources/VSO");
     
	private JTextField tfUserName;
	private JPasswordField tfPassword; 
	private JComboBox hostPopup;
	private JButton cleanButton;
	private JLabel statusLabel;
	private JButton loginButton;
  
	/**
	 * False by default and checked only by loginCanceled, the window-close path; the Cancel button
	 * and Escape do not consult it.
	 */
	private boolean cancelEnabled;
	/**
	 * Set by adapterLoginCanceled and reset by each executeLogin; read by the queued outcome
	 * runnable and by success().
	 */
	private boolean canceled;
	/**
	 * Counts failed attempts over the dialog's whole life; it is only incremented, never reset.
	 */
	private int loginCount;
	/**
	 * The outcome runnable tests loginCount > maxLoginCount, so with 3 the first three counted
	 * failures leave the dialog open.
	 */
	private int maxLoginCount = 3;
	/**
	 * Non-null while a login runs; executeLogin ignores new requests until _doLogin's finally
	 * block clears it.
	 */
	private Thread loginThread;
	/**
	 * Optional; when set, it is told of acceptance, refusal or cancel after the dialog is
	 * disposed.
	 */
	private VSOLoginDialogDelegate delegate;

	/**
	 * Shared by the login button and by Enter in the password field.
	 */
	protected Action action_login =
		new AbstractAction(_localizator.getResourceString("LOGIN"))
		{
			public void actionPerformed(ActionEvent e)
			{
				executeLogin();
			}
		};
  
	/**
	 * Shared by the Cancel button and by the Escape key binding set up in initialize.
	 */
	protected Action action_cancel =
		new AbstractAction(_localizator.getResourceString("CANCEL_ACTION"))
		{
			public void actionPerformed(ActionEvent e)
			{
				cancelLogin();
			}
		};

	/**
	 * Assigned only on the success path of _doLogin, from the login thread; null until then.
	 */
	private ServerDunesObject serverDunesObject;

	/**
	 * The third argument makes the dialog modal, so setVisible(true) blocks the caller until the
	 * dialog is disposed.
	 */
	public VSOLoginDialog(Frame parent)
	{
		super(parent, _localizator.getResourceString("LOGIN_TITLE"), true);
			  
		initialize();
	}


	/**
	 * Null until a login succeeds and not cleared by cancel; success() also takes the canceled
	 * flag into account.
	 */
	public ServerDunesObject getServerDunesObject() {
		return serverDunesObject;
	}


	protected void initialize()
	{
		// A 1x1 grid makes backPanel fill the whole content pane.
		getContentPane().setLayout(new GridLayout(1, 1));

		setResizable(false);

		// negative sizes are TableLayout size constants
		double[][] sizes = new double[2][];
		// In TableLayout -1 means fill and -3 means the component's minimum size. Columns are a 50
		// px margin, the label column, a zero gap, the field column taking the rest and a 12 px
		// margin.
		sizes[0] = new double[] { 50, -3, 0, -1, 12 };
		if (UIUtils.isMacOs()) {
			// Rows are a top margin, host, gap, user name, gap, password, gap, bottom panel and a
			// filling rest. Only the Mac variant fixes the user and password rows at 21 px.
			sizes[1] = new double[] { 70, -3, 15, 21, 4, 21, 18, -3, -1 };
		} else {
			sizes[1] = new double[] { 73, -3, 15, -3, 4, -3, 10, -3, -1 };
		}

		TableLayout layout = new TableLayout(sizes);

		ImagePanel backPanel = new ImagePanel(layout);
		// The fixed 350x256 size matches the background image, and the dialog is not resizable.
		backPanel.setMinimumSize(new Dimension(350, 256));
		backPanel.setPreferredSize(new Dimension(350, 256));
		// Cell strings below are "column,row", so "1,1" is the host label and "3,1" its field.
		backPanel.setBackImage(UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/images/LoginBackground-350x256.jpg").getImage());
		backPanel.setBackground(Color.white);
		getContentPane().add(backPanel);
    
		JLabel hostname = createLabel(_localizator.getResourceString("HOST_FIELD") + " ");
		// LocalLabelUI.isSelected matches labels to fields by these names, so they must stay
		// "host", "username" and "password".
		hostname.setName("host");
		backPanel.add(hostname, "1,1");
		// Both builders assign the hostPopup and cleanButton fields. The focus order set at the
		// end of initialize and loginStart depend on that.
		if (!UIUtils.isMacOs()) {
			backPanel.add(createHostPopupPanelWindows(hostname), "3,1");
		} else {
			backPanel.add(createHostPopupPanelMac(hostname), "3,1");
		}
		
		JLabel username = createLabel(_localizator.getResourceString("USERNAME_FIELD") + " ");
		username.setName("username");
		tfUserName = new JTextField();
		tfUserName.setName("userNameInput");
		tfUserName.setFont(VCOFonts.FIELD);
		tfUserName.setUI(new VMOTextFieldUI());
		tfUserName.setBorder(BorderFactory.createCompoundBorder(VCOBorders.FIELD_EDITABLE, new EmptyBorder(0, 3, 0, 3)));
		final JPanel userNamePanel = new JPanel(new GridLayout(1, 1));
		userNamePanel.setOpaque(false);
		// The focus ring is the panel's border, so the panel, not the field, has to repaint when
		// focus moves.
		userNamePanel.setBorder(new LoginBorder(tfUserName, false));
		userNamePanel.add(tfUserName);
		if (!UIUtils.isMacOs()) {
			// The user row is sized from the minimum height on Windows, so this value sets that
			// row's height.
			userNamePanel.setMinimumSize(new Dimension(26, 22));
		} else {
			userNamePanel.setMinimumSize(new Dimension(26, 26));
		}
		// The label is repainted too so that a focus-dependent label UI can redraw. On focus gain
		// the existing text is selected, so typing replaces it.
		tfUserName.addFocusListener(new FocusListener()
									{
										public void focusGained(FocusEvent e)
										{
											userNamePanel.repaint();
											username.repaint();
											tfUserName.selectAll();
										}

										public void focusLost(FocusEvent e)
										{
											userNamePanel.repaint();
											username.repaint();
										}
									});

		// Enter in the user name field moves on to the password instead of logging in.
		tfUserName.addActionListener(new ActionListener()
									 {
										 public void actionPerformed(ActionEvent e)
										 {
											 tfPassword.requestFocus();
										 }
									 });
    
		backPanel.add(username, "1,3");
		backPanel.add(userNamePanel, "3,3");
  
   		JLabel password = createLabel(_localizator.getResourceString("PASSWORD_FIELD") + " ");
		password.setName("password");
   		password.setBorder(null);
		tfPassword = new JPasswordField();
		tfPassword.setName("passwordInput");
		tfPassword.setFont(VCOFonts.FIELD);
		tfPassword.setUI(new VCOPasswordFieldUI());
		tfPassword.setBorder(BorderFactory.createCompoundBorder(VCOBorders.FIELD_EDITABLE, new EmptyBorder(0, 3, 0, 3)));
		final JPanel passwordPanel = new JPanel(new GridLayout(1, 1));
		passwordPanel.setOpaque(false);
		passwordPanel.setBorder(new LoginBorder(tfPassword, false));
		passwordPanel.add(tfPassword);
		if (!UIUtils.isMacOs()) {
			passwordPanel.setMinimumSize(new Dimension(26, 22));
		} else {
			passwordPanel.setMinimumSize(new Dimension(26, 26));
		}
		tfPassword.addFocusListener(new FocusListener()
	    	{
	      		public void focusGained(FocusEvent e)
	      		{
	      			passwordPanel.repaint();
	      			password.repaint();
	      		}

	      		public void focusLost(FocusEvent e)
	      		{
	      			passwordPanel.repaint();
	      			password.repaint();
	      		}
	    	});
		// Enter in the password field starts the login through the same action as the button.
		tfPassword.addActionListener(action_login);
		backPanel.add(password, "1,5");
		backPanel.add(passwordPanel, "3,5");	    
		// The close box then only fires windowClosing, which goes through loginCanceled and leaves
		// the window open unless setCancelable(true) was called.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		addWindowListener(new WindowAdapter()
						  {
							  public void windowGainedFocus(WindowEvent e)
							  {
								  awtSelectFirstResponder();
							  }

							  public void windowClosing(WindowEvent e)
							  {
								  loginCanceled();
							  }
						  });

	    JPanel rightPanel = new JPanel (new FlowLayout(FlowLayout.RIGHT));
		rightPanel.setOpaque(false);
		rightPanel.setBorder(new EmptyBorder(0, 0, 10, 4));
		loginButton = UIUtils.getActionButton(action_login);
		loginButton.setHorizontalAlignment(SwingConstants.RIGHT);
		// LoginBorder draws the focus ring outside, with 2 px of padding between it and the button
		// content.
		loginButton.setBorder(new CompoundBorder(new LoginBorder(loginButton, false), new EmptyBorder(2, 2, 2, 2)));
		loginButton.setBorderPainted(true);
		loginButton.setFocusPainted(false);
		loginButton.setName("loginButton");
		JButton cancelButton = UIUtils.getActionButton(action_cancel);
		// Keeps Cancel from becoming the root pane's default button.
		cancelButton.setDefaultCapable(false);
		cancelButton.setHorizontalAlignment(SwingConstants.RIGHT);
		cancelButton.setBorder(new LoginBorder(cancelButton, false));
		cancelButton.setBorderPainted(true);
		cancelButton.setFocusPainted(false);
		
		rightPanel.add(cancelButton);
		rightPanel.add(loginButton);

		// Empty at first; it shows progress in black, errors in red and success in green.
		statusLabel = new JLabel("");
		statusLabel.setFont(VCOFonts.GLOBALBOLD);
		statusLabel.setUI(new VMOLabelUI());
		statusLabel.setBorder(new EmptyBorder(1, 8, 19, 8));
		statusLabel.setHorizontalAlignment(SwingConstants.LEFT);
		statusLabel.setVerticalAlignment(SwingConstants.BOTTOM);
		JPanel bottomPanel = new JPanel(new BorderLayout());
		bottomPanel.setBackground(Color.white);
		bottomPanel.add(rightPanel, BorderLayout.EAST);
		bottomPanel.add(statusLabel, BorderLayout.SOUTH);
		bottomPanel.add(Box.createHorizontalStrut(6), BorderLayout.WEST);
		bottomPanel.setOpaque(false);
		// "0,7,3,7" spans columns 0 to 3 in row 7, so the buttons and status sit across the full
		// width.
		backPanel.add(bottomPanel, "0,7,3,7");

		// WHEN_IN_FOCUSED_WINDOW makes Escape cancel from any focused component in the dialog.
		cancelButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
		cancelButton.getActionMap().put("cancel", action_cancel);
  
		// Tab order runs password, login button, then back to the host box.
		tfPassword.setNextFocusableComponent(loginButton);
		loginButton.setNextFocusableComponent(hostPopup);
  
		// pack sizes the dialog to its preferred sizes, so it ends up around the 350x256 back
		// panel.
		pack();
	}


	/**
	 * invokeLater defers the request until pending events are handled. The host box then gets
	 * focus and, when editable, its text is selected so a new host can be typed over it. It is
	 * called after every failed login.
	 */
	protected void awtSelectFirstResponder()
	{
		SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					hostPopup.requestFocus();

					if (hostPopup.isEditable())
					{
						hostPopup.getEditor().selectAll();
					}
				}
			});
	}

	/**
	 * Right-aligned so the label text ends next to its field in the TableLayout column.
	 */
	protected JLabel createLabel(String title) {
		JLabel label = new JLabel (title);
		label.setUI(new VMOLabelUI());
		label.setHorizontalAlignment(SwingConstants.RIGHT);
		label.setFont(VCOFonts.FIELDLABEL);
		label.setForeground(VCOColors.LOGINLABEL);
		label.setBorder(new EmptyBorder(0, 0, 1, 0));
		return label;
	}
	
	/**
	 * Lays the combo box and the clear button side by side on a small TableLayout: columns fill,
	 * zero gap and minimum size; the 17 px middle row holds both. Each call replaces the hostPopup
	 * and cleanButton fields.
	 */
	protected JPanel createHostPopupPanelMac(final JLabel label)
	{
		// The list starts with "localhost" as its only entry.
		String[] elements = { new String("localhost") };
	  
	    double[][] sizes = new double[2][];
	    sizes[0] = new double[] { -1, 0, -3};
	    sizes[1] = new double[] { 0, 17, 0 };
		TableLayout layout = new TableLayout(sizes);
	    
		final JPanel globalHostPanel = new JPanel(new GridLayout(1, 1));
		globalHostPanel.setBorder(new EmptyBorder(1, 1, 1, 1));
		globalHostPanel.setOpaque(false);
		
		JPanel hostPanel = new JPanel(layout);
		hostPanel.setBorder(BorderFactory.createCompoundBorder(VCOBorders.FIELD_EDITABLE, new EmptyBorder(0, 0, 0, 0)));
		hostPanel.setOpaque(true);
		hostPanel.setUI(new VCOFieldPanel());
		hostPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));
		
	    cleanButton = new JButton(UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/clean_12x12.png"));
	    cleanButton.setFocusPainted(false);
	    cleanButton.setUI(new VMOButtonUI());
	    cleanButton.setBorder(null);
	    cleanButton.addActionListener(new ActionListener()
									  {
										  public void actionPerformed(ActionEvent e)
										  {
											  // Empties the list, which is rebuilt as logins
											  // succeed.
											  hostPopup.removeAllItems();
										  }
									  });

	    cleanButton.setActionCommand("cmd.clearList");
	    cleanButton.setToolTipText(_localizator.getResourceString("CLEAR_HOST_LIST"));
	    // Not focusable, so the Tab order skips the clear button.
	    cleanButton.setFocusable(false);
	    cleanButton.setPreferredSize(new Dimension(17, 17));
	    cleanButton.setMinimumSize(new Dimension(17, 17));
	    cleanButton.setMaximumSize(new Dimension(17, 17));

	    hostPopup = new JComboBox(elements);
	    hostPopup.setName("hostInput");
	    hostPopup.setOpaque(true);
	    hostPopup.setUI(new VCOComboBoxUI());
	    hostPopup.setRenderer(new VCOComboBoxRenderer());
	    hostPopup.setEditor(new VCOComboBoxEditor());
	    hostPopup.setFont(VCOFonts.FIELD);
	    hostPopup.setForeground(VCOColors.FIELDTEXT_EDITABLE);
	    hostPopup.setMaximumSize(new Dimension(50, 17));
	    hostPanel.add(hostPopup, "0,1");
	    hostPanel.add(cleanButton, "2,1");
	    // Editable, so a host missing from the list can be typed in.
	    hostPopup.setEditable(true);
	    // JComboBox fires this on a selection change or Enter in the editor; focus then moves to
	    // the user name field.
	    hostPopup.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent e) {
							tfUserName.requestFocus();
						}
					});
	    globalHostPanel.add(hostPanel);

	    // LoginBorder follows the editor component while the combo is editable, since that is
	    // where the focus sits.
	    globalHostPanel.setBorder(new LoginBorder(hostPopup, false));
	    	    
		hostPopup.addFocusListener(new FocusListener()
		{
			public void focusGained(FocusEvent e) {
				globalHostPanel.repaint();
				
				if (hostPopup.isEditable()) {
					hostPopup.getEditor().selectAll();
				}
				label.repaint();
			}
			
			public void focusLost(FocusEvent e) {
				globalHostPanel.repaint();
				label.repaint();
			}
			});
		// The editor component takes focus separately from the combo itself, so it needs its own
		// listener to refresh the ring and label.
		hostPopup.getEditor().getEditorComponent().addFocusListener(new FocusListener()
		{
			public void focusGained(FocusEvent e) {
				globalHostPanel.repaint();
				label.repaint();
			}
			
			public void focusLost(FocusEvent e) {
				globalHostPanel.repaint();
				label.repaint();
			}
		});	    
		return globalHostPanel;
	}
	
	/**
	 * Same host box as the Mac builder, but on a BorderLayout with the combo in the center and the
	 * clear button to the east.
	 */
	protected JPanel createHostPopupPanelWindows(final JLabel label)
	{
		String[] elements = { new String("localhost") };
		final JPanel globalHostPanel = new JPanel(new GridLayout(1, 1));
		globalHostPanel.setBorder(new EmptyBorder(1, 1, 1, 1));
		globalHostPanel.setOpaque(false);
		
		JPanel hostPanel = new JPanel(new BorderLayout());
		hostPanel.setBorder(BorderFactory.createCompoundBorder(VCOBorders.FIELD_EDITABLE, new EmptyBorder(0, 0, 0, 0)));
		hostPanel.setOpaque(true);
		hostPanel.setUI(new VCOFieldPanel());
		hostPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));
		
	    cleanButton = new JButton(UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/clean_12x12.png"));
	    cleanButton.setFocusPainted(false);
	    cleanButton.setUI(new VMOButtonUI());
	    cleanButton.setBorder(null);
	    cleanButton.addActionListener(new ActionListener()
									  {
										  public void actionPerformed(ActionEvent e)
										  {
											  hostPopup.removeAllItems();
										  }
									  });

	    cleanButton.setActionCommand("cmd.clearList");
	    cleanButton.setToolTipText(_localizator.getResourceString("CLEAR_HOST_LIST"));
	    cleanButton.setFocusable(false);
	    cleanButton.setPreferredSize(new Dimension(17, 17));
	    cleanButton.setMinimumSize(new Dimension(17, 17));
	    cleanButton.setMaximumSize(new Dimension(17, 17));

	    hostPopup = new JComboBox(elements);
	    hostPopup.setName("hostInput");
	    hostPopup.setOpaque(true);
	    hostPopup.setUI(new VCOComboBoxUI());
	    hostPopup.setRenderer(new VCOComboBoxRenderer());
	    hostPopup.setEditor(new VCOComboBoxEditor());
	    hostPopup.setFont(VCOFonts.FIELD);
	    hostPopup.setForeground(VCOColors.FIELDTEXT_EDITABLE);
	    hostPopup.setMaximumSize(new Dimension(50, 17));
	    hostPanel.add(hostPopup, BorderLayout.CENTER);
	    hostPanel.add(cleanButton, BorderLayout.EAST);
	    hostPopup.setEditable(true);
	    hostPopup.addActionListener(new ActionListener()
									{
										public void actionPerformed(ActionEvent e) {
											tfUserName.requestFocus();
										}
									});
	    globalHostPanel.add(hostPanel);

	    globalHostPanel.setBorder(new LoginBorder(hostPopup, false));
	    	    
		hostPopup.addFocusListener(new FocusListener()
		{
			public void focusGained(FocusEvent e) {
				globalHostPanel.repaint();
				
				if (hostPopup.isEditable()) {
					hostPopup.getEditor().selectAll();
				}
				label.repaint();
			}
			
			public void focusLost(FocusEvent e) {
				globalHostPanel.repaint();
				label.repaint();
			}
			});
		hostPopup.getEditor().getEditorComponent().addFocusListener(new FocusListener()
		{
			public void focusGained(FocusEvent e) {
				globalHostPanel.repaint();
				label.repaint();
			}
			
			public void focusLost(FocusEvent e) {
				globalHostPanel.repaint();
				label.repaint();
			}
		});	    
		return globalHostPanel;
	}

	/**
	 * When false, the selectAll steps and LoginBorder fall back to the combo's own focus.
	 */
	public void setHostListEditable(boolean flag)
	{
		hostPopup.setEditable(flag);
	}

	/**
	 * Replaces every item; null just empties the list. The default combo model selects the first
	 * item added, so {"one", "two"} leaves "one" selected.
	 */
	public void setHostList(String[] values)
	{
		hostPopup.removeAllItems();

		if (values != null)
		for (int i = 0; i < values.length; i++)
		{
			String host = values[i];
			hostPopup.addItem(host);
		}

		if (hostPopup.isEditable())
		{
			hostPopup.getEditor().selectAll();
		}
	}

	/**
	 * Returns a zero-length array for an empty list. Each item is cast to String, which holds for
	 * items added through setHostList or the builders.
	 */
	public String[] getHostList()
	{
		String[] result = new String[hostPopup.getItemCount()];

		for (int i = 0; i < hostPopup.getItemCount(); i++)
		{
			result[i] = (String) hostPopup.getItemAt(i);
		}

		return result;
	}

	/**
	 * null is shown as an empty field.
	 */
	public void setUsername(String uname)
	{
		if (uname != null)
		{
			tfUserName.setText(uname);
		}
		else
		{
			tfUserName.setText("");
		}
	}

	public String getUsername()
	{
		return tfUserName.getText();
	}

	/**
	 * A second call while a login runs does nothing. loginStart runs on the calling thread, which
	 * is the event thread when triggered by the action.
	 */
	protected void executeLogin()
	{
		if (loginThread == null)
		{
			canceled = false;
			loginStart();

			loginThread = new Thread(new Runnable()
									 {
										 public void run()
										 {
											 _doLogin();
										 }
									 }, "VSO Login");

			loginThread.start();
		}
	}

	/**
	 * Unlike loginCanceled, this neither checks cancelEnabled nor interrupts a running login
	 * thread.
	 */
	protected void cancelLogin()
	{
		adapterLoginCanceled();
	}

	/**
	 * Runs on the "VSO Login" thread started by executeLogin, not on the event thread. On success
	 * it sets serverDunesObject and reports through adapterLoginSuccess. On any failure it shows
	 * the error, clears the password and leaves serverDunesObject as it was. The dialog's
	 * components are changed on the event thread only.
	 */
	private void _doLogin()
	{
		VSOFactoryClient factory;
		String errorMessage = null;

		String hostName = null;
		try
		{
			// With no host selected or typed, getSelectedItem() is null. The NullPointerException
			// then lands in the generic handler, shows the plain ERROR_LOGIN text and counts as a
			// failure.
			hostName = hostPopup.getSelectedItem().toString();
			String username = tfUserName.getText();
			char[] password = tfPassword.getPassword();

			final UserToken userToken = new UserToken(username, password);

			// A host without a colon gets the default port: "srv" becomes "srv:" plus
			// NetworkPort.getJbossServerPort(), while "srv:8443" is used as given.
			int index = hostName.indexOf(':');

			String url = null;

			if (index == -1)
			{
				url = hostName + ":" + NetworkPort.getJbossServerPort();
			}
			else
			{
				url = hostName;
			}

			factory = new VSOFactoryClient(true);

			factory.connect(url, userToken);
			Set<String> licensesType = factory.getLicensedServerTypes();
			// A server that accepts the credentials but reports no licensed server type still
			// fails, and serverDunesObject stays unset.
			if (licensesType==null||licensesType.size()<=0) {
				throw new LicenseException("No 'Server' license found");
			}
			serverDunesObject = factory.getServerObject();
		}
		catch (RemoteException e)
		{
			errorMessage = _localizator.getResourceString("ERROR_CONNECTION");
			factory = null;
			loginCount++;
		}
		catch (LoginException ex)
		{
			// Messages shaped like "[code]text" show only the text after the first ']', so
			// "[42]Bad password" shows "Bad password". Anything else shows the generic login
			// error.
			if (ex.getMessage()!= null && ex.getMessage().startsWith("[")&&ex.getMessage().indexOf(']')!=-1) {
				int i = ex.getMessage().indexOf(']');
				errorMessage = ex.getMessage().substring(i+1);
 
			}
			else {
				errorMessage = _localizator.getResourceString("ERROR_LOGIN");				
			}
			factory = null;
			loginCount++;
		}
		catch (DunesServerException ex)
		{
			errorMessage = ex.getLocalizedMessage();
			factory = null;
		} catch (Exception e) {
			Exception ex = e;
			// The exception wrapped inside an UndeclaredThrowableException is unwrapped, so its
			// real type decides the message below.
			if(ex instanceof UndeclaredThrowableException){
				ex = (Exception)((UndeclaredThrowableException)ex).getUndeclaredThrowable();
			}
		
			if (ex instanceof InvalidClassException)
			{
				errorMessage = _localizator.getResourceString("INCOMPATIBLE_SERVER_VERSION_ERROR");
				System.err.println(ex.getMessage());
			}
			else if (ex instanceof NullPointerException) {
				errorMessage = _localizator.getResourceString("ERROR_LOGIN");				
			} else {
				// Shows the generic text plus the detail, for example "<ERROR_LOGIN
				// text>:timeout".
				errorMessage = _localizator.getResourceString("ERROR_LOGIN") + ":" + ex.getMessage();
			}
			factory = null;
			loginCount++;
		} finally {
			// Clearing this lets executeLogin start another attempt.
			loginThread = null;
			SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						endLogin();
					}
				});
		}

		// The outcome is shown on the event thread, after endLogin.
		final String message = errorMessage;
		// Every catch clears factory, so this is true only when the try block completed.
		final boolean connected = (factory != null);
		final String host = hostName;
		SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					// A login canceled meanwhile has already been reported; its outcome is dropped.
					if (canceled)
					{
						return;
					}
					// loginCount counts connection errors, login errors and other exceptions, but
					// not DunesServerException. With maxLoginCount at 3, the fourth counted failure
					// disposes the dialog and calls loginRefused. The error text below is still set
					// on the dialog being disposed.
					if (loginCount > maxLoginCount)
					{
						adapterLoginError();
					}

					if (message != null)
					{
						// After a failure the message is shown in red and blinks toward white. The
						// password is cleared and focus returns to the host box.
						statusLabel.setForeground(Color.red);
						statusLabel.setText(message);
						statusLabel.setToolTipText(message);
						ComponentBlinker blinker = new ComponentBlinker(ComponentBlinker.MODE_FOREGROUND,
																		statusLabel,
																		message,
																		Color.white);
						blinker.blink();

						tfPassword.setText("");
						awtSelectFirstResponder();
					}
					else if (connected)
					{
						// Moves the host that worked to the top of the list before the dialog is
						// disposed.
						appendToHostList(host);

						statusLabel.setForeground(Color.green);
						statusLabel.setText( _localizator.getResourceString("LOGIN_SUCCESS"));
						adapterLoginSuccess();
					}
				}
			});
	}

	/**
	 * May be null; each adapter method checks before calling it.
	 */
	public void setDelegate(VSOLoginDialogDelegate d)
	{
		delegate = d;
	}

	/**
	 * dispose and the delegate callback are queued on the event thread. The delegate is optional.
	 */
	protected void adapterLoginError()
	{
		SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					dispose();

					if (delegate != null)
					{
						delegate.loginRefused(VSOLoginDialog.this);
					}
				}
			});
	}

	/**
	 * Called only after a successful connect; by the time loginAccepted runs, getServerDunesObject
	 * returns the server object.
	 */
	protected void adapterLoginSuccess()
	{
		SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					dispose();

					if (delegate != null)
					{
						delegate.loginAccepted(VSOLoginDialog.this);
					}
				}
			});
	}

	/**
	 * Disposes on the event thread, then calls loginCanceled on the delegate if one is set. A login
	 * still running reports nothing afterwards.
	 */
	protected void adapterLoginCanceled()
	{
		canceled = true;
		SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					dispose();

					if (delegate != null)
					{
						delegate.loginCanceled(VSOLoginDialog.this);
					}
				}
			});
	}

	/**
	 * The window-close path: it does nothing unless setCancelable(true) was called. interrupt only
	 * asks the thread to stop; if _doLogin finishes anyway, the canceled flag drops its outcome.
	 */
	protected void loginCanceled()
	{
		if (!cancelEnabled)
		{
			return;
		}

		if (loginThread != null)
		{
			loginThread.interrupt();
		}

		adapterLoginCanceled();
	}

	/**
	 * Cancel stays enabled, so a running login can still be canceled.
	 */
	protected void loginStart()
	{
		statusLabel.setForeground(Color.black);
		statusLabel.setText( _localizator.getResourceString("LOGIN_IN_PROGRESS"));
		hostPopup.setEnabled(false);
		cleanButton.setEnabled(false);
		tfUserName.setEnabled(false);
		tfPassword.setEnabled(false);
		loginButton.setEnabled(false);
	}

	/**
	 * Queued by _doLogin's finally block, so it runs after every attempt, whether it succeeded or
	 * failed.
	 */
	protected void endLogin()
	{
		hostPopup.setEnabled(true);
		cleanButton.setEnabled(true);
		tfUserName.setEnabled(true);
		tfPassword.setEnabled(true);
		loginButton.setEnabled(true);
	}

	/**
	 * Governs only the window-close path; see loginCanceled.
	 */
	public void setCancelable(boolean b)
	{
		cancelEnabled = b;
	}

	/**
	 * Puts newHost first and keeps the rest in order: with [a, b, c], "b" gives [b, a, c] and "d"
	 * gives [d, a, b, c]. null changes nothing.
	 */
	protected void appendToHostList(String newHost)
	{
		if (newHost != null)
		{
			String[] hostList = getHostList();

			boolean newItem = true;
			int oldPos = -1;

			for (int t = 0; t < hostList.length; t++)
			{
				if (hostList[t].equals(newHost))
				{
					newItem = false;
					oldPos = t;

					// Setting t to the length ends the loop at the first match, so if the host
					// appears twice, only its first copy is moved.
					t = hostList.length;
				}
			}

			int newLength = hostList.length;

			if (newItem)
			{
				newLength++;
			}

			String[] newHostList = new String[newLength];

			newHostList[0] = newHost;

			int iNew = 1;

			for (int t = 0; t < hostList.length; t++)
			{
				if (t != oldPos)
				{
					newHostList[iNew] = hostList[t];
					iNew++;
				}
			}

			// setHostList rebuilds the combo, and its first item, the new host, becomes selected.
			setHostList(newHostList);
		}
	}

	/**
	 * True only after a connection to a server reporting at least one licensed server type, and
	 * not canceled.
	 */
	public boolean success()
	{
		return (serverDunesObject != null && !canceled);
	}

	
	/**
	 * A one-pixel border that draws a colored rectangle around its component while the tracked
	 * component has focus.
	 */
	private class LoginBorder implements Border {
		
        private Insets _insets = new Insets(1, 1, 1, 1);
		private JComponent focusedComponent;
		private boolean paintInsideBorder;
		
        public LoginBorder(JComponent focus, boolean paintInside) {
        	focusedComponent = focus;
        	paintInsideBorder = paintInside;
        }
        
        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            Color color = null;
            Color unselectedColor = VCOColors.FIELDBORDER_EDITABLE;
            
            // While the combo is editable, focus sits in its editor component, so that is the
            // component checked.
            Component fCmp = focusedComponent;
            if (fCmp instanceof JComboBox && ((JComboBox)fCmp).isEditable()) {
            	fCmp = ((JComboBox)fCmp).getEditor().getEditorComponent();
            }
            // With no tracked component, the bordered component's own focus is used.
            if (fCmp == null) fCmp = c;
            if (fCmp.hasFocus()) {
            	color = VSOUIUtils.dunesSelectionColor;
            	color = SystemColor.activeCaption;
            	color = VSOUIUtils.vsoColor;
            }

            if (paintInsideBorder) {
            	g.setColor(unselectedColor);
	    		int ix = x + _insets.left - 2; 
	    		int iy = y + _insets.left - 2; 
	    		int iw = width - (_insets.left + _insets.right) + 3;
	    		int ih = height - (_insets.top + _insets.bottom) + 3;
	    		g.setColor(new Color(140, 140, 140));
	    		g.drawRect(ix, iy, iw, ih);
	    		g.setColor(new Color(200, 200, 200));
	    		g.drawLine(ix+1, iy+1, ix+iw-2,iy+1); 
	    		g.drawLine(ix+1, iy+1, ix+1,iy+ih-2);
            }
            
            // With no focus, color stays null and nothing is drawn. drawRect covers width+1
            // pixels, hence the -1 to stay inside the insets.
            if (color != null) {
				for (int i=0;i<1;i++) {
					int p = 50+(i*50);
					Color borderColor = new Color(color.getRed(), color.getGreen(), color.getBlue());
					g.setColor(borderColor);
					g.drawRect(x+i, y+i, width-i*2-1, height-i*2-1);
				}
			}
        }

        public Insets getBorderInsets(Component c) {
            return _insets;
        }
        public boolean isBorderOpaque() { return true; }

    }

	/**
	 * Paints label text with a light shadow under it: black when the matching field has focus,
	 * grey otherwise.
	 */
	public class LocalLabelUI extends BasicLabelUI {
		protected void paintEnabledText(JLabel l, Graphics g, String s, int textX, int textY) {
			int mnemIndex = l.getDisplayedMnemonicIndex();
			// Boolean.getBoolean reads a system property, so antialiasing is on only when
			// "ch.dunes.gui.antialiasing" is "true"; the hint is reset at the end.
			if (Boolean.getBoolean("ch.dunes.gui.antialiasing")) {((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			}
			Color color = Color.black;
			int alpha = 100;
			Color textColor = Color.black;
			if (UIUtils.isMacOs()) {
				textColor = Color.black;
			}
			if (!isSelected(l)) {
				textColor = new Color(129,135,146);
			}			

			String txt = s;

			g.setFont(l.getFont());

			// The shadow is drawn twice, offset (1,2) and (1,1), in light grey. The text is then
			// drawn on top in textColor blended with white.
			Color borderColor = new Color(230, 230, 230);
			Color insideColor = ColorHelper.blendColor(textColor,Color.white, 0.8f);
			g.setColor(borderColor);
			VSOUIUtils.drawStringUnderlineCharAt(l, g, txt, mnemIndex, textX+1, textY+2);
			VSOUIUtils.drawStringUnderlineCharAt(l, g, txt, mnemIndex, textX+1, textY+1);
			g.setColor(insideColor);
			VSOUIUtils.drawStringUnderlineCharAt(l, g, txt, mnemIndex, textX, textY);
			if (Boolean.getBoolean("ch.dunes.gui.antialiasing")) ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_DEFAULT);
		}
		
		/**
		 * Relies on the names given to the labels in initialize; the host label follows the combo
		 * editor's focus.
		 */
		public boolean isSelected(JLabel l) {
			if (l.getName().equals("username") && tfUserName.hasFocus()) {
				return true;
			}
			if (l.getName().equals("password") && tfPassword.hasFocus()) {
				return true;
			}
			if (l.getName().equals("host") && hostPopup.getEditor().getEditorComponent().hasFocus()) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Test harness: a frame plus a cancelable dialog listing "one" and "two". The modal setVisible
	 * blocks until the dialog is disposed, then the program exits.
	 */
	public static void main(String[] args){
		VSOUIUtils.setVSOLookAndFeel();
		JFrame f = new JFrame("TEST");
    	f.setVisible(true); 
    	f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    	
    	VSOLoginDialog login = new VSOLoginDialog(f);
    	login.setHostList(new String[]{"one", "two"});
    	login.setHostListEditable(true);
    	UIUtils.centerWindow(login);
    	login.setCancelable(true);
		login.setVisible(true);
		    	
    	System.exit(0);
	}

}
