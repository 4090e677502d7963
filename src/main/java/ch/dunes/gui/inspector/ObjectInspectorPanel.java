/*
 * Builds a one-tab inspector from a descriptor. Each field becomes a row of a three-column
 * TableLayout holding a right-aligned localized label, a short horizontal rule and the field's own
 * component, while separators and spacers span the row instead. The grid is wrapped in a
 * transparent scroll pane whose listener narrows the grid's preferred width to the viewport.
 * setValue then pushes one object into every field in descriptor order. The rows are fixed at
 * construction, so fields added to the descriptor later get no row.
 */
package ch.dunes.gui.inspector;

import ch.dunes.gui.UIUtils;
import ch.dunes.util.Localizator;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

import layout.TableLayout;

public class ObjectInspectorPanel extends JTabbedPane {
	private Localizator localizator;

	private ObjectInspectorDescriptor descriptor;

	private final int MIN_ROW_HEIGHT = 22;

	private TableLayout tableLayout;
	
	public ObjectInspectorPanel(ObjectInspectorDescriptor descriptor,
			Localizator localizator) {
		super();
		this.descriptor = descriptor;
		this.localizator = localizator;
		initialize();
	}

	private void initialize() {
		setFont(UIUtils.getNormalTextFont());
		setForeground(UIUtils.dunesBlackColor);

		setFocusable(false);
		setBackground(UIManager.getColor("title-background")); //$NON-NLS-1$

		setOpaque(false);
		setBorder(null);

		this.setMinimumSize(new Dimension(0, 34));

		double[][] size = new double[2][];
		// Labels take their preferred width and field components fill whatever width remains.
		size[0] = new double[] { TableLayout.PREFERRED, -3, TableLayout.FILL };
		// One row per field in descriptor order; the row index i used when adding components below
		// must line up with this array.
		size[1] = new double[descriptor.getFields().size()];

		int i = 0;
		for (ObjectInspectorField field : descriptor.getFields()) {
			// Each row is at least 22 pixels tall, or its component's minimum height if that is
			// larger, and separators are forced to 6 pixels. For example, a minimum height of 18
			// gives a 22-pixel row and 30 stays 30.
			double h = field.getComponent().getMinimumSize().getHeight();
			if (h < MIN_ROW_HEIGHT) {
				h = MIN_ROW_HEIGHT;
			}
			if (field instanceof SeparatorField) {
				h = 6;
			}
			size[1][i++] = h;
		}

		tableLayout = new TableLayout(size);
		final JPanel centerPanel = new JPanel(tableLayout);
		centerPanel.setOpaque(false);
		centerPanel.setBorder(new EmptyBorder(2, 6, 2, 6));

		i = 0;
		for (ObjectInspectorField field : descriptor.getFields()) {
			if (field instanceof SeparatorField) {
				// Constraint strings are "col,row" for one cell or "col1,row1, col2,row2" for a
				// span. Separators cover columns 1 to 2, spacers cover all three columns, and
				// other fields put the label, rule and component in columns 0, 1 and 2.
				String cons = "1," + i + ", 2," + i;
				centerPanel.add(getSeparator(), cons);
			} else if (field instanceof BoxField) {
				String cons = "0," + i + ", 2," + i;
				centerPanel.add(field.getComponent(), cons);
			} else {
				String cons = "0," + i;
				// Field titles are resource keys resolved through the localizator.
				centerPanel.add(getLabel(localizator.getResourceString(field.getTitle())), cons);
				
				// The rule cell fills its column horizontally and aligns to the top of the row.
				cons = "1," + i + ", F,T";
				centerPanel.add(getMiddleSeparator(), cons);
	
				cons = "2," + i;
	            centerPanel.add(field.getComponent(), cons);
			}
			i++;
		}

		final JScrollPane scrollPane = new JScrollPane(centerPanel);
		scrollPane.setOpaque(false);
		scrollPane.getViewport().setOpaque(false);
		scrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));

		// keep the panel no wider than the viewport
		scrollPane.addComponentListener(new ComponentAdapter() {
			// Only ever shrinks: when the grid prefers more width than the viewport, its preferred
			// width is clamped to the viewport. Once set, the pinned preferred size is not
			// restored when the viewport widens again.
			public void componentResized(ComponentEvent e) {
				JScrollPane internalScroll = (JScrollPane) e.getSource();
				Dimension realSize = centerPanel.getPreferredSize();
				int nw = internalScroll.getViewport().getWidth();
				if (realSize.getWidth() > nw) {
					realSize.width = nw;
					centerPanel.setPreferredSize(realSize);
				}
			}

		});

		add(localizator.getResourceString("GENERAL_TAB"), scrollPane);

		// An opaque descriptor paints its background color on the scroll pane, which shows through
		// the transparent viewport and grid.
		if (descriptor.isOpaque()) {
			scrollPane.setOpaque(true);
			scrollPane.setBackground(descriptor.getBackgroundColor());
		}
	}

	private JLabel getLabel(String string) {
		JLabel label = new JLabel(string);
		label.setHorizontalAlignment(JLabel.RIGHT);
		label.setVerticalAlignment(JLabel.TOP);
		label.setForeground(UIUtils.dunesGrayText);
		label.setBorder(new EmptyBorder(4,2,4,2));
		return label;
	}

	private JComponent getMiddleSeparator() {
		JPanel panel = new JPanel(new GridLayout(1, 1));
		panel.setOpaque(false);
		JSeparator sep = new JSeparator(SwingConstants.HORIZONTAL);
		panel.add(sep);
		panel.setMinimumSize(new Dimension(8,8));
		// The 10-pixel top inset pushes the rule down within its row instead of leaving it at the
		// row top.
		panel.setBorder(new EmptyBorder(10,2,2,2));
		return panel;
	}
	
	private JComponent getSeparator() {
		JPanel panel = new JPanel(new GridLayout(1, 1));
		panel.setOpaque(false);
		JSeparator sep = new JSeparator(SwingConstants.HORIZONTAL);
		panel.setBorder(new EmptyBorder(2,0,2,6));
		panel.add(sep);
		return panel;
	}

	/**
	 * Each field reads what it needs from the object, and separators and spacers ignore it.
	 */
	public void setValue(Object object) {
		Iterator fieldIt = descriptor.getFields().iterator();
		while (fieldIt.hasNext()) {
			ObjectInspectorField field = (ObjectInspectorField) fieldIt.next();
			field.setFieldValue(object);
		}
	}

	/**
	 * Exposes the descriptor's fields as rows of a read-only three-column model, where every cell
	 * of a row returns that row's field object itself.
	 */
	class LocalTableModel extends DefaultTableModel {
		public int getColumnCount() {
			return 3;
		}

		public int getRowCount() {
			if (ObjectInspectorPanel.this != null
					&& ObjectInspectorPanel.this.descriptor != null) {
				return ObjectInspectorPanel.this.descriptor.getFields().size();
			} else {
				return 0;
			}
		}

		/**
		 * This method returns the field associated with the provided row
		 * 
		 * @param rowIndex
		 *            is the numeric value of the row.
		 * @param columnIndex
		 *            is the numeric value of the column.
		 * @return Object.
		 */
		public Object getValueAt(int rowIndex, int columnIndex) {
			return ObjectInspectorPanel.this.descriptor.getFields().get(
					rowIndex);
		}

		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return false;
		}
	}
}
