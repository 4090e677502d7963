/*
 * Panel that holds named sub-toolbars and lays them out left to right, wrapping onto a new row
 * when the next one would pass the right edge. ToolbarLayout owns a name-to-component table and a
 * name order. setToolbar removes any component under the key and adds the new one with the key as
 * constraint, so the layout records it; it can also move it to the front. Removing a component
 * from the panel calls back into removeLayoutComponent, which drops its name from both.
 */
package ch.dunes.gui.application;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class ApplicationToolbar extends JPanel {

	/**
	 * LEFT moves the toolbar to the front; any other origin leaves it where adding puts it, at the
	 * end.
	 */
	public static final int LEFT = 2;
	public static final int RIGHT = 4;

	public ApplicationToolbar() {
		super(new ToolbarLayout());
		setBorder(new EmptyBorder(2, 2, 2, 2));
	}

	public void setToolbar(String key, Component toolbar, int origin) {
		if(key != null) {
			((ToolbarLayout) getLayout()).removeComponent(this, key);
			if(toolbar != null) {
				// Container.add passes a String constraint to addLayoutComponent, which is how the
				// key reaches the table and the order.
				add(toolbar, key);
			}
			if(origin == LEFT) {
				((ToolbarLayout) getLayout()).moveToolBarFirst(key);
			}
			revalidate();
			repaint();
		}
	}

	/**
	 * Unlike setToolbar, this neither revalidates nor repaints.
	 */
	public void removeToolbar(String key) {
		((ToolbarLayout) getLayout()).removeComponent(this, key);
	}

	public static class ToolbarLayout implements LayoutManager {
		private Hashtable<String, Component> toolBars = new Hashtable<String, Component>();
		private Vector<String> order = new Vector<String>();

		public void addLayoutComponent(String name, Component comp) {
			toolBars.put(name, comp);
			// A repeated name replaces the component but keeps its place in the order.
			if(!order.contains(name)) {
				order.add(name);
			}
		}

		public void moveToolBarFirst(String name) {
			if(order.contains(name) && order.size() > 0) {
				order.remove(name);
				order.insertElementAt(name, 0);
			}
		}

		public void removeComponent(Container parent, String name) {
			Component toolbar = toolBars.get(name);
			if(toolbar != null) {
				parent.remove(toolbar);
			}
		}

		public void removeLayoutComponent(Component comp) {
			// Finds the name by identity and removes it through the key iterator, which the
			// Hashtable key set supports.
			for(Iterator iter = toolBars.keySet().iterator(); iter.hasNext();) {
				String name = (String) iter.next();
				if(toolBars.get(name) == comp) {
					iter.remove();
					order.remove(name);
				}
			}
		}

		/**
		 * Row heights, using the width of this panel's own parent, which must exist. Example: a
		 * width of 200 and toolbars of 120×30 then 100×25 give {30, 25}, because the second
		 * toolbar passes 200 and starts row 1. A toolbar wider than the whole width never wraps.
		 */
		public int[] computeRowHeight(Container parent) {
			int rows[] = new int[1];
			int row = 0;

			Insets insets = parent.getInsets();
			int width = parent.getParent().getWidth() - (insets.left + insets.right);
			int x = 0;
			int lastX = 0;
			int maxX = 0;

			for(Iterator<String> iter = order.iterator(); iter.hasNext();) {
				String item = iter.next();
				Component toolBar = toolBars.get(item);
				int wid = toolBar.getPreferredSize().width;
				int hei = toolBar.getPreferredSize().height;
	
				lastX = x;
				x += wid;

				if((x > width) && (wid < width)) {
					maxX = (x - wid > maxX) ? x - wid : maxX;

					row++;

					int newHei[] = new int [rows.length + 1];
					System.arraycopy(rows, 0, newHei, 0, rows.length);

					rows = newHei;
					rows[row] = hei;
					x = wid;
				}
				rows[row] = (hei > rows[row]) ? hei : rows[row];
			}
			return rows;
		}

		/**
		 * Uses the same walk: the height is the completed rows plus the current row, and the width
		 * is the widest completed row. With the example above and the 2-pixel border this gives
		 * 124 × 59.
		 */
		public Dimension preferredLayoutSize(Container parent) {
			Insets insets = parent.getInsets();
			int width = parent.getParent().getWidth() - (insets.left + insets.right);
			int x = 0;
			int y = 0;
			int lastX = 0;
			int maxX = 0;
			int row = 0;

			for(Iterator<String> iter = order.iterator(); iter.hasNext();) {
				String item = iter.next();

				Component toolBar = toolBars.get(item);
				int wid = toolBar.getPreferredSize().width;
				int hei = toolBar.getPreferredSize().height;
	
				lastX = x;
				x += wid;

				if((x > width) && (wid < width)) {
					maxX = (x - wid > maxX) ? x - wid : maxX;

					row += y;
					y = hei;
					x = wid;
				} else if(x > width) {
					maxX = wid;
				}
				y = (hei > y) ? hei : y;
			}
			return new Dimension(maxX + insets.right + insets.left, y + row + insets.top + insets.bottom);
		}

		/**
		 * Same calculation as the preferred size, but from each toolbar's minimum size.
		 */
		public Dimension minimumLayoutSize(Container parent) {
			Insets insets = parent.getInsets();
			int width = parent.getParent().getWidth() - (insets.left + insets.right);
			int x = 0;
			int y = 0;
			int lastX = 0;
			int maxX = 0;
			int row = 0;

			for(Iterator<String> iter = order.iterator(); iter.hasNext();) {
				String item = iter.next();

				Component toolBar = toolBars.get(item);
				int wid = toolBar.getMinimumSize().width;
				int hei = toolBar.getMinimumSize().height;

				lastX = x;
				x += wid;

				if((x > width) && (wid < width)) {
					maxX = (x - wid > maxX) ? x - wid : maxX;
	
					row += y;
					y = hei;
					x = wid;
				} else if(x > width) {
					maxX = wid;
				}
				y = (hei > y) ? hei : y;
			}
			return new Dimension(maxX + insets.right + insets.left, y + row + insets.top + insets.bottom);
		}

		/**
		 * Places each toolbar at its preferred size, using this panel's own width. Example: a
		 * width of 200 leaves right = 198. A 120×30 toolbar goes to (2,3); a following 100-wide
		 * toolbar would end at 222, so it moves to (2,33), one tallest row further down.
		 */
		public void layoutContainer(Container parent) {
			Insets insets = parent.getInsets();
			int right = parent.getWidth() - insets.right;

			int x = insets.left;
			int y = insets.top + 1;
			int jump_y = 0;
			int row = 0;

			for(Iterator<String> iter = order.iterator(); iter.hasNext();) {
				String item = iter.next();

				Component toolBar = toolBars.get(item);
				int wid = toolBar.getPreferredSize().width;
				int hei = toolBar.getPreferredSize().height;
	
				if((x + wid > right) && (wid < right)) {
					x = insets.left;
					y += jump_y;
					jump_y = 0;
					row++;
				}
				toolBar.setBounds(x, y, wid, hei);
				x += wid;
	
				jump_y = (jump_y > hei) ? jump_y : hei;
			}
		}
	}
}
