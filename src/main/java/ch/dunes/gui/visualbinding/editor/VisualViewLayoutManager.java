/*
 * Lays out a container as a fixed grid: the width is cut into tenths and the height into 21 equal
 * rows, and each of up to eleven components, registered under a string constraint, gets a fixed
 * cell whatever its own size. addLayoutComponent stores components one per slot and
 * removeLayoutComponent clears them; getChild reads a slot and hides invisible components from
 * every other method. layoutContainer also rebuilds inRectangle and outRectangle, which equal the
 * cells given to the west and east slots, so they hold values only after a layout pass. The two
 * size methods add up component sizes instead of following the grid's proportions.
 */
package ch.dunes.gui.visualbinding.editor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.io.Serializable;

public class VisualViewLayoutManager
implements LayoutManager, Serializable {
	
	//Properties --------------------------------------------------------------
	Component northwest;
	/**
	 * Each slot holds at most one component, and null means the slot is empty.
	 */
	Component northeast;
	Component north;
	Component southwest;
	Component southeast;
	Component south;
	
	Component southtype;
	
	Component centerwest;
	Component centereast;
	
	Component west;
	Component east;

	/**
	 * Both are replaced on every layoutContainer call and stay null until the first one, so
	 * callers reading them see the bounds from the most recent layout.
	 */
	public  Rectangle inRectangle;
	public  Rectangle outRectangle;
	
	/**
	 * Constant component placement location. Puts a component
	 * into the upper left corner of the visual.
	 */
	public static final String NORTHWEST = "NorthWest";
	/**
	 * Constant component placement location. Puts a component
	 * into the upper right corner of the visual.
	 */
	public static final String NORTHEAST = "NorthEast";
	/**
	 * Constant component placement location. Puts a component
	 * as north drop area into the visual.
	 */
	public static final String NORTH = "North";
	/**
	 * Constant component placement location. Puts a component
	 * into the lower left corner of the visual.
	 */
	public static final String SOUTHWEST = "SouthWest";
	/**
	 * Constant component placement location. Puts a component
	 * into the lower right corner of the visual.
	 */
	public static final String SOUTHEAST = "SouthEast";
	/**
	 * Constant component placement location. Puts a component
	 * as south drop area into the visual.
	 */
	public static final String SOUTH = "South";

	/**
	 * Placed across the full width in the 21st, bottom row, which also takes the height left over
	 * from dividing by 21.
	 */
	public static final String SOUTHTYPE = "SouthType";

	/**
	 * Placed in rows 3 to 19, from three to five tenths of the width.
	 */
	public static final String CENTERWEST = "CenterWest";

	/**
	 * Placed in rows 3 to 19, from five to seven tenths of the width.
	 */
	public static final String CENTEREAST = "CenterEast";

	/**
	 * Constant component placement location. Puts a component
	 * as east drop area into the visual.
	 */
	public static final String EAST = "East";
	/**
	 * Constant component placement location. Puts a component
	 * as west drop area into the visual.
	 */
	public static final String WEST = "West";
	/**
	 * Adds the specified component to the layout. If the constraint
	 * is invalid an IllegalArgumentException is throw as a runtime
	 * exception.
	 * @param expression Where the component should be added. Legal values
	 * are: VisualViewLayoutManager.NORTHWEST, VisualViewLayoutManager.NORTHEAST,
	 * VisualViewLayoutManager.NORTH, VisualViewLayoutManager.SOUTHWEST,
	 * VisualViewLayoutManager.SOUTHEAST, VisualViewLayoutManager.SOUTH,
	 * VisualViewLayoutManager.SOUTHTYPE, VisualViewLayoutManager.CENTERWEST,
	 * VisualViewLayoutManager.CENTEREAST, VisualViewLayoutManager.EAST and
	 * VisualViewLayoutManager.WEST.
	 * @param component The component to be added.
	 */	
	public void addLayoutComponent(String expression, Component component) {

		// Holds the AWT tree lock, as the layout methods do, so a slot cannot change in the middle
		// of a layout pass; a null component throws a NullPointerException here before any slot is
		// touched.
		synchronized(component.getTreeLock()) {
			
			// Adding under a constraint that is already used overwrites the slot without removing
			// the earlier component from the container, so that component stays a child but this
			// manager no longer sizes it. A null or unknown expression falls through to the final
			// else and throws.
			if (NORTHWEST.equals(expression)) {
				northwest = component;
			}
			else if (NORTHEAST.equals(expression)) {
				northeast = component;
			}
			else if (NORTH.equals(expression)) {
				north = component;
			}
			else if (SOUTHWEST.equals(expression)) {
				southwest = component;
			}
			else if (SOUTHEAST.equals(expression)) {
				southeast = component;
			}
			else if (SOUTH.equals(expression)) {
				south = component;
			}
			else if (SOUTHTYPE.equals(expression)) {
				southtype = component;
			}
			else if (CENTERWEST.equals(expression)) {
				centerwest = component;
			}
			else if (CENTEREAST.equals(expression)) {
				centereast = component;
			}
			else if (EAST.equals(expression)) {
				east = component;
			}
			else if (WEST.equals(expression)) {
				west = component;
			}
			else {
				//invalid constraint
				throw new IllegalArgumentException("cannot add to layout: unknown constraint: " + expression);
			}
		}
	}
	/**
	 * Removes the specified component to the layout.
	 * @param component The component to be removed.
	 */
	public void removeLayoutComponent(Component component) {
		// Matching is by identity and stops at the first slot that holds the component; a
		// component found in no slot is ignored.
		synchronized(component.getTreeLock()) {
			
			if (component == northwest) {
				northwest = null;
			}
			else if (component == northeast) {
				northeast = null;
			}
			else if (component == north) {
				north = null;
			}
			else if (component == southwest) {
				southwest = null;
			}
			else if (component == southeast) {
				southeast = null;
			}
			else if (component == south) {
				south = null;
			}
			else if (component == southtype) {
				southtype = null;
			}
			else if (component == centerwest) {
				centerwest = null;
			}
			else if (component == centereast) {
				centereast = null;
			}
			else if (component == east) {
				east = null;
			}
			else if (component == west) {
				west = null;
			}
		}
	}
	/**
	 * Returns the preferred size of the sum of all the visible components.
	 * @param parent The container that needs to be laid out
	 * @return The preferred dimensions to lay out the subcomponents
	 * of the specified container.
	 */
	public Dimension preferredLayoutSize(Container parent) {
		Dimension dim;
		Component northwestComp;
		Component northeastComp;
		Component northComp;
		Component southwestComp;
		Component southeastComp;
		Component southComp;
		Component southtypeComp;

		Component centerwestComp;
		Component centereastComp;

		Component eastComp;
		Component westComp;
		synchronized(parent.getTreeLock()) {
			// The seven stacked slots (north, the corners, south, southtype) take the widest width
			// and add up their heights, then the four side-by-side slots add their widths and
			// raise the height to the tallest. For example, north 100x20 and then west 50x200 give
			// 100x20, then 150x200, before insets. The order matters because each side-by-side
			// height is compared with the whole stacked total.
			dim = new Dimension(0,0);
			// First, add the width of all visible components
			//-------------------------------------------------------------------- NORTH	
			if((northComp = getChild(NORTH)) != null){
				Dimension d = northComp.getPreferredSize();
				dim.width = Math.max(d.width, dim.width);	// can be stacked
				dim.height += d.height;
			}
			//-------------------------------------------------------------------- NORTHWEST
			if((northwestComp = getChild(NORTHWEST)) != null){
				Dimension d = northwestComp.getPreferredSize();
				dim.width = Math.max(d.width, dim.width);	// stacked
				dim.height += d.height;
			}
			//-------------------------------------------------------------------- NORTHEAST
			if((northeastComp = getChild(NORTHEAST)) != null){
				Dimension d = northeastComp.getPreferredSize();
				dim.width = Math.max(d.width, dim.width);	// stacked
				dim.height += d.height;
			}

			//-------------------------------------------------------------------- SOUTH
			if((southComp = getChild(SOUTH)) != null) {
				Dimension d = southComp.getPreferredSize();
				dim.width = Math.max(d.width, dim.width);	// stacked
				dim.height += d.height;
			}
			//-------------------------------------------------------------------- SOUTHTYPE
			if((southtypeComp = getChild(SOUTHTYPE)) != null){
				Dimension d = southtypeComp.getPreferredSize();
				dim.width = Math.max(d.width, dim.width);	// stacked
				dim.height += d.height;
			}
			//-------------------------------------------------------------------- SOUTHWEST
			if((southwestComp = getChild(SOUTHWEST)) != null){
				Dimension d = southwestComp.getPreferredSize();
				dim.width = Math.max(d.width, dim.width);	// stacked
				dim.height += d.height;
			}
			//-------------------------------------------------------------------- SOUTHEAST
			if((southeastComp = getChild(SOUTHEAST)) != null){
				Dimension d = southeastComp.getPreferredSize();
				dim.width = Math.max(d.width, dim.width);	// stacked
				dim.height += d.height;
			}

			if((centerwestComp = getChild(CENTERWEST)) != null){
				Dimension d = centerwestComp.getPreferredSize();
				dim.width += d.width;				// next to
				dim.height = Math.max(d.height, dim.height);
			}

			if((centereastComp = getChild(CENTEREAST)) != null){
				Dimension d = centereastComp.getPreferredSize();
				dim.width += d.width;				// next to
				dim.height = Math.max(d.height, dim.height);
			}

			//-------------------------------------------------------------------- EAST
			if((eastComp = getChild(EAST)) != null){
				Dimension d = eastComp.getPreferredSize();
				dim.width += d.width;				// next to
				dim.height = Math.max(d.height, dim.height);
			}
			//-------------------------------------------------------------------- WEST
			if((westComp = getChild(WEST)) != null){
				Dimension d = westComp.getPreferredSize();
				dim.width += d.width;				// next to
				dim.height = Math.max(d.height, dim.height);
			}
			// Insets are added once, after all components, so they surround the combined size.
			Insets insets = parent.getInsets();
			dim.width += insets.left + insets.right;
			dim.height += insets.top + insets.bottom;
		}
		return dim;
	}
	/**
	 * Returns the minimum size of the sum of all the visible components.
	 * @param parent The container that needs to be laid out
	 * @return The minimum dimensions to lay out the subcomponents
	 * of the specified container.
	 */
	public Dimension minimumLayoutSize(Container parent) {
		Dimension dim;
		Component northwestComp;
		Component northeastComp;
		Component northComp;
		Component southwestComp;
		Component southeastComp;
		Component southComp;
		Component southtypeComp;

		Component centerwestComp;
		Component centereastComp;

		Component eastComp;
		Component westComp;
		synchronized(parent.getTreeLock()) {
			// Uses the same two-group sum as preferredLayoutSize but with getMinimumSize; neither
			// method uses the tenths and rows that layoutContainer applies, so the real cells can
			// end up smaller or larger than these totals.
			dim = new Dimension(0,0);
			//-------------------------------------------------------------------- NORTH
			if((northComp = getChild(NORTH)) != null){
				Dimension d = northComp.getMinimumSize();
				dim.width = Math.max(d.width, dim.width);	// stacked
				dim.height += d.height;
			}
			//-------------------------------------------------------------------- NORTHWEST
			if((northwestComp = getChild(NORTHWEST)) != null){
				Dimension d = northwestComp.getMinimumSize();
				dim.width = Math.max(d.width, dim.width);	// stacked
				dim.height += d.height;
			}
			//-------------------------------------------------------------------- NORTHEAST
			if((northeastComp = getChild(NORTHEAST)) != null){
				Dimension d = northeastComp.getMinimumSize();
				dim.width = Math.max(d.width, dim.width);	// stacked
				dim.height += d.height;
			}
			//-------------------------------------------------------------------- SOUTH
			if((southComp = getChild(SOUTH)) != null){
				Dimension d = southComp.getMinimumSize();
				dim.width = Math.max(d.width, dim.width);	// stacked
				dim.height += d.height;
			}
			//-------------------------------------------------------------------- SOUTHTYPE
			if((southtypeComp = getChild(SOUTHTYPE)) != null){
				Dimension d = southtypeComp.getMinimumSize();
				dim.width = Math.max(d.width, dim.width);	// stacked
				dim.height += d.height;
			}
			//-------------------------------------------------------------------- SOUTHWEST
			if((southwestComp = getChild(SOUTHWEST)) != null){
				Dimension d = southwestComp.getMinimumSize();
				dim.width = Math.max(d.width, dim.width);	// stacked
				dim.height += d.height;
			}
			//-------------------------------------------------------------------- SOUTHEAST
			if((southeastComp = getChild(SOUTHEAST)) != null){
				Dimension d = southeastComp.getMinimumSize();
				dim.width = Math.max(d.width, dim.width);	// stacked
				dim.height += d.height;
			}

			if((centerwestComp = getChild(CENTERWEST)) != null){
				Dimension d = centerwestComp.getMinimumSize();
				dim.width += d.width;				// next to
				dim.height = Math.max(d.height, dim.height);
			}

			if((centereastComp = getChild(CENTEREAST)) != null){
				Dimension d = centereastComp.getMinimumSize();
				dim.width += d.width;				// next to
				dim.height = Math.max(d.height, dim.height);
			}
			//-------------------------------------------------------------------- EAST
			if((eastComp = getChild(EAST)) != null){
				Dimension d = eastComp.getMinimumSize();
				dim.width += d.width;				// next to
				dim.height = Math.max(d.height, dim.height);
			}
			//-------------------------------------------------------------------- WEST
			if((westComp = getChild(WEST)) != null){
				Dimension d = westComp.getMinimumSize();
				dim.width += d.width;				// next to
				dim.height = Math.max(d.height, dim.height);
			}
			Insets insets = parent.getInsets();
			dim.width += insets.left + insets.right;
			dim.height += insets.top + insets.bottom;
		}
		return dim;
	}
	/**
	 * Lays out the visible children of the specified container.
	 * @param target The container that needs to be laid out
	 */
	public void layoutContainer(Container target) {
		synchronized(target.getTreeLock()) {
			int bottom = 0;
			int top = 0;
			int left = 0;
			int right = 0;
			int rowHeight = 0;

			Component northwestComp;
			Component northeastComp;
			Component northComp;
			Component southwestComp;
			Component southeastComp;
			Component southComp;
			Component southtypeComp;

			Component centerwestComp;
			Component centereastComp;

			Component eastComp;
			Component westComp;

			// Only the start point is shifted by the insets; every cell width and height below
			// comes from the full getWidth and getHeight.
			top = target.getInsets().top;
			bottom = target.getSize().height - target.getInsets().bottom;
			left = target.getInsets().left;
			right = target.getSize().width - target.getInsets().right;


			//------------------------------------------------- get virtual drop area defaults
			// the width is split into tenths, the height into 21 rows
			rowHeight = target.getHeight()/21;
			
			// drop area starting at seven tenths of the width
			setOutRectangle(new Rectangle(left + target.getWidth()/10*7,top,
					target.getWidth()/10 + target.getWidth()%10 + (target.getWidth()%10/2)%2,
					rowHeight*20));

			// drop area starting at two tenths of the width
			setInRectangle(new Rectangle(left + target.getWidth()/10*2,top,
					(target.getWidth()/10 + target.getWidth()%10) - (target.getWidth()/2)%10%2,
					rowHeight*20));
			

			// With width 1000 and height 420, rowHeight is 20, so the drop areas set above are 100 wide
			// at x 200 and 700 and 400 high. The remainder terms matter only when the width is not
			// a multiple of ten: width 1007 gives 108 for the out area and 106 for the in area.
			// Northwest takes the left two tenths and rows 1 to 10.
			if((northwestComp = getChild(NORTHWEST)) != null){
				northwestComp.setSize(target.getWidth()/10*2, rowHeight*10);
				northwestComp.getPreferredSize();
				northwestComp.setBounds(left, top, target.getWidth()/10*2, rowHeight*10);
			}
			// Covers three to seven tenths across the top two rows; with width 1000 and rowHeight 20 that
			// is x 300, width 400, height 40.
			if((northComp = getChild(NORTH)) != null){
				northComp.setSize(target.getWidth()/10*4, rowHeight*2);
				northComp.getPreferredSize();
				northComp.setBounds(left + target.getWidth()/10*3, top, target.getWidth()/10*4, rowHeight*2);
			}
			// Uses the same x, width and 20-row height as inRectangle, so this component fills the
			// in drop area exactly.
			if((westComp = getChild(WEST)) != null) {
				westComp.setSize(target.getWidth()/10 + target.getWidth()%10 - (target.getWidth()/2)%10%2, rowHeight*20);
				westComp.getPreferredSize();
				
				westComp.setBounds(left + target.getWidth()/10*2,top, target.getWidth() /10+ target.getWidth()%10 - (target.getWidth()/2)%10%2, rowHeight*20);
			}
			
			
			// Starts below the two north rows at row 3 and is 17 rows tall.
			if((centerwestComp = getChild(CENTERWEST)) != null){
				centerwestComp.setSize(target.getWidth()/10*2, rowHeight*17);
				centerwestComp.getPreferredSize();
				centerwestComp.setBounds(left + target.getWidth()/10*3, top + rowHeight*2, target.getWidth()/10*2, rowHeight*17);
			}

			// Same rows and width as centerwest, moved two tenths to the right so the pair fills
			// three to seven tenths.
			if((centereastComp = getChild(CENTEREAST)) != null){
				centereastComp.setSize(target.getWidth()/10*2, rowHeight*17);
				centereastComp.getPreferredSize();
				centereastComp.setBounds(left + target.getWidth()/10*5, top + rowHeight*2, target.getWidth()/10*2, rowHeight*17);
			}
			
			// Uses the same bounds as outRectangle; with width 1007 it starts at x 700 and is 108
			// wide.
			if((eastComp = getChild(EAST)) != null) {
				eastComp.setSize(target.getWidth()/10 + target.getWidth()%10 + (target.getWidth()%10/2)%2, rowHeight*20);
				eastComp.getPreferredSize();
				eastComp.setBounds(left + target.getWidth()/10*7, top, target.getWidth() /10+  target.getWidth()%10 + (target.getWidth()%10/2)%2, rowHeight*20);
			}
			// One row tall at top + 18 rowHeight, across three to seven tenths.
			if((southComp = getChild(SOUTH)) != null) {
				southComp.setSize(target.getWidth()/10*4, rowHeight);
				southComp.getPreferredSize();
				southComp.setBounds(left + target.getWidth()/10*3, top + rowHeight*18, target.getWidth()/10*4, rowHeight);
			}

			// W/10*10 + W%10 is the full width, and the added height%21 lets this bottom row
			// absorb what the 21-row split leaves: height 430 gives rowHeight 20 and a 30-pixel bottom
			// row.
			if((southtypeComp = getChild(SOUTHTYPE)) != null){
				southtypeComp.setSize(target.getWidth()/10*10 + target.getWidth()%10, rowHeight + target.getHeight()%21);
				southtypeComp.getPreferredSize();
				southtypeComp.setBounds(left, top + rowHeight*20, target.getWidth()/10*10 + target.getWidth()%10, rowHeight + target.getHeight()%21);
			}

			// Moved right by W%10 so the right two tenths end at the container width: width 1007
			// puts x at 807, and the cell ends at 1007 before the left inset.
			if((northeastComp = getChild(NORTHEAST)) != null){
				northeastComp.setSize(target.getWidth()/10*2, rowHeight*10);
				northeastComp.getPreferredSize();
				northeastComp.setBounds(left + target.getWidth()/10*8 + target.getWidth()%10,top,target.getWidth()/10*2 , rowHeight*10);
			}
			// Same column as northeast, in rows 11 to 20.
			if((southeastComp = getChild(SOUTHEAST)) != null){
				southeastComp.setSize(target.getWidth()/10*2, rowHeight*10);
				southeastComp.getPreferredSize();
				southeastComp.setBounds(left + target.getWidth()/10*8 + target.getWidth()%10,top + rowHeight*10, target.getWidth()/10*2, rowHeight*10);
			}
			// Same column as northwest, in rows 11 to 20, so the four corner cells split both
			// outer columns into two halves of 10 rows.
			if((southwestComp = getChild(SOUTHWEST)) != null){
				southwestComp.setSize(target.getWidth()/10*2, rowHeight*10);
				southwestComp.getPreferredSize();
				southwestComp.setBounds(left  , top + rowHeight*10, target.getWidth()/10*2, rowHeight*10);
			}
			
		}
	}
	
	private Component getChild(String key) {
		Component result = null;

		// Keys are compared with == rather than equals, so only the constant objects themselves
		// match, as every caller here passes; any other key leaves result null.
		if(key == NORTH)
			result = north;
		else if(key == NORTHEAST)
			result = northeast;
		else if(key == NORTHWEST)
			result = northwest;
		else if(key == SOUTH)
			result = south;
		else if(key == SOUTHTYPE)
			result = southtype;
		else if(key == SOUTHEAST)
			result = southeast;
		else if(key == SOUTHWEST)
			result = southwest;
		else if(key == WEST)
			result = west;
		else if(key == EAST)
			result = east;
		else if(key == CENTERWEST)
			result = centerwest;
		else if(key == CENTEREAST)
			result = centereast;

		// Returning null for an invisible component keeps it out of both size totals and the
		// layout pass.
		if (result != null && !result.isVisible()) {
			result = null;
		}
		return result;
	}
	/**
	 * Returns the inRectangle value.
	 * @return Returns a Rectangle
	 */
	public Rectangle getInRectangle() {
		return inRectangle;
	}
	/**
	 * Sets the inRectangle value.
	 * @param inRectangle The inRectangle value to set
	 */
	public void setInRectangle(Rectangle inRectangle) {
		this.inRectangle = inRectangle;
	}
	/**
	 * Returns the outRectangle value.
	 * @return Returns a Rectangle
	 */
	public Rectangle getOutRectangle() {
		return outRectangle;
	}
	/**
	 * Sets the outRectangle value.
	 * @param outRectangle The outRectangle value to set
	 */
	public void setOutRectangle(Rectangle outRectangle) {
		this.outRectangle = outRectangle;
	}
} //End of class
