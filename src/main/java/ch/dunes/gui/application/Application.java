/*
 * Central controller of a multi-window Swing application. It keeps a registry of frames keyed by
 * the root object each one shows, builds each frame by reflection from a configurable class, gives
 * it the shared menus, toolbar and action map, and places it in a cascade. As the window and menu
 * listener of its frames, it tracks the focused frame, closes frames through a progress dialog,
 * and ends the process when the last frame is gone. Startup runs in this order: the constructor
 * copies a properties file into the system properties, initialize registers actions,
 * applicationStarted loads, applies and stores preferences and then parses arguments, and
 * applicationDidStart routes output to the logger. Preference writes go to one Preferences store
 * and are saved at once, and a static default instance exposes them to other code.
 */
package ch.dunes.gui.application;

import ch.dunes.gui.AboutPanel;
import ch.dunes.gui.DunesDialog2;
import ch.dunes.gui.HelpPanel;
import ch.dunes.gui.PreferencesHolder;
import ch.dunes.gui.ProcessDialog;
import ch.dunes.gui.Processable;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.exception.ExceptionPrinter;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.plaf.VMOMenuBarUI;
import ch.dunes.io.Preferences;
import ch.dunes.log.LoggingOutputStream;
import ch.dunes.util.Localizator;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.WeakHashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.apache.log4j.Logger;

/**
 * Handles the window callbacks for each frame it registers itself on in internal_showWindow, and
 * forwards menu selection to doValidateMenu.
 */
public class Application implements WindowListener, MenuListener, PreferencesHolder {

	/*
	 * Modifiers & Constants
	 */
	private Vector<AppMenu> menus = new Vector<AppMenu>();
	/**
	 * Replaced wholesale by setToolBarItems and read once for each newly created frame, so later
	 * changes do not reach existing toolbars.
	 */
	private Vector<AppToolBarItem> toolbarItems = new Vector<AppToolBarItem>();
	/**
	 * Maps each root object to the frame that displays it. It is keyed by the reference given to
	 * showWindow, re-keyed by replaceRootObject, and its size decides when closing a window ends
	 * the application.
	 */
	private Hashtable<Object, Frame> windows = new Hashtable<Object, Frame>();
	private String appName = null;
	private String appTitle = null;
	private ImageIcon appIcon = null; 
	/**
	 * Each entry records a viewer location and whether it is a classpath resource or a plain path.
	 */
	private Vector<ViewerInfo> viewerList = new Vector<ViewerInfo>();
	/**
	 * When null, createAppliactionFrame instantiates ApplicationFrame itself.
	 */
	private Class frameClass = null;
	/**
	 * Handed to setupFrame of every frame created after the property was set.
	 */
	private Properties customFrameProperties = new Properties();
	/**
	 * Installed as the parent action map of every frame, so lookups a frame cannot satisfy fall
	 * back to the application actions.
	 */
	private ActionMap actionMap = new ActionMap(); 
	private Localizator localizator;
	private String defaultViewerName = null;
	private String versionString = null;
	private String largeIconName = null;
	/**
	 * Assigned only in windowActivated. It is the parent for progress dialogs and the origin from
	 * which new frames are offset.
	 */
	private ApplicationFrame focusFrame = null;
	private String helpUrl = "http://localhost/help.html";
	/**
	 * Maps a named menu to every JMenu instance built for it, one per open frame, so
	 * computeDynamicMenus can refill all of them together.
	 */
	private Hashtable<String, Vector<JMenu>> dynamicMenu = new Hashtable<String, Vector<JMenu>>();
	/**
	 * Replaced by setApplicationName and again in applicationStarted, so writes made before
	 * startup go to a store that is later discarded.
	 */
	private Preferences prefs = new Preferences("Default");
	/**
	 * Start position and size for a frame opened while no frame has focus. The position moves 20
	 * pixels down and right after each new frame.
	 */
	private int startX = 100;
	private int startY = 100;
	private int startHeight = 200;
	private int startWidth = 200;
	/**
	 * Lazily built by getEmptyFrame and reused afterwards.
	 */
	private JFrame _emptyFrame;
	private static Application _defaultApplication = null;
	private Vector preferenceElements = new Vector();
	/**
	 * Weak keys let registered split panes be collected. The map only prevents a second listener
	 * from being attached to the same pane.
	 */
	private WeakHashMap<Component, Object> componentsPreferenceMap = new WeakHashMap<Component, Object>();
	
	protected static Logger  log = Logger.getLogger(Application.class);
	
	
	/**
	 * Define the default application.
	 * @param a The application used as the default application.
	 */
	public static void setDefaultApplication(Application a)
	{
		_defaultApplication = a ;
	}
	
	
	/**
	 * Retrieve the default application.
	 * @return The application used as the default application.
	 */
	public static Application getDefaultApplication()
	{
		return _defaultApplication;
	}
	
	
	/*
	 * Creation stuff
	 */
	public Application() {
		// Runs inside the constructor, so an override of getPropertyPath or applicationWillStart
		// runs before the subclass's own fields are initialized and must not rely on them.
		loadProperties();
		applicationWillStart();
	}
	

	public void initialize() {
		// Registration waits until here instead of the constructor, so an overriding setupActions
		// can use subclass fields that are already initialized.
		setupActions();
	}
	
	
	/**
	 * All actions must be registered in this method !
	 */
	protected void setupActions()
	{
		// Overrides should call super to keep these three commands available to every frame.
		registerAction("cmd.app.showPreferences", action_showPreferences);
		registerAction("cmd.app.showAbout", action_showAbout);
		registerAction("cmd.app.exit", action_exitApplication);
	}

	
	protected String getPropertyPath() {
		// Resolved against the process working directory.
		return "./default.properties";
	}
	
	
	private void loadProperties() {
		log.info("Loading properties at : " + new File(getPropertyPath()).getAbsolutePath() + " ...");
		Properties prop = new Properties();
		try {
			// The try-with-resources block closes the stream even when load throws.
			try (FileInputStream in = new FileInputStream(new File(getPropertyPath()))) {
				prop.load(in);
			}
			// Every key in the file overwrites any system property with the same name.
			Enumeration loop = prop.keys();
			while (loop.hasMoreElements()) {
				String key = (String) (loop.nextElement());
				String value = prop.getProperty(key);
				System.getProperties().setProperty(key, value);
			}
			log.info("...Loaded");
		} catch(FileNotFoundException ex) {
			log.info("No properties found !");
		} catch (Exception ex) {
			log.info("Cannot load application properties : " + getPropertyPath() + ", Reason : " +ex);
			log.debug( "Stack", ex );
		}
	}

	
	/**
	 * Logs the exception, prints its stack and terminates the JVM with status 0.
	 */
	public static void initError( Exception e )
	{
		log.error( "Exception : " + e );
		e.printStackTrace( );
		System.exit( 0 );
	}
	
	
	/**
	 * <p>Define the class that can be used by this application to create {@link ApplicationFrame}.</p>
	 * <p>The new frame class should contains a constructor with 2 parameters : Application and Object</p>
	 * <p><code>
	 * MyUpperApplicationFrame(Application app, Object root)
	 * </code></p> 
	 * <p>the root object represent the root of the displyed object since it can be any type of object.</p>
	 * @param className The class name that extend {@link ApplicationFrame}.
	 * @throws ClassNotFoundException If the class name cannot be found in the current classpath.
	 * @throws IllegalArgumentException If the class name doesn't implement {@link ApplicationFrame}.
	 */
	public void setFrameClassName(String className) throws ClassNotFoundException {
		// Class.forName throws ClassNotFoundException for an unknown name. A class that does not
		// extend ApplicationFrame is rejected with IllegalArgumentException.
		frameClass = Class.forName(className);
		if ((frameClass != null)
				&&(!ApplicationFrame.class.isAssignableFrom(frameClass))) {
			throw new IllegalArgumentException("Frame class in application must be a sub-class of " + ApplicationFrame.class.getName());
		}
	}

	
	
	/**
	 * Builds a frame through the public (Application, Object) constructor of frameClass, or of
	 * ApplicationFrame when none is set. It then installs the parent action map and the custom
	 * properties before createUI. It returns null on security failures and on other wrapped
	 * constructor failures. Any other failure, such as a missing constructor, goes to errorHandle,
	 * which by default exits the JVM.
	 */
	public ApplicationFrame createAppliactionFrame(Application owner, Object root) {
		boolean notAllowed = false;
		try {
			Class clazz = frameClass;
			if (clazz==null) {
				clazz = ApplicationFrame.class;
			}
			Class[] params = new Class[2];
			params[0] = Application.class;
			params[1] = Object.class;
			// getConstructor finds only public constructors. A class without one throws
			// NoSuchMethodException, which lands in the generic catch.
			Constructor constructor = clazz.getConstructor(params);
			Object[] args = new Object[2];
			args[0] = owner;
			args[1] = root;

			ApplicationFrame af = (ApplicationFrame) constructor.newInstance(args);
			// The action map and frame properties are set before createUI runs, so the UI is built
			// with both in place.
			af.setParentActionMap(getActionMap());
			af.setupFrame(customFrameProperties);
			af.createUI();
			return af;
		} catch (SecurityException e) {
			log.error("ERROR Application frame", e);
			notAllowed = true;
		} catch (InvocationTargetException e) {
			log.error("ERROR Application frame : " + e, e);
			// A SecurityException thrown inside the constructor arrives wrapped. Unwrapping it
			// gives it the same alert as a direct one, while other causes are only logged.
			Throwable t = e.getCause();
			if (t instanceof SecurityException) {
				notAllowed = true;
			}
		} catch (Exception e) {
			log.debug("ERROR Application frame", e);
			errorHandle(e);
		} 
		if (notAllowed) {
			// The dialog gets a single localized OK button that maps to result -1.
			String[] cmd = new String[1];
			cmd[0] = getResourceString("OK_BUTTON");
			int[] act = new int[1];
			act[0] = -1;
			DunesDialog2.runErrorDialog(null, getResourceString("SECURITY_ALERT_TITLE"),getResourceString("SECURITY_APP_HEADER"), getResourceString("SECURITY_APP_TEXT"), cmd, act);
			// With no frame registered there is nothing left to show. forceQuitApplication then
			// finds an empty registry and goes straight to quitApplication.
			if (windows.size() == 0) {
				forceQuitApplication();
			}
		}
		return null;
	}
	
	
	/**
	 * Runs internal_showWindow under an asynchronous progress dialog owned by the focused frame.
	 * If no frame results, toFront on null throws inside the try and is swallowed, so the caller
	 * receives null.
	 */
	public Window showWindow(Object reference) {
		final Object theReference = reference;
		Window w = null;
		try {
			w = (Window) ProcessDialog.executeProcessAsynchronous(getFocusFrame(), new Processable() {
				public Object execute() {
					Object result = null;
					try {
						result = internal_showWindow(theReference);
					} catch (Exception e) {
						// Failures during creation are reported to stderr and then handed to
						// errorHandle, which by default exits.
						System.err.println("Error while creating 'Application' window (Reason : " + e.getMessage() + ")");
						e.printStackTrace();
						errorHandle(e);
					}
					return result;
				}
			}, getResourceString("OPENING_TITLE"), getResourceString("OPENING_TEXT"));
			w.toFront();
		} catch (Exception ex) {
		}
		
		return w;
	}
	
	
	
	/**
	 * Synchronous variant of showWindow that also selects an object in the frame once it is shown.
	 * Any failure, including a null frame, is printed and logged and not rethrown.
	 */
	public void showWindowAndSelect(Object reference, Object selected) {
		final Object theReference = reference;
		try {
			Window w = (Window) ProcessDialog.executeProcess(getFocusFrame(), new Processable() {
				public Object execute() {
					Object result = null;
					try {
						result = internal_showWindow(theReference);
					} catch (Exception e) {
						errorHandle(e);
					}
					return result;
				}
			}, getResourceString("OPENING_TITLE"), getResourceString("OPENING_TEXT"));
			w.toFront();
			ApplicationFrame frame = (ApplicationFrame) w;
			frame.setSelectedObject(selected, null);
		} catch (Exception ex) {
			ExceptionPrinter.printException(ex);
			log.error("showWindowAndSelect ERROR");
		}
	}

	
	/**
	 * Reuses the frame already registered for the reference. Otherwise it creates the frame, adds
	 * icon, menus and toolbar, positions it, registers it and finishes loading. Both paths then
	 * prepare, show and refresh it, rebuild dynamic menus and close the first frame.
	 */
	protected Window internal_showWindow(Object reference) {
		// Lookup uses the reference's equals and hashCode. Hashtable throws NullPointerException
		// for a null key, so a null reference fails here.
		ApplicationFrame frame = (ApplicationFrame) windows.get(reference);
		if (frame == null) {
			ProcessDialog.setAdditionalProcessText("Creating base UI...");
			frame = createAppliactionFrame(this, reference);
			ProcessDialog.setAdditionalProcessText("Loading database objects...");
			if (frame == null) {
				return null;
			}
			if (appIcon != null) {
				frame.setIconImage(appIcon.getImage());
			}

			// Creating the menus records their named menus in dynamicMenu, so computeDynamicMenus
			// fills this frame's menus as well.
			createWindowMenuBarForFrame(frame);
			createWindowToolBarForFrame(frame);
			
			int frameX = startX;
			int frameY = startY;
			int frameW = startWidth;
			int frameH = startHeight;
			// Offsets from the focused frame. A focused frame at (100,100) sized 800x600 gives a
			// new frame at (120,120) sized 800x600. Without focus, the stored start values are
			// used.
			if (getFocusFrame() != null) {
				Rectangle currentRect = getFocusFrame().getBounds();
				frameX = currentRect.x + 20;
				frameY = currentRect.y + 20;
				frameW = currentRect.width;
				frameH = currentRect.height;
			}
			frame.setBounds(frameX, frameY, frameW, frameH);
			// The stored start position moves even when the focused frame's bounds were used
			// instead.
			startX += 20;
			startY += 20;
			// Wraps the cascade. On a 1280-pixel-wide screen with startWidth 200, startX 1100
			// gives 1100+200=1300>1280, so both coordinates reset to 20.
			if ( startX + startWidth > Toolkit.getDefaultToolkit().getScreenSize().width ||
					startY + startHeight > Toolkit.getDefaultToolkit().getScreenSize().height) {
				startX = 20;
				startY = 20;
			}
			// The frame is registered before closeFirstFrame runs, so that call sees this frame
			// too.
			windows.put(reference, frame);
			frame.addWindowListener(this);
			frame.finishLoading();
		}
		frame.beforeShow();
		frame.redisplayTitle();
		frame.setVisible(true);
		// Rebuilds every named menu in every frame, including the menus just created.
		computeDynamicMenus();
		// Closes the first registered frame that reports isFirstFrame, which may be the one just
		// shown. That frame's shouldClose can refuse.
		closeFirstFrame();
		frame.validate();
		frame.repaint();
		
		return frame;
	}
	

	/**
	 * Hook called after a frame was removed from the registry and hidden. It does nothing by
	 * default.
	 */
	public void windowDidClose(ApplicationFrame frame, Object reference) {
	}
	
	
	public void setDefaultViewerName(String value) {
		defaultViewerName = value;
	}
	
	
	/**
	 * A null argument is ignored and the previous localizator kept.
	 */
	public void setLocalizator(Localizator local) {
		if (local != null) {
			localizator = local;
		}
	}
	
	
	/**
	 * Created lazily from the runtime class's loader and name, so a subclass resolves its own
	 * resources.
	 */
	public Localizator getLocalizator() {
		if (localizator == null) {
			localizator = new Localizator(getClass().getClassLoader(), getClass().getName());
		}
		return localizator;
	}
	
	
	/**
	 * Does not create a localizator. Until setLocalizator or getLocalizator has run, keys such as
	 * "OK_BUTTON" are returned unchanged.
	 */
	public String getResourceString(String value) {
		if (localizator != null) {
			return localizator.getResourceString(value);
		}
		return value;
	}
	
	
	/**
	 * A malformed URL is silently ignored.
	 */
	public void openUrl(String value) {
		try {
			HelpPanel.showHelpPanel(value);
		} catch (MalformedURLException e) {
		}
	}
	
	
	/**
	 * Returns the live vector of menus, or null for a name that was never registered.
	 */
	public Vector getDynamicMenu(String name) {
		return dynamicMenu.get(name);
	}
	
	
	/**
	 * The vector is created on the first menu registered under a name.
	 */
	private void addDynamicMenu(String name, JMenu menu) {
		Vector res = (Vector) dynamicMenu.get(name);
		if (res == null) {
			res = new Vector();
			dynamicMenu.put(name, res);
		}
		res.add(menu);
	}
	
	
	public void refreshMenus() {
		computeDynamicMenus();
	}
	
	
	/**
	 * For each name and each of its JMenu instances, it asks for a fresh set of items and replaces
	 * the menu's contents. With the default null items, every dynamic menu is left empty.
	 */
	private void computeDynamicMenus() {
		Enumeration keys = dynamicMenu.keys();
		while (keys.hasMoreElements()) {
			String name = (String) keys.nextElement();
			Vector menus = (Vector) dynamicMenu.get(name);
			if (menus != null) {
				Enumeration menuLoop = menus.elements();
				while (menuLoop.hasMoreElements()) {
					JMenu menu = (JMenu) menuLoop.nextElement();
					// Items are created again for each menu instance because a Swing component has
					// only one parent, and adding a shared item would move it out of the earlier
					// menu.
					JComponent[] items = createDynamicMenuItemForMenu(name);
					menu.removeAll();
					if ((items != null) && (items.length > 0)) {
						for (int t=0; t<items.length; t++) {
							menu.add(items[t]);
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Subclasses return the items for a named menu. Null or an empty array leaves that menu empty.
	 */
	protected JComponent[] createDynamicMenuItemForMenu(String name) {
		return null;
	}
	
	
	/**
	 * Used for frames opened with no focused frame and by cascadeWindow.
	 */
	public void setSize(int w, int h) {
		startWidth = w;
		startHeight = h;
	}
	
	
	public void setPosition(int x, int y) {
		startX = x;
		startY = y;
	}
	
	
	/**
	 * Asks each frame with force=true whether it may close and hides it if so. The first refusal
	 * stops the loop and cancels the quit, and frames hidden before it stay hidden and registered.
	 */
	public void forceQuitApplication() {
		boolean quitOk = true;
		Enumeration loop = windows.keys();
		while (loop.hasMoreElements()) {
			Object key = loop.nextElement();
			ApplicationFrame frame = (ApplicationFrame) windows.get(key);
			if (!frame.shouldClose(true)) {
				quitOk = false;
				break;
			}
			frame.setVisible(false);
		}
		if (quitOk) {
			quitApplication();
		}
	}
	

	public void addMenu(AppMenu menu) {
		menus.add(menu);
	}
	
	
	/**
	 * @param value Setup the name of the current application.
	 */
	public void setApplicationName(String value) {
		appName = value;
		// applicationStarted later replaces this store with one named by
		// getApplicationPreferencesName.
		prefs = new Preferences(value);
	}
	

	public String getApplicationName() {
		return appName;
	}
	
	
	/**
	 * Used to specify what is the preference file name.
	 * By default the application name is used. You can change this behavior
	 * by specifiying the good value in this method.
	 * @return The name used to save the preferences.
	 */
	public String getApplicationPreferencesName() {
		// Read by applicationStarted to name the preference store.
		return getApplicationName();
	}
	

	public void setApplicationTitle(String value) {
		appTitle = value;
	}
	
	
	public String getApplicationTitle() {
		// The stored title is a resource key passed through the localizator.
		return getResourceString(appTitle);
	}
	
	
	public void setIconPath(String path) {
		appIcon = UIUtils.getIconImage(this, path);
	}
	
	
	public ImageIcon getApplicationIcon() {
		return appIcon;
	}
	
	
	/**
	 * Saves the whole store, and a failed save is ignored. Every preference setter calls this.
	 */
	public void synchronizePreferences() {
		try {
			prefs.store();
		} catch (IOException e) {
		}
	}
	
	
	/**
	 * Static entry for code without an Application reference. With no default application set, the
	 * value is only logged as not stored.
	 */
	public static void setApplicationPreference(String key, String value)
	{
		if ( getDefaultApplication( ) != null)
		{
			getDefaultApplication( ).setPreference(key, value);
		}
		else
			log.info( "Cannot store preferences : Application not defined" );
	}
	
	
	public static String getApplicationPreference(String key)
	{
		if (getDefaultApplication() != null)
			return getDefaultApplication().getPreference(key);
		else {
			log.info( "Cannot get preferences : Application not defined" );
			return null;
		}
	}
	
	
	/**
	 * A null value removes the key, and each change is saved immediately.
	 */
	public void setPreference(String key, String value) {
		if (value != null) {
			prefs.put(key, value);
		} else {
			prefs.remove(key);
		}
		synchronizePreferences();
	}
	
	
	public String getPreference(String key) {
		return prefs.get(key);
	}
	
	
	public void setPreferences(String key, Collection values) {
		prefs.putAll(key, values);
		synchronizePreferences();
	}
	
	
	public void setPreferences(String key, String [] values) {
		prefs.putAll(key, values);
		synchronizePreferences();
	}
	
	
	/**
	 * Boolean.valueOf yields true only for "true" ignoring case. A missing key or any other text
	 * gives false.
	 */
	public boolean getBooleanPreference(String key) {
		String v = getPreference(key);
		if (v != null) {
			return Boolean.valueOf(v).booleanValue();
		} else {
			return false;
		}
	}




	/**
	 * Returns null when the key is missing. Parsing the text is left to Preferences.
	 */
	public Rectangle getRectanglePreference(String key) {
		String v = getPreference(key);
		if (v != null) {
			return Preferences.extractRectanglePreferences(v);
		} else {
			return null;
		}
	}


	public void setRectanglePreferences(String key, Rectangle rec) {
		if (rec != null) {
			String s = Preferences.computeRectanglePreferences(rec);
			setPreference(key, s);
		} else {
			setPreference(key, null);
		}
	}


	/**
	 * Returns null when the key is missing.
	 */
	public Color getColorPreference(String key) {
		String v = getPreference(key);
		if (v != null) {
			return Preferences.extractColorPreferences(v);
		} else {
			return null;
		}
	}


	public void setColorPreferences(String key, Color c) {
		if (c != null) {
			String s = Preferences.computeColorPreferences(c);
			setPreference(key, s);
		} else {
			setPreference(key, null);
		}
	}


	public String[] getPreferences(String key) {
		return prefs.getAll(key);
	}


	/**
	 * Never returns null. A missing key gives an empty vector.
	 */
	public Vector getPreferencesAsVector(String key) {
		String[] strings = prefs.getAll(key);
		Vector vector = new Vector();
		if (strings != null) {
			for (int i = 0; i < strings.length; i++) {
				vector.add(strings[i]);
			}
		}
		return vector;
	}


	/**
	 * A missing key gives 0. Unparsable text such as "12a" prints its stack trace and also gives
	 * 0.
	 */
	public int getIntegerPreference(String key) {
		String v = getPreference(key);
		int result = 0;
		if (v != null) {
			try {
				result = Integer.parseInt(v);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return result;
	}


	public void setIntegerPreference(String key, int value) {
		setPreference(key, ""+value);
	}

	
	/**
	 * On platforms other than macOS the bar gets the custom menu-bar UI. Each AppMenu is turned
	 * into a JMenu by the frame, null results are skipped, and named menus are recorded for
	 * dynamic rebuilding.
	 */
	private void createWindowMenuBarForFrame(ApplicationFrame frame) {
		JMenuBar result = new JMenuBar();
		if (!UIUtils.isMacOs()) {
			result.setUI(new VMOMenuBarUI());
		}
		result.setBorder(null);
		Enumeration loop = menus.elements();
		while (loop.hasMoreElements()) {
			AppMenu appMenu = (AppMenu) loop.nextElement();
			JMenu menu = frame.createMenu(this, appMenu);
			
			if (menu != null) {
				if (appMenu.getName() != null) {
					addDynamicMenu(appMenu.getName(), menu);
				}
				result.add(menu);
			}
		}
		
		frame.setJMenuBar(result);
	}
	
	
	/**
	 * Separators become 4x4 gaps. Items that fail to produce a component are logged and left out,
	 * and the toolbar is still installed.
	 */
	private void createWindowToolBarForFrame(ApplicationFrame frame) {
		JToolBar result = new JToolBar();
		result.setBorder(null);
		result.setOpaque(false);
		result.setBackground(VCOColors.GLOBALBACKGROUND);
		result.setRollover(true);
		result.setFloatable(true);
		
		if (toolbarItems != null && toolbarItems.size() > 0) {
			Enumeration loop = toolbarItems.elements();
			while( loop.hasMoreElements()) {
				AppToolBarItem appTBItem = (AppToolBarItem) loop.nextElement();
				if (appTBItem.isSeparator()) {
					result.addSeparator(new Dimension(4,4));
				} else {
					Component cmp = appTBItem.createComponent(this, frame, getLocalizator());
					if (cmp != null) {
						result.add(cmp);
					} else {
						org.apache.log4j.Logger.getLogger(getClass()).error("Unable to create toolbar item : " + appTBItem.getActionCommand());
					}
				}
			}
		}
			
		frame.setToolbar("application", result, 2);
	}


	/**
	 * Records a plain path. addViewerResource records the same value flagged as a classpath
	 * resource.
	 */
	public void addViewerPath(String value) {
		ViewerInfo vInfo = new ViewerInfo(false, value);
		viewerList.add(vInfo);
	}
	
	
	public void addViewerResource(String value) {
		ViewerInfo vInfo = new ViewerInfo(true, value);
		viewerList.add(vInfo);
	}
	


	/**
	 * Pairs a viewer location with a flag telling whether it is a classpath resource or a plain
	 * path.
	 */
	private class ViewerInfo {
		
		String viewerPath = null;
		boolean useResource = false;
		
		
		public ViewerInfo(boolean isResource, String path) {
			viewerPath = path;
			useResource = isResource;
		}
		
		
		public boolean isResource() {
			return useResource;
		}
		
		
		public String getPath() {
			return viewerPath;
		}
	}
	
	
	/**
	 * Reached from forceQuitApplication and when the last window closes. Overrides can run cleanup
	 * before exiting.
	 */
	protected void quitApplication() {
		System.exit(0);
	}


//////////////////////////////////////////////////////////////////////
//
//		Window Listener Interface
//
	public void windowOpened(WindowEvent e) {
		// Activates and repaints application frames once they first open.
		if (e.getWindow() instanceof ApplicationFrame) {
			((ApplicationFrame) e.getWindow()).activate();
			((ApplicationFrame) e.getWindow()).repaint();
		}
	}
	
	
	/**
	 * Removes the frame by its current root object, hides it and calls the hook. It then drops the
	 * frame's JMenus from every dynamic menu list so later rebuilds skip them, rebuilds the rest,
	 * and quits when no frame remains.
	 */
	protected void executeDoCloseWindow(ApplicationFrame frame) {
		Object root = frame.getRootObject();
		windows.remove(root);
		frame.setVisible(false);
		windowDidClose(frame, root);
		JMenuBar bar = frame.getJMenuBar();
		if (bar != null) {
			// Each list is purged of the closing bar's menus, matched by JMenu equality.
			for (Vector<JMenu> list : dynamicMenu.values()) {
				for (int i = 0; i < bar.getMenuCount(); i++) {
					list.remove(bar.getMenu(i));
				}
			}
		}
		computeDynamicMenus();
		if (windows.size() < 1) {
			quitApplication();
		}
	}
	
	
	/**
	 * Uses shouldClose(false), unlike forceQuitApplication, which uses true. The actual close runs
	 * inside a progress dialog, and any exception from it is swallowed.
	 */
	public void doCloseWindow(ApplicationFrame frame) {
		boolean closeIt = frame.shouldClose(false);
		if (closeIt) {
			try {
				ProcessDialog.executeProcess(frame, new Processable() {
						public Object execute() throws Exception {
							executeDoCloseWindow(frame);
							return null;
						}
				}, getResourceString("CLOSE_W_PROCESS_TITLE"), getResourceString("CLOSE_W_PROCESS_TEXT"));
			} catch (Exception ex) {
			}
		}
	}
	
	
	/**
	 * Re-keys a frame whose displayed root changed so lookups by the new root find it. An unknown
	 * old root is ignored.
	 */
	protected void replaceRootObject(Object oldRoot, Object newRoot) {
		Frame f = windows.get(oldRoot);
		if (f != null) {
			windows.remove(oldRoot);
			windows.put(newRoot, f);
		}
	}
		

	/**
	 * Closing from the window system goes through the same path, where shouldClose can refuse.
	 */
	public void windowClosing(WindowEvent e) {
		Window w = e.getWindow();
		if (w instanceof ApplicationFrame) {
			ApplicationFrame frame = (ApplicationFrame) w;
			doCloseWindow(frame);
		}
	}
	
	
	public void windowClosed(WindowEvent e) {
	}
	
	
	public void windowIconified(WindowEvent e) {
	}
	
	
	public void windowDeiconified(WindowEvent e) {
	}
	
	
	public void windowActivated(WindowEvent e) {
		if (e.getWindow() instanceof ApplicationFrame) {
			focusFrame = (ApplicationFrame) e.getWindow();
		}
		focusFrame.activate();
	}
	
	
	public void windowDeactivated(WindowEvent e) {
	}



	/**
	 * Stacks every frame from (24,24) in 24-pixel steps with the start size, restoring iconified
	 * ones. The order follows Hashtable enumeration, which is unspecified.
	 */
	protected void cascadeWindow() {
		Enumeration frames = windows.elements();
		int x = 24;
		int y = 24;
		while (frames.hasMoreElements()) {
			ApplicationFrame frame = (ApplicationFrame) frames.nextElement();
			frame.setBounds(x, y, startWidth, startHeight);
			frame.setState(Frame.NORMAL);
			frame.setVisible(true);
			x += 24;
			y += 24;
		}
	}
	

	/**
	 * Shows a question dialog owned by the focused frame, with the application title as the dialog
	 * title.
	 */
	public int questionHandle(String title, String content, String [] actions, int[] result)
	{	
		return DunesDialog2.runQuestionDialog(focusFrame, 
				getApplicationTitle(),
				title,
				content,
				actions,
				result);
	}
	
	
	/**
	 * Create a standard error messages for the actual exception that is thrown by the 
	 * application.
	 * @param e The exception that occured in the code.
	 */
	public void errorHandle(Exception e)
	{
		// Prints the exception and exits with status -1. Every failure routed here by default ends
		// the application.
		ExceptionPrinter.printException(e);
		System.exit(-1);
	}
	
	
	public ApplicationFrame getFocusFrame() {
		return focusFrame;
	}
	
	
	public void doValidateMenu(JMenu menu) {
	}
	
	
	public void setHelpBaseUrl(String value) {
		helpUrl = value;
	}



	/**
	 * Lays frames on a grid of round(sqrt(n)) rows and (int)sqrt(n-1)+1 columns. For n=5 that
	 * gives 2 rows and 3 columns, and for n=4 it gives 2x2. Each cell is one screen fraction wide
	 * and tall.
	 */
	public void tileWindow() {
		int width = Toolkit.getDefaultToolkit().getScreenSize().width;
		int height = Toolkit.getDefaultToolkit().getScreenSize().height;
		int nbWindow = windows.size();
		
		int nbSquareH = (int) Math.round(Math.sqrt(nbWindow));
		int nbSquareW = (int) Math.sqrt(nbWindow-1) + 1;
		
		int stepH = height / nbSquareH;
		int stepW = width / nbSquareW;
		
		int posX = 0;
		int posY = 0;

		Enumeration loop = windows.elements();
		while (loop.hasMoreElements()) {
			ApplicationFrame frame = (ApplicationFrame) loop.nextElement();
			
			frame.setBounds(posX, posY, stepW, stepH);
			frame.setState(Frame.NORMAL);
			frame.setVisible(true);
			posX += stepW;
			// Moves to the next row after a full row. With a width of 1200 and 3 columns, the
			// third frame brings posX to 1200, which is greater than 1197, so the next frame
			// starts at x=0 one row down.
			if (posX > width - nbSquareW) {
				posY += stepH;
				posX = 0;
			}
		}
	}
	
	
	/**
	 * Invokes the public no-argument method named after the "method." prefix.
	 * @return true if the method was found and invoked.
	 */
	public boolean tryPerformSelector(String name) {
		// For example, "method.refreshMenus" calls refreshMenus(). Only public no-argument
		// methods, including inherited ones, are found. A failed lookup returns false, and an
		// exception thrown by the method is logged yet still returns true.
		if ((name != null) && name.startsWith("method.")) {
			String mName = name.substring(7);
			try {
				Method m = getClass().getMethod(mName, (Class []) null);
				m.invoke(this, (Object []) null);
				return true;
			} catch (InvocationTargetException e) {
				log.error("Error while invoking " + mName, e.getCause());
				return true;
			} catch (Exception e) {
			}
		}
		return false;
	}
	
	
	/**
	 * Forwards to doValidateMenu, which subclasses override to update a menu just before it opens.
	 */
	public void menuSelected(MenuEvent e) {
		doValidateMenu((JMenu)e.getSource());
	}
	
	
	public void menuDeselected(MenuEvent e) {
	}
	
	
	public void menuCanceled(MenuEvent e) {
	}
	
	
    /**
     * Because this map is the parent of each frame's map, actions registered later are also
     * visible from frames already open.
     */
    public void registerAction(String key, Action action) {
        actionMap.put(key, action);
    }


    public void unregisterAction(String key) {
        actionMap.remove(key);
    }


	public Action getActionNamed(String name) {
		return actionMap.get(name);
	}
	
	
	protected ActionMap getActionMap() {
		return actionMap;
	}
	
	
	public void dispatchKeyEvent(KeyEvent e) {
		if (e.isConsumed()) {
			return;
		}
		if (e.getID() != KeyEvent.KEY_PRESSED) {
			return;
		}
	}
	
	
	public void applicationWillStart() {
		log.info("Loading ...");
	}
	

	/**
	 * Loads the preferences, applies the default preference elements, stores them
	 * and then parses the command line arguments.
	 * 
	 * @return the result of {@link #parseApplicationArguments(String[])}, or
	 * <b>false</b> if the preferences cannot be loaded or stored.
	 */
	public boolean applicationStarted(String[] args)
	{
		log.info("Starting...");
		// Replaces any store installed by setApplicationName with one named by
		// getApplicationPreferencesName.
		prefs = new Preferences(getApplicationPreferencesName());
		if (prefs != null) {
			try {
				// Steps in order: load saved values, let each preference element apply them, save,
				// then parse arguments. An IOException from load or store makes the method return
				// false without parsing.
				prefs.load();
				applyDefaultPreferences();
				prefs.store();
				return parseApplicationArguments(args);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	
	/**
	 * If needed, this method will be called only when the standard preferences object will be created.
	 * This behavior is implemented in the method {@link #applicationStarted(String[])}.
	 */
	private void applyDefaultPreferences()
	{
		// Iterates a copy of the element list. Each element loads against the static default
		// application, so setDefaultApplication should be called before applicationStarted.
		Vector prefs = new Vector(getPreferenceElements());
		Enumeration loop = prefs.elements();
		while (loop.hasMoreElements()) {
			PreferenceElement elm = (PreferenceElement) loop.nextElement();
			elm.loadPreferences(getDefaultApplication());
		}
	}

	
	/**
	 * Returns false by default, which is what applicationStarted then reports.
	 */
	protected boolean parseApplicationArguments(String[] args)
	{
		return false;
	}
	
	
	public void applicationDidStart() {
		// From this point on, standard output and error are routed to the logger through
		// LoggingOutputStream.
		LoggingOutputStream.redirectOutAndErr(log);
		log.info("Finish loading...");
	}


	public String getLargeIconName() {
		return largeIconName;
	}
	
	
	public void setLargeIconName(String value) {
		largeIconName = value;
	}
	
	
	public ImageIcon getLargeIcon() {
		return UIUtils.getIconImage(this, getLargeIconName());
	}
	
	
	public String getVersionString() {
		return versionString;
	}


	public void setVersionString(String value) {
		versionString = value;
	}
	

	/**
	 * Closes only the first matching frame in enumeration order, through the path where
	 * shouldClose can refuse.
	 */
	public void closeFirstFrame() {
		Enumeration loop = windows.elements();
		while (loop.hasMoreElements()) {
			ApplicationFrame frame = (ApplicationFrame) loop.nextElement();
			if (frame.isFirstFrame()) {
				doCloseWindow(frame);
				return;
			}
		}
	}
	
	
	public void closeCurrentWindow() {
		if (getFocusFrame() != null) {
			doCloseWindow(getFocusFrame());
		}
	}
	
	
	/**
	 * The null guard is needed because Hashtable.get throws on a null key.
	 */
	public ApplicationFrame getFrameForObject(Object o) {
		if (o == null) {
			return null;
		}
		return (ApplicationFrame) windows.get(o);
	}
	
	
	public int getWindowsCount() {
		return windows.size();
	}
	
	
	/**
	 * Returns the registry's live key view, so it changes as frames open and close.
	 */
	public Set getAllFrameObjects() {
		return windows.keySet();
	}

	
	/**
	 * Returns null on macOS. Elsewhere it builds a reusable 1x1 frame placed past the screen
	 * extent, shows it once and hides it again unless showIt is true. Later calls only make it
	 * visible when asked.
	 */
	public JFrame getEmptyFrame( boolean showIt )
	{
		if ( UIUtils.isMacOs( ) )
			return null;
		else if ( _emptyFrame == null )
		{
			_emptyFrame = new JFrame( getApplicationTitle( ) );
			if (getApplicationIcon() != null) {
				_emptyFrame.setIconImage(getApplicationIcon().getImage());
			}
			int x = (int) Toolkit.getDefaultToolkit().getScreenSize().getHeight( ) +1;
			int y = (int) Toolkit.getDefaultToolkit().getScreenSize().getHeight( ) +1;
			_emptyFrame.setBounds( x ,y, 1, 1 );
			_emptyFrame.setVisible( true );
			if (!showIt)
				_emptyFrame.setVisible( false );
		}
		if (showIt == true) {
			_emptyFrame.setVisible( true );
		}
		return _emptyFrame;
	}
	
	
	/**
	 * Only hides the frame, so getEmptyFrame can reuse it.
	 */
	public void closeEmptyFrame() {
		if (_emptyFrame != null) {
			_emptyFrame.setVisible(false);
		}
	}
	



/************************************************************************************/
/*		ACTION
/************************************************************************************/
	protected final Action action_showPreferences = new AbstractAction("SHOW_PREFERENCES")
	{
			public void actionPerformed(ActionEvent e) 
		{
			showPreferencesPanel();
		}
	};

	protected final Action action_showAbout = new AbstractAction("SHOW_ABOUT")
	{
		public void actionPerformed(ActionEvent e) 
		{
			showAboutPanel();
		}
	}; 


	protected final Action action_exitApplication = new AbstractAction("EXIT_APPLICAITON")
	{
		public void actionPerformed(ActionEvent e) 
		{
			// Exiting goes through forceQuitApplication, so any frame can refuse.
			forceQuitApplication();
		}
	};


	public void showAboutPanel()
	{
		String icon = getLargeIconName();
		String name = getApplicationTitle();
		String version = getVersionString();
		// The about panel is owned by the focused frame.
		AboutPanel panel = new AboutPanel(focusFrame, icon, name, version, "(C) Copyright Example Software, Inc. 2002-2008");
		panel.show();
	}


	/**
	 * @return all the preference elements
	 */
	public Vector getPreferenceElements() {
		// Returns the live vector that addPreferenceElements appends to.
		return preferenceElements;
	}


	/**
	 * Add a preference element
	 */
	public void addPreferenceElements(PreferenceElement elm) {
		preferenceElements.add(elm);
	}


	/**
	 * Show the preferences panel
	 */
	public void showPreferencesPanel()
	{
		// Without a focused frame, the dialog is owned by the empty frame. On macOS that is null,
		// so the dialog has no owner.
		Frame f = getFocusFrame();
		if (f == null)
			f = getEmptyFrame(true);

		PreferenceDialog pref = new PreferenceDialog(f);
		pref.setVisible(true);
	}


	/**
	 * Implement this method to get some events when the user is changing some preferences.
	 */
	public void didChangePreferences()
	{
		//do nothing
	}




	/******************************************************************************************/
	/********************************TOOLBAR STUFF*********************************************/
	/******************************************************************************************/

	/**
	 * Set the toolbar's items for when creating the toolbar (see {@link #createWindowToolBarForFrame(ApplicationFrame)}
	 */
	public void setToolBarItems(Vector currentToolBarVector) {
		// Copies the given items. Only frames created after this call pick them up.
		toolbarItems.clear();
		if (currentToolBarVector != null) {
			toolbarItems.addAll(currentToolBarVector);
		}
	}



	/******************************************************************************************/
	/******************************SPLIT PANEL STUFF******************************************/
	/*****************************************************************************************/
	/**
	 * Call this method to save the position of a split pane to the preferences.
	 * @param split The split pane to save
	 * @param name The name to use to save the integer for the location of the splitter
	 */
	public void registerSplitPaneForPreferences(final JSplitPane split, final String name) {
		// Attaches one listener per pane. An old divider value of -1 restores the position saved
		// under name + "_splitPosition", for example "tree_splitPosition", or 0 if nothing is
		// saved. Any later divider move saves the new position.
		if (componentsPreferenceMap.get(split) == null) {
			componentsPreferenceMap.put(split, name);
			split.addPropertyChangeListener(new PropertyChangeListener(){
				public void propertyChange(PropertyChangeEvent evt) {
					if (evt.getPropertyName().equals("dividerLocation")) {
						// retrieve stored values in preferences
						int oldVal = ((Number)evt.getOldValue()).intValue();
						if (oldVal == -1) {
							int newPos = Application.this.getIntegerPreference(name + "_splitPosition");
							split.setDividerLocation(newPos);
						} else {
							if (evt.getNewValue()!=null) {
								int newVal = ((Number)evt.getNewValue()).intValue();
								Application.this.setIntegerPreference(name + "_splitPosition", newVal);
							}
						}
					}
				}
			});
		}
	}


	
	/**
	 * Applies only to frames created after the call, when setupFrame receives these properties.
	 */
	public void setFrameProperty(String key, String value) {
		customFrameProperties.put(key, value);
	}
}
