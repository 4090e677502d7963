/*
 * Swing tree look-and-feel delegate that draws dashed connector lines, scrolls row ranges into
 * view, and supplies 9-pixel plus and minus expand icons along with its own cell renderer and node
 * sizer. Rows are measured through the sizer, which asks either the active editor or the current
 * renderer for a preferred size. It then places that size at an x offset derived from tree depth,
 * mirrored for right-to-left trees. The renderer, the sizer and the scrolling code all work on
 * state inherited from BasicTreeUI, such as tree, editingComponent, editingRow,
 * currentCellRenderer and rendererPane.
 */
package ch.dunes.gui.plaf;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.io.Serializable;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.AbstractLayoutCache;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

public class DunesTreeUI extends BasicTreeUI {

	/**
	 * Swing's UIManager calls this factory, and each call returns a new delegate, so no two trees
	 * share one instance.
	 */
	public static ComponentUI createUI(JComponent c) {
        return new DunesTreeUI();
    }
	
    /**
     * Both line hooks swap the solid legs and stubs for the inherited dashed drawing helpers.
     */
    protected void paintVerticalLine(Graphics g, JComponent c, int x, int top, int bottom) {
        drawDashedVerticalLine(g, x, top, bottom);
    }

    protected void paintHorizontalLine(Graphics g, JComponent c, int y, int left, int right) {
        drawDashedHorizontalLine(g, y, left, right);
    }

    /**
     * Does nothing unless beginRow is at least 0 and endRow is below the row count. For a single
     * row, x and width come from the visible rect, so only vertical scrolling happens. For a
     * range, the loop stops at the first row whose bottom passes beginY plus the view height, and
     * that row is still included. For example, with a view height of 100, a first row at y 40 and
     * rows 20 high, rows are added until one ends below 140, so the scroll rect runs from 40 to
     * 160.
     */
    protected void ensureRowsAreVisible(int beginRow, int endRow) {
          if (tree != null && beginRow >= 0 && endRow < getRowCount(tree)) {
              Rectangle visRect = tree.getVisibleRect();
              if (beginRow == endRow) {
                  Rectangle scrollBounds = getPathBounds(tree, 
                                             getPathForRow(tree, beginRow));
                  if(scrollBounds != null) {
                      scrollBounds.x = visRect.x;
                      scrollBounds.width = visRect.width;
                      tree.scrollRectToVisible(scrollBounds);
                  }
              } else {
                  Rectangle beginRect = getPathBounds(tree, 
                                   getPathForRow(tree, beginRow));
                  Rectangle testRect = beginRect;
                  int beginY = beginRect.y;
                  int maxY = beginY + visRect.height;

                  for (int i = beginRow + 1; i <= endRow; i++) {
                      testRect = getPathBounds(tree, getPathForRow(tree, i));
                      if(testRect.y + testRect.height > maxY)
                          i = endRow;
                  }
                  tree.scrollRectToVisible(new Rectangle(visRect.x, beginY, 
                       1, testRect.y + testRect.height - beginY));
              }
          }
      }

    /**
     * Rows are drawn with the renderer below, which sets icons explicitly for each row state.
     */
    protected TreeCellRenderer createDefaultCellRenderer() {
        return new WindowsTreeCellRenderer();
    }

    /**
     * Row geometry comes from the handler below rather than the inherited one.
     */
    protected AbstractLayoutCache.NodeDimensions createNodeDimensions() {
        return new DunesNodeDimensionsHandler();
    }
    
    /**
     * The expander box is SIZE pixels square, numbered 0 to 8, and HALF_SIZE is its middle pixel,
     * where the strokes cross.
     */
    protected static final int HALF_SIZE = 4;
    protected static final int SIZE = 9;
    
    /**
     * Paints the minus icon first, then adds a vertical stroke from y+2 to y+6 through the middle
     * column, which turns it into a plus.
     */
    public static class CollapsedIcon extends ExpandedIcon {
		public static Icon createCollapsedIcon() {
			return new CollapsedIcon();
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
			super.paintIcon(c, g, x, y);
			g.drawLine(x + HALF_SIZE, y + 2, x + HALF_SIZE, y + SIZE - 3);
		}
	}

	/**
	 * Fills the box with the component background, or white when that is null, then draws a gray
	 * outline and a black horizontal stroke from x+2 to x+6. Because drawRect with a size of
	 * SIZE-1 covers pixels x to x+8, the outline fills exactly the SIZE by SIZE area the icon
	 * reports.
	 */
	public static class ExpandedIcon implements Icon, Serializable {
		public static Icon createExpandedIcon() {
			return new ExpandedIcon();
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
			Color bg = c.getBackground();
			if (bg != null) {
				g.setColor(bg);
			} else {
				g.setColor(Color.white);
			}
			g.fillRect(x, y, SIZE - 1, SIZE - 1);
			g.setColor(Color.gray);
			g.drawRect(x, y, SIZE - 1, SIZE - 1);
			g.setColor(Color.black);
			g.drawLine(x + 2, y + HALF_SIZE, x + SIZE - 3, y + HALF_SIZE);
		}

		public int getIconWidth() {
			return SIZE;
		}

		public int getIconHeight() {
			return SIZE;
		}
	}
    
    /**
     * The same renderer component is reused for every row. Both enabled and icon are therefore set
     * on every call, so one row's state does not carry over to the next. A disabled tree gets the
     * matching icon as its disabled icon.
     */
    public class WindowsTreeCellRenderer
			extends DefaultTreeCellRenderer {

		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row,
				boolean hasFocus) {
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

			if (!tree.isEnabled()) {
				setEnabled(false);
				if (leaf) {
					setDisabledIcon(getLeafIcon());
				} else if (expanded) {
					setDisabledIcon(getOpenIcon());
				} else {
					setDisabledIcon(getClosedIcon());
				}
			} else {
				setEnabled(true);
				if (leaf) {
					setIcon(getLeafIcon());
				} else if (expanded) {
					setIcon(getOpenIcon());
				} else {
					setIcon(getClosedIcon());
				}
			}
			return this;
		}

    }
    
    public class DunesNodeDimensionsHandler extends
			AbstractLayoutCache.NodeDimensions {
		/**
		 * If no editor is active on this row, the size comes from the current renderer, with focus
		 * passed as false. The component is added to rendererPane and validated before it is
		 * measured. A passed-in rect is reused with its y left untouched, and a new rect starts at
		 * y 0. In right-to-left trees, x is mirrored: with a tree width of 300, a node width of 80
		 * and x 40, it becomes 300-80-40-2 = 178. Returns null when there is no renderer.
		 */
		public Rectangle getNodeDimensions(Object value, int row, int depth, boolean expanded, Rectangle size) {
			// Return size of editing component, if editing and asking
			// about editing row.
			boolean isLeftToRight = tree.getComponentOrientation().isLeftToRight();
            int containerWidth = tree.getWidth();
			if (editingComponent != null && editingRow == row) {
				Dimension prefSize = editingComponent.getPreferredSize();
				int rh = getRowHeight();

				// A fixed positive row height overrides the editor's preferred height; a row
				// height of 0 or less keeps the editor's own height.
				if (rh > 0 && rh != prefSize.height) {
					prefSize.height = rh;
				}
				if (size != null) {
					size.x = getRowX(row, depth);
					size.width = prefSize.width;
					size.height = prefSize.height;
				} else {
					size = new Rectangle(getRowX(row, depth), 0, prefSize.width, prefSize.height);
				}
				if (!isLeftToRight) {
					size.x = containerWidth - size.width - size.x - 2;
				}
				return size;
			}

			if (currentCellRenderer != null) {
				Component aComponent = currentCellRenderer.getTreeCellRendererComponent(tree, value, tree.isRowSelected(row), expanded, treeModel.isLeaf(value),
						row, false);

				if (tree != null) {
					rendererPane.add(aComponent);
					aComponent.validate();
				}

				Dimension prefSize = aComponent.getPreferredSize();

				if (size != null) {
					size.x = getRowX(row, depth);
					size.width = prefSize.width;
					size.height = prefSize.height;
				} else {
					size = new Rectangle(getRowX(row, depth), 0, prefSize.width, prefSize.height);
				}
				if (!isLeftToRight) {
					size.x = containerWidth - size.width - size.x - 2;
				}
				return size;
			}
			return null;
		}

		/**
		 * The indent grows linearly with depth; for example, an indent of 20 at depth 2 with
		 * depthOffset 0 gives x 40.
		 */
		protected int getRowX(int row, int depth) {
			return totalChildIndent * (depth + depthOffset);
		}
	}

}
