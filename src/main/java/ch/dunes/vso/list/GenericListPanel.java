/*
 * Shows a collection of objects in a sortable, text-filtered table, with a filter field and status
 * text above it and an attribute view of the current selection below it. The full list lives in
 * elements. doFilterAndSort rebuilds filteredElements from it through shouldFilterElement and
 * matchSearch, sorts it with compare and restores the selection. VMListTableModel reads rows
 * straight from filteredElements, so table row i is always filteredElements element i. Subclasses
 * supply titles, cell values, sort keys and info texts through the abstract methods, while
 * ListPanelListener objects hear about selection changes and double clicks. A static
 * weak-reference registry lets notifyObjectChanged and notifyObjectDeleted reach every live panel.
 */
package ch.dunes.vso.list;

import ch.dunes.gui.ColorHelper;
import ch.dunes.gui.SimpleAttributeView;
import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.gui.plaf.VMOLabelUI;
import ch.dunes.gui.plaf.VMOLightPanelUI;
import ch.dunes.gui.plaf.VMOTextFieldUI;
import ch.dunes.model.type.NotFoundObject;
import ch.dunes.util.CollatorHelper;
import ch.dunes.util.Localizator;
import ch.dunes.util.ObjectCompare;
import ch.dunes.vso.gui.VMASortableTableHeader;
import ch.dunes.vso.gui.VMATableCell;
import ch.dunes.vso.plaf.VSOUIUtils;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

/**
 * The panel is its own Comparator for sorting filteredElements, its own ActionListener for the
 * clear button, and its own ListSelectionListener for the table's selection model.
 */
public abstract class GenericListPanel extends JPanel implements ActionListener, Comparator, ListSelectionListener {

	protected static Localizator _localizator = new Localizator(GenericListPanel.class.getClassLoader(), "ch/dunes/vso/list/ListPanel");
	protected static Icon _errorIcon = UIUtils.getIconImage(AuthorizationReferenceListPanel.class, VCOIcons.EVENTLOG.ERROR);

	/**
	 * Holds WeakReference entries so that being registered does not keep a panel reachable;
	 * cleared entries are dropped while the notify methods iterate.
	 */
	protected static final Vector allPanels = new Vector();

	protected static final Color sortedColumnColor = new Color(233, 233, 233);

	protected JTable mainTable;
	protected DefaultTableModel tableModel;

	/**
	 * Unfiltered content in insertion order; final, so every synchronized block on it locks the
	 * same object. getElements hands out this same vector.
	 */
	protected final Vector elements = new Vector();
	/**
	 * Visible rows in display order: the table model, the renderer and all selection lookups index
	 * into this vector by row number.
	 */
	protected Vector filteredElements = new Vector();

	protected JTextField searchField;

	/**
	 * Model index of the sort column; -1 means unsorted, in which case compare returns 0 for every
	 * pair.
	 */
	protected int columnSort = -1;
	/**
	 * 1 for ascending, -1 for descending; compare multiplies by it and getColumnName adds "+" or
	 * "-" to the title. It starts at 0 and only gets a sign once a header is clicked.
	 */
	protected int sortMode = 0;
	protected boolean allowSorting = true;
	protected SimpleAttributeView infoView;
	protected Border infoViewBorder;
	protected Vector listeners = new Vector();
	/**
	 * Last search text acted on, so key releases that leave the text unchanged, such as arrows or
	 * Shift, do not trigger a refilter.
	 */
	protected String oldFilterString = "";

	protected JPanel filterPanel;

	protected JPanel accessoryPanel;
	protected JPanel topPanel;

	protected boolean loading = false;

	private GenericListPanelAdaptor adaptor;

	/**
	 * True while doFilterAndSort rebuilds rows, so the intermediate selection events it causes are
	 * ignored by valueChanged; manageSelection runs once afterwards instead.
	 */
	private boolean isFiltering = false;

	/**
	 * Action command of the dialog button last pressed, or the value given to disposeInDialog;
	 * showInDialog returns it.
	 */
	private String resultPanel;

	/**
	 * Dialog currently opened by showInDialog; the buttons and disposeInDialog close it.
	 */
	private JDialog toClose;

	/**
	 * Never added to a container: it only carries the status text, font and colours that
	 * paintStatus draws by hand.
	 */
	private JLabel infoLabel;

	// ** crypted elements ** //
	private boolean crypted = false;

	/**
	 * Creates a panel whose renderer is built with the crypted flag false.
	 */
	public GenericListPanel() {
		this(false);
	}

	/**
	 * The flag is stored before initialize so that createTableCell, called from initialize, builds
	 * a TableCell with the right value. Subclass overrides of initialize, getFilterLabel and
	 * createTableCell run here, before the subclass's own field initializers.
	 */
	public GenericListPanel(boolean crypted) {
		super(new BorderLayout());
		this.crypted = crypted;
		initialize();
		setAllowsMultiselection(false);
		setUI(new VMOLightPanelUI());
		setOpaque(true);

		registerPanel(this);
	}

	/**
	 * Removes this panel's entry from the registry when the panel is collected.
	 */
	protected void finalize() throws Throwable {
		unregisterPanel(this);
		super.finalize();
	}

	/**
	 * Adds the panel wrapped in a WeakReference under the registry lock.
	 */
	private static void registerPanel(GenericListPanel panel) {
		synchronized (allPanels) {
			WeakReference ref = new WeakReference(panel);
			allPanels.add(ref);
		}
	}

	/**
	 * Removes every entry whose referent equals the panel; entries whose referent is already
	 * cleared stay until a notify method drops them.
	 */
	private static void unregisterPanel(GenericListPanel panel) {
		synchronized (allPanels) {
			Iterator iter = allPanels.iterator();
			while (iter.hasNext()) {
				WeakReference ref = (WeakReference) iter.next();
				if (ref.get() != null && ref.get().equals(panel)) {
					iter.remove();
				}
			}
		}
	}

	/**
	 * Calls refreshObject on every live panel and prunes cleared references through the iterator,
	 * so the registry shrinks as panels are collected.
	 */
	public static void notifyObjectChanged(Object o) {
		Iterator iter = allPanels.iterator();
		while (iter.hasNext()) {
			WeakReference ref = (WeakReference) iter.next();
			GenericListPanel panel = (GenericListPanel) ref.get();
			if (panel != null) {
				panel.refreshObject(o);
			} else {
				iter.remove();
			}
		}
	}

	/**
	 * Same walk as notifyObjectChanged, but each live panel receives didDeleteObject.
	 */
	public static void notifyObjectDeleted(Object o) {
		Iterator iter = allPanels.iterator();
		while (iter.hasNext()) {
			WeakReference ref = (WeakReference) iter.next();
			GenericListPanel panel = (GenericListPanel) ref.get();
			if (panel != null) {
				panel.didDeleteObject(o);
			} else {
				iter.remove();
			}
		}
	}

	public JTable getTable() {
		return mainTable;
	}

	/**
	 * Overridden by sub classes to define the label displayed in front of the
	 * filter field
	 */
	protected String getFilterLabel() {
		return _localizator.getResourceString("FILTER");
	}

	/**
	 * Builds the component tree: the table in a scroll pane at CENTER, topPanel at NORTH holding
	 * accessoryPanel in its centre and the filter controls to the east, and the info view at
	 * SOUTH. Also wires keyboard forwarding from the search field to the table.
	 */
	protected void initialize() {
		setOpaque(false);

		tableModel = new VMListTableModel();
		mainTable = new JTable(tableModel);
		mainTable.getTableHeader().setDefaultRenderer(new VMASortableTableHeader());
		mainTable.getTableHeader().setPreferredSize(VSOUIUtils.TABLE_HEADER_PREFERRED_SIZE);
		mainTable.setDefaultRenderer(Object.class, createTableCell());
		mainTable.setOpaque(false);
		mainTable.setShowGrid(false);
		mainTable.setIntercellSpacing(new Dimension(0, 0));
		// The panel hears its own table's selection changes through valueChanged.
		mainTable.getSelectionModel().addListSelectionListener(this);
		// Same value as the default getRowHeight, so unmanaged rows keep a uniform 18-pixel
		// height.
		mainTable.setRowHeight(18);

		// Registration lets tooltips set by the cell renderer show up over table cells.
		ToolTipManager.sharedInstance().registerComponent(mainTable);

		// Repaints the whole table whenever it gains or loses focus, so every cell is drawn again
		// with the new focus state.
		mainTable.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				mainTable.repaint();
			}

			public void focusGained(FocusEvent e) {
				mainTable.repaint();
			}
		});

		JScrollPane scroll = new JScrollPane(mainTable);
		scroll.getViewport().setOpaque(false);
		scroll.setBorder(new EmptyBorder(0, 0, 0, 0));
		scroll.setOpaque(false);
		// Fills the gap above the vertical scrollbar, next to the header.
		scroll.setCorner(JScrollPane.UPPER_RIGHT_CORNER, new JPanel());
		add(scroll, BorderLayout.CENTER);

		topPanel = new JPanel(new BorderLayout());
		topPanel.setOpaque(false);
		accessoryPanel = new JPanel(new GridLayout(1, 1));
		accessoryPanel.setOpaque(false);

		topPanel.add(accessoryPanel, BorderLayout.CENTER);

		filterPanel = new JPanel(new FlowLayout());
		filterPanel.setOpaque(false);
		JLabel label = new JLabel(getFilterLabel() + " : ");
		label.setUI(new VMOLabelUI());
		label.setFont(VCOFonts.RIGHTTOOLBARTEXT);
		label.setForeground(VCOColors.RIGHTTOOLBARTEXT);

		searchField = new JTextField();
		searchField.setFont(VCOFonts.RIGHTTOOLBARFIELD);
		searchField.setForeground(VCOColors.FIELDTEXT_EDITABLE);
		searchField.setUI(new VMOTextFieldUI());
		searchField.setPreferredSize(new Dimension(80, 18));
		searchField.setBorder(new LineBorder(VCOColors.FIELDBORDER_EDITABLE));
		// Refilters on each key release that changes the text, so the list narrows as the user
		// types.
		searchField.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				String txt = searchField.getText();
				if (!oldFilterString.equals(txt)) {
					oldFilterString = txt;
					doFilterAndSort();
				}
			}
		});
		// Down in the search field runs the table's standard selectNextRow action, so the user can
		// move through results without leaving the field.
		searchField.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "selectNextTableRow");
		searchField.getActionMap().put("selectNextTableRow", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				Action next = mainTable.getActionMap().get("selectNextRow");
				// A new event is built with the table as source because the table's standard
				// actions work on the JTable taken from the event source.
				ActionEvent event = new ActionEvent(mainTable, e.getID(), e.getActionCommand());
				next.actionPerformed(event);
			}
		});

		// Page Down is forwarded the same way, to scrollDownChangeSelection.
		searchField.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), "scrollDownTableRow");
		searchField.getActionMap().put("scrollDownTableRow", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				Action next = mainTable.getActionMap().get("scrollDownChangeSelection");
				ActionEvent event = new ActionEvent(mainTable, e.getID(), e.getActionCommand());
				next.actionPerformed(event);
			}
		});

		// Up is forwarded to selectPreviousRow.
		searchField.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "selectPreviousTableRow");
		searchField.getActionMap().put("selectPreviousTableRow", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				Action previous = mainTable.getActionMap().get("selectPreviousRow");
				ActionEvent event = new ActionEvent(mainTable, e.getID(), e.getActionCommand());
				previous.actionPerformed(event);
			}
		});

		// Page Up is forwarded to scrollUpChangeSelection.
		searchField.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), "scrollUpTableRow");
		searchField.getActionMap().put("scrollUpTableRow", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				Action previous = mainTable.getActionMap().get("scrollUpChangeSelection");
				ActionEvent event = new ActionEvent(mainTable, e.getID(), e.getActionCommand());
				previous.actionPerformed(event);
			}
		});

		// Fires a double-click style selection with column 0 for the selected element, if any.
		// Bound to Enter in the table and handed to setupSearchField for the field.
		final Action PerformEnterAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				Object value = getSelectedElement();
				if (value != null) {
					fireDidSelectOnElement(value, 0);
				}
			}
		};

		setupSearchField(PerformEnterAction);

		mainTable.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "performEnter");
		mainTable.getActionMap().put("performEnter", PerformEnterAction);

		// The button sends "cmd.search.clear", which actionPerformed turns into clearField. It is
		// not focusable, so clicking it leaves focus where it was.
		JButton clearButton = UIUtils.getActionButton(_localizator.getResourceString("CLEAR"), "cmd.search.clear", null, this);
		clearButton.setBorder(null);
		filterPanel.add(label);
		filterPanel.add(searchField);
		filterPanel.add(clearButton);
		clearButton.setFocusable(false);

		topPanel.add(filterPanel, BorderLayout.EAST);
		add(topPanel, BorderLayout.NORTH);

		infoView = new SimpleAttributeView();
		Border in = new EmptyBorder(2, 4, 2, 4);
		Border out = new SoloLineBorder(1, VCOColors.INFOBORDER);
		infoViewBorder = new CompoundBorder(out, in);
		infoView.setBorder(infoViewBorder);
		add(infoView, BorderLayout.SOUTH);

		setupTableHeader();

		// Initial status text; doFilterAndSort replaces it with a row count.
		infoLabel = new JLabel(_localizator.getResourceString("INITIAL_STATUS_TEXT"));
		infoLabel.setBackground(VCOColors.FILTERTOOLTIPBACKGROUND_DEFAULT);
		infoLabel.setFont(VCOFonts.FILTERTOOLTIP);
		infoLabel.setUI(new VMOLabelUI());
		infoLabel.setHorizontalAlignment(SwingConstants.RIGHT);
	}

	/**
	 * Enter in the field runs the select action only when a row is selected, then always moves
	 * focus to the table. Subclasses can override this to bind the action differently.
	 */
	protected void setupSearchField(final Action selectAction) {
		searchField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (mainTable.getSelectedRow() != -1)
					selectAction.actionPerformed(e);
				mainTable.grabFocus();
			}
		});
	}

	/**
	 * Factory for the cell renderer; called at build time and again by setCrypted, so each new
	 * TableCell reads the current crypted flag.
	 */
	protected VMATableCell createTableCell() {
		return new TableCell();
	}

	/**
	 * Adds header clicks that choose the sort column and direction, and table double clicks that
	 * fire listPanelDidSelect.
	 */
	protected void setupTableHeader() {
		mainTable.getTableHeader().setDefaultRenderer(new VMASortableTableHeader());

		MouseListener mouseListener = new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {

				// Clicks already consumed by another listener, and all clicks while sorting is
				// disabled, leave the sort unchanged.
				if (evt.isConsumed())
					return;

				if (!isAllowSorting())
					return;

				// Converts to the model index so the sort follows the data column even after
				// columns are dragged.
				int col = mainTable.convertColumnIndexToModel(mainTable.columnAtPoint(evt.getPoint()));

				int oldColumn = -1;
				// Clicking the sort column again flips the direction; clicking another column
				// sorts it ascending. Example: click Name gives columnSort=Name, sortMode=1 and
				// "Name+"; click again gives "Name-"; click Type remembers Name as oldColumn and
				// gives "Type+".
				if (col == columnSort) {
					sortMode = -sortMode;
				} else {
					oldColumn = columnSort;
					columnSort = col;
					sortMode = 1;
				}

				ListSelectionEvent buildEvent = new ListSelectionEvent(this, col, col, true);

				String newTitle = mainTable.getModel().getColumnName(col);
				// Header values are cached text, so they are reset from getColumnName, which now
				// carries the new suffix. The previous sort column is reset too so that it loses
				// its suffix.
				mainTable.getColumnModel().getColumn(mainTable.convertColumnIndexToView(col)).setHeaderValue(newTitle);

				if (oldColumn != -1) {
					newTitle = mainTable.getModel().getColumnName(oldColumn);
					mainTable.getColumnModel().getColumn(mainTable.convertColumnIndexToView(oldColumn)).setHeaderValue(newTitle);
				}

				doFilterAndSort();
			}
		};

		mainTable.getTableHeader().addMouseListener(mouseListener);

		// The row from rowAtPoint indexes filteredElements directly; the table has no row sorter,
		// so view and model rows match.
		MouseListener mouseListenerTable = new MouseAdapter() {
			public void mousePressed(MouseEvent evt) {
				// Test pour le double clic
				int col = mainTable.columnAtPoint(evt.getPoint());

				if (evt.isConsumed())
					return;

				Object value = null;
				int row = mainTable.rowAtPoint(evt.getPoint());
				if (row != -1) {
					value = filteredElements.get(row);
				}
				// Double clicks outside any row pass a null value; fireDidSelectOnElement still
				// checks isSelectionValid first. Consuming the event stops later listeners that
				// test isConsumed.
				if (evt.getClickCount() >= 2) {
					evt.consume();
					fireDidSelectOnElement(value, col);
				}
			}
		};

		mainTable.addMouseListener(mouseListenerTable);
	}

	/**
	 * Replaces the content (null means empty), clears the search text and rebuilds the rows,
	 * selection and status.
	 */
	public void setElements(Collection items) {
		elements.clear();
		if (items != null) {
			elements.addAll(items);
		}

		searchField.setText("");
		doFilterAndSort();
		manageSelection();
	}

	/**
	 * Unlike setElements, keeps the current search text, so the new content is shown already
	 * filtered, with selected objects that still match reselected.
	 */
	public void resetElements(Collection items) {
		elements.clear();
		if (items != null) {
			elements.addAll(items);
		}
		doFilterAndSort();

	}

	/**
	 * Equality hook used by indexOfObject, so it decides how selections are restored and which row
	 * setSelectedElement picks.
	 */
	protected boolean isSameObject(Object one, Object two) {
		return ObjectCompare.equals(one, two);
	}

	/**
	 * Search for the object in the filtered elements and return the line where
	 * it is. return -1 if no object correspond
	 */
	private int indexOfObject(Object o) {
		// Linear scan that returns the first visible row holding a matching object.
		if (filteredElements != null && filteredElements.size() > 0) {
			int index = 0;
			for (Iterator iter = filteredElements.iterator(); iter.hasNext();) {
				Object o2 = iter.next();
				if (isSameObject(o2, o)) {
					return index;
				}
				index++;
			}
		}
		return -1;
	}

	/**
	 * Select a given object in the list and scroll it into view.
	 */
	public void setSelectedElement(Object o) {
		// Nothing happens when the object is not visible, for example when the filter hides it.
		int row = indexOfObject(o);
		if (row != -1) {
			mainTable.getSelectionModel().setSelectionInterval(row, row);
			mainTable.scrollRectToVisible(mainTable.getCellRect(row, 0, true));
		}

	}

	/**
	 * Filters the elements with the search field text, sorts them and restores
	 * the previous selection
	 */
	protected void doFilterAndSort() {
		// Selected objects are saved before the rows are rebuilt because row numbers change after
		// filtering and sorting.
		synchronized (filteredElements) {
			isFiltering = true;
			int oldSel[] = mainTable.getSelectedRows();
			Object oldSelObject[] = new Object[oldSel.length];
			// keep the selected objects
			if (oldSel.length > 0) {
				for (int i = 0; i < oldSel.length; i++) {
					// Guards against selected row numbers beyond the current row list.
					if (oldSel[i] < filteredElements.size()) {
						oldSelObject[i] = filteredElements.get(oldSel[i]);
					}
				}
			}

			filteredElements.clear();

			String search = searchField.getText();

			synchronized (elements) {
				Iterator iter = elements.iterator();
				while (iter.hasNext()) {
					Object object = iter.next();
					if (!shouldFilterElement(object)) {
						// An element stays visible when shouldFilterElement does not exclude it
						// and either the search is empty or matchSearch accepts it, so an empty
						// search shows every non-excluded element.
						if (search.length() == 0 || matchSearch(object, search)) {
							filteredElements.add(object);
						}
					}
				}
			}

			// Collections.sort is stable, so elements with equal keys, and every element while
			// columnSort is -1, keep their order from elements.
			Collections.sort(filteredElements, this);
			// A full data change makes the JTable drop its selection, which is why the saved
			// objects are reselected below.
			tableModel.fireTableDataChanged();

			if (oldSelObject.length > 0) {
				try {
					// Marking the model as adjusting bundles the reselection into one final event.
					mainTable.getSelectionModel().setValueIsAdjusting(true);
					for (int i = 0; i < oldSelObject.length; i++) {
						if (oldSelObject[i] != null) {
							int index = indexOfObject(oldSelObject[i]);
							if (index != -1) {
								mainTable.getSelectionModel().addSelectionInterval(index, index);
							}
						}
					}
				} finally {
					mainTable.getSelectionModel().setValueIsAdjusting(false);
				}
			}
			// When none of the old selection survives, the first row is selected.
			if (mainTable.getSelectedRow() == -1) {
				mainTable.getSelectionModel().setSelectionInterval(0, 0);
			}

			// the following code computes the row heights as requested by
			// subclasses
			if (isRowHeightManaged()) {
				for (int i = 0; i < filteredElements.size(); i++) {
					Object obj = filteredElements.get(i);
					mainTable.setRowHeight(i, getRowHeight(obj));
				}
			}

			isFiltering = false;
		}

		// Runs outside the lock so listeners get the final selection once. The status uses a
		// separate message for zero, one or many rows, passing the count as argument 0; with 5
		// visible rows FINDER_LOADING_COMPLETED is formatted with 5.
		manageSelection();
		if (filteredElements == null || filteredElements.size() == 0) {
			setStatus(new StatusElement(_localizator.getResourceString("FINDER_LOADING_COMPLETED_EMPTY"), VCOColors.FILTERTOOLTIPBACKGROUND_GREEN));
		} else if (filteredElements.size() == 1) {
			String t = MessageFormat.format(_localizator.getResourceString("FINDER_LOADING_COMPLETED_ONE"), new Object[] { Integer.valueOf(filteredElements.size()) });

			setStatus(new StatusElement(t, VCOColors.FILTERTOOLTIPBACKGROUND_GREEN));
		} else {
			String t = MessageFormat.format(_localizator.getResourceString("FINDER_LOADING_COMPLETED"), new Object[] { Integer.valueOf(filteredElements.size()) });

			setStatus(new StatusElement(t, VCOColors.FILTERTOOLTIPBACKGROUND_GREEN));
		}
	}

	protected boolean isRowHeightManaged() {
		return false;
	}

	protected int getRowHeight(Object elm) {
		return 18;
	}

	/**
	 * Makes the table ask again for column count and names, for use when getColumnsTitle changes.
	 */
	protected void reloadStructure() {
		tableModel.fireTableStructureChanged();
	}

	/**
	 * Returning true hides an element whatever the search text.
	 */
	protected boolean shouldFilterElement(Object elm) {
		return false;
	}

	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		if (cmd.equals("cmd.search.clear")) {
			clearField();
		}
	}

	/**
	 * oldFilterString is reset too, so the next keystroke is compared against an empty string.
	 */
	protected void clearField() {
		searchField.setText("");
		oldFilterString = "";
		doFilterAndSort();
	}

	public void setAllowsMultiselection(boolean flag) {
		if (flag) {
			mainTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		} else {
			mainTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		}
	}

	/**
	 * Returns null when nothing is selected or when the selected row is beyond the visible rows.
	 */
	public Object getSelectedElement() {
		int index = mainTable.getSelectedRow();
		if (index != -1 && index < filteredElements.size()) {
			return filteredElements.get(index);
		}
		return null;
	}

	/**
	 * Returns a new vector in ascending row order, since getSelectedRows reports rows that way.
	 */
	public java.util.Collection getSelectedElements() {
		Vector result = new Vector();
		int sels[] = mainTable.getSelectedRows();
		for (int i = 0; i < sels.length; i++) {
			int index = sels[i];
			if (index < filteredElements.size()) {
				result.add(filteredElements.get(index));
			}
		}
		return result;
	}

	/**
	 * Uses equals through Vector.indexOf, not isSameObject as indexOfObject does.
	 */
	public int getRowForElement(Object element) {
		return filteredElements.indexOf(element);
	}

	// implements Comparator
	public int compare(Object o1, Object o2) {

		// Sorts by the subclass's comparison key for the sort column; the result of
		// ObjectCompare.compare is multiplied by sortMode, so -1 reverses the order.
		if (columnSort != -1) {
			Comparable cmp1 = getComparisonValue(columnSort, o1);
			Comparable cmp2 = getComparisonValue(columnSort, o2);
			return (sortMode * ObjectCompare.compare(cmp1, cmp2));
		} else {
			return 0;
		}

	}

	// implements ListSelectionListener
	public void valueChanged(ListSelectionEvent e) {
		// Skips events that are still adjusting and those caused by doFilterAndSort, which calls
		// manageSelection itself.
		if (!e.getValueIsAdjusting() && !isFiltering) {
			manageSelection();
		}
	}

	/**
	 * Refreshes the info view for the lead selected element, then sends every selected element to
	 * the listeners; the old-selection argument is always null.
	 */
	private void manageSelection() {
		Object selectedElement = getSelectedElement();
		if (selectedElement == null) {
			infoView.clearAttributes();
		} else {
			updateInformation(selectedElement);
		}

		Collection sel = getSelectedElements();
		Object thesel[] = null;
		if (sel != null) {
			thesel = new Object[sel.size()];
			sel.toArray(thesel);
		}
		fireSelectionChanged(thesel, null);
	}

	/**
	 * Throwable rows leave the info view unchanged. When getInformationKeys returns null the view
	 * is hidden; otherwise keys and values are shown as pairs.
	 */
	protected void updateInformation(Object selection) {
		if (selection instanceof Throwable) {
			return;
		}

		if (selection != null) {
			String keys[] = getInformationKeys(selection);
			String values[] = getInformationValues(selection);
			if (keys != null) {
				infoView.setAttributes(keys, values);
				infoView.setVisible(true);
			} else {
				infoView.setVisible(false);
			}
		} else {
			infoView.clearAttributes();
			infoView.setVisible(false);
		}
	}

	protected abstract String[] getInformationKeys(Object selection);

	protected abstract String[] getInformationValues(Object selection);

	/**
	 * Key used by compare for the sort column; values are compared with ObjectCompare.
	 */
	protected abstract Comparable getComparisonValue(int column, Object element);

	protected abstract String[] getColumnsTitle();

	/**
	 * Cell value for non-Throwable rows; the model handles Throwable rows itself.
	 */
	protected abstract Object getObjectValue(Object element, int column);

	/**
	 * Default ignores edits; it is reached only for cells where isTableCellEditable returns true.
	 */
	protected void setObjectValue(Object element, int column, Object columnValue) {

	}

	/**
	 * Called only with a non-empty search text.
	 */
	protected abstract boolean matchSearch(Object element, String search);

	/**
	 * Does nothing unless the current selection is valid. Listeners are copied under the lock so
	 * they can add or remove themselves while being called, and they run from the last added to
	 * the first.
	 */
	protected void fireDidSelectOnElement(Object elm, int column) {
		if (!isSelectionValid())
			return;

		ListPanelListener list[] = null;
		synchronized (listeners) {
			list = new ListPanelListener[listeners.size()];
			listeners.toArray(list);
		}

		ListPanelEvent e = new ListPanelEvent(this, column, new Object[] { elm }, null);

		for (int i = list.length - 1; i >= 0; i--) {
			ListPanelListener l = list[i];
			l.listPanelDidSelect(e);
		}

	}

	/**
	 * Same copying and reverse order as fireDidSelectOnElement, without the validity check.
	 */
	protected void fireSelectionChanged(Object newElm[], Object oldElm[]) {
		ListPanelListener list[] = null;
		synchronized (listeners) {
			list = new ListPanelListener[listeners.size()];
			listeners.toArray(list);
		}

		ListPanelEvent e = new ListPanelEvent(this, -1, newElm, oldElm);

		for (int i = list.length - 1; i >= 0; i--) {
			ListPanelListener l = list[i];
			l.listPanelSelectionChanged(e);
		}
	}

	/**
	 * Repaints only when the object is in elements by equals.
	 */
	protected void refreshObject(Object o) {
		if (elements.contains(o)) {
			repaint();
		}
	}

	/**
	 * Removes one equal occurrence from each vector and only fires a data change, so no re-sort,
	 * selection restore or status update follows.
	 */
	protected void didDeleteObject(Object o) {
		boolean reload = false;
		if (elements.contains(o)) {
			elements.remove(o);
			reload = true;
		}

		if (filteredElements.contains(o)) {
			filteredElements.remove(o);
			reload = true;
		}

		if (reload) {
			reloadData();
		}
	}

	/**
	 * Duplicates are allowed; a listener added twice is called twice.
	 */
	public void addListPanelListener(ListPanelListener l) {
		listeners.add(l);
	}

	public void removeListPanelListener(ListPanelListener l) {
		listeners.remove(l);
	}

	/**
	 * Returns the live vector, not a copy.
	 */
	public Vector getListPanelListener() {
		return listeners;
	}

	protected boolean isTableCellEditable(int row, int column) {
		return false;
	}

	/**
	 * Installs a new renderer so the new flag is used at once.
	 */
	public void setCrypted(boolean crypted) {
		this.crypted = crypted;
		mainTable.setDefaultRenderer(Object.class, createTableCell());
	}

	public boolean getCrypted() {
		return crypted;
	}

	/**
	 * Table model backed by the filtered elements
	 */
	protected class VMListTableModel extends DefaultTableModel {
		/**
		 * Holds no rows of its own: every count and value is read from the enclosing panel's
		 * filteredElements and abstract methods.
		 */
		public VMListTableModel() {
		}

		/**
		 * Does not remove anything; rows change only when filteredElements is rebuilt.
		 */
		public void removeRow(int row) {
			System.out.println("REMOVE ROW");
		}

		public int getColumnCount() {
			return (GenericListPanel.this.getColumnsTitle().length);
		}

		/**
		 * Adds the sort direction to the sort column's title. Example: titles {"Name","Type"},
		 * columnSort 0, sortMode -1 gives "Name-".
		 */
		public String getColumnName(int column) {
			String title = GenericListPanel.this.getColumnsTitle()[column];

			if (GenericListPanel.this.columnSort == column) {
				if (GenericListPanel.this.sortMode == 1) {
					title = title + "+";
				} else if (GenericListPanel.this.sortMode == -1) {
					title = title + "-";
				}
			}
			return title;
		}

		public int getRowCount() {
			if (GenericListPanel.this != null) {
				return (GenericListPanel.this.filteredElements.size());
			} else {
				return (0);
			}
		}

		/**
		 * Throwable rows show their message in column 0 and null elsewhere.
		 */
		public Object getValueAt(int row, int column) {
			Object object = GenericListPanel.this.filteredElements.get(row);
			if (object instanceof Throwable) {
				if (column == 0) {
					return ((Throwable) object).getMessage();
				}
				return null;
			}
			return GenericListPanel.this.getObjectValue(object, column);
		}

		public boolean isCellEditable(int row, int column) {
			return GenericListPanel.this.isTableCellEditable(row, column);
		}

		public void setValueAt(Object aValue, int row, int column) {
			Object object = GenericListPanel.this.filteredElements.get(row);
			GenericListPanel.this.setObjectValue(object, column, aValue);
		}
	}

	/**
	 * Renders like VMATableCell, then dims rows the adaptor rejects and tints the sort column of
	 * unselected rows.
	 */
	public class TableCell extends VMATableCell {

		public TableCell() {
			super(crypted);
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			// The row indexes filteredElements directly, as the table has no row sorter.
			Object obj = filteredElements.get(row);
			if (!isElementSelectable(obj)) {
				setEnabled(false);
				// Rejected rows are drawn disabled, with their background mixed with
				// dunesControlBackground at factor 0.2.
				setBackground(ColorHelper.blendColor(getBackground(), UIUtils.dunesControlBackground, (float) 0.2));
			} else {
				setEnabled(true);
			}

			// Selected cells keep the selection background. In other rows the sort column is
			// painted opaque in COLUMN_SELECTED, and the remaining cells are transparent so the
			// table background shows through.
			if (!isSelected) {
				if (column == columnSort) {
					setOpaque(true);
					setBackground(VCOColors.COLUMN_SELECTED);
				} else {
					setOpaque(false);
				}
			}
			return this;
		}

		/**
		 * Disabled cells show their icon faded through DisabledIcon rather than the look and
		 * feel's grey version.
		 */
		public Icon getDisabledIcon() {
			if (getIcon() != null) {
				return new DisabledIcon(getIcon());
			}
			return super.getDisabledIcon();
		}
	}

	/**
	 * Paints another icon at 20% opacity with the same size; a null source paints nothing and
	 * measures 0 by 0.
	 */
	public class DisabledIcon implements Icon {
		private Icon source;

		public DisabledIcon(Icon icon) {
			source = icon;
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
			// The original composite is restored after painting so later drawing on the same
			// Graphics is not faded.
			Composite origin = ((Graphics2D) g).getComposite();
			((Graphics2D) g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.2f));

			if (source != null) {
				source.paintIcon(c, g, x, y);
			}

			((Graphics2D) g).setComposite(origin);
		}

		public int getIconWidth() {
			if (source != null) {
				return source.getIconWidth();
			}
			return 0;
		}

		public int getIconHeight() {
			if (source != null) {
				return source.getIconHeight();
			}
			return 0;
		}
	}

	/**
	 * Selects and shows the first row when there is one, then runs onStartup after events already
	 * queued, such as the window becoming visible.
	 */
	public void startup() {
		if (mainTable.getRowCount() > 0) {
			mainTable.getSelectionModel().setSelectionInterval(0, 0);
			manageSelection();
		}

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				onStartup();

			}
		});
	}

	protected void onStartup() {
		searchField.grabFocus();
	}

	public boolean isLoading() {
		return loading;
	}

	/**
	 * Repaints only when the flag actually changes; repaint(1) asks for the repaint within 1 ms.
	 */
	public void setLoading(boolean loading) {
		if (this.loading != loading) {
			this.loading = loading;
			repaint(1);
		}
	}

	public void setFilterPanelVisible(boolean flag) {
		filterPanel.setVisible(flag);
	}

	public void setInfoPanelVisible(boolean flag) {
		infoView.setVisible(flag);
	}

	/**
	 * Replaces the single cell of accessoryPanel, then validates and lays out topPanel so the new
	 * component gets its size.
	 */
	public void setAccesoryComponent(JComponent c) {
		accessoryPanel.removeAll();
		accessoryPanel.add(c);
		accessoryPanel.getParent().validate();
		accessoryPanel.getParent().doLayout();
	}

	/**
	 * Redraws from filteredElements as it stands, without refiltering or re-sorting.
	 */
	public void reloadData() {
		tableModel.fireTableDataChanged();
	}

	public ListSelectionModel getSelectionModel() {
		return getTable().getSelectionModel();
	}

	public void addElement(Object element) {
		addElement(element, true);
	}

	/**
	 * Null elements are ignored; with allowDuplicate false an element already present by equals is
	 * skipped. Each accepted add rebuilds all rows.
	 */
	public void addElement(Object element, boolean allowDuplicate) {
		if (element != null && elements != null) {
			if (!elements.contains(element) || allowDuplicate) {
				elements.add(element);
				doFilterAndSort();
			}
		}
	}

	/**
	 * Removes the first equal occurrence and rebuilds the rows; absent elements change nothing.
	 */
	public void removeElement(Object element) {
		if (element != null && elements != null) {
			if (elements.contains(element)) {
				elements.remove(element);
				doFilterAndSort();
			}
		}
	}

	public int getElementSize() {
		return elements.size();
	}

	/**
	 * Live vector: changes made through it show only after doFilterAndSort runs.
	 */
	public Collection getElements() {
		return elements;
	}

	public int getDisplayedElementSize() {
		return filteredElements.size();
	}

	/**
	 * Helper for matchSearch: true when CollatorHelper finds inputText inside elementValue; a null
	 * on either side gives false.
	 */
	protected boolean matchInputString(String elementValue, String inputText) {
		if ((elementValue != null) && (inputText != null) && (CollatorHelper.indexOfString(elementValue, inputText) != -1)) {
			return true;
		}
		return false;
	}

	public GenericListPanelAdaptor getGenericListPanelAdaptor() {
		return adaptor;
	}

	public void setGenericListPanelAdaptor(GenericListPanelAdaptor adaptor) {
		this.adaptor = adaptor;
	}

	/**
	 * By default if there is not adaptor is specified then the answer is always
	 * true
	 */
	protected boolean isElementSelectable(Object element) {
		// A null element also counts as selectable.
		if (adaptor != null && element != null) {
			return adaptor.isElementSelectable(this, element);
		}

		return true;
	}

	/**
	 * One selected element is valid if selectable; several are valid only if all are selectable;
	 * an empty selection is never valid, so Enter and double click fire nothing then.
	 */
	public boolean isSelectionValid() {
		if (getSelectedElements().size() == 1) {
			/** test if the selection allow the validation */
			Object elm = getSelectedElement();
			if (elm != null) {
				return isElementSelectable(elm);
			}
		} else if (getSelectedElements().size() > 1) {
			Collection col = getSelectedElements();
			for (Iterator iter = col.iterator(); iter.hasNext();) {
				Object object = iter.next();
				if (!isElementSelectable(object)) {
					return false;
				}
			}

			// all object selectable
			return true;
		}
		return false;
	}

	/**
	 * Stores the result and closes the dialog, which lets the blocked showInDialog call return it.
	 */
	public void disposeInDialog(String result) {
		resultPanel = result;
		if (toClose != null && toClose.isVisible()) {
			toClose.dispose();
		}
	}

	/**
	 * Opens a modal dialog holding this panel plus one button per action string, blocks until the
	 * dialog is disposed, and returns resultPanel.
	 */
	public String showInDialog(Component source, String title, final String[] actions) {

		JDialog d = null;
		Window w = UIUtils.getParentWindow(source);
		if (w instanceof Frame) {
			d = new JDialog((Frame) w, _localizator.getResourceString("VERSION_HISTORY_DIALOG_TITLE"), true);
		} else if (w instanceof Dialog) {
			d = new JDialog((Dialog) w, _localizator.getResourceString("VERSION_HISTORY_DIALOG_TITLE"), true);
		} else {
			// Thrown when the source has no Frame or Dialog ancestor window.
			throw new NullPointerException("parrent == null");
		}
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// The title argument replaces the resource title given to the constructor.
		d.setTitle(title);
		d.setAlwaysOnTop(true);

		d.setModal(true);
		d.setBackground(Color.WHITE);

		d.addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				// Runs startup once the window is shown, selecting the first row and giving the
				// search field focus.
				GenericListPanel.this.startup();
			}

			public void windowClosing(WindowEvent e) {
				toClose = null;
			}
		});

		JPanel p = null;

		JPanel p1 = new JPanel(new BorderLayout());
		p1.setOpaque(false);
		JPanel p2 = new JPanel(new GridLayout(1, 2));
		p2.setOpaque(false);
		Border panelInner = new EmptyBorder(0, 0, 4, 0);
		Border panelOuter = new SoloLineBorder(1, UIUtils.dunesGrayBorder);
		Border panelBorder = new CompoundBorder(panelOuter, panelInner);
		p1.setBorder(panelBorder);
		// Set before the buttons are built because their listeners dispose it.
		toClose = d;
		// p2 has one row, so GridLayout adds columns as needed; three actions give one row of
		// three buttons. Each button's command is its own action string.
		for (int i = 0; i < actions.length; i++) {
			final JButton okButton = UIUtils.getActionButton(actions[i], actions[i], null, null);
			okButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					resultPanel = e.getActionCommand();
					toClose.dispose();
				}
			});
			okButton.setMinimumSize(new Dimension(50, 18));
			okButton.setBorderPainted(true);

			Border buttonInner = new EmptyBorder(8, 4, 0, 12);
			Border buttonOuter = new SoloLineBorder(7, UIUtils.dunesGrayBorder);
			Border buttonBorder = new CompoundBorder(buttonOuter, buttonInner);
			okButton.setBorder(buttonBorder);
			okButton.setBorderPainted(true);
			p2.add(okButton);

		}
		p1.add(p2, BorderLayout.EAST);
		p = p1;

		p.setOpaque(false);
		this.setMaximumSize(new Dimension(2000, 2000));
		d.getContentPane().setLayout(new BorderLayout());
		d.getContentPane().add(this, BorderLayout.CENTER);
		d.getContentPane().add(p, BorderLayout.SOUTH);
		d.pack();
		// The packed size is replaced by a fixed 600 by 500 dialog centred on screen; on a 1920 by
		// 1080 screen it lands at (660, 290).
		d.setSize(new Dimension(600, 500));
		d.setLocation((int) ((screen.getWidth() - d.getWidth()) / 2.0), (int) (screen.getHeight() - d.getHeight()) / 2);
		// Blocks here until the modal dialog is disposed.
		d.setVisible(true);

		return resultPanel;
	}

	/**
	 * Returns -1 when no table exists.
	 */
	public int getSelectedRow() {
		return mainTable != null ? mainTable.getSelectedRow() : -1;
	}

	public void setAllowSorting(boolean allowSorting) {
		this.allowSorting = allowSorting;
	}

	public boolean isAllowSorting() {
		return allowSorting;
	}

	/**
	 * Move the selected element one row up. Do nothing unless exactly one row
	 * is selected
	 */
	public void moveSelectionUp() {
		int sel[] = mainTable.getSelectedRows();
		if (sel != null && sel.length == 1) {
			Object magic = new Object();
			int r = sel[0];
			synchronized (elements) {
				Object old = elements.set(r, magic);
				if (--r < 0) {
					r = 0;
				}
				elements.insertElementAt(old, r);
				elements.remove(magic);
			}
			doFilterAndSort();
			mainTable.getSelectionModel().setSelectionInterval(r, r);

		}
	}

	/**
	 * Same placeholder steps, but the insert index is counted with the placeholder still present,
	 * hence +2. Example: [A,B,C], row 1 gives [A,p,C], inserting at 3 gives [A,p,C,B], then
	 * [A,C,B], selecting row 2. The last row is capped at size and stays put.
	 */
	public void moveSelectionDown() {
		int sel[] = mainTable.getSelectedRows();
		if (sel != null && sel.length == 1) {
			Object magic = new Object();
			int r = sel[0];
			synchronized (elements) {
				Object old = elements.set(r, magic);

				if ((r += 2) > elements.size()) {
					r = elements.size();
				}

				elements.insertElementAt(old, r);
				elements.remove(magic);
			}
			doFilterAndSort();
			mainTable.getSelectionModel().setSelectionInterval(r - 1, r - 1);

		}
	}

	/**
	 * Overridden by sub class to provide the comparison value of a not found
	 * element.
	 */
	protected Comparable getNotFoundComparison() {
		return "___";
	}

	/**
	 * Overridden by sub class to provide the value displayed for a not found
	 * element
	 */
	protected Object getNotFoundObjectValue() {

		// Two-element array: the error icon, then the localized NOT_EXIST text.
		return new Object[] { _errorIcon, _localizator.getResourceString("NOT_EXIST") };
	}

	/**
	 * The following method should be overriden when getNotFoundObjectValue
	 * returns a value for more than the column 0
	 */
	protected String[] getNotFoundInformationValues(NotFoundObject object) {
		// Values line up with getNotFoundInformationKeys: type first, then ID.
		return new String[] { object.getOriginalType(), object.getOriginalStringRepresentation() };
	}

	protected String[] getNotFoundInformationKeys() {
		return new String[] { "type", "ID" };
	}

	/**
	 * Stores text and colour in infoLabel and repaints, since paintStatus draws the status from
	 * those values.
	 */
	protected void setStatus(StatusElement element) {
		infoLabel.setText(element.getText());
		infoLabel.setText(element.getText());
		infoLabel.setBackground(element.getColor());

		infoLabel.setOpaque(false);
		repaint();
	}

	/**
	 * Paints the status tooltip after the panel rendering
	 */
	public void paint(Graphics g) {
		// The status is drawn after the children, so it sits on top of them.
		super.paint(g);
		paintStatus(g);
	}

	/**
	 * Paints the status field to the left of the filter panel
	 */
	private void paintStatus(Graphics g) {
		// Draws a box 4 pixels wider and taller than the text, its right edge at filterPanel's x
		// and its top 3 pixels below filterPanel's y. Text 60 by 12 with filterPanel at (400, 2)
		// gives a 64 by 16 box at (336, 5). Nothing is drawn when the box would start at x 0 or
		// less.
		Graphics2D g2 = (Graphics2D) g;
		g.setFont(infoLabel.getFont());
		FontMetrics fm = g.getFontMetrics();

		Rectangle2D rec = fm.getStringBounds(infoLabel.getText(), g);
		Color base = infoLabel.getBackground();
		Color fBase = infoLabel.getForeground();
		// Rebuilt from RGB only, so both colours are fully opaque whatever alpha the label colours
		// had.
		Color c1 = new Color(base.getRed(), base.getGreen(), base.getBlue());
		Color c3 = VCOColors.FIELDBORDER_EDITABLE;
		Color c2 = new Color(fBase.getRed(), fBase.getGreen(), fBase.getBlue());

		int w = (int) rec.getWidth() + 4;
		int h = (int) rec.getHeight() + 4;

		int x = filterPanel.getX() - w;
		int y = filterPanel.getY();
		Point p = SwingUtilities.convertPoint(filterPanel, x, y, this);
		p.y = y + 3;
		p.x = x;

		if (p.x > 0) {
			// Four nested rounded rectangles, each one pixel further in and with its own alpha,
			// form a soft shadow under the box.
			g.setColor(new Color(0, 0, 0, 10));
			g.fillRoundRect(p.x, p.y, w + 4, h + 4, 2, 2);

			g.setColor(new Color(0, 0, 0, 28));
			g.fillRoundRect(p.x + 1, p.y + 1, w + 2, h + 2, 2, 2);

			g.setColor(new Color(0, 0, 0, 79));
			g.fillRoundRect(p.x + 2, p.y + 2, w, h, 2, 2);

			g.setColor(new Color(0, 0, 0, 43));
			g.fillRoundRect(p.x + 3, p.y + 3, w - 2, h - 2, 2, 2);

			// Vertical gradient from FILTERTOOLTIPBACKGROUND_LIGHT at the box top towards the
			// status colour.
			Paint paint = new GradientPaint(p.x, p.y, VCOColors.FILTERTOOLTIPBACKGROUND_LIGHT, p.x, h, c1);

			g2.setPaint(paint);
			g.fillRect(p.x, p.y, w, h);

			g.setColor(c2);

			// The baseline sits 4 pixels above the box bottom.
			g.drawString(infoLabel.getText(), p.x + 2, p.y - 4 + h);

			g.setColor(c3);
			// The outline is only drawn when there is status text.
			if (infoLabel.getText().length() > 0) {
				g.drawRoundRect(p.x, p.y, w, h, 2, 2);
			}
		}
	}

	/**
	 * Text and colour pair handed to setStatus.
	 */
	protected class StatusElement {
		private String text;
		private Color color;

		public StatusElement(String text, Color c) {
			this.text = text;
			color = c;
		}

		public Color getColor() {
			return color;
		}

		public String getText() {
			return text;
		}
	}
}
