/*
 * Defines the GUI fonts as static final constants built from two Java logical family names, with
 * sizes in points. Many constants are aliases of GLOBALFONT or GLOBALBOLD and are the same Font
 * object, while others repeat an existing family, style and size as a separate instance. Two
 * nested classes hold workflow editor and workflow execution fonts, partly reusing the outer
 * constants.
 */
package ch.dunes.gui.graphics;

import java.awt.Font;

/**
 * Gathers all Fonts used within the GUI.
 *
 */
public class VCOFonts
{
	/**
	 * "sansserif" and "monospaced" are Java logical font names, which the runtime maps to an
	 * installed physical font, so the exact typeface can vary by platform.
	 */
	public static final String
		fontName = "sansserif",
		codeFont = "monospaced";
	
	/**
	 * Style flags are bit values, so Font.ITALIC+Font.BOLD equals 2+1 = 3, the same as
	 * ITALIC|BOLD. An alias such as PROCESSTEXT = GLOBALFONT must come after its target, or Java
	 * reports an illegal forward reference. VIEWERVIEW_SELECTED is equal to GLOBALBOLD by equals()
	 * but is a different object.
	 */
	public static final Font
		GLOBALFONT = new Font( fontName, Font.PLAIN, 11 ),
		GLOBALBOLD = new Font( fontName, Font.BOLD, 11 ),
		SCRIPTEDITOR = new Font( codeFont, Font.PLAIN, 13 ),
		PROCESSTITLE = new Font( fontName, Font.BOLD, 18 ),
		PROCESSTEXT = GLOBALFONT,
		LOADING = GLOBALFONT,
		MENU_UNSELECTED = GLOBALFONT,
		MENU_SELECTED = GLOBALFONT,
		MENU_SHORTCUT = new Font( fontName, Font.PLAIN, 9 ),
		LEGEND = new Font( fontName, Font.PLAIN, 9 ),
		LEGENDITALIC = new Font( fontName, Font.ITALIC, 9 ),
		VIEWERVIEW_SELECTED = new Font( fontName, Font.BOLD, 11 ),
		VIEWERVIEW_UNSELECTED = new Font( fontName, Font.PLAIN, 11 ),
		TABLEHEADER = new Font( fontName, Font.PLAIN, 11 ),
		TABLECELL = new Font( fontName, Font.PLAIN, 11 ),
		LEFTTABLEHEADER = new Font( fontName, Font.PLAIN, 10 ),
		LEFTTABLECELL = new Font( fontName, Font.PLAIN, 11 ),
		TREEITEM = new Font( fontName, Font.PLAIN, 11 ),
   	   TREEITEM_DISABLED = new Font( fontName, Font.ITALIC, 11 ),
   	   TREEDESCRIPTION = new Font( fontName, Font.ITALIC, 11 ),
   	   TREEITEM_LOADING = new Font( fontName, Font.ITALIC, 11 ),
   	   TREEITEM_LOADED = new Font( fontName, Font.BOLD, 11 ),
		TITLEFONT = new Font( fontName, Font.PLAIN, 16 ),
		TITLEBOLD = new Font( fontName, Font.BOLD, 16 ),
		SUBTITLEBOLD = new Font( fontName, Font.BOLD, 11 ),
		SUBTITLE = new Font( fontName, Font.BOLD, 14 ),
		WELCOMEFONT = new Font( fontName, Font.PLAIN, 24 ),
		WELCOMEBUTTON = GLOBALBOLD,
		RIGHTTOOLBARTEXT = GLOBALFONT,
		RIGHTTOOLBARFIELD = GLOBALFONT,
		INFOBARKEY = GLOBALFONT,
		INFOBARVALUE = GLOBALBOLD,
		FILTERTOOLTIP = GLOBALFONT,
		EMPTYLABEL_SMALL = new Font( fontName, Font.ITALIC+Font.BOLD, 11 ),
		EMPTYLABEL_BIG = new Font( fontName, Font.ITALIC+Font.BOLD, 14 ),
		LEGAL_SPLASH = new Font( fontName, Font.PLAIN, 8 ),
		LEGAL_ABOUT = new Font( fontName, Font.PLAIN, 10 ),
		DESCRIPTION = new Font( fontName, Font.BOLD, 11 ),
		LISTICON = new Font( fontName, Font.BOLD, 11 ),
		STATUS = GLOBALFONT,
		STATUSBOLD = GLOBALBOLD,
		FIELD = GLOBALFONT,
		FIELD_BOLD = GLOBALBOLD,
		FIELD_DISABLED = new Font( fontName, Font.ITALIC, 11 ),
		FIELDLABEL = new Font( fontName, Font.PLAIN, 11 );
	
	public static class WORKFLOWEDITOR
	{
	   /**
	    * Both fonts use the shared sans-serif family at 11 points and differ only in style.
	    */
	   public static final Font
	      WORKFLOWITEM = new Font( fontName, Font.PLAIN, 11 ),
	      USERINTERACTION = new Font( fontName, Font.ITALIC, 11 );
	}
	
	public static class WORKFLOWEXECUTION
	{
	   /**
	    * FIELDLABEL and FIELD are qualified with VCOFonts because a bare FIELDLABEL would refer to
	    * the field being declared. SUBTITLE has the same family, style and size as the outer
	    * VCOFonts.SUBTITLE, but it is a separate instance.
	    */
	   public static final Font
	      WAITINGMESSAGE = VCOFonts.GLOBALBOLD,
         TITLE = VCOFonts.TITLEFONT,
         TITLEDESCRIPTION = new Font( fontName, Font.ITALIC, 10 ),
         SUBTITLE = new Font( fontName, Font.BOLD, 14 ),
         DESCRIPTION = new Font( fontName, Font.PLAIN, 11 ),
         FIELDLABEL = VCOFonts.FIELDLABEL,
         FIELD = VCOFonts.FIELD;
	}
}
