/*
 * A JTree that scrolls itself one row at a time while something is dragged over it, and that
 * stores the PresentationElement being hovered as a drop target so that outside code can set it
 * and read it back.
 */
package ch.dunes.gui.presentation.editor;

import ch.dunes.model.presentation.PresentationElement;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.Autoscroll;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;

public class PresentationTree extends JTree implements Autoscroll {

	//Properties ---------------------------------------------------------------

	//Drop target we are hovering
	private PresentationElement dropTarget;

	//Distance to the edges of tree - when to activate autoscroll
	private int margin = 12;

	//Methods ------------------------------------------------------------------

	public PresentationTree() {
		super();
	}

	public PresentationTree(TreeModel model) {
		super(model);
	}

	//Bean pattern -------------------------------------------------------------

	public PresentationElement getPresentationGroupDropTarget() {
		return dropTarget;
	}

	/**
	 * Only stores the reference; nothing in this class reads it except the getter above, and null
	 * is accepted.
	 */
	public void setPresentationGroupDropTarget(PresentationElement droptarget) {
		this.dropTarget = droptarget;
	}

	//Autoscroll ---------------------------------------------------------------

	//Implement autoscroll - scroll the tree to the row we are hovering over
	public void autoscroll(Point p) {
		// getRowForLocation gives -1 when the point is not over a row, and both branches then end
		// at row 0. Bounds are relative to the parent, so when the tree is scrolled, r.y is
		// negative: with r.y -100, a point at y 105 gives 5 <= 12, so the tree scrolls to the
		// previous row; any point lower than that scrolls to the next row, which is capped at the
		// last row.
		int row = getRowForLocation(p.x, p.y);
		Rectangle r = getBounds();
		if (p.y + r.y <= margin) {
			row = (row < 1 ? 0 : row - 1);
		}
		else {
			if (row < getRowCount() - 1) {
				row++;
			}
		}
		scrollRowToVisible(row);
	}

	public Insets getAutoscrollInsets() {
		// The insets mark a 12-pixel band inside the part of the tree that the parent shows, and
		// getParent must not be null. For tree bounds (0,-100,200,1000) in a parent of
		// (0,0,200,300), top is 112, left 12, bottom 612 and right 12, in Insets order top, left,
		// bottom, right.
		Rectangle ra = getBounds();
		Rectangle rb = getParent().getBounds();
		return new Insets(
				rb.y - ra.y + margin,rb.x - ra.x + margin,
				ra.height - rb.height - rb.y + ra.y + margin,
				ra.width - rb.width - rb.x + ra.x + margin);
	}

	public void paintComponent(Graphics g) {
		super.paintComponent(g);
	}

}
