/*
 * Static Swing helpers that give the application one look: shared colors, fonts created on first
 * use, factories for menus, buttons, borders, tables, tab panes and image panels, plus sizing,
 * centering and component-tree utilities. The static initializer reads os.name once and sets
 * macos, defaultRowHeight and dunesControlBackground. Most menu factories branch on isMacOs() and
 * skip their custom styling there. Every font getter calls getFontFamilyName() first, which also
 * fixes FONT_BASE, so that call always runs before a font size is read. Icons are loaded through
 * getIconImage, relative to the class of the requesting object.
 */
package ch.dunes.gui;

import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.plaf.ActionButtonUI;
import ch.dunes.util.StringUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.FocusManager;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Utils class that wrap some swing parametrisation. Only static utils.
 */
public class UIUtils extends JButton {

	// color normally used for tooltip
	public final static Color dunesToolTipColor = new Color(255, 255, 204);

	// normal background color
	public final static Color backgroundColor = new Color(140, 140, 140);

	// base typical color for long line on screen
	public final static Color dunesBlackColor = new Color(16, 16, 16);

	// standard rectangle selection color
	public final static Color dunesSelectionColor = new java.awt.Color(102, 153, 255);

	// standard rectangle default Background
	public static Color dunesControlBackground = VCOColors.DEFAULTBACKGROUND;

	// standard rectangle default Border
	public final static Color dunesControlBorder = new Color(32, 32, 32);

	// standard rolloverred button color
	public final static Color dunesRolloverButtonColor = Color.green.darker();
	
	// standard gray used in java even if not exactly the color
	public final static Color dunesGray50  = SystemColor.control;
	
	// standard gray used for containers separation
	public final static Color dunesGrayBorder = new Color(153, 153,
			153);
	
	// standard basic gray (dunes controls)
	public final static Color dunesGray = new Color(204, 204,
			204);

	
	//disable Background
	public final static Color dunesDisabledBackground = dunesGray50;
	
	// standard gray used for separation
	public final static Color dunesGraySeparation = new Color(174, 174,
			174);
	
	// standard gray text used on trees
	public final static Color dunesGrayTextTree = new Color(127, 127,
			127);
	
	// standard gray text
	public final static Color dunesGrayText = new Color(127, 127,
			127);
	
	// standard text for action (english...)
	public final static Color dunesGrayTextAction = new Color(102, 102, 204);
	
	// standard text for unselected action (english...)
	public final static Color dunesGrayTextActionUnselect = dunesGrayText;
	
	// standard Highlight color
	public final static Color dunesHighlightColor = new java.awt.Color(255, 255, 255);
	

	// standard Blue color
	public final static Color dunesBlueColor = new java.awt.Color(102, 153, 255);
	

	//blue selection color
	public final static Color dunesBlueSelection = new Color(176, 196, 222); 
	//blue border selection color
	public final static Color dunesBlueSelectionBorder = new Color(70, 130, 180); 
	
	//non focused selection color.
	public final static Color nonFocusSelectionColor = new Color(235, 240, 247); 
	//Border non focused selection color.
	public final static Color nonFocusSelectionBorderColor = new Color(153, 185, 214); 
	
	// standard Debugger color
	public final static Color dunesDebuggerColor = new java.awt.Color(176, 222, 196);

	// Brightness parameter
	public final static float dunesBrightnessFactor = 0.10f;
	/**
	 * Negative brightness offset paired with dunesBrightnessFactor. The getSoftBevelBorder
	 * overload without factors and getSoftButtonBorder shift the background by 0.10 for highlights
	 * and by -0.18 for shadows.
	 */
	public final static float dunesDarknessFactor = -0.18f;

	//empty icon
	public final static Icon emptyIcon = new ImageIcon ( new BufferedImage (
			12, 12, BufferedImage.TYPE_4BYTE_ABGR ) );
	
	/**
	 * Row height in pixels returned by getDefaultRowHeight. The static initializer raises it from
	 * 20 to 24 on Mac OS.
	 */
	public static int defaultRowHeight = 20;
	
	/**
	 * Set only by the static initializer, when os.name starts with "mac os" (case ignored).
	 * isMacOs() returns it, and the menu factories use it to leave native styling alone.
	 */
	public static boolean macos = false;
	
	/**
	 * Raw os.version property, read once at class load; needLeopardRenderingFix tests its prefix.
	 */
	public static String osVersion = null;

	static {
		// Runs once at class load, before any factory. So dunesControlBackground, the one
		// non-final color, already holds its platform value when menus and popups read it.
		String os = System.getProperty ( "os.name" );
		if ( os.toLowerCase ().startsWith ( "mac os" ) ) {
			// On Mac OS the control background follows the system control color instead of
			// VCOColors.DEFAULTBACKGROUND.
			dunesControlBackground = SystemColor.control;
			//TODO change that for macos X
			macos = true;
			defaultRowHeight = 24;
		} 
		osVersion = System.getProperty("os.version");
	}
	
	// protected constructor.
	protected UIUtils (  ) {
	}

	// install the look and feel for Dunes apps
	public static void setDunesLookAndFeel ( ) {
		// Installs the custom look and feel by class name, then tunes the shared ToolTipManager: 1
		// s before a tooltip shows, 30 s before it hides, 1 s to reshow. The tooltip settings sit
		// in the same try block, so if the look and feel fails to load they stay at the Swing
		// defaults and only the error is logged.
		try {
			
			UIManager.setLookAndFeel ( "ch.dunes.gui.plaf.DunesLookAndFeel" );

			// change ToolTip delay

			ToolTipManager.sharedInstance ().setInitialDelay ( 1000 );
			ToolTipManager.sharedInstance ().setDismissDelay ( 30000 );
			ToolTipManager.sharedInstance ().setReshowDelay ( 1000 );
			ToolTipManager.sharedInstance ().setLightWeightPopupEnabled ( true );

		} catch ( Exception exc ) {
			System.err.println ( "Could not load LookAndFeel: Dunes plaf" );
			exc.printStackTrace ();
		}
	}

	// set the Windows look and feel
	public static void setWindowLookAndFeel ( ) {
		// Switches to the Windows look and feel by class name. On any failure it prints a message,
		// and the current look and feel stays in place.
		try {
			UIManager.setLookAndFeel ( "com.sun.java.swing.plaf.windows.WindowsLookAndFeel" );
		} catch ( Exception exc ) {
			System.err.println ( "Could not load LookAndFeel: Window" );
		}
	}

	// The global font Family
	private static String FONT_FAMILY_NAME_2 = null;
	/**
	 * Base point size for every font getter. getFontFamilyName resets it on its first call (11, or
	 * 12 on Linux), so a value assigned before that call is overwritten.
	 */
	public static int FONT_BASE = 11;

	/**
	 * Picks the family once and caches it. It chooses Tahoma when the default locale's ISO3
	 * language is one of the six listed, otherwise Dialog, and on Linux it always uses Dialog at
	 * size 12. Example: a French locale on Windows gives Tahoma at 11; the same locale on Linux
	 * gives Dialog at 12.
	 */
	public static String getFontFamilyName (  ) {
		if ( FONT_FAMILY_NAME_2 == null ) {
			FONT_FAMILY_NAME_2 = "Dialog";
			
			// getISO3Language returns three-letter codes such as "fra" or "deu", which is why the
			// list below uses that form.
			String languageIso = Locale.getDefault().getISO3Language(); 
			String [] tahomaList = {"eng", "fra", "deu", "ita", "spa", "por"};
			for (int i = 0; i < tahomaList.length; i++) {
				String lan = tahomaList[i];
				if (languageIso.equalsIgnoreCase(lan)) {
					FONT_FAMILY_NAME_2 = "Tahoma";
					break;
				}
			}
			// FONT_BASE is set here together with the family, so both come from the same first
			// call.
			FONT_BASE = 11;
			String os = System.getProperty ( "os.name" );
			// The Linux test is a case-insensitive substring match and overrides the locale-based
			// choice made above.
			if ( os != null && os.toLowerCase().indexOf ( "linux" )!=-1 ) {
				FONT_FAMILY_NAME_2 = "Dialog";
				FONT_BASE = 12;
			} 
			System.out.println("Set font to : "+FONT_FAMILY_NAME_2);
		}
		return FONT_FAMILY_NAME_2;
	}

	// The default normal text font
	private static Font s_normalTextFont = null;

	/**
	 * Bold font at the base size. Java evaluates getFontFamilyName() before FONT_BASE in the
	 * argument list, so on first use the size read is the one just fixed for the platform.
	 */
	public static Font getNormalTextFont (  ) {
		if ( s_normalTextFont == null ) {
			s_normalTextFont = new Font ( getFontFamilyName (), Font.BOLD,FONT_BASE );
		}
		return s_normalTextFont;
	}

	// The default list text font
	private static Font s_listTextFont = null;

	/**
	 * Plain font at the base size, created once and shared by every caller.
	 */
	public static Font getListTextFont (  ) {
		if ( s_listTextFont == null ) {
			s_listTextFont = new Font ( getFontFamilyName (), Font.PLAIN,FONT_BASE );
		}
		return s_listTextFont;
	}

	// The default disabled list text font
	private static Font s_listDisabledTextFont = null;

	/**
	 * Italic variant for disabled list entries, cached like the others.
	 */
	public static Font getListDisabledTextFont (  ) {
		if ( s_listDisabledTextFont == null ) {
			s_listDisabledTextFont = new Font ( getFontFamilyName (), Font.ITALIC,FONT_BASE );
		}
		return s_listDisabledTextFont;
	}

	// The default mini text font
	private static Font s_miniTextFont = null;

	/**
	 * Two points below the base size: 9 on most systems, 10 on Linux.
	 */
	public static Font getMiniTextFont (  ) {
		if ( s_miniTextFont == null ) {
			s_miniTextFont = new Font ( getFontFamilyName (), Font.BOLD, FONT_BASE-2 );
		}
		return s_miniTextFont;
	}
	

	// The default title text font
	private static Font m_titleTextFont = null;

	/**
	 * Four points above the base size, bold: 15, or 16 on Linux.
	 */
	public static Font getTitleTextFont (  ) {
		if ( m_titleTextFont == null ) {
			m_titleTextFont = new Font ( getFontFamilyName (), Font.BOLD, FONT_BASE + 4 );
		}
		return m_titleTextFont;
	}
	
	// the default menu font (context and other)
	private static Font m_menuTextFont = null;
	
	/**
	 * Plain base-size font read by every menu-item factory below.
	 */
	public static Font getMenuTextFont (  ) {
		if ( m_menuTextFont == null ) {
			m_menuTextFont = new Font ( getFontFamilyName (), Font.PLAIN, FONT_BASE);
		}
		return m_menuTextFont;
	}
	
	// the small text field font (form, table, ...)
		private static Font m_fieldTextFont = null;
		
		/**
		 * Same style and size as the list font, but kept as a separate cached instance.
		 */
		public static Font getFieldTextFont (  ) {
			if ( m_fieldTextFont == null ) {
				m_fieldTextFont = new Font ( getFontFamilyName (), Font.PLAIN,FONT_BASE );
			}
			return m_fieldTextFont;
		}
	
	// get standardized action button
	public static JButton getActionButton ( String title, String action,
			String icon, Object target ) {
		// Builds a left-aligned, borderless, transparent button painted by ActionButtonUI, with
		// the given string as its action command. The target is registered as a listener only when
		// it implements ActionListener. It also serves as the class anchor for loading the icon.
		Font bFont = VCOFonts.VIEWERVIEW_UNSELECTED;
		Icon image = getIconImage(target, icon );
		JButton result = new JButton ( title, image );
		result.setUI(new ActionButtonUI (VCOColors.LEFTAREATEXT_FOCUSED));
		result.setActionCommand ( action );
		if (target instanceof ActionListener) 
			result.addActionListener ( (ActionListener)target);
		result.setFont ( bFont );
		result.setHorizontalAlignment ( SwingConstants.LEFT );
		result.setFocusPainted ( true );
		result.setBorderPainted ( false );
		result.setBorder ( new EmptyBorder ( 8, 1, 8, 1 ) );	
		result.setCursor ( Cursor.getPredefinedCursor ( Cursor.HAND_CURSOR ) );
		result.setForeground ( VCOColors.LEFTAREATEXT_UNSELECTED );
		result.setRolloverEnabled ( true );
		result.setMargin ( new Insets ( 2, 8, 2, 8 ) );
		result.setOpaque ( false );
		result.setBackground ( backgroundColor );
		// Clears the model's rollover flag whenever focus leaves. Any rollover painting that
		// depends on that flag therefore stops at that moment.
		result.addFocusListener ( new FocusAdapter() {
			
			public void focusLost ( FocusEvent ev ) {
				JButton src = (JButton)ev.getSource ();
				src.getModel().setRollover ( false  );
			}
		});
		return result;
	}

	/**
	 * Same styling as the string-based variant, but the text, icon, command and listener all come
	 * from the Action.
	 */
	public static JButton getActionButton ( Action action ) {
		Font bFont = VCOFonts.VIEWERVIEW_UNSELECTED;
		JButton result = new JButton ( action );
		result.setUI(new ActionButtonUI (VCOColors.LEFTAREATEXT_FOCUSED));
		result.setFont ( bFont );
		result.setHorizontalAlignment ( SwingConstants.LEFT );
		result.setFocusPainted ( true );
		result.setBorderPainted ( false );
		result.setBorder ( new EmptyBorder ( 8, 1, 8, 1 ) );
		result.setCursor ( Cursor.getPredefinedCursor ( Cursor.HAND_CURSOR ) );
		result.setForeground ( VCOColors.LEFTAREATEXT_UNSELECTED );
		result.setRolloverEnabled ( true );
		result.setMargin ( new Insets ( 2, 8, 2, 8 ) );
		result.setOpaque ( false );
		result.setBackground ( backgroundColor );
		result.addFocusListener ( new FocusAdapter() {
			
			public void focusLost ( FocusEvent ev ) {
				JButton src = (JButton)ev.getSource ();
				src.getModel().setRollover ( false  );
			}
		});
		return result;
	}

	

	// a standard border for popup
	private static Border getPopupBorder (  ) {
		// Returns a new instance on each call: a one-pixel line in dunesGrayBorder, used by
		// contextual menus and by JMenu popups.
		return new LineBorder ( dunesGrayBorder );
	}

	// get the default contextual menu
	public static JPopupMenu getContextualMenu (  ) {

		// Popup with an empty label, the gray line border and the control background chosen at
		// class load.
		JPopupMenu contextualMenu = new JPopupMenu ( "" );

		Border fullBorder = getPopupBorder ();
		contextualMenu.setBorder ( fullBorder );
		contextualMenu.setBackground ( dunesControlBackground );
		return contextualMenu;
	}

	// create a menu item under the UI standard
	public static JMenuItem getContextualMenuItem ( String t, String action,
			String iconPath, ActionListener target ) {
		// The text is placed to the left of the icon, with a 10-pixel left margin. The action
		// command lets one target listener tell several items apart.
		Font bFont = getMenuTextFont();
		Icon i = getIconImage( target, iconPath );
		JMenuItem item = new JMenuItem ( t, i );
		item.setBackground ( dunesGray50 );
		item.setForeground ( dunesControlBorder );
		item.setFont ( bFont );
		item.addActionListener ( target );
		item.setActionCommand ( action );
		item.setMargin ( new Insets ( 1, 10, 1, 1 ) );
		item.setHorizontalAlignment ( SwingConstants.LEFT );
		item.setHorizontalTextPosition ( SwingConstants.LEFT );
		item.setBorderPainted ( false );
		return item;
	}
	
	// create a menu item under the UI standard
	public static JRadioButtonMenuItem getRadioMenuItem ( String t, String action,
			String iconPath, ActionListener target ) {
		// Radio variant without the margin and alignment settings of getContextualMenuItem. No
		// ButtonGroup is created here.
		Font bFont = getMenuTextFont();
		Icon i = getIconImage( target, iconPath );
		JRadioButtonMenuItem item = new JRadioButtonMenuItem( t, i );
		item.setBackground ( dunesGray50 );
		item.setForeground ( dunesControlBorder );
		item.setFont ( bFont );
		item.addActionListener ( target );
		item.setActionCommand ( action );
		return item;
	}
	
	
	/**
	 * Updates the text color along with the enabled flag: dunesControlBorder when enabled, and its
	 * brighter() variant when disabled.
	 */
	public static void setMenuEnabled(JMenuItem item, boolean flag) {
		if (flag)
			item.setForeground ( dunesControlBorder );
		else item.setForeground ( dunesControlBorder.brighter () );
		item.setEnabled ( flag );
	}
	
	
	// create a default Menu Item
	public static JMenuItem getMenuItem ( Action action, Icon icon ) {
		// The explicit icon wins; otherwise the Action's SMALL_ICON is used. ImageIcons are shrunk
		// to fit 12 pixels (16 on Mac OS), while other Icon types pass through unscaled.
		Font bFont = getMenuTextFont();
		Icon i = icon;
		if (i == null) {
			i = (Icon)(action.getValue ( Action.SMALL_ICON ));
		}
		if (i instanceof ImageIcon ) {
			int size = 12;
			if (isMacOs()) 
				size = 16;
			Image img = ((ImageIcon)i).getImage();
			// Example: a 24x24 icon becomes 12x12 off Mac OS and 16x16 on it; a 10x10 icon is kept
			// as is.
			img = getImageFittingSize (img, size );
			i = new ImageIcon (img);
		} 
		JMenuItem item = new JMenuItem ( action );
		// The item's component name is derived from the Action's NAME through
		// StringUtil.toUnderscoreCase.
		String userName = StringUtil.toUnderscoreCase((String)action.getValue (  Action.NAME ));
		item.setName ( userName );
		
		// On Mac OS an item without an icon gets a blank, transparent 16x16 image. Its icon slot
		// is then as wide as that of the scaled icons.
		if (i == null && isMacOs()) {
			int size = 16;
			i = new ImageIcon (
					new BufferedImage ( size, size, BufferedImage.TYPE_4BYTE_ABGR ) );
		}
		if ( i != null ) {
			item.setIcon ( i );
		}
		// Off Mac OS the item is styled by hand. Missing icons use the 12x12 emptyIcon, a border
		// is set but not painted, and the gap and margin are zero. On Mac OS only the colors and
		// font are set.
		if (!isMacOs()) {
			if (i == null)
				item.setIcon ( UIUtils.emptyIcon );
			item.setBackground ( dunesControlBackground );
			item.setForeground ( dunesControlBorder );
			item.setFont ( bFont );
			item.setBorder ( new LineBorder ( Color.darkGray ) );
			item.setBorderPainted ( false );
			item.setIconTextGap ( 0 );
			item.setMargin ( new Insets ( 0, 0, 0, 0 ) );
		} else {
			item.setBackground ( dunesControlBackground );
			item.setForeground ( dunesControlBorder );
			item.setFont ( bFont );
		}
		return item;
	}
	
	
	/**
	 * Scales down so that the larger overflowing side fits in size, keeping proportions; images
	 * within size in both directions come back unchanged. Example: a 24x12 image with size 12
	 * gives propW 2 and propH 0, so prop is 2 and the result is 12x6.
	 */
	public static Image getImageFittingSize(Image img, int size) {
		double propW = 0;
		double propH = 0;
		double prop = 0;
		int imgW = img.getWidth(null);
		int imgH = img.getHeight(null);
		// A side at or below size keeps its ratio at 0, so only sides that overflow take part in
		// choosing prop.
		if (imgH > size ) {
			propH = (float)imgH/(float)size;
		}
		if (imgW > size ) {
			propW = (float)imgW/(float)size;
		}
		prop = (propW>propH)?propW:propH;
		if (prop >0) {
			int w = (int)Math.floor((double)imgW/prop);
			int h = (int)Math.floor((double)imgH/prop);
			return img.getScaledInstance(w, h, Image.SCALE_SMOOTH);
		}
		return img;
	}
	

/**
 * Unlike getImageFittingSize, this always rescales, up or down, using the larger of the two
 * ratios, so the longer side becomes exactly size. Example: an 8x4 image with size 16 gives ratios
 * 0.5 and 0.25, prop 0.5, and a 16x8 result.
 */
public static Image getImageSizingSize(Image img, int size) {
	double propW = 0;
	double propH = 0;
	double prop = 0;
	int imgW = img.getWidth(null);
	int imgH = img.getHeight(null);
	boolean greater = false;
	propH = (float)imgH/(float)size;
	propW = (float)imgW/(float)size;
	if (greater) {
		prop = (propW<propH)?propW:propH;
	}
	else {
		prop = (propW>propH)?propW:propH;
	}
	if (prop >0) {
		int w = (int)Math.floor((double)imgW/prop);
		int h = (int)Math.floor((double)imgH/prop);
		return img.getScaledInstance(w, h, Image.SCALE_SMOOTH);
	}
	return img;
}

	// create a default Menu Item
	public static JMenuItem getMenuItem ( String t, Icon icon ) {
		// Same icon handling as the Action variant, but the text comes from t and its first
		// character becomes the mnemonic. A non-null t must therefore not be empty.
		Font bFont = getMenuTextFont();
		Icon i = icon;
		if (i instanceof ImageIcon ) {
			int size = 12;
			if (isMacOs()) 
				size = 16;
			Image img = ((ImageIcon)i).getImage();
			img = getImageFittingSize (img, size );
			i = new ImageIcon (img);
		} 
		// The icon passed to the constructor may be replaced below, by the Mac OS placeholder or
		// by emptyIcon when it is null.
		JMenuItem item = new JMenuItem ( t, i );
		if (i == null && isMacOs()) {
			int size = 16;
			i = new ImageIcon (
					new BufferedImage ( size, size, BufferedImage.TYPE_4BYTE_ABGR ) );
		}
		if (t != null) {
			item.setMnemonic ( t.charAt(0) );
		}
		if ( i != null ) {
			item.setIcon ( i );
		}
		if (!isMacOs()) {
			if (i == null) 
				item.setIcon ( emptyIcon );
			item.setBackground ( dunesControlBackground );
			item.setForeground ( dunesControlBorder );
			item.setFont ( bFont );
			item.setBorder ( new LineBorder ( Color.darkGray ) );
			item.setBorderPainted ( false );
			item.setIconTextGap ( 0 );
			item.setMargin ( new Insets ( 0, 0, 0, 0 ) );
		} else {
			item.setBackground ( dunesControlBackground );
			item.setForeground ( dunesControlBorder );
			item.setFont ( bFont );
		}
		return item;
	}

	// create a default Menu Item
	public static JCheckBoxMenuItem getCheckMenuItem ( String t, Icon i ) {
		// Unlike getMenuItem, this reads t's first character unconditionally for the mnemonic, so
		// t must be non-null and non-empty. Styling is skipped on Mac OS.
		Font bFont = getMenuTextFont();
		JCheckBoxMenuItem item = new JCheckBoxMenuItem ( t, i );
		item.setMnemonic ( t.charAt(0) );
		if (!isMacOs()) {
			item.setBackground ( dunesControlBackground );
			item.setForeground ( dunesControlBorder );
			item.setFont ( bFont );
			item.setBorder ( new LineBorder ( Color.darkGray ) );
		}
		return item;
	}

	// create a Menu Separator
	public static JSeparator getMenuSeparator (  ) {
		// Separator colored to match the gray popup border and the menu background, with its own
		// border removed.
		JSeparator sep = new JSeparator (  );
		sep.setBorder ( null );
		sep.setForeground ( dunesGrayBorder );
		sep.setBackground ( dunesGray50 );
		return sep;
	}

	// create a default separation border under the UI rules
	public static Border getSoftBevelBorder ( int type, Color background,
			float bright, float dark ) {
		// Both highlight colors are the background shifted by bright, and both shadow colors are
		// the background shifted by dark. One pair of factors thus controls the whole bevel. The
		// type is passed straight to SoftBevelBorder (RAISED or LOWERED).
		Border sepBorder = null;
		sepBorder = new SoftBevelBorder ( type, ColorHelper.colorAddingBrightness (
				background, bright ), ColorHelper.colorAddingBrightness (
				background, bright ), ColorHelper.colorAddingBrightness (
				background, dark ), ColorHelper.colorAddingBrightness (
				background, dark ) );
		return sepBorder;
	}

	/**
	 * Shortcut that uses the class factors 0.10 and -0.18.
	 */
	public static Border getSoftBevelBorder ( int type, Color background ) {
		Border sepBorder = null;
		sepBorder = new SoftBevelBorder ( type, ColorHelper.colorAddingBrightness (
				background, dunesBrightnessFactor ), ColorHelper.colorAddingBrightness (
				background, dunesBrightnessFactor ), ColorHelper.colorAddingBrightness (
				background, dunesDarknessFactor ), ColorHelper.colorAddingBrightness (
				background, dunesDarknessFactor ) );
		return sepBorder;
	}

	public static Border getSoftButtonBorder ( Color background ) {
		Border sepBorder = null;
		// Same color derivation as getSoftBevelBorder with the default factors, handed to
		// DunesButtonBorder with 0 as its first argument.
		sepBorder = new DunesButtonBorder (
		 0, ColorHelper.colorAddingBrightness (
				background, dunesBrightnessFactor ), ColorHelper.colorAddingBrightness (
				background, dunesBrightnessFactor ), ColorHelper.colorAddingBrightness (
				background, dunesDarknessFactor ), ColorHelper.colorAddingBrightness (
				background, dunesDarknessFactor ) );
		return sepBorder;
	}

	// create a default menu item under the UI standard
	public static JMenu getMenu ( String t, Icon i ) {
		// Top-level menu in VCOFonts.MENU_UNSELECTED. Off Mac OS it reserves icon space with
		// emptyIcon and gives its popup the gray line border.
		Font bFont = VCOFonts.MENU_UNSELECTED;
		JMenu item = new JMenu ( t );
		if ( !isMacOs()) {
			item.setIcon ( emptyIcon );
			item.setBackground ( dunesControlBackground );
			item.setForeground ( VCOColors.MENUBARTEXT_UNSELECTED );
			item.setFont ( bFont );
			item.setBorderPainted ( false );
			item.getPopupMenu ().setBorder ( getPopupBorder () );
		}
		return item;
	}

	public static ImageIcon getIconImage ( Object requestor, String path ) {
		// The class decides where ImageLoader resolves the resource path; with a null requestor
		// UIUtils.class is used.
		Class c = UIUtils.class;
		if ( requestor != null ) {
			c = requestor.getClass ();
		}
		return ImageLoader.getImageForClass ( c, path );
	}

	/**
	 * Same lookup for callers that already hold a Class rather than an instance.
	 */
	public static ImageIcon getIconImage ( Class requestor, String path ) {
		Class c = UIUtils.class;
		if ( requestor != null ) {
			c = requestor;
		}
		return ImageLoader.getImageForClass ( c, path );
	}

	public static ImageIcon getIconImageForPath ( String path ) {
		return ImageLoader.getImageForPath ( path );
	}

	/**
	 * Lenient parse: negative values, unparseable text and null all yield 0. Example: "42" gives
	 * 42, while "-3" and "4x" both give 0.
	 */
	public static int parseInt ( String in ) {
		int result = 0;
		try {
			result = Integer.parseInt ( in );
			if ( result < 0 ) {
				result = 0;
			}
		} catch ( Exception e ) {
			result = 0;
		}
		return result;
	}

	public static void setComponentState ( Component c, boolean flag ) {

		// Enables or disables a component and sets matching colors: a white background when on,
		// dunesDisabledBackground when off, and dunesControlBorder as foreground either way.
		// Focusability follows the flag for every type. Only the first matching instanceof branch
		// runs, so the custom field types get only their editable or enabled flag and keep their
		// colors.
		Color cb = null;
		Color cf = null;
		c.setFocusable ( flag );
		if ( c instanceof JCheckBox ) {
			((JCheckBox)c).setEnabled ( flag );
			if ( flag) {
				cb = Color.white;
				cf = dunesControlBorder;
			}
			else {
				cb = dunesDisabledBackground;
				cf = dunesControlBorder;	
			}
			c.setBackground(cb);
			c.setForeground(cf);
		}
		else if ( c instanceof IpAddressTextField ) {
			((IpAddressTextField)c).setEditable ( flag );
		}
		else if ( c instanceof PathField ) {
			((PathField)c).setEnabled ( flag );
		} else if ( c instanceof MacAddressTextField ) {
			(( MacAddressTextField ) c).setEditable ( flag );
		} else if ( c instanceof JTextField ) {
			((JTextField)c).setEditable ( flag );
			// Text fields are also forced opaque below, so the chosen background is actually
			// painted.
			if ( flag) {
				cb = Color.white;
				cf = dunesControlBorder;
			}
			else {
				cb = dunesDisabledBackground;
				cf = dunesControlBorder;	
			}
			((JTextField)c).setOpaque ( true );
			c.setBackground(cb);
			c.setForeground(cf);
		} else if ( c instanceof JTextArea ) {
			((JTextArea)c).setEditable ( flag );
			if ( flag) {
				cb = Color.white;
				cf = dunesControlBorder;
			}
			else {
				cb = dunesDisabledBackground;
				cf = dunesControlBorder;	
			}
			c.setBackground(cb);
			c.setForeground(cf);
		} else if ( c instanceof JButton ) {
			(( JButton ) c).setEnabled ( flag );
		} else if ( c instanceof JRadioButton ) {
			(( JRadioButton ) c).setEnabled ( flag );
		} else if (c instanceof JComboBox) {
			((JComboBox)c).setEnabled(flag);
			// Combo boxes recurse into their editor component and their renderer, so the visible
			// parts take the same state. The renderer is cast to JComponent, so it must be one.
			if ( flag) {
				cb = Color.white;
				cf = dunesControlBorder;
			}
			else {
				cb = dunesDisabledBackground;
				cf = dunesControlBorder;	
			}
			c.setBackground(cb);
			c.setForeground(cf);
			// The editor component
			Component c2 = ((JComboBox)c).getEditor().getEditorComponent();
			setComponentState(c2, flag);
			// The render component
			JComponent c3 = (JComponent)((JComboBox)c).getRenderer();
			setComponentState(c3, flag);
		} else if ( c instanceof CheckableTextField ) {
			c.setEnabled(flag);
		} else if (c instanceof BandwidthField ) {
			c.setEnabled(flag);
		} else {
			// any other component only gets the state colors
			if ( flag) {
				cb = Color.white;
				cf = dunesControlBorder;
			}
			else {
				cb = dunesDisabledBackground;
				cf = dunesControlBorder;	
			}
			c.setBackground(cb);
			c.setForeground(cf);
		}
	}

	/**
	 * Gives every button in normalize a preferred and maximum size built from the widest and
	 * tallest label, plus that button's own border insets. After the first loop b is the last
	 * button, and its font metrics measure all the labels. Every element must be a JButton with a
	 * border. Example: labels 40 and 60 pixels wide and 15 high, with insets of 2 on each side,
	 * give 60+4+24 = 88 by 15+4-6 = 13.
	 */
	public static void equalizeButtonSizes ( Container container, Vector normalize ) {
		if ( ( normalize != null ) && ( normalize.size () >= 1 ) ) {
			String [] labels = new String [normalize.size ()];
			JButton b = null;
			Enumeration loop = normalize.elements ();
			int pos = 0;
			while ( loop.hasMoreElements () ) {
				b = ( JButton ) loop.nextElement ();
				labels[pos] = b.getText ();
				pos++;
			}
			Dimension maxSize = new Dimension ( 0, 0 );
			Rectangle2D textBounds = null;
			Dimension textSize = null;
			FontMetrics metrics = b.getFontMetrics ( b.getFont () );
			Graphics g = container.getGraphics ();
			for ( int i = 0; i < labels.length; i++ ) {
				textBounds = metrics.getStringBounds ( labels[i], g );
				maxSize.width = Math.max ( maxSize.width,
						( int ) textBounds.getWidth () );
				maxSize.height = Math.max ( maxSize.height,
						( int ) textBounds.getHeight () );
			}
			loop = normalize.elements ();
			pos = 0;
			while ( loop.hasMoreElements () ) {
				b = ( JButton ) loop.nextElement ();
				Insets insets = b.getBorder ().getBorderInsets ( b );
				// each button gets the common text size plus its own insets
				Dimension size = new Dimension ( maxSize.width + insets.left + insets.right + 24,
						maxSize.height + insets.top + insets.bottom - 6 );
				b.setPreferredSize ( ( Dimension ) size.clone () );
				b.setMaximumSize ( ( Dimension ) size.clone () );
			}
		}
	}

	/**
	 * Sizes one label to its text width plus 24 and its text height minus 6. A null text is
	 * measured as the empty string, so the label is still 24 pixels wide.
	 */
	public static void equalizeLabelSizes ( Container container, JLabel l ) {
		if ( l == null ) {
			return;
		}
		String label = null;
		label = l.getText ();
		if ( label == null ) {
			label = "";
		}
		Dimension maxSize = new Dimension ( 0, 0 );
		Rectangle2D textBounds = null;
		Dimension textSize = null;
		FontMetrics metrics = l.getFontMetrics ( l.getFont () );
		Graphics g = container.getGraphics ();
		textBounds = metrics.getStringBounds ( label, g );
		maxSize.width = ( int ) textBounds.getWidth ();
		maxSize.height = ( int ) textBounds.getHeight ();
		maxSize.width += 24;
		maxSize.height -= 6;
		l.setPreferredSize ( ( Dimension ) maxSize.clone () );
		l.setMaximumSize ( ( Dimension ) maxSize.clone () );
	}

	/**
	 * Like equalizeLabelSizes, but the extra width is room for the icon instead of a fixed 24:
	 * three icon widths plus 4. Example: a 16-pixel icon adds 52 pixels; with no icon the width is
	 * the bare text width.
	 */
	public static void addSizeForIcon ( Container container, JLabel l,
			ImageIcon icon ) {
		if ( l == null ) {
			return;
		}
		String label = null;
		label = l.getText ();
		Dimension maxSize = new Dimension ( 0, 0 );
		Rectangle2D textBounds = null;
		Dimension textSize = null;
		FontMetrics metrics = l.getFontMetrics ( l.getFont () );
		Graphics g = container.getGraphics ();
		textBounds = metrics.getStringBounds ( label, g );

		maxSize.width = ( int ) textBounds.getWidth ();
		maxSize.height = ( int ) textBounds.getHeight ();
		maxSize.height -= 6;
		if ( icon != null ) {
			int add = icon.getIconWidth ();
			maxSize.width += ( add * 3 ) + 4;
		}
		l.setPreferredSize ( ( Dimension ) maxSize.clone () );
		l.setMaximumSize ( ( Dimension ) maxSize.clone () );
	}

	/**
	 * Single-button form of the insets-based calculation: text width plus horizontal insets plus
	 * 24, and text height plus vertical insets minus 6. The button must have a border, because its
	 * insets are read directly.
	 */
	public static void equalizeButtonSizes ( Container container, JButton b ) {
		if ( b == null ) {
			return;
		}
		String label = null;
		label = b.getText ();
		Dimension maxSize = new Dimension ( 0, 0 );
		Rectangle2D textBounds = null;
		Dimension textSize = null;
		FontMetrics metrics = b.getFontMetrics ( b.getFont () );
		Graphics g = container.getGraphics ();
		Insets insets = b.getBorder ().getBorderInsets ( b );
		textBounds = metrics.getStringBounds ( label, g );
		maxSize.width = ( int ) textBounds.getWidth ();
		maxSize.height = ( int ) textBounds.getHeight ();
		maxSize.width += insets.left + insets.right + 24;
		maxSize.height += insets.top + insets.bottom - 6;
		b.setPreferredSize ( ( Dimension ) maxSize.clone () );
		b.setMaximumSize ( ( Dimension ) maxSize.clone () );
	}

	public static void centerWindow ( Window window ) {
		// Shrinks a window that is larger than the screen to 50 pixels less than the screen in
		// that dimension, then centers it. Example: a 2000x800 window on a 1920x1080 screen
		// becomes 1870x800 at (25, 140).
		Dimension s = Toolkit.getDefaultToolkit ().getScreenSize ();

		boolean changeSize = false;
		int w = window.getWidth ();
		int h = window.getHeight ();
		if ( window.getWidth () > s.width ) {
			changeSize = true;
			w = s.width - 50;
		}
		if ( window.getHeight () > s.height ) {
			changeSize = true;
			h = s.height - 50;
		}
		if ( changeSize ) {
			window.setSize ( w, h );
		}

		Dimension d = window.getSize ();
		// Centering uses the size after any shrink, which is why it is read again through
		// getSize().
		int x = ( int ) ( s.getWidth () / 2 ) - ( int ) ( d.getWidth () / 2 );
		int y = ( int ) ( s.getHeight () / 2 ) - ( int ) ( d.getHeight () / 2 );
		window.setLocation ( x, y );
	}

	public static JScrollPane getDunesScrollPane ( JComponent c ) {
		return new JScrollPane ( c );
	}

	public static Component createRigidArea ( Dimension d, Color c ) {
		return Box.createRigidArea ( d );
	}

	/**
	 * Draws grip grooves across r, one pair every 3 pixels: a line shifted by -0.15 from the
	 * current graphics color, then one shifted by +0.15 (±0.20 when vertical). The original color
	 * is restored at the end. Example: a horizontal rectangle 10 high at y 0 gets pairs at 0/1,
	 * 3/4 and 6/7.
	 */
	public static void drawGraber ( Graphics g, Rectangle r, int orientation ) {
		Color oldColor = g.getColor ();
		int nbGrab = 3;
		if ( orientation == SwingConstants.HORIZONTAL ) {
			Color highColor = ColorHelper.colorAddingBrightness ( g.getColor (),
					-0.15f );
			Color lowColor = ColorHelper.colorAddingBrightness ( g.getColor (), 0.15f );
			for ( int y = r.y; y < r.y + r.height - 1; y = y + 3 ) {
				g.setColor ( highColor );
				g.drawLine ( r.x, y, r.x + r.width, y );
				g.setColor ( lowColor );
				g.drawLine ( r.x, y + 1, r.x + r.width, y + 1 );
			}
		} else {
			Color highColor = ColorHelper.colorAddingBrightness ( g.getColor (),
					-0.20f );
			Color lowColor = ColorHelper.colorAddingBrightness ( g.getColor (), 0.20f );
			for ( int x = r.x; x < r.x + r.width - 1; x = x + 3 ) {
				g.setColor ( highColor );
				g.drawLine ( x, r.y, x, r.y + r.height );
				g.setColor ( lowColor );
				g.drawLine ( x + 1, r.y, x + 1, r.y + r.height );
			}
		}
		g.setColor ( oldColor );
	}

	/**
	 * Walks up getParent() from comp itself and returns the first Frame. It returns null when
	 * there is none or when comp is null.
	 */
	public static Frame getParentFrame ( Component comp ) {
		if ( comp instanceof Frame ) {
			return ( Frame ) comp;
		}
		Component c = comp;
		while ( c != null ) {
			if ( c instanceof Frame ) {
				return ( Frame ) c;
			}
			c = c.getParent ();
		}
		return null;
	}

	/**
	 * Dialog counterpart: a component inside a frame but not inside any dialog yields null.
	 */
	public static Dialog getParentDialog ( Component comp ) {
		if ( comp instanceof Dialog ) {
			return ( Dialog ) comp;
		}
		Component c = comp;
		while ( c != null ) {
			if ( c instanceof Dialog ) {
				return ( Dialog ) c;
			}
			c = c.getParent ();
		}
		return null;
	}

	/**
	 * Returns the nearest enclosing Window of any kind, so it finds both frames and dialogs.
	 */
	public static Window getParentWindow ( Component comp ) {
		if ( comp instanceof Window ) {
			return ( Window ) comp;
		}
		Component c = comp;
		while ( c != null ) {
			if ( c instanceof Window ) {
				return ( Window ) c;
			}
			c = c.getParent ();
		}
		return null;
	}

	/**
	 * Measures the text with f in g's rendering context, rounding the bounds down to whole pixels.
	 */
	public static Dimension getTextSize ( Graphics g, Font f, String text ) {
		Dimension textSize = null;
		FontMetrics metrics = g.getFontMetrics ( f );
		Rectangle2D rect = metrics.getStringBounds ( text, g );
		return new Dimension ( ( int ) Math.floor ( rect.getWidth () ),
				( int ) Math.floor ( rect.getHeight () ) );
	}

	/**
	 * Same measurement, using the component's own font and its current Graphics.
	 */
	public static Dimension getTextSize ( Component c, String text ) {
		Dimension textSize = null;
		FontMetrics metrics = c.getFontMetrics ( c.getFont () );
		Rectangle2D rect = metrics.getStringBounds ( text, c.getGraphics () );
		return new Dimension ( ( int ) Math.floor ( rect.getWidth () ),
				( int ) Math.floor ( rect.getHeight () ) );
	}

	public static boolean isLeftToRight ( Component c ) {
		return c.getComponentOrientation ().isLeftToRight ();
	}

	
	/**
	 * CompoundBorder takes the outside border first, so the gray line wraps the inner
	 * DunesBevelBorder.
	 */
	public static Border getBevelButtonBorder() {
		
		Border in = new DunesBevelBorder();
		Border out = new LineBorder(dunesGrayBorder);
		
		return new CompoundBorder(out,in);
	}
	
	//get a standardized Jtabbedpane
	public static JTabbedPane getTabbedPane() {
		// Non-focusable, borderless tab pane in the shared global font, at least 34 pixels tall.
		JTabbedPane tabbedPane = new JTabbedPane();
		tabbedPane.setFont(VCOFonts.GLOBALFONT);
	    tabbedPane.setForeground(VCOColors.TABTEXT_UNSELECTED);
	    tabbedPane.setFocusable( false );
	    tabbedPane.setOpaque ( true );
	    tabbedPane.setBorder(null);
	    tabbedPane.setMinimumSize ( new Dimension(0,34) );
	    return tabbedPane;
	}
	
	
	public static void setTabbedPaneEnable(JTabbedPane tabbedPane, int index, boolean state) {
		// Changes one tab's enabled state. If the selected tab is then disabled, selection moves
		// to the lowest-index enabled tab. The state is changed inside the loop before tab i is
		// tested, so a tab just disabled is never picked. Example: with tabs 0 to 2, tab 0
		// selected and then disabled here, selectableIndex becomes 1 and tab 1 is selected. When
		// every tab is disabled the selection stays.
		int selectableIndex = -1;
		for (int i = 0; i < tabbedPane.getTabCount(); i++) {
			if (index == i) {
				tabbedPane.setEnabledAt(index, state);
			}
			if ( tabbedPane.isEnabledAt ( i ) && selectableIndex==-1)
				selectableIndex = i;
		}
		if (!tabbedPane.isEnabledAt ( tabbedPane.getSelectedIndex()) && selectableIndex!=-1) {
			tabbedPane.setSelectedIndex(selectableIndex);
		}
	}
	
	
	
    /**
     * Styles the table and wraps it in a transparent, borderless scroll pane whose vertical bar is
     * always shown. Selected rows keep the gray background and change only their text to the
     * selection blue.
     */
    public static JScrollPane getScrollableTable(JTable table) {   
    	table.setSelectionBackground ( dunesGray50 );
		table.setSelectionForeground ( dunesSelectionColor );
		table.setBackground ( dunesGray50 );
		table.setForeground ( dunesGrayText );
		table.setSurrendersFocusOnKeystroke ( true );
		table.setFont ( getNormalTextFont () );
		table.setColumnSelectionAllowed ( false );
		
		table.getTableHeader ().setReorderingAllowed ( false );
		table.setAutoResizeMode ( JTable.AUTO_RESIZE_LAST_COLUMN);

		table.setShowHorizontalLines ( false );
		table.setGridColor ( dunesGrayBorder );
		
		table.setIntercellSpacing(new Dimension(0,0));
		table.setOpaque ( false );

		table.getTableHeader ().setPreferredSize ( new Dimension(0,18));
		table.getTableHeader ().setBackground(dunesGray50);
		
		
		JScrollPane scroll = new JScrollPane(table);
		scroll.setOpaque ( false );
		scroll.setBorder ( new EmptyBorder (0,0,0,0) );
		scroll.getViewport ().setOpaque ( false );
		scroll.setVerticalScrollBarPolicy ( ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS );

		// Header cells get a plain DefaultTableCellRenderer instead of the look and feel's header
		// renderer.
		table.getTableHeader ().setDefaultRenderer(
				new DefaultTableCellRenderer() {
		});

		// Every column of Object type renders left-aligned in the table font. Editable cells are
		// painted white after the selection colors are chosen, so their background stays white
		// even when selected. Only editable cells get a focus outline.
		table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
		  
	          public Component getTableCellRendererComponent(
	              JTable table,
	              Object value,
	              boolean isSelected,
	              boolean hasFocus,
	              int row,
	              int column )
	            {
	              if ( isSelected ) {
	                super.setForeground ( table.getSelectionForeground() );
	                super.setBackground ( table.getSelectionBackground() );
	              } else {
	                super.setForeground ( table.getForeground() );
	                super.setBackground ( table.getBackground() );
	              }
	              if (table.getModel().isCellEditable(row,column))
	            	  setBackground(Color.white);
	              setHorizontalAlignment ( DefaultTableCellRenderer.LEFT );
	              setFont ( table.getFont () );
	              // noFocusBorder is the renderer's inherited padding border. It is reset on each
	              // call because the same component, returned as this, draws every cell.
	              setBorder ( noFocusBorder );
	              if ( hasFocus && table.isCellEditable(row, column)) {
	                setBorder ( new LineBorder ( ColorHelper.colorAddingBrightness ( UIUtils.dunesGray50, -.05f ) ) );
	              }
	              	setValue ( value );
	               return this;
	            }    
	          });  
		 
		
		 return scroll;
	    } 


    /**
     * Copies the RGB of color with the given alpha, which the Color constructor requires to lie
     * between 0 and 255.
     */
    public static Color createTransparencyColor(Color color, int alpha) {
    	return new Color(color.getRed(),color.getGreen(),color.getBlue(),alpha);
    }
	
 
    // get focused window
    public static Window getFocusedWindow() {
    	// Delegates to the current FocusManager; the result may be null when no window has focus.
    	return FocusManager.getCurrentManager().getFocusedWindow();
    }

    
    /**
     * Builds an ImagePanel. When scale is positive and not 1, it waits until the image reports its
     * size, scales it, and waits again for the scaled instance. Example: a 200x100 image at scale
     * 0.5 becomes 100x50. A null image gives a bare panel with no alignment or dissolve factor
     * set.
     */
    public static ImagePanel getDunesImagePanel(Image image, double scale, float disolve) {
    	ImagePanel iPanel = new ImagePanel();
    	if (image!=null) {
			try {
		    	if (scale != 1d && scale>0d) {
                    // wait until the image size is known
                    int w = -1;
                    // getWidth(null) returns -1 until the size is known, so this polls every 10 ms
                    // on the calling thread. The loop ends only once a size is reported.
                    while (w == -1) {
                        Thread.sleep(10);
                        w = image.getWidth(null);
                    }
                    int h = -1;
                    while (h == -1) {
                        Thread.sleep(10);
                        h = image.getHeight(null);
                    }
			    	w = (int)Math.round((double)w*scale);
			    	h = (int)Math.round((double)h*scale);
					image = image.getScaledInstance(w, h, Image.SCALE_SMOOTH);
					while (image.getWidth(null)==-1){Thread.sleep(10);}
		    	}
		    	iPanel.setBackImage(image);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	    	// If the wait is interrupted the back image is not set, but the alignment and dissolve
	    	// factor are still applied.
	    	iPanel.setHorizontalAlignement(4);
	    	iPanel.setVerticalAlignement(1);
	    	iPanel.setDisolveFactor(disolve);
    	}
    	return iPanel;
    }
    
    
    /**
     * Loads the bundled logo relative to the panel's class and delegates with a dissolve factor of
     * 0.25. If the resource is not found, the plain panel is returned.
     */
    public static ImagePanel getDunesImagePanel(double scale) {
    	ImagePanel iPanel = new ImagePanel();
    	ImageIcon ii = getIconImage(iPanel,"/ch/dunes/gui/resources/images/Dunes-logo-white.png");
    	if (ii != null) {
    		Image i = ii.getImage();
    		return getDunesImagePanel(i,scale,.25f);
    	}
    	return iPanel;
    }
    
    

    /**
     * Sets the color on container if it is a JLabel, then recurses into every child that is a
     * Container. Swing labels at any depth are therefore reached.
     */
    public static void setLabelColorInComponent(Container container, Color c) {
		// Treat the component
		if (container instanceof JLabel) {
			((JLabel)container).setForeground(c);
		}
		
		// recursive call  
		Component[] cmps = container.getComponents ();
		if (cmps!=null) {
			for (int i = 0; i < cmps.length; i++) {
				Component cmp = cmps[i];
				if (cmp instanceof Container) {
					setLabelColorInComponent((Container)cmp, c);
				}
			}
		}
	}

    /**
     * Fixed, rollover-style toolbar with 1-pixel padding on each side.
     */
    public static JToolBar createToolBar() {
    	JToolBar toolBar = new JToolBar ();
		toolBar.setBorder ( BorderFactory.createEmptyBorder (0,1,0,1) );
		toolBar.setFloatable ( false );
		toolBar.setRollover ( true );
    	return toolBar;
    }
    
    // print out the component tree
    public static void toStringComponent(Component cmp) {
    	// Prints the tree rooted at cmp to standard output; null input prints nothing.
    	if (cmp != null)
    		toStringComponent(0,cmp);
    }
    
    
    
    /**
     * Prints one line per component, indented by one tab per depth, with its simple class name and
     * hash code. Children are visited in index order, and a null child prints " NULL component".
     */
    public static void toStringComponent(int tab, Component cmp) {
    	for (int i=0;i<tab;i++) {
    		System.out.print("\t");
    	}
    	if (cmp != null) {
    		System.out.println(" "+cmp.getClass().getSimpleName()+" - "+cmp.hashCode());
    		if (cmp instanceof Container) {
    			Container containter = (Container)cmp;
    			int max = containter.getComponentCount();
    			for (int i=0;i<max;i++) {
    				toStringComponent(tab+1,containter.getComponent(i));
    			}
    		}
    	}
    	else System.out.println(" NULL component");
    }

	public static int getDefaultRowHeight() {
		return defaultRowHeight;
	}
	
	public static boolean isMacOs() {
		return macos;
	}
	
	/**
	 * True only on Mac OS when os.version begins with "10.5".
	 */
	public static boolean needLeopardRenderingFix() {
		if (isMacOs() && osVersion.startsWith("10.5")) return true;
		return false;
	}
	
}
