/*
 * Abstract Swing window that puts a subclass-supplied main component between a top toolbar panel
 * and a three-label status bar, and runs an edit session by swapping an EditionPane into the
 * center region ("modal mode") until save or cancel swaps the original back. The constructor only
 * records references and registers the frame with the global KeyboardFocusManager and the
 * ProcessCenter; createUI must run before any status, toolbar, modal or action method, because it
 * builds those parts. Subclasses supply the edit hooks (startEditing, saveEditing, cancelEditing,
 * didEndEdition), and the editing flag is read and cleared under saveLock. ProcessCenter callbacks
 * keep a count of running tasks and show the latest one in the middle status label. dispose
 * reverses the constructor's registrations.
 */
package ch.dunes.gui.application;

import ch.dunes.gui.CursorManager;
import ch.dunes.gui.DunesDialog2;
import ch.dunes.gui.ProcessCenter;
import ch.dunes.gui.ProcessCenterListener;
import ch.dunes.gui.ProcessDialog;
import ch.dunes.gui.Processable;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.exception.ExceptionCenter;
import ch.dunes.gui.exception.ExceptionPrinter;
import ch.dunes.gui.graphics.VCOBorders;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.gui.plaf.VMOGradientPanelUI;
import ch.dunes.gui.plaf.VMOLabelUI;

import java.awt.BorderLayout;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.FocusManager;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import org.jboss.logging.Logger;

/**
 * Main frame for all Dunes Editor. This class is responsible to setup the frame , manage the frame menu bar, menu
 * toolbar and the editor panel. It also takes care of the current application editing mode.
 */
public abstract class ApplicationFrame
		extends JFrame
		implements KeyEventDispatcher, ProcessCenterListener
{

	private static final long	 serialVersionUID = 1L;
	/**
	 * Menu bar that was installed before modal mode began; stopModalWithCode puts it back.
	 */
	private JMenuBar mainMenuBar = null;
	/**
	 * Component in the center region; it is replaced while in modal mode and must be non-null once
	 * createUI has run.
	 */
	private JComponent mainComponent = null;
	/**
	 * Main component saved when modal mode starts, so stopModalWithCode can restore it.
	 */
	private JComponent oldModalComponent = null;
	private boolean isInModalMode = false;
	/**
	 * Reset to CLOSED_OPTION on entering modal mode and set to the code given to
	 * stopModalWithCode.
	 */
	private int modalResult = 0;
	/**
	 * The left label shows state text (starts as IDLE), the middle label shows messages and
	 * running tasks, and the right label shows server info with an icon; all three stay null until
	 * createStatusBar runs.
	 */
	private JLabel statusLabel1 = null;
	private JLabel statusLabel2 = null;
	private JLabel statusLabel3 = null;
	// Edition Pane Framework
	private EditionPane editionPane = null;
	/**
	 * Need save indication property. If the current frame is edited, this boolean indicates if The documents need to be
	 * saved.
	 */
	protected boolean needSave = false;
	/**
	 * Main representative of the Application for that frame.
	 */
	private Application application = null;
	/**
	 * <b>isFirstFrame</b> is an internal flag set by the Framework.
	 */
	private boolean isFirstFrame = false;
	/**
	 * <b>rootObject</b> contains the object opened in that frame.
	 */
	private Object rootObject;
	/**
	 * getClass() yields the concrete subclass, so log entries carry the subclass name.
	 */
	protected Logger	log		 = Logger.getLogger(getClass());
	private boolean m_executingAction;

	@Override
	public void dispose() {

		// Undoes the constructor's registrations so the focus manager and ProcessCenter stop
		// calling into this frame; after this getApplication returns null, so getResourceString
		// and redisplayTitle can no longer be used.
		super.dispose();
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(this);
		removeWindowListener(application);
		application = null;
		mainComponent = null;
		ProcessCenter.getProcessCenter().removeProcessCenterListener(this);
		System.runFinalization();
	}

	abstract protected void setupFrame(Properties properties);

	/**
	 * Must return non-null; createUI throws IllegalStateException otherwise.
	 */
	abstract protected JComponent createMainComponent();

	/**
	 * The result becomes the EditionPane's title pane in createUI.
	 */
	abstract protected JComponent createEditionTitleComponent();

	abstract protected void activate();

	/**
	 * Called by beginEdition before the pane goes modal; a SecurityException aborts the edit with
	 * a security dialog, and any other exception aborts it with an error dialog.
	 */
	abstract protected void startEditing(EditionPane editPane) throws Exception;

	/**
	 * Abstract Method used to save the editing modifications.
	 * 
	 * @return a collection of String. Each string is a resuorce key. Each resource key explai ns what worng happen ( the
	 *         reason of the locking). If the returned collection is null or empty, the save succeeded.
	 */
	abstract protected Collection<String> saveEditing();

	abstract protected void revertEditing();

	/**
	 * Called from cancelEdition before the frame leaves modal mode.
	 */
	abstract protected void cancelEditing();

	/**
	 * Runs from endEdition; the editing flag is cleared afterwards even if this throws.
	 */
	abstract protected void didEndEdition();

	/**
	 * Checked by startEdition before any edit begins.
	 */
	abstract protected boolean isEditable();

	abstract protected boolean setSelectedObject(Object object, Properties options);

	abstract protected boolean setSelectedView(String viewName);

	/**
	 * <b>setIsFirstFrame</b> is an internal flag set by the Framework
	 * 
	 * @param bIsFirstFrame
	 */
	void setIsFirstFrame(boolean bIsFirstFrame) {

		isFirstFrame = bIsFirstFrame;
	}

	boolean isFirstFrame() {

		return isFirstFrame;
	}

	/**
	 * The UI is not built here, so status labels, toolbar and edition pane stay null until
	 * createUI runs; dispose removes both listener registrations made below.
	 */
	public ApplicationFrame(Application applicationInstance, Object rootObject) {

		this.application = applicationInstance;
		// The window's close button does nothing by itself.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		this.rootObject = rootObject;
		createActions();
		// Adding Key Event Dispacher to Editor Frame
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this);
		ProcessCenter.getProcessCenter().addProcessCenterListener(this);
	}

	private void createActions() {

	}

	public Object getRootObject() {

		return rootObject;
	}

	public Application getApplication() {

		return application;
	}

	public String getTitle() {

		// Overrides JFrame's getter to recompute the title each time instead of returning the
		// stored one.
		return getFullTitle();
	}

	/**
	 * This method returns the Complete Title of the Frame: the application title followed by the document name.
	 */
	public String getFullTitle() {

		StringBuffer result = new StringBuffer("");
		// With an application title "Editor", the result is "Editor - " followed by the document
		// name; the prefix is skipped when no application is set.
		if (getApplication() != null) {
			result.append(getApplication().getApplicationTitle() + " - ");
		}
		result.append(getDocumentName());
		return result.toString();
	}

	public boolean isInModalMode() {

		return isInModalMode;
	}

	public String getDocumentName() {

		StringBuffer result = new StringBuffer("");
		// For resources that resolve to "Database" and "Unknown", this gives "Database : Unknown",
		// becoming "Database : Unknown *" when needSave is set.
		result.append(getResourceString("DATABASE") + " : " + getResourceString("UNKNOWN"));
		if (needSave) {
			result.append(" *");
		}
		return result.toString();
	}

	public void redisplayTitle() {

		// reset the title
		setTitle(getFullTitle());
		// reset menu bar
		getApplication().refreshMenus();
	}

	private void setupKeys() {

	}

	private void createStatusBar() {

		// The bar sits in the SOUTH region, with labels in WEST, CENTER and EAST, so the middle
		// label takes the free width.
		JPanel statusPanel = new JPanel(new BorderLayout());
		statusPanel.setUI(new VMOGradientPanelUI());
		Border inBorder = new EmptyBorder(2, 2, 2, 2);
		Border outBorder = VCOBorders.createDefaultBevelBorder();
		Border fullBorder = new CompoundBorder(outBorder, inBorder);
		statusPanel.setBorder(fullBorder);
		statusLabel1 = new JLabel("IDLE");
		statusLabel1.setBorder(new EmptyBorder(0, 6, 0, 4));
		statusLabel1.setFont(VCOFonts.STATUS);
		statusLabel1.setUI(new VMOLabelUI());
		statusLabel1.setForeground(VCOColors.STATUSBARTEXT);
		statusPanel.add(statusLabel1, BorderLayout.WEST);
		statusLabel2 = new JLabel("");
		statusLabel2.setOpaque(false);
		statusLabel2.setFont(VCOFonts.STATUS);
		statusLabel2.setUI(new VMOLabelUI());
		statusLabel2.setForeground(VCOColors.STATUSBARTEXT);
		statusLabel2.setBorder(new EmptyBorder(0, 6, 0, 4));
		statusPanel.add(statusLabel2, BorderLayout.CENTER);
		// The right label gets 4 px of inner padding on each side, plus the outer right margin set
		// below.
		inBorder = new EmptyBorder(0, 4, 0, 4);
		// Reserve 20 pixels for the MacOS Gizmo on Right
		outBorder = new EmptyBorder(0, 0, 0, UIUtils.isMacOs() ? 20 : 0);
		fullBorder = new CompoundBorder(outBorder, inBorder);
		// Starts without an icon; setStatusInfo and setServerInfo fill it later.
		statusLabel3 = new JLabel((Icon) null);
		statusLabel3.setBorder(fullBorder);
		statusLabel3.setFont(VCOFonts.STATUS);
		statusLabel3.setUI(new VMOLabelUI());
		statusLabel3.setForeground(VCOColors.STATUSBARTEXT);
		statusLabel3.setHorizontalAlignment(JLabel.LEFT);
		statusLabel3.setHorizontalTextPosition(JLabel.LEFT);
		statusPanel.add(statusLabel3, BorderLayout.EAST);
		getContentPane().add(statusPanel, BorderLayout.SOUTH);
	}

	public void setStatusInfo(String text1, String text2, Icon icon) {

		// Overwrites all three values, so a null icon clears the right-hand icon.
		statusLabel1.setText(text1);
		statusLabel2.setText(text2);
		statusLabel3.setIcon(icon);
	}

	public void setMessageText(String text) {

		statusLabel2.setText(text);
	}

	public javax.swing.JLabel getMessageLabel() {

		return statusLabel2;
	}

	/**
	 * Set Server Info on Right Side
	 */
	public void setServerInfo(String text, String iconPath, String toolTip) {

		// Each null argument leaves that value unchanged, so callers can update only the text, the
		// icon or the tooltip.
		if (text != null) {
			statusLabel3.setText(text);
		}
		if (iconPath != null) {
			statusLabel3.setIcon(UIUtils.getIconImage(ApplicationFrame.this, iconPath));
		}
		if (toolTip != null) {
			statusLabel3.setToolTipText(toolTip);
		}
	}

	protected void createUI() {

		// Order matters: the top panel and toolbar come first, then the main component, status
		// bar, title (which needs the application) and edition pane, then the actions. The
		// keyboard bindings come last, because they look up the cmd.frame.edit action and attach
		// it to statusLabel1.
		getContentPane().setLayout(new BorderLayout());
		setupKeys();
		frameToolbar = new ApplicationToolbar();
		frameToolbar.setOpaque(false);
		topPanel = new JPanel(new BorderLayout());
		topPanel.setOpaque(true);
		topPanel.setBackground(VCOColors.DARKGRADIENTBACKGROUND_COLOR1);
		topPanel.setUI(new VMOGradientPanelUI());
		topPanel.setBorder(VCOBorders.TOOLBAR);
		getContentPane().add(topPanel, BorderLayout.NORTH);
		topPanel.add(frameToolbar);
		mainComponent = createMainComponent();
		// Fails fast if the subclass hook returned nothing, since every later swap depends on
		// mainComponent.
		if (mainComponent == null) {
			throw new IllegalStateException("mainController is null , check -createMainComponent() sub-class method ");
		}
		getContentPane().add(mainComponent, BorderLayout.CENTER);
		createStatusBar();
		// retrieve title
		redisplayTitle();
		// Allocates Ui for Editing
		editionPane = new EditionPane(this);
		editionPane.setTitlePane(createEditionTitleComponent());
		// Lays out the content pane after the three regions have been added.
		getContentPane().validate();
		// Handle Action Here
		initializeActions();
		// Handle Key Actions Here
		registerKeyboardActions();

	}

	private void initializeActions() {

		// The edit action calls startEdition, and the close action passes this frame to the
		// application's doCloseWindow; both are stored in the frame-level ActionMap under
		// cmd.frame.* keys.
		Action action_editCurrent = new AbstractAction(getResourceString("EDIT_MENU"), UIUtils.getIconImage(
				ApplicationFrame.this, "/ch/dunes/gui/graphics/buttons/edit_16x16.png")) {

			private static final long	 serialVersionUID = 1L;

			public void actionPerformed(ActionEvent evt) {

				startEdition();
			}

		};
		// Accelerator is the platform menu shortcut modifier plus E; registerKeyboardActions binds
		// the same stroke.
		action_editCurrent.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_E, Toolkit
				.getDefaultToolkit().getMenuShortcutKeyMask()));
		Action action_closeWindow = new AbstractAction(getResourceString("CLOSE_WINDOW")) {

			private static final long	 serialVersionUID = 1L;

			public void actionPerformed(ActionEvent evt) {

				getApplication().doCloseWindow(ApplicationFrame.this);
			}
		};
		registerAction("cmd.frame.edit", action_editCurrent);
		registerAction("cmd.frame.close", action_closeWindow);
	}

	private void registerKeyboardActions() {

		// Uses statusLabel1's WHEN_IN_FOCUSED_WINDOW input map, so the shortcut fires whenever any
		// component of this window has focus, not only the label.
		statusLabel1.getActionMap().put("cmd.frame.edit", getActionNamed("cmd.frame.edit"));
		statusLabel1.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_E, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false),
				"cmd.frame.edit");
	}

	synchronized public void runModalWithComponent(JComponent c, JMenuBar menuBar) {

		// Nesting is rejected: a second call before stopModalWithCode throws.
		if (isInModalMode) {
			throw new IllegalStateException("Frame already in modal mode");
		}
		if (c == null) {
			throw new IllegalArgumentException("Modal component cannot be null");
		}
		topPanel.setVisible(false);
		mainMenuBar = getJMenuBar();
		// A null menuBar leaves the frame without a menu bar while modal; beginEdition passes
		// null.
		if (menuBar != null) {
			menuBar.setBorder(UIUtils.getSoftBevelBorder(BevelBorder.RAISED, UIUtils.dunesGray50));
			menuBar.setBackground(UIUtils.dunesGray50);
		}
		isInModalMode = true;
		// The result reads as closed until stopModalWithCode supplies a code.
		modalResult = JOptionPane.CLOSED_OPTION;
		oldModalComponent = mainComponent;
		getContentPane().remove(mainComponent);
		getContentPane().add(c, BorderLayout.CENTER);
		mainComponent = c;
		setJMenuBar(menuBar);
		// After the component tree changes, the frame is revalidated, laid out and repainted so
		// the new center component appears.
		validate();
		doLayout();
		repaint();
	}

	public void stopModalWithCode(int val) {

		// Without modal mode this does nothing, so a repeated call has no effect.
		if (isInModalMode) {
			isInModalMode = false;
			modalResult = val;
			getContentPane().remove(mainComponent);
			mainComponent = oldModalComponent;
			getContentPane().add(mainComponent, BorderLayout.CENTER);
			setJMenuBar(mainMenuBar);
			topPanel.setVisible(true);
			validate();
			doLayout();
			repaint();
		}
	}

	public int getModalResult() {

		return modalResult;
	}

	public boolean needsSave() {

		return needSave;
	}

	public void setNeedsSave(boolean bNeedSave) {

		// Also refreshes the title so the trailing asterisk appears or disappears, and clears the
		// first-frame flag on every call.
		needSave = bNeedSave;
		setTitle(getFullTitle());
		setIsFirstFrame(false);
	}

	public boolean tryPerformSelector(String name) {

		// For "method.refreshRoot", the 7-character prefix is stripped and the public no-argument
		// refreshRoot() is invoked. The result is true when the invocation happened, even if the
		// method itself threw (its cause is printed). It is false for null, for other prefixes,
		// and when lookup or access fails, for example a protected method such as save.
		if (name != null && name.startsWith("method.")) {
			name = name.substring(7);
			try {
				Method m = getClass().getMethod(name, (Class[]) null);
				m.invoke(this, (Object[]) null);
			} catch (InvocationTargetException e) {
				e.getTargetException().printStackTrace();
			} catch (Exception e) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * True from beginEdition until endEdition, or until beginEdition fails; isEditing reads it
	 * under saveLock.
	 */
	private boolean editing = false;

	private void beginEdition() {

		try {
			// Set before startEditing, so during subclass setup isEditing is already true and
			// refreshRoot and refreshSelection return early.
			editing = true;
			startEditing(editionPane);
			// The edition pane becomes the modal center component with no menu bar.
			runModalWithComponent(editionPane, null);
			editionPane.start();
		} catch (SecurityException ex) {
			editing = false;
			String[] cmd = { getResourceString("OK_BUTTON") };
			int[] act = { JOptionPane.CLOSED_OPTION };
			DunesDialog2.runErrorDialog(this, getResourceString("SECURITY_ALERT_TITLE"), getResourceString("SECURITY_ALERT_HEADER"),
					getResourceString("SECURITY_ALERT_TEXT"), cmd, act);
			// The failure may come before modal mode was entered (in startEditing), so the frame
			// leaves modal mode only if it got there.
			if (isInModalMode) {
				stopModalWithCode(JOptionPane.CLOSED_OPTION);
			}
		} catch (Exception ex) {
			editing = false;
			String message = ex.getMessage();
			if (message != null) {
				// Commas become line breaks, so "a,b" shows as two lines in the dialog.
				message = message.replace(',', '\n');
			}
			ex.printStackTrace();
			String[] cmd = { getResourceString("OK_BUTTON") };
			int[] act = { JOptionPane.CLOSED_OPTION };
			DunesDialog2.runErrorDialog(this, getResourceString("EDIT_EXCEPTION_ALERT_TITLE"),
					getResourceString("EDIT_EXCEPTION_ALERT_TITLE"), message, cmd, act);
			if (isInModalMode) {
				stopModalWithCode(JOptionPane.CLOSED_OPTION);
			}
		}
	}

	public void startEdition() {

		// Does nothing when the subclass reports the frame as not editable or an edit is already
		// running.
		if (isEditable()) {
			if (!isEditing()) {
				beginEdition();
			}
		}
	}

	protected void endEdition() {

		try {
			didEndEdition();
		} finally {
			// Clearing in finally keeps a throwing didEndEdition from leaving the frame stuck in
			// the editing state.
			editing = false;
		}
	}

	protected void revertEdition() {

		revertEditing();
	}

	protected void saveEdition() {

		// A null or empty collection means success. The exit from modal mode and endEdition then
		// run as a ProcessCenter Processable labelled Saving, with a wait cursor on the focused
		// window that is reset in finally. On failure, only the first error key is resolved and
		// shown, and the edit stays open.
		Collection<String> errors = saveEditing();
		if (errors == null || errors.size() < 1) {
			Window w = FocusManager.getCurrentManager().getFocusedWindow();
			CursorManager.getDefaultManager().setWindowWaiting(w);
			Processable run = new Processable() {

				public Object execute() throws Exception {

					// Holding saveLock makes isEditing callers wait until modal mode is left and
					// the editing flag is cleared.
					synchronized (saveLock) {
						stopModalWithCode(JOptionPane.OK_OPTION);
						endEdition();
					}
					return null;
				}
			};
			try {
				ProcessCenter.getProcessCenter().executeProcessable(run, this, "Saving", true);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				CursorManager.getDefaultManager().resetWindowCursor(w);
			}
		} else {
			String main = getResourceString("CANNOT_SAVE_OBJECT_MAIN");
			String title = getResourceString("CANNOT_SAVE_OBJECT_TITLE");
			// The error key from saveEditing is itself resolved as a resource, so its text follows
			// the generic explanation after a blank line.
			String text = getResourceString("CANNOT_SAVE_OBJECT_TEXT") + "\n\n" + getResourceString(errors.iterator().next());
			DunesDialog2.runErrorDialog(this, main, title, text, new String[] { getResourceString("CONTINUE_BUTTON") }, new int[] { JOptionPane.CLOSED_OPTION });
		}
	}

	protected void saveNoQuitEdition() {

		// Same save and error reporting as saveEdition, but the frame stays in modal edit mode
		// after success.
		Collection<String> errors = saveEditing();
		if (errors != null && errors.size() >= 1) {
			String main = getResourceString("CANNOT_SAVE_OBJECT_MAIN");
			String title = getResourceString("CANNOT_SAVE_OBJECT_TITLE");
			String text = getResourceString("CANNOT_SAVE_OBJECT_TEXT") + "\n\n" + getResourceString(errors.iterator().next());
			DunesDialog2.runErrorDialog(this, main, title, text, new String[] { getResourceString("CONTINUE_BUTTON") }, new int[] { JOptionPane.CLOSED_OPTION });
		}
	}

	protected void cancelEdition() {

		// Boolean.getBoolean is true only when this system property equals "true"
		// (case-insensitive); the edit is then discarded without asking.
		if (Boolean.getBoolean("com.vmware.vco.confirmsave-disabled")) {
			cancelEditing();
			stopModalWithCode(JOptionPane.CLOSED_OPTION);
			endEdition();
		} else {
			String[] actions = { getResourceString("CancelCurrent"), getResourceString("SaveCurrent"),
					getResourceString("CloseAnyway") };
			// The dialog's result is compared with these values: YES saves through saveEdition, NO
			// discards, and CLOSED or any other value keeps the edit open.
			int[] options = { JOptionPane.CLOSED_OPTION, JOptionPane.YES_OPTION, JOptionPane.NO_OPTION };
			int dialogResult = DunesDialog2.runQuestionDialog(this, getResourceString("CANCELDIALOG_TITLE"),
					getResourceString("CANCELDIALOG_TITLE"), getResourceString("CANCELDIALOG_TEXT"), actions, options);
			// In case of Save , we need to save and then close the dialog
			if (dialogResult == JOptionPane.YES_OPTION) {
				// Close Ui by End
				saveEdition();
			} else if (dialogResult == JOptionPane.NO_OPTION) {
				// Cancel AEdit and close UI
				cancelEditing();
				stopModalWithCode(JOptionPane.CLOSED_OPTION);
				endEdition();
			} else {
				// nothing here we must let the current UI open, and continue
			}
		}
	}

	/**
	 * Monitor shared by isEditing and the save Processable.
	 */
	public final Object saveLock = new Object();

	public boolean isEditing() {

		synchronized (saveLock) {
			return editing;
		}
	}

	protected void updateConnectionLabel() {

		// The user name is read on the calling thread, while the labels are updated later on the
		// Swing event thread; the middle label is cleared.
		final String userName = getOwnerUserName();
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {

				ApplicationFrame.this.setStatusInfo(ApplicationFrame.this.getResourceString("CONNECTED") + " "
						+ userName, "", UIUtils.getIconImage(this, VCOIcons.ONLINE));
			}
		});
	}

	public String getOwnerUserName() {

		// Returns an empty string here; this text follows the CONNECTED resource in
		// updateConnectionLabel.
		return "";
	}

	/**
	 * Shared by refreshRoot and refreshSelection, so while one runs a call to either returns at
	 * once.
	 */
	private boolean refreshing = false;

	public void refreshRoot() {

		// Skipped while editing. Otherwise refreshRootAction runs through
		// ProcessDialog.executeProcess with the reloading title and text; an exception is printed
		// to standard output and the flag is reset afterwards.
		if (refreshing || isEditing()) {
			return;
		}
		refreshing = true;
		try {
			ProcessDialog.executeProcess(this, new Processable() {

				public Object execute() {

					refreshRootAction();
					return null;
				}
			}, getResourceString("RELOADING_TITLE"), getResourceString("RELOADING_TEXT"));
		} catch (Exception ex) {
			System.out.println("ERROR : ********** HERE ******** " + ex);
		}
		refreshing = false;
	}

	public void refreshSelection() {

		// Same guard and flow as refreshRoot, but it runs refreshSelectionAction.
		if (refreshing || isEditing()) {
			return;
		}
		refreshing = true;
		try {
			ProcessDialog.executeProcess(this, new Processable() {

				public Object execute() {

					refreshSelectionAction();
					return null;
				}
			}, getResourceString("RELOADING_TITLE"), getResourceString("RELOADING_TEXT"));
		} catch (Exception ex) {
			System.out.println("ERROR : ********** HERE ******** " + ex);
		}
		refreshing = false;
	}

	/**
	 * Empty here; refreshRoot runs it inside the ProcessDialog processable.
	 */
	protected void refreshRootAction() {

	}

	protected void refreshSelectionAction() {

	}

	public void tryReconnect() {

		// Shows a single quit button, then quits the application whatever the dialog returns.
		String[] actions = { getResourceString("QUIT_APPLICATION") };
		int[] values = { JOptionPane.CLOSED_OPTION };
		String title = getResourceString("CONNECTION_LOST_TITLE");
		String content = getResourceString("CONNECTION_LOST_TEXT");
		DunesDialog2.runQuestionDialog(this, getDocumentName(), title, content, actions, values);
		getApplication().quitApplication();
	}

	public boolean shouldClose(boolean forceQuit) {

		boolean closeIt = false;
		// While editing, this runs cancelEdition and returns false, so the frame stays open for
		// this call. With unsaved changes, the user's choice maps to 0, 1 or 2: 0 (CLOSE_MENU)
		// closes, 1 calls save() and returns false, and 2 returns false. Otherwise the frame
		// closes.
		if (isEditing()) {
			cancelEdition();
		} else if (needSave) {
			String[] names;
			int[] values;
			int ret;
			names = new String[] { getResourceString("CLOSE_MENU"), getResourceString("CLOSE_SAVE_MENU"), getResourceString("CLOSE_NO_MENU") };
			values = new int[] { 0, 1, 2 };
			ret = application.questionHandle(getResourceString("SAVE_CLOSE_TITLE"), getResourceString("SAVE_CLOSE_TEXT"), names, values);
			if (ret == 0) {
				closeIt = true;
			}
			if (ret == 1) {
				save();
			}
		} else {
			closeIt = true;
		}
		return closeIt;
	}

	/**
	 * Empty here; shouldClose calls it when the user chooses to save.
	 */
	protected void save() {

	}

	public String getResourceString(String key) {

		// Needs a non-null application, so it is unusable after dispose.
		return getApplication().getResourceString(key);
	}


	/***
	 * Forwards every key event to the application; the event is never consumed.
	 */
	public boolean dispatchKeyEvent(KeyEvent e) {

		if(getApplication() != null ) {
		 getApplication().dispatchKeyEvent(e);
		}
		return false;
	}

	public int questionHandle(String title, String content, String[] actions, int[] result) {

		return application.questionHandle(title, content, actions, result);
	}

	public void errorHandle(Exception e) {

		// Open process dialogs are cleared before the error is shown. A SecurityException is
		// raised with false and nothing more happens. Other exceptions are printed and raised with
		// true, and a return of 1 leads to tryReconnect, which quits.
		ProcessDialog.clearDialogs();
		if (e instanceof SecurityException) {
			ExceptionCenter.getDefaultCenter().raisesException(this, e, false);
		} else {
			ExceptionPrinter.printException(e);
			int ret = ExceptionCenter.getDefaultCenter().raisesException(this, e, true);
			ProcessDialog.clearDialogs();
			if (ret == 1) {
				tryReconnect();
			}
		}
	}

	/******************************************************
	 * 
	 * 
	 * FILE MODIFICATION AND UNDO Listener interface
	 * 
	 * 
	 ******************************************************* 
	 */

	public void somethingChanged(Object owner) {

		// Any change marks the frame as needing save and updates the title.
		setNeedsSave(true);
	}

	/******************************************************
	 * 
	 * 
	 * PROCESS CENTER LISTENER
	 * 
	 * 
	 ******************************************************* 
	 */
	protected int processCount = 0;

	/**
	 * processCount counts running processables; the task name is itself resolved as a resource key
	 * for the label text.
	 */
	protected void addTaskInStatusBar(String name) {

		processCount++;
		statusLabel2.setText(getResourceString("WORKING_TITLE") + " : " + getResourceString(name));
	}

	protected void removeTaskInStatusBar() {

		// After two starts and one end the count is 1 and the text stays; the second end brings it
		// to 0 and clears the label. Clamping at 0 keeps an extra end from going negative.
		processCount--;
		if (processCount <= 0) {
			processCount = 0;
			SwingUtilities.invokeLater(new Runnable() {

				public void run() {

					statusLabel2.setText("");
				}
			});
		}

	}

	public void startProcessable(Object originator, String name) {

		addTaskInStatusBar(name);
	}

	public void endProcessable(Object originator, String name) {

		// A normal end and an error end both decrement the count, so a failed task also clears its
		// entry.
		removeTaskInStatusBar();
	}

	public void errorProcessable(Object originator, String name, Exception ex) {

		removeTaskInStatusBar();
	}

	public void finishLoading() {

	}

	public void beforeShow() {

	}

	public void setSelectionMenu(FrameMenus menu, String commandName) {

		// With no menu bar, for example during an edit where beginEdition installs none, this does
		// nothing.
		if (getJMenuBar() == null) {
			return;
		}
		int cnt = getJMenuBar().getMenuCount();
		for (int i = 0; i < cnt; i++) {
			JMenu barMenu = getJMenuBar().getMenu(i);
			// Only SelectionMenu entries are touched: the tooltip is set when commandName is
			// given, and the menu is filled from FrameMenus, or disabled when menu is null.
			if (barMenu instanceof SelectionMenu) {
				if (commandName != null) {
					barMenu.setToolTipText(commandName);
				}
				if (menu != null) {
					menu.installInMenu(barMenu);
				} else {
					barMenu.setEnabled(false);
				}
			}
		}
	}

	// frame toolbar
	private ApplicationToolbar frameToolbar;

	public void setToolbar(String title, JComponent component, int pos) {

		// frameToolbar is created in createUI, so this and removeToolbar need it to have run.
		frameToolbar.setToolbar(title, component, pos);
	}

	public void removeToolbar(String title) {

		frameToolbar.removeToolbar(title);
	}

	private JPanel topPanel;

	public JPanel getTopPanel() {

		// Hidden while in modal mode and shown again by stopModalWithCode.
		return topPanel;
	}

	/************************************************************
	 * 
	 * Location and Selection action management interface
	 * 
	 ********************************************************* 
	 */
	public void setExecutingAction(boolean b) {

		this.m_executingAction = b;
	}

	public boolean isExecutingAction() {

		return m_executingAction;
	}

	/**
	 * Frame-level registry of named actions; after setParentActionMap, a missed lookup falls back
	 * to the parent map.
	 */
	private ActionMap actionMap = new ActionMap();

	public Action getActionNamed(String name) {

		return actionMap.get(name);
	}

	public void registerAction(String key, Action action) {

		actionMap.put(key, action);
	}

	public void unregisterAction(String key) {

		actionMap.remove(key);
	}

	protected ActionMap getActionMap() {

		return actionMap;
	}

	public void setEditable(boolean editable) {

		// Enabling or disabling the edit action also affects its keyboard binding; the action
		// exists only after createUI, and isEditable is not changed.
		getActionNamed("cmd.frame.edit").setEnabled(editable);
	}

	public void setParentActionMap(ActionMap parent) {

		actionMap.setParent(parent);
	}

	protected JMenu createMenu(Application app, AppMenu menu) {

		// Casts whatever the AppMenu builds to JMenu, passing this frame and the application's
		// localizator.
		return (JMenu) menu.createMenu(app, this, app.getLocalizator());
	}
}
