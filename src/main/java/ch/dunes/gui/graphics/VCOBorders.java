/*
 * Holds the shared Swing borders for the GUI as static constants, plus factory methods for a
 * two-tone bevel. Most constants are built with BorderFactory from colors in VCOColors, so that
 * class is initialized first. The toolbar button constants call this class's own createBevelBorder
 * during static initialization, which works because those methods read no fields of this class.
 * The factory methods pair a highlight matte on the top and left with a shadow matte on the bottom
 * and right.
 */
package ch.dunes.gui.graphics;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * Each constant is one instance reused by every component that is given it, so changing a constant
 * changes all of those components at once.
 */
public class VCOBorders
{
   
	// ================================================================================
	// PUBLIC FIELDS
   // ================================================================================
	
	public static final Border
		NOBORDER = new EmptyBorder( 0, 0, 0, 0 ),
		UNVISIBLEBORDER = new EmptyBorder( 1, 1, 1, 1 );
	
	// BUTTON
	public static final Border
		TOOLBARBUTTON_FOCUS = createBevelBorder( 1, VCOColors.TOOLBARBUTTONBORDER_HIGHTLIGHT_FOCUSED, VCOColors.TOOLBARBUTTONBORDER_SHADOW_FOCUSED ),
		TOOLBARBUTTON_SELECTED = createBevelBorder( 1, VCOColors.TOOLBARBUTTONBORDER_HIGHTLIGHT_SELECTED, VCOColors.TOOLBARBUTTONBORDER_SHADOW_SELECTED ),
		TOOLBARBUTTON_UNSELECTED = createBevelBorder( 1, VCOColors.TOOLBARBUTTONBORDER_HIGHTLIGHT_UNSELECTED, VCOColors.TOOLBARBUTTONBORDER_SHADOW_UNSELECTED );
	
	// TOOLBAR
	public static final Border
		TOOLBAR = BorderFactory.createMatteBorder( 0, 0, 1, 0, VCOColors.GLOBALBORDER_SHADOW );
	
	// TREE	
	public static final Border
		TREESELECTED = BorderFactory.createLineBorder( VCOColors.TREEBORDER_SELECTED, 1 );
	
	// VIEWERVIEW
	public static final Border 
		VIEWERVIEWTABLEROW_SELECTED = BorderFactory.createMatteBorder( 1, 0, 1, 0, VCOColors.LEFTTABLEROWBORDER_SELECTED ),
		VIEWERVIEWTABLEROW_UNSELECTED = null,
	   VIEWERVIEWTABLECELL_SELECTED = BorderFactory.createMatteBorder( 1, 1, 1, 1, VCOColors.LEFTTABLEROWBORDER_SELECTED ),
	   VIEWERVIEWTABLECELL_UNSELECTED = BorderFactory.createMatteBorder( 1, 1, 1, 1, new Color( 0, 0, 0, 0 ) ),
	   VIEWERVIEWBUTTON_UP  = BorderFactory.createCompoundBorder( BorderFactory.createMatteBorder( 1, 1, 0, 0, VCOColors.VIEWERVIEW.POPUPBUTTON.HIGHLIGHTBORDER ), BorderFactory.createMatteBorder( 0, 0, 1, 1, VCOColors.VIEWERVIEW.POPUPBUTTON.SHADOWBORDER ) ), 
	   VIEWERVIEWBUTTON_DOWN = BorderFactory.createCompoundBorder( BorderFactory.createMatteBorder( 1, 1, 0, 0, VCOColors.VIEWERVIEW.POPUPBUTTON.SHADOWBORDER ), BorderFactory.createMatteBorder( 0, 0, 1, 1, VCOColors.VIEWERVIEW.POPUPBUTTON.HIGHLIGHTBORDER ) );
	
	// FIELD
	public static final Border
		FIELD_EDITABLE = BorderFactory.createLineBorder( VCOColors.FIELDBORDER_EDITABLE, 1 ),
		FIELD_UNEDITABLE = BorderFactory.createLineBorder( VCOColors.FIELDBORDER_UNEDITABLE, 1 );
	
	/**
	 * Same color and thickness as FIELD_EDITABLE, but a separate object, so either can be changed
	 * without touching the other.
	 */
	public static final Border
		BINDINGPANEL = BorderFactory.createLineBorder( VCOColors.FIELDBORDER_EDITABLE, 1 );
	
	public static final Border COMBOBOX = BorderFactory.createLineBorder( VCOColors.FIELDBORDER_EDITABLE, 1 );
	
	// ================================================================================
	// PUBLIC CLASS METHOD
   // ================================================================================
	   
		public static Border createBevelBorder( int top_thickness, int left_thickness, int bottom_thickness, int right_thickness, Color highlight, Color shadow )
		{
			// The outside border paints the highlight only on the top and left, and the inside
			// border paints the shadow only on the bottom and right. Because the sides do not
			// overlap, the insets are just the four thicknesses: (1, 2, 1, 2) gives top 1, left 2,
			// bottom 1, right 2. Passing the shadow as the highlight gives the pressed look that
			// VIEWERVIEWBUTTON_DOWN builds by hand.
			return BorderFactory.createCompoundBorder(	BorderFactory.createMatteBorder( top_thickness, left_thickness, 0, 0, highlight ),
																	BorderFactory.createMatteBorder( 0, 0, bottom_thickness, right_thickness, shadow ) );
		}
		public static Border createBevelBorder( int thickness, Color highlight, Color shadow )
		{
			// With a uniform thickness of 1, every side gets a one-pixel line.
			return createBevelBorder( thickness, thickness, thickness, thickness, highlight, shadow );
		}
		
	// ================================================================================
	// PUBLIC CLASS METHOD
   // ================================================================================
		
		public static Border createDefaultBevelBorder()
		{
			// Builds a new border on every call and caches nothing, so callers that want one
			// shared instance must keep their own.
			return createBevelBorder( 1, 1, 1, 1, VCOColors.GLOBALBORDER_HIGHLIGHT, VCOColors.GLOBALBORDER_SHADOW );
		}
}
