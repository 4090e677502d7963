/*
 * Defines the color palette of the GUI as static final Color constants, grouped by screen area,
 * with nested static classes for popups, search, viewer, text area, workflow execution,
 * synchronization and validator colors. Every value is fixed once, at class initialization. The
 * menubar selection colors depend on UIUtils.isMacOs() at that moment. The workflow execution
 * description background copies whatever the installed look and feel reports for
 * "ToolTip.background" when the nested class is first initialized. Several constants are null, and
 * several are aliases of other constants, so they are the very same Color object.
 */
package ch.dunes.gui.graphics;

import ch.dunes.gui.UIUtils;

import java.awt.Color;

import javax.swing.UIManager;

/**
 * A constant that aliases another by simple name, such as TITLEGRADIENT_COLOR2 = RIGHTBACKGROUND,
 * must come after its target in the text. Java rejects an illegal forward reference in a static
 * initializer, so reordering declarations can break compilation.
 */
public class VCOColors
{
   
	// ================================================================================
	// PUBLIC FIELDS
   // ================================================================================
	
	// GLOBAL	
	public static final Color 
		DEFAULTBACKGROUND = new Color( 0xffffff ),
		GLOBALBACKGROUND = new Color( 0xcccece ),
		GLOBALBORDER_HIGHLIGHT = new Color( 0xf0fbfa ),
		GLOBALBORDER_SHADOW = new Color( 0x7a7f82 ),
		DISABLED = new Color( 0xff, 0xff, 0xff, 0xaf ),
      DARKGRADIENTBACKGROUND_COLOR1 = new Color( 0xf0fafa ),
      DARKGRADIENTBACKGROUND_COLOR2 = new Color( 0xc7c7c7 ),
      LIGHTGRADIENTBACKGROUND_COLOR1 = new Color( 255, 255, 255 ),
      LIGHTGRADIENTBACKGROUND_COLOR2 = new Color( 0xe6e6e6 ),
      TRANSPARENT = new Color( 0x00, 0x00, 0x00, 0x00 ),
      EMPTYLABEL_SMALL = new Color( 0x22, 0x22, 0x22, 0x32 ),
   	EMPTYLABEL_BIG = new Color( 0xff, 0xff, 0xff, 0x32 ),
   	BINDINGPANEL = new Color( 0x999999 ),
   	SELECTION = new Color( 0x6eabe0 ),
   	LEGAL_SPLASH = new Color( 0x8a94aa ),
   	LOGINLABEL = new Color( 0x1f3477 );
		
	// MENUBAR
   public static final Color
      MENUBARBACKGROUND_UNSELECTED = null,
      MENUBARBACKGROUND_SELECTED = UIUtils.isMacOs() ? UIUtils.dunesSelectionColor : new Color( 0x39516b ),
      MENUBARTEXT_UNSELECTED = new Color( 0x222222 ),
      MENUBARTEXT_SELECTED = new Color( 0xffffff ),
      SUBMENUBACKGROUND_SELECTED = UIUtils.isMacOs() ? UIUtils.dunesSelectionColor : new Color( 0xe3f0f7 ),
      SUBMENUTEXT_SELECTED = new Color( 0x222222 );
      
   // TOOLBAR BUTTON
   public static final Color
   	TOOLBARBUTTONBACKGROUND_UNSELECTED = null,
   	TOOLBARBUTTONBACKGROUND_SELECTED = new Color( 0xe3f0f7 ),
   	TOOLBARBUTTONBACKGROUND_FOCUSED = new Color( 0xe3f0f7 ),
   	TOOLBARBUTTONBORDER_HIGHTLIGHT_UNSELECTED = null,
   	TOOLBARBUTTONBORDER_HIGHTLIGHT_SELECTED = new Color( 0x39516b ),
   	TOOLBARBUTTONBORDER_HIGHTLIGHT_FOCUSED = new Color( 0xaac7e0 ),
   	TOOLBARBUTTONBORDER_SHADOW_UNSELECTED = null,
   	TOOLBARBUTTONBORDER_SHADOW_SELECTED = new Color( 0xf0fbfa ),
   	TOOLBARBUTTONBORDER_SHADOW_FOCUSED = new Color( 0xaac7e0 );
   
   // EDITOR TOOLBAR
   public static final Color
      EDITORTOOLBARBACKGROUND = new Color( 0xe8e8e8 ),
      ACTIONAREABACKGROUND = new Color( 0xe8e8e8 ),
      SEARCHBOXBACKGROUND = new Color( 0xffffff ),
      SEARCHBOXBORDER = new Color( 0x7a7f82 );
   
   // LEFT AREA
   public static final Color
   	LEFTAREATEXT_UNSELECTED = new Color( 0x1f3477 ),
   	LEFTAREATEXT_SELECTED = new Color( 0x000000 ),
   	LEFTAREATEXT_FOCUSED = new Color( 0x222222 ),
   	LEFTAREABACKGROUND_SELECTED_COLOR1 = new Color( 0x49629d ),
   	LEFTAREABACKGROUND_SELECTED_COLOR2 = new Color( 0x9dcfeb ),
   	LEFTAREABACKGROUND_SELECTED_COLOR3 = new Color( 0x4c77bb ),
   	LEFTAREABACKGROUND_SELECTED_COLOR4 = new Color( 0xa7cfed ),
   	LEFTAREABACKGROUND_SELECTED_COLOR5 = new Color( 0x5d81c2 ),
   	LEFTAREADROPDOWNBORDER = new Color( 0x1f3477 ),
   	SPLITTERBACKGROUND = new Color( 0xc7c7c7 ),
   	SPLITTERANCHOR = new Color( 0x1f3477 );
   
   // RIGHT AREA
   public static final Color
   	RIGHTBACKGROUND = new Color( 0x39516b ),
   	TABCONTENTBACKGROUND = new Color( 0xffffff ),
   	TITLEGRADIENT_COLOR1 = new Color( 0x5886b6 ),
   	TITLEGRADIENT_COLOR2 = RIGHTBACKGROUND,
   	TITLETEXT = new Color( 0xffffff ),
   	DARKTITLETEXT = new Color( 0x222222 ),
   	RIGHTTOOLBARTEXT = new Color( 0x757982 ),
   	INFOBACKGROUND = new Color( 0xdce0e2 ),
   	INFOTEXT = new Color( 0x222222 ),
   	INFOBORDER = new Color( 0x7a7f82 ),
   	FILTERTOOLTIPBACKGROUND_LIGHT = new Color( 0xffffff ),
   	FILTERTOOLTIPBACKGROUND_DEFAULT = new Color( 0xebffcf ),
   	FILTERTOOLTIPBACKGROUND_GREEN = new Color( 0xbfffbf ),
   	FILTERTOOLTIPBACKGROUND_ORANGE = new Color( 0xffe5bf ),
   	FILTERTOOLTIPBACKGROUND_RED = new Color( 0xffbfbf ),
   	FILTERTOOLTIPBACKGROUND_BLUE = new Color( 0xbfbfff ),
   	FILTERTOOLTIPBACKGROUND_YELLOW = new Color( 0xffffbf );
   
   // FIELDS
   public static final Color
   	FIELDLABEL = new Color( 0x757982 ),
   	FIELDSEPARATOR = new Color( 0x757982 ),
   	FIELDBACKGROUND_UNEDITABLE_COLOR1 = new Color( 0xc4c4c4 ),
   	FIELDBACKGROUND_UNEDITABLE_COLOR2 = new Color( 0xe6e6e6 ),
   	FIELDBACKGROUND_EDITABLE_COLOR1 = new Color( 0xc4c4c4 ),
   	FIELDBACKGROUND_EDITABLE_COLOR2 = new Color( 0xffffff ),
   	FIELDTEXT_UNEDITABLE = new Color( 0x011428 ),
   	FIELDTEXT_EDITABLE = new Color( 0x011428 ),
   	FIELDTEXT_DISABLED = new Color( 0x777777 ),
   	FIELDBORDER_UNEDITABLE = new Color( 0x132c3f ),
   	FIELDBORDER_EDITABLE = new Color( 0x132c3f );
   
   // LEGEND
   public static final Color
   	LEGEND = new Color( 0x777777 );
   
   // TAB
   public static final Color
   	TABBACKGROUND_UNSELECTED = new Color( 0x7a859b ),
   	TABBACKGROUND_SELECTED = new Color( 0xffffff ),
   	TABBORDER_HIGHLIGHT_UNSELECTED = new Color( 0x9ca4b5 ),
   	TABBORDER_SHADOW_UNSELECTED = new Color( 0x000000 ),
   	TABBORDER_SELECTED = new Color( 0x000000 ),
   	TABTEXT_UNSELECTED = new Color( 0xffffff ),
   	TABTEXT_SELECTED = new Color( 0x222222 );	
   
   // WELCOME
   public static final Color
   	WELCOME_TITLE = new Color( 0x1f3477 ),
   	WELCOME_MODE = new Color( 0x757982 ),
   	WELCOME_LINE_COLOR1 = new Color( 0xb8bdc0 ),
   	WELCOME_LINE_COLOR2 = new Color( 0xff, 0xff, 0xff, 0 ),
   	WELCOME_BUTTON_SELECTED = new Color( 0x1f3477 ),
   	WELCOME_BUTTON_FOCUSED = new Color( 0x5d81c2 ),
   	WELCOME_BUTTON_TEXT = new Color( 0x222222 );
   
   // TABLE
	public static final Color
      TABLEHEADERBACKGROUND_UNSELECTED = new Color( 0xcccece ),
      TABLEHEADERBACKGROUND_SELECTED_COLOR1 = new Color( 0xf0fafa ),
      TABLEHEADERBACKGROUND_SELECTED_COLOR2 = new Color( 0xc7c7c7 ),
      TABLEHEADERTEXT = new Color( 0x222222 ),
      TABLEHEADERBORDER_HIGHLIGHT = new Color( 0xf0fbfa ),
      TABLEHEADERBORDER_SHADOW = new Color( 0x7a7f82 ),
      COLUMN_SELECTED = new Color( 0xf4f4f4 ), 
      TABLECELLTEXT_UNSELECTED = new Color( 0x222222 ),
      TABLECELLTEXT_SELECTED = new Color( 0x222222 ),
      TABLECELLBACKGROUND_UNSELECTED = new Color( 0xffffff ),
      TABLECELLBACKGROUND_SELECTED = new Color( 0xe3f0f7 ),
      TABLECELLBORDER_UNSELECTED =  new Color( 0xffffff ),
      TABLECELLBORDER_SELECTED = new Color( 0xaac7e0 ),
      LEFTTABLEHEADERBACKGROUND_COLOR1 = new Color( 0xaac7e0 ),
   	LEFTTABLEHEADERBACKGROUND_COLOR2 = new Color( 0xffffff ),
   	LEFTTABLEHEADERBORDER = new Color( 0xaac7e0 ),
   	LEFTTABLEHEADERTEXT = new Color( 0x1f3477 ),
   	LEFTTABLEROWBACKGROUND_UNSELECTED = null,
   	LEFTTABLEROWBACKGROUND_SELECTED = new Color( 0xe3f0f7 ),
   	LEFTTABLEROWTEXT_UNSELECTED = new Color( 0x222222 ),
   	LEFTTABLEROWTEXT_SELECTED = new Color( 0x222222 ),
   	LEFTTABLEROWBORDER_UNSELECTED = new Color( 0xdce0e2 ),
   	LEFTTABLEROWBORDER_SELECTED = new Color( 0xaac7e0 );
   
   // STATUS BAR
	public static final Color
		STATUSBARBACKGROUND = new Color( 0xcccece ),
		STATUSBARTEXT = new Color( 0x757982 ),
      GREENSTATUSTEXT = new Color( 0x008100 ),
      REDSTATUSTEXT = new Color( 0xff0000 );
	
	// BUTTON ARROW
	public static final Color
		BUTTONARROWBORDER_EXTERNAL = new Color( 0xabb6c4 ),		
		BUTTONARROWBORDER_HIGHLIGHT = new Color( 0xf0fbfa ),
		BUTTONARROWBORDER_SHADOW = new Color( 0x7a7f82 ),
		BUTTONARROWBACKGROUND = new Color( 0xc7c7c7 ),
		BUTTONARROWBACKGROUND_COLOR1 = new Color( 0xf5f5f5 ),
		BUTTONARROWBACKGROUND_COLOR2 = new Color( 0x949494 ),
		BUTTONARROWPICTO = new Color( 0x132c3f );
	
	/**
	 * Uses the same color values as the button arrow group, but these are independent objects, so
	 * editing one group leaves the other as it is.
	 */
	public static final Color
	   SCROLLBARBORDER_EXTERNAL = new Color( 0xabb6c4 ),
	   SCROLLBARBORDER_HIGHLIGHT = new Color( 0xf0fbfa ),
	   SCROLLBARBORDER_SHADOW = new Color( 0x7a7f82 ),
	   SCROLLBARBACKGROUND = new Color( 0xdce0e2 ),
	   SCROLLBARTHUMB = new Color( 0xc7c7c7 ),
	   SCROLLBARTHUMB_COLOR1 = new Color( 0xf5f5f5 ),
	   SCROLLBARTHUMB_COLOR2 = new Color( 0x9d9d9d ),
	   SCROLLBARTHUMB_COLOR3 = new Color( 0x949494 );
   
	// TREE	
	public static final Color
	   TREEBACKGROUND_SELECTED = new Color( 0xe3f0f7 ),
	   TREEBACKGROUND_UNSELECTED = new Color( 0xff, 0xff, 0xff, 0x00 ),
		TREEBORDER_SELECTED = new Color( 0xaac7e0 ),
      TREETEXT_SELECTED = new Color( 0x222222 ),
      TREETEXT_UNSELECTED = new Color( 0x222222 ),
      TREETEXT_DISABLED = new Color( 0x777777 ),
      TREEDESCRIPTION = new Color( 0x777777 );
	      
   // ================================================================================
   // PUBLIC CLASS
   // ================================================================================
	public static class POPUP
	{
		/**
		 * ICONBACKGROUND and BORDER share a value but are separate constants. The progress bar
		 * colors come as numbered sets of three, one for the foreground and one for the
		 * background.
		 */
		public static final Color
			BACKGROUND = new Color( 0xffffff ),
	      ICONBACKGROUND = new Color( 0x9abbd9 ),
	      BORDER = new Color( 0x9abbd9 ),
	      DARKBORDER = new Color( 0x132c3f ),
	      TITLE = new Color( 0x01142b ),
	      DESCRIPTION = new Color( 0x757982 ),
	      PROGRESSBAR_FORECOLOR1 = new Color( 0xffffff ),
	      PROGRESSBAR_FORECOLOR2 = new Color( 0xfa6a0f ),
	      PROGRESSBAR_FORECOLOR3 = new Color( 0xffbf0f ),
	      PROGRESSBAR_BACKCOLOR1 = new Color( 0xffffff ),
	      PROGRESSBAR_BACKCOLOR2 = new Color( 0x39516b ),
	      PROGRESSBAR_BACKCOLOR3 = new Color( 0x5886b6 );
	}
	
	public static class BUTTONAREA
	{
		/**
		 * Separate from POPUP even where the values match, so a button area can be restyled alone.
		 */
		public static final Color
			BACKGROUND = new Color( 0xffffff ),
			BORDER = new Color( 0x9abbd9 );
	}
	
	public static class SEARCH
	{
		/**
		 * Independent of the SEARCHBOX constants in the editor toolbar group. BACKGOUND is the
		 * field's actual name, and callers must spell it that way.
		 */
		public static final Color
			BACKGOUND = new Color( 0xffffff ),
			BORDER = new Color( 0x747f82 ),
			TEXT = new Color( 0x222222 );
	}
	
	/**
	 * Reading TITLE_SELECTED, as POPUPBUTTON does, triggers initialization of this class first, so
	 * PICTO always sees a value that is already set.
	 */
	public static class VIEWERVIEW
	{	
	   public static final Color TITLE_SELECTED = new Color( 0x222222 );
	   
	   public static class POPUPBUTTON
	   {
    	   /**
    	    * VCOBorders builds VIEWERVIEWBUTTON_UP with HIGHLIGHTBORDER on the top and left and
    	    * SHADOWBORDER on the bottom and right, and VIEWERVIEWBUTTON_DOWN with the two swapped.
    	    * Changing either color therefore changes both button states. PICTO is the same object
    	    * as VIEWERVIEW.TITLE_SELECTED.
    	    */
    	   public static final Color
	            PICTO = VIEWERVIEW.TITLE_SELECTED,
	            BACKGROUND = new Color( 0xa7cfed ),
	            HIGHLIGHTBORDER = new Color( 0x9abbd9 ),
	            SHADOWBORDER = new Color( 0x132c3f );
	   }
	}
	
	public static class TEXTAREA
	{	
		/**
		 * Inside this class the simple name SELECTION means TEXTAREA.SELECTION, which hides the
		 * outer VCOColors.SELECTION. The two happen to share a value, but code here that needs the
		 * outer one must qualify it.
		 */
		public static final Color
			CARET = new Color( 0x222222 ),
			SELECTION = new Color( 0x6eabe0 ),
			LINE_SELECTED = new Color( 0xe3f0f7 ),
			TEXT_SELECTED = new Color( 0xffffff ),
			BRACKET_HIGHLIGHT = new Color( 0x000000 ),
			EOLMARKERCOLOR = new Color( 0x009999 );
	}
	
	public static class WORKFLOWEXECUTION
	{
	   /**
	    * FIELDLABEL, FIELD and FIELDBORDER are qualified with VCOColors because a bare FIELDLABEL
	    * here would name the field being declared, a self-reference the compiler rejects. TITLE
	    * aliases the outer TITLETEXT, and DESCRIPTIONBORDER aliases SUBTITLEBORDER, which
	    * therefore must stay declared above it. DESCRIPTIONBACKGROUND is read from UIManager only
	    * once, when this class is initialized. UIManager.getColor returns null when the key holds
	    * no Color, and a later change of look and feel does not update it.
	    */
	   public static final Color
   	   WAITINGMESSAGE = new Color( 0x757982 ),
    	   TITLE = TITLETEXT,
         TITLEBORDER = Color.black,
         TITLEDESCRIPTION = new Color( 0x757982 ),
         SUBTITLETEXT = new Color( 0xffa800 ),
         SUBTITLEBORDER = new Color( 0xffa800 ),
         DESCRIPTIONTEXT = new Color( 0x757982 ),
         DESCRIPTIONBACKGROUND = UIManager.getColor( "ToolTip.background" ),
         DESCRIPTIONBORDER = SUBTITLEBORDER,
         FIELDLABEL = VCOColors.FIELDLABEL,
         FIELD = VCOColors.FIELDTEXT_EDITABLE,
         FIELDBORDER = VCOColors.FIELDBORDER_EDITABLE;
	    
	}
	
	public static class SYNCHRONIZATION
   {
      /**
       * COMMIT and MERGE share a value but stay separate constants, so the two states can be given
       * different colors independently.
       */
      public static final Color
         DELETE = new Color( 0xe9c8c8 ),
         COMMIT = new Color( 0xc8e9c8 ),
         UPDATE = new Color( 0xe9d7c8 ),
         MERGE = new Color( 0xc8e9c8 );
   }
	
	public static class VALIDATOR
	{
		public static class PROGRESSBAR
		{
			/**
			 * Four separate constants, one per named state; nothing here maps a progress value to
			 * one of them.
			 */
			public static final Color
				BLUE = new Color( 0x7f7fff ),
				GREEN = new Color( 0x7fff7f ),
				YELLOW = new Color( 0xffff7f ),
				RED = new Color( 0xff7f7f );
		}
	}
}
