/*
 * Shows an ordered list of script parameters in a table, with a toolbar, a context menu and key
 * bindings to add, delete and reorder them. The panel is its own table model: every row read or
 * write goes to the list returned by the delegate, and add, edit and remove events are reported
 * back to that delegate. The two constructor flags are fixed for the panel's life. With visual
 * binding the table has one name column; otherwise it has four columns (position icon, name, type,
 * description) with custom editors and renderers. Each change ends any cell edit first, then
 * changes the list, then fires a table event and restores the selection.
 */
package ch.dunes.vso.param.editor;

import ch.dunes.gui.ColorHelper;
import ch.dunes.gui.ComponentBlinker;
import ch.dunes.gui.DunesBevelBorder;
import ch.dunes.gui.MemberDocument;
import ch.dunes.gui.RolloverButton;
import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.editor.ParameterEditor;
import ch.dunes.gui.editor.ParameterEditorDelegate;
import ch.dunes.gui.editor.ParameterTableCellEditor;
import ch.dunes.gui.editor.TypeEditor;
import ch.dunes.gui.editor.TypeTableCellEditor;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.gui.plaf.VMOTextFieldUI;
import ch.dunes.model.IParameter;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.util.Localizator;
import ch.dunes.vso.gui.VMASortableTableHeader;
import ch.dunes.vso.gui.VMATableCell;
import ch.dunes.vso.plaf.VSOUIUtils;
import ch.dunes.vso.script.editor.ScriptingAPITokenMarker;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Collection;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * The function parameters view.
 */
public class FunctionParameterView
	extends JPanel
	implements TableModel, ActionListener {
        
    private static final long serialVersionUID = 1L;
	/**
	 * Character-class body used to build ARG_EXPRESSION; it is placed inside brackets there, so it
	 * must stay a valid class body.
	 */
	public static final String ALLOWED_CHARS = "A-Za-z0-9_";
	/**
	 * Matches one or more characters outside ALLOWED_CHARS; for example "my arg-1" has the runs "
	 * " and "-" removed, giving "myarg1".
	 */
	public static final String ARG_EXPRESSION = "[^" + ALLOWED_CHARS + "]+";
	private static Icon _iconInput = UIUtils.getIconImage(
		FunctionParameterView.class,
		VCOIcons.WORKFLOWS.INPUTPARAMETER);
	private static Icon _iconOutput = UIUtils.getIconImage(
		FunctionParameterView.class,
		VCOIcons.WORKFLOWS.OUTPUTPARAMETER);
	private boolean editable = true;
	/**
	 * Stored by setKnownType and returned by getKnownType; the type editors built there are not
	 * given this array.
	 */
	private String[] knownType;

	/**
	 * Holds the table model listeners, which JTable adds when this panel is passed to it as the
	 * model; fireTableChanged walks this list.
	 */
	protected EventListenerList listenerList = new EventListenerList();
	private static Localizator _localizator =
		new Localizator(
			FunctionParameterView.class.getClassLoader(),
			"ch/dunes/vso/param/editor/FunctionParameterView");

	/**
	 * Resource keys, not display text: getColumnName looks each one up through the localizer, and
	 * getColumnCount takes the array length.
	 */
	private String[] columns = { "POS", "NAME", "TYPE", "DESCRIPTION" };
	private String[] columnsInVisual = { "INPARAM" };
	private String[] columnsOutVisual = { "OUTPARAM" };
	private JTable table;
	private JButton addButton;
	private JButton deleteButton;
	private JButton upButton;
	private JButton downButton;
	private JButton showMenuButton = null;
	private JPopupMenu menu = null;
	/**
	 * Time in milliseconds when the context menu last closed or was cancelled; shouldOpenMenu
	 * compares against it.
	 */
	private long oldMenuCloseTime = 0;
	private JMenuItem addItem = null;
	private JMenuItem deleteItem = null;
	private JMenuItem moveUpItem = null;
	private JMenuItem moveDownItem = null;
	/**
	 * Owns the parameter list and receives the add, edit and remove callbacks; while it is null,
	 * getDelegateParameters returns null and the table shows no rows.
	 */
	private FunctionParameterViewDelegate delegate;
	/**
	 * Prefix for generated names; getNextParameter appends the first free counter, giving arg0,
	 * arg1 and so on.
	 */
	private String m_baseParameterName = "arg";
	/**
	 * Chosen in the constructor and never changed: it selects the column set and whether the type,
	 * name and description editors are installed.
	 */
	private boolean visualBinding = false;
	/**
	 * Selects the input or output variant of the add action, add icon and row icon.
	 */
	private boolean isIn = false;
	private JToolBar toolbarPanel;
	/**
	 * Both add actions do the same thing and differ only in icon; isIn decides which one goes on
	 * the toolbar, the context menu and the shortcut.
	 */
	private Action actionAddInputParameter =
		new AbstractAction(
			_localizator.getResourceString("ADD_PARAMETER"),
			UIUtils.getIconImage(
				this,
				"/ch/dunes/gui/graphics/buttons/addInput_16x16.png")) {
			public void actionPerformed(ActionEvent e) {
				// Each action checks isEditable again because key bindings can fire it even when
				// setupMenu has left it enabled.
				if (isEditable()) {
					addParameter();
				}
			}
		};
	private Action actionAddOutputParameter =
		new AbstractAction(
			_localizator.getResourceString("ADD_PARAMETER"),
			UIUtils.getIconImage(
				this,
				"/ch/dunes/gui/graphics/buttons/addOutput_16x16.png")) {
			public void actionPerformed(ActionEvent e) {
				if (isEditable()) {
					addParameter();
				}
			}
		};
	private Action actionDeleteParameter =
		new AbstractAction(
			_localizator.getResourceString("DELETE_PARAMETER"),
			UIUtils.getIconImage(
				this,
				"/ch/dunes/gui/graphics/buttons/deleteSelected_16x16.png")) {
			public void actionPerformed(ActionEvent e) {
				if (isEditable()) {
					deleteSelectedParameter();
				}
			}
		};
	private Action actionMoveUp =
		new AbstractAction(
			_localizator.getResourceString("MOVE_UP"),
			UIUtils.getIconImage(
				this,
				"/ch/dunes/gui/graphics/buttons/up_16x16.png")) {
			public void actionPerformed(ActionEvent e) {
				if (isEditable()) {
					moveSelectedUp();
				}
			}
		};
	private Action actionMoveDown =
		new AbstractAction(
			_localizator.getResourceString("MOVE_DOWN"),
			UIUtils.getIconImage(
				this,
				"/ch/dunes/gui/graphics/buttons/down_16x16.png")) {
			public void actionPerformed(ActionEvent e) {
				if (isEditable()) {
					moveSelectedDown();
				}
			}
		};

	/**
	 * Creates a new input/output parameter view.
	 *
	 */
	public FunctionParameterView(boolean visualBinding, boolean isIn) {
		// Both flags must be stored before initialize runs, because initialize reads them to build
		// the columns, toolbar and menu.
		super(new BorderLayout());
		this.visualBinding = visualBinding;
		this.isIn = isIn;
		initialize();
	}

	private void initialize() {
		setBorder(null);
		setBackground(UIUtils.dunesControlBackground);
		setOpaque(false);
		// Passing this panel as the model makes JTable call getRowCount, getValueAt and setValueAt
		// here, so column indexes below refer to getColumns.
		table = new JTable(this);
		table.setOpaque(false);
		table.getTableHeader().setDefaultRenderer(new VMASortableTableHeader());
		table.getTableHeader().setPreferredSize(
			VSOUIUtils.TABLE_HEADER_PREFERRED_SIZE);
		table.getColumnModel().getColumn(0).setCellRenderer(new VMATableCell());

		JTextField tf = new JTextField();
		tf.setFont(UIUtils.getListTextFont());
		tf.setForeground(UIUtils.dunesControlBorder);
		tf.setBorder(new LineBorder(UIUtils.dunesGrayBorder));
		tf.setDocument(new MemberDocument());

		NameCellEditor nameEditor = new NameCellEditor(tf);
		ParameterTableCellEditor parameterEditor =
			new ParameterTableCellEditor(
				ParameterEditor.EditorMode.MODE_ATTRIBUTE,
				new ParameterEditorDelegate() {
					// Returns null when the name is valid, otherwise a localized message.
					// Duplicates are checked before the keyword list, and the keyword match
					// ignores case.
					public String reasonForParameterNameValueNotValid(
						IParameter parameter,
						String value) {

						if (!checkDuplicateName(parameter, value)) {
							return _localizator.getResourceString(
								"DUPLICATE_PARAMETER_OR_ATTRIBUTE");
						}
						for (String key : ScriptingAPITokenMarker.getUsedKeywords()) {
							if (key.equalsIgnoreCase(value)) {
								return _localizator.getResourceString(
									"PARAMETER_NAME_NOT_ALLOWED");
							}
						}

						return null;
					}
				});
		// Renders the name column through the same editor class, with a delegate that accepts
		// every name, so rendering never triggers validation.
		ParameterTableCellEditor parameterRenderer =
			new ParameterTableCellEditor(
				ParameterEditor.EditorMode.MODE_ATTRIBUTE,
				new ParameterEditorDelegate() {
					public String reasonForParameterNameValueNotValid(
						IParameter parameter,
						String value) {
						return null;
					}
				});
		// Columns 1 to 3 exist only without visual binding, where the table has one column;
		// configuring them there would address columns that do not exist.
		if (!visualBinding) {
			table.getColumnModel().getColumn(1).setCellEditor(parameterEditor);
			table.getColumnModel().getColumn(1).setCellRenderer(parameterRenderer);
		}

		if (!visualBinding) {
			table.getColumnModel().getColumn(2).setCellRenderer(
				new VMATableCell());
			table.getColumnModel()
				.getColumn(3)
				.setCellRenderer(new VMATableCell());

			// Fixes the position column at 20 pixels, which only fits its icon and row number.
			table.getColumnModel().getColumn(0).setMaxWidth(20);
			table.getColumnModel().getColumn(0).setMinWidth(20);
		}

		table.setBackground(UIUtils.dunesControlBackground);
		table.setBackground(UIUtils.dunesControlBackground);
		table.setShowGrid(false);
		table.getSelectionModel().setSelectionMode(
			ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// Any change of selection refreshes which actions are enabled, so delete and move are
		// available only while a row is selected.
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

			public void valueChanged(ListSelectionEvent e) {
				setupMenu();
			}

		});

		// Registering the table makes the tooltips set by cell renderers appear.
		ToolTipManager.sharedInstance().registerComponent(table);

		JScrollPane scroll = new JScrollPane(table);
		scroll.setOpaque(false);
		scroll.getViewport().setOpaque(false);
		table.setRowHeight(18);
		add(scroll, BorderLayout.CENTER);
		scroll.setBorder(new EmptyBorder(0, 0, 0, 0));
		scroll.getViewport().setBackground(UIUtils.dunesControlBackground);

		// Must run after the table exists, since setKnownType installs editors on the table's
		// column model.
		setKnownType(TypeConverter.getSharedConverter().getAvailableInputTypes());

		toolbarPanel = new JToolBar();
		toolbarPanel.setBorderPainted(true);
		Border border =
			new CompoundBorder(
				new SoloLineBorder(
					1,
					ColorHelper.colorAddingBrightness(
						UIUtils.dunesGray50,
						-0.2f)),
				new SoloLineBorder(1, UIUtils.dunesControlBackground));
		toolbarPanel.setBorder(border);
		toolbarPanel.setRollover(true);
		toolbarPanel.setFloatable(false);
		add(toolbarPanel, BorderLayout.NORTH);
		if (isIn) {
			addButton = new RolloverButton(actionAddInputParameter);
			addButton.setIcon(
				UIUtils.getIconImage(
					this,
					"/ch/dunes/gui/graphics/buttons/addInput_16x16.png"));
		} else {
			addButton = new RolloverButton(actionAddOutputParameter);
			addButton.setIcon(
				UIUtils.getIconImage(
					this,
					"/ch/dunes/gui/graphics/buttons/addOutput_16x16.png"));
		}
		addButton.setPreferredSize(new Dimension(22, 22));
		// The action name becomes the tooltip before the text is cleared, so the toolbar shows the
		// icon only but still explains itself on hover.
		addButton.setToolTipText(addButton.getText());
		addButton.setFont(UIUtils.getMiniTextFont());
		addButton.setIconTextGap(0);
		addButton.setText("");
		deleteButton = new RolloverButton(actionDeleteParameter);
		deleteButton.setToolTipText(deleteButton.getText());
		deleteButton.setText("");
		deleteButton.setIcon(
			UIUtils.getIconImage(
				getClass(),
				"/ch/dunes/gui/graphics/buttons/deleteSelected_16x16.png"));

		upButton = new RolloverButton(actionMoveUp);
		upButton.setToolTipText(upButton.getText());
		upButton.setText("");
		upButton.setIcon(
			UIUtils.getIconImage(
				getClass(),
				"/ch/dunes/gui/graphics/buttons/up_16x16.png"));

		downButton = new RolloverButton(actionMoveDown);
		downButton.setToolTipText(downButton.getText());
		downButton.setText("");
		downButton.setIcon(
			UIUtils.getIconImage(
				getClass(),
				"/ch/dunes/gui/graphics/buttons/down_16x16.png"));

		toolbarPanel.add(upButton);
		toolbarPanel.add(downButton);
		toolbarPanel.add(addButton);
		toolbarPanel.add(deleteButton);

		toolbarPanel.add(Box.createHorizontalStrut(6));

		showMenuButton = getMenuButton();
		JPanel cornerPanel = new JPanel();
		Border bevelBorder = new DunesBevelBorder(DunesBevelBorder.RAISED);
		Border lineBorder =
			new SoloLineBorder(1, UIUtils.dunesGray);
		cornerPanel.setBorder(new CompoundBorder(lineBorder, bevelBorder));

		scroll.setCorner(ScrollPaneConstants.UPPER_RIGHT_CORNER, cornerPanel);

		// The bindings live on the scroll pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so they
		// fire while the table or its cell editor has focus. The shortcut is the menu key plus N,
		// Delete, or the menu key plus Up and Down.
		scroll.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
			KeyStroke.getKeyStroke(
				KeyEvent.VK_N,
				Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
			"new-group");
		if (isIn) {
			scroll.getActionMap().put(
				"new-group",
				actionAddInputParameter);
		} else {
			scroll.getActionMap().put(
				"new-group",
				actionAddOutputParameter);
		}

		scroll.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
			KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0),
			"delete-group");
		scroll.getActionMap().put("delete-group", actionDeleteParameter);

		scroll.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
			KeyStroke.getKeyStroke(
				KeyEvent.VK_UP,
				Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
			"move-up");
		scroll.getActionMap().put("move-up", actionMoveUp);

		scroll.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
			KeyStroke.getKeyStroke(
				KeyEvent.VK_DOWN,
				Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
			"move-down");
		scroll.getActionMap().put("move-down", actionMoveDown);

		// One listener serves the scroll pane and the table; right clicks open the menu at the
		// click point and leave the selection as it is.
		MouseListener mouseListener = new MouseAdapter() {

			public void mousePressed(MouseEvent evt) {
				tableMousePressed(evt);
			}

		};
		scroll.addMouseListener(mouseListener);
		table.addMouseListener(mouseListener);

		// create the contextual menu
		createContextualMenu();
		setupMenu();
	}

	private void createContextualMenu() {
		menu = UIUtils.getContextualMenu();
		// Records the closing time so that a click which both closes the menu and presses the menu
		// button does not reopen it at once (see shouldOpenMenu).
		menu.addPopupMenuListener(new PopupMenuListener() {
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
			}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				oldMenuCloseTime = System.currentTimeMillis();
			}

			public void popupMenuCanceled(PopupMenuEvent e) {
				oldMenuCloseTime = System.currentTimeMillis();
			}
		});

		if (isIn) {
			addItem = UIUtils.getMenuItem(actionAddInputParameter, null);
		} else {
			addItem = UIUtils.getMenuItem(actionAddOutputParameter, null);
		}
		// The menu item shows a fixed Control+N hint, while the working binding in initialize uses
		// the platform menu shortcut key.
		addItem.setAccelerator(KeyStroke.getKeyStroke("control N"));
		menu.add(addItem);

		deleteItem = UIUtils.getMenuItem(actionDeleteParameter, null);
		deleteItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
		menu.add(deleteItem);

		menu.add(UIUtils.getMenuSeparator());

		moveUpItem = UIUtils.getMenuItem(actionMoveUp, null);
		moveUpItem.setAccelerator(
			KeyStroke.getKeyStroke(
				KeyEvent.VK_UP,
				Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		menu.add(moveUpItem);

		moveDownItem = UIUtils.getMenuItem(actionMoveDown, null);
		moveDownItem.setAccelerator(
			KeyStroke.getKeyStroke(
				KeyEvent.VK_DOWN,
				Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		menu.add(moveDownItem);

		menu.add(UIUtils.getMenuSeparator());
	}

	/**
	 * Delete and move follow both the selection and the editable flag; add follows only the
	 * editable flag. Only the add action matching isIn is touched.
	 */
	private void setupMenu() {
		int index = table.getSelectedRow();
		if (index != -1) {
			actionDeleteParameter.setEnabled(isEditable());
			actionMoveDown.setEnabled(isEditable());
			actionMoveUp.setEnabled(isEditable());
		} else {
			actionDeleteParameter.setEnabled(false);
			actionMoveDown.setEnabled(false);
			actionMoveUp.setEnabled(false);
		}
		if (isIn) {
			actionAddInputParameter.setEnabled(isEditable());
		} else {
			actionAddOutputParameter.setEnabled(isEditable());
		}
	}

	/**
	 * The mouse pressed listener for the table.
	 * @param evt the mouse event
	 */
	private void tableMousePressed(MouseEvent evt) {
		// Either test is enough; checking the right button as well catches platforms where the
		// popup trigger is reported on release rather than press.
		if (evt.isPopupTrigger() || SwingUtilities.isRightMouseButton(evt)) {
			showContextualMenu(
				false,
				evt.getSource(),
				evt.getX(),
				evt.getY());
			evt.consume();
		}
	}

	/**
	 * Open the contextual menu at position posx, posy.
	 * @param select if <code>true</code>, selects the row at posx/posy,
	 *  does nothing otherwise
	 * @param source the source component
	 * @param posx the x position in the source component
	 * @param posy the y position in the source component
	 */
	private void showContextualMenu(
		boolean select,
		Object source,
		int posx,
		int posy) {
		// A read-only view never shows the context menu, even though its actions would be disabled
		// anyway.
		if (!editable) {
			return;
		}
		int index = 0;
		if (select) {
			// rowAtPoint gives -1 below the last row, in which case the selection is left alone.
			index = table.rowAtPoint(new Point(posx, posy));
			if (index != -1) {
				setSelectedIndex(index, false);
			}
		}
		if ((menu != null) && (source instanceof Component)) {
			menu.show((Component) source, posx, posy);
			// see if the menu does not cross the screen bound
			int sw =
				(int) Toolkit
					.getDefaultToolkit()
					.getScreenSize()
					.getWidth();
			Point ps = new Point(posx, posy);
			SwingUtilities.convertPointToScreen(ps, (Component) source);
			// If the menu would pass the right edge of the screen, it is shown again further left.
			// For example, with a 1920 pixel screen, a menu 200 wide opened at screen x 1800 and a
			// 16 pixel button, posx moves left by 184.
			if (ps.getX() + menu.getComponent().getWidth() > sw) {
				posx -= menu.getWidth() - showMenuButton.getWidth();
				menu.show((Component) source, posx, posy);
			}
		}
	}

	/**
	 * Gets the JButton that will show the contextual menu.
	 * @return the button for the contextual menu
	 */
	private JButton getMenuButton() {
		Icon i =
			UIUtils.getIconImage(
				this,
				"/ch/dunes/gui/graphics/buttons/tableButton_16x22.png");

		JButton result = new JButton(i);
		result.setBorderPainted(true);
		result.setFocusPainted(false);
		result.setOpaque(false);
		result.setBorder(new EmptyBorder(1, 0, 0, 0));
		result.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// Places the menu just below the button's lower left corner; the coordinates are
				// taken relative to this view, which is passed as the source.
				int w = 0;
				int h = showMenuButton.getHeight();
				if (shouldOpenMenu()) {
					showContextualMenu(
						false,
						FunctionParameterView.this,
						showMenuButton.getX() - w,
						showMenuButton.getY() + h);
				}
			}

		});

		return result;

	}

	/**
	 * We can open the menu if the time from last closing of menu is greater than
	 * 150ms.
	 * @return <code>true</code> if menu should be opened, <code>false</code> otherwise
	 */
	public boolean shouldOpenMenu() {
		// Returns true only when more than 150 ms have passed since the menu last closed; a close
		// at 1000 ms followed by a button action at 1100 ms gives false.
		if (Math.abs(System.currentTimeMillis() - oldMenuCloseTime) > 150) {
			return true;
		}
		return false;
	}

	/**
	 * Selects the index in the parameters.
	 * @param index the index to select
	 * @param edit if <code>true</code>, edits the cell, otherwise
	 * does nothing
	 */
	public void setSelectedIndex(int index, boolean edit) {
		if (index != -1) {
			table.getSelectionModel().setSelectionInterval(index, index);
			// Column 1 is the name column, so the row is scrolled into view there and, when asked,
			// editing starts on the name.
			Rectangle r = table.getCellRect(index, 1, true);
			table.scrollRectToVisible(r);
			table.requestFocusInWindow();
			if (edit) {
				if (editable) {
					table.editCellAt(index, 1);
				}
			}
		}
	}

	/**
	 * Reloads the known types and the table data.
	 */
	public void reloadAll() {
		setKnownType(TypeConverter.getSharedConverter().getAvailableInputTypes());
		// A whole-table event makes JTable drop its selection, so setupMenu runs after it to
		// disable the row actions.
		fireTableDataChanged();
		setupMenu();
	}

	/**
	 * Returns <code>true</code> if the whole view can be edited.
	 * @return <code>true</code> if the view can be edited, <code>false</code> otherwise
	 */
	public boolean isEditable() {
		return editable;
	}

	public String[] getKnownType() {
		return knownType;
	}

	/**
	 * Edits the view.
	 * @param editable the edition mode
	 */
	public void setEditable(boolean editable) {
		this.editable = editable;
		// Hides an open menu so that no action from it can run after the mode changes; any cell
		// edit already in progress is not stopped here.
		menu.setVisible(false);
		setupMenu();
	}

	/**
	 * Sets the known types for input/output.
	 * @param types the types to set
	 *
	 */
	public void setKnownType(String[] types) {
		this.knownType = types;
		if (!visualBinding) {
			// The type editor and renderer are created again on each call, replacing the earlier
			// ones on column 2.
			TypeTableCellEditor typeCellEditor =
				new TypeTableCellEditor(TypeEditor.TypeEditorMode.MODE_INPUT);
			table.getColumnModel().getColumn(2).setCellEditor(typeCellEditor);
			TypeTableCellEditor typeCellRenderer =
				new TypeTableCellEditor(TypeEditor.TypeEditorMode.MODE_INPUT);
			table.getColumnModel().getColumn(2).setCellRenderer(typeCellRenderer);
		}
		JTextField nameField = new JTextField();
		nameField.setFont(VCOFonts.TABLECELL);
		nameField.setForeground(VCOColors.TABLECELLTEXT_UNSELECTED);
		nameField.setUI(new VMOTextFieldUI());
		nameField.setBorder(new LineBorder(UIUtils.dunesGrayBorder));
		// The description column (3) gets a double-click-only editor, so typing on a selected
		// description cell does not start editing.
		DefaultCellEditor nameEditor = new NameCellEditor(nameField);
		if (!visualBinding) {
			table.getColumnModel().getColumn(3).setCellEditor(nameEditor);
		}
	}

	/**
	 * Gets the columns as an array of String.
	 * @return the columns
	 *
	 */
	public String[] getColumns() {
		if (visualBinding) {
			if (isIn) {
				return columnsInVisual;
			} else {
				return columnsOutVisual;
			}
		} else {
			return columns;
		}
	}

	/**
	 * @see javax.swing.table.TableModel#getValueAt(int, int)
	 */
	public Object getValueAt(int rowIndex, int columnIndex) {
		// With no delegate there is nothing to show; getRowCount then reports 0, so JTable does
		// not ask for any row.
		if (getDelegateParameters() == null) {
			return null;
		}
		ScriptModuleParameter param =
			getDelegateParameters().get(rowIndex);
		if (!visualBinding) {
			switch (columnIndex) {
				case 0 :
					// The position cell carries the input or output icon with the row index as
					// text, for example row 2 gives the icon and "2".
					return new Object[] { getParameterIcon(), "" + rowIndex };
				case 1 :
					// The name column gets the whole parameter object so the parameter editor and
					// renderer can work on it, not just on its name.
					return param;
				case 2 :
					return param.getType();
				case 3 :
					return param.getDescription();
			}
		} else {
			switch (columnIndex) {
				case 0 :
					return param.getName();
			}
		}
		return null;
	}

	/**
	 * @see javax.swing.table.TableModel#setValueAt(java.lang.Object, int, int)
	 */
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		// Writes to rows past the end of the list are ignored.
		if (getDelegateParameters().size() > rowIndex) {
			ScriptModuleParameter param =
				getDelegateParameters().get(rowIndex);
			boolean edited = false;
			ScriptModuleParameter oldValue = null;
			if (param != null) {
				// The copy is taken before any change, so the delegate receives the value as it
				// was before this edit along with the edited object.
				oldValue = (ScriptModuleParameter) param.clone();
			}
			if (!visualBinding) {
				switch (columnIndex) {
					case 1 :
						// The editor hands back a parameter object; only its name is copied, and
						// the edit is reported only when the name really changed.
						if (!param.getName().equals(
							((ScriptModuleParameter) aValue).getName())) {
							param.setName(((ScriptModuleParameter) aValue).getName());
							edited = true;
						}
						break;
					case 2 :
						// Type and description edits are always reported, even when the value is
						// unchanged.
						param.setType((String) aValue);
						edited = true;
						break;
					case 3 :
						param.setDescription((String) aValue);
						edited = true;
						break;
				}
			} else {
				switch (columnIndex) {
					case 0 :
						// In the single-column mode the editor delivers a plain string, so the
						// duplicate check happens here; a rejected name flashes a message on the
						// table and leaves the name unchanged.
						if (!checkDuplicateName(param, (String) aValue)) {
							ComponentBlinker.doBlinking(
								table,
								_localizator.getResourceString("DUPLICATE_NAME"));
						} else {
							param.setName((String) aValue);
							edited = true;
						}
						break;
				}
			}
			if (edited) {
				fireParameterEdited(param, oldValue);
			}
		}
	}

	/**
	 * Checks the name of a parameter.
	 * @param source the source parameter
	 * @param name the name to check
	 * @return without delegate, <code>false</code> if another parameter already has
	 * the name; otherwise the delegate's answer whether the name is valid
	 */
	private boolean checkDuplicateName(IParameter source, String name) {
		if (delegate == null) {
			// Compares against every other parameter ignoring case and skipping the source by
			// identity, so renaming "Arg0" to "arg0" on the same parameter is allowed.
			Iterator iter = getDelegateParameters().iterator();
			while (iter.hasNext()) {
				ScriptModuleParameter param = (ScriptModuleParameter) iter.next();
				if (source != param) {
					if (param.getName().equalsIgnoreCase(name)) {
						return false;
					}
				}
			}
			return true;
		} else {
			// With a delegate, the delegate alone decides whether the name is valid.
			return delegate.isParameterNameValid(source, name);
		}
	}

	/**
	 * @see javax.swing.table.TableModel#getColumnName(int)
	 */
	public String getColumnName(int columnIndex) {
		return _localizator.getResourceString(getColumns()[columnIndex]);
	}

	/**
	 * @see javax.swing.table.TableModel#getColumnCount()
	 */
	public int getColumnCount() {
		return getColumns().length;
	}

	/**
	 * @see javax.swing.table.TableModel#getRowCount()
	 */
	public int getRowCount() {
		if (getDelegateParameters() == null) {
			return 0;
		}
		return getDelegateParameters().size();
	}

	/**
	 * @see javax.swing.table.TableModel#getColumnClass(int)
	 */
	public Class getColumnClass(int columnIndex) {
		return String.class;
	}

	/**
	 * @see javax.swing.table.TableModel#isCellEditable(int, int)
	 */
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// The position column is never editable; every other column follows the view-wide editable
		// flag.
		if (columnIndex == 0) {
			return false;
		} else {
			return editable;
		}
	}

	/**
	 * @see javax.swing.table.TableModel#addTableModelListener(javax.swing.event.TableModelListener)
	 */
	public void addTableModelListener(TableModelListener l) {
		listenerList.add(TableModelListener.class, l);
	}

	/**
	 * @see javax.swing.table.TableModel#removeTableModelListener(javax.swing.event.TableModelListener)
	 */
	public void removeTableModelListener(TableModelListener l) {
		listenerList.remove(TableModelListener.class, l);
	}

	/**
	 * Adds a parameter.
	 */
	public void addParameter() {
		// Ends any open edit first so that its value is written to its own row before the list
		// changes.
		endEdition();
		ScriptModuleParameter p = new ScriptModuleParameter();
		p.setName(getNextParameter());
		// New parameters always start with the type "string" and a generated name that is free.
		p.setType("string");
		getDelegateParameters().add(p);
		fireTableDataChanged();
		fireParameterAdded(p);
		// The row is looked up again after the add, and the new parameter is then selected with
		// its name editor opened.
		int row = getDelegateParameters().indexOf(p);
		setSelectedIndex(row, true);
	}

	/**
	 * Gets the next parameter name.
	 * @return the name
	 */
	private String getNextParameter() {
		// Tries base + 0, base + 1 and so on until no parameter has that name, ignoring case. With
		// arg0 and ARG1 present, arg0 and arg1 are both rejected and arg2 is returned. With a null
		// list, the first candidate is taken.
		String base = m_baseParameterName;
		int i = 0;
		boolean ok = true;
		String arg = base + i;
		do {
			ok = true;
			arg = base + i;
			if (getDelegateParameters() != null) {
				Iterator iter = getDelegateParameters().iterator();
				while (iter.hasNext()) {
					ScriptModuleParameter param =
						(ScriptModuleParameter) iter.next();
					if (arg.equalsIgnoreCase(param.getName())) {
						ok = false;
						break;
					}
				}
			} else {
				ok = true;
			}
			// The counter moves on after arg is built, so the returned arg is always the last
			// candidate tried, not base + i.
			i++;
		} while (!ok);
		return arg;
	}

	/**
	 * Removes the selected parameters.
	 */
	public void deleteSelectedParameter() {
		endEdition();
		Vector toRemove = new Vector();
		// Parameters are collected first and removed afterwards, so removing one does not shift
		// the indexes of the others.
		int[] index = table.getSelectedRows();

		for (int i = 0; i < index.length; i++) {
			int ind = index[i];
			ScriptModuleParameter param =
				getDelegateParameters().get(ind);
			toRemove.add(param);
		}
		getDelegateParameters().removeAll(toRemove);
		fireTableDataChanged();
		fireParametersRemoved(toRemove);
		// The first deleted index is kept and clamped to the new row count. Deleting rows 1 and 3
		// of four selects row 1; deleting the last row of four selects row 2; deleting every row
		// gives -1, which setSelectedIndex ignores.
		int newIndex = 0;
		if (index.length > 0) {
			newIndex = index[0];
			while (newIndex >= table.getRowCount()) {
				newIndex--;
			}
		}
		setSelectedIndex(newIndex, false);
	}

	/**
	 * Moves the selected parameter up.
	 */
	public void moveSelectedUp() {
		// Only the first selected row moves, and the selection is reduced to that one row at its
		// new place; at the top, newPos stays 0 and the row does not move.
		int pos = table.getSelectedRow();
		if (pos != -1) {
			endEdition();
			int newPos = pos - 1;
			if (newPos < 0) {
				newPos = 0;
			}

			// A temporary placeholder named ___Internal is appended for the length of the move and
			// removed with remove(Object) once the parameter is back in place.
			ScriptModuleParameter ph =
				new ScriptModuleParameter(0, "___Internal", "String");
			getDelegateParameters().add(ph);

			ScriptModuleParameter param =
				getDelegateParameters().get(pos);

			// The parameter is removed by object and put back at newPos, which shifts the rows
			// between the old and new positions by one.
			getDelegateParameters().remove(param);
			getDelegateParameters().add(newPos, param);

			getDelegateParameters().remove(ph);

			// The whole-table event clears the selection, so it is set again on the moved row
			// afterwards.
			fireTableDataChanged();

			table.getSelectionModel().setSelectionInterval(newPos, newPos);
		}
	}

	/**
	 * Moves the selected item down one position.
	 */
	public void moveSelectedDown() {
		int pos = table.getSelectedRow();
		if (pos != -1) {
			endEdition();
			int newPos = pos + 1;
			// newPos is capped at the last index taken before the placeholder is added, so the
			// last row stays where it is.
			if (newPos >= getDelegateParameters().size()) {
				newPos = getDelegateParameters().size() - 1;
			}
			ScriptModuleParameter ph =
				new ScriptModuleParameter(0, "___Internal", "String");
			getDelegateParameters().add(ph);

			ScriptModuleParameter param =
				getDelegateParameters().get(pos);

			getDelegateParameters().remove(param);
			getDelegateParameters().add(newPos, param);

			getDelegateParameters().remove(ph);

			fireTableDataChanged();

			table.getSelectionModel().setSelectionInterval(newPos, newPos);
		}
	}
	
	/**
	 * The vertical header rendered.
	 *
	 */
	public class TitleTableCellRenderer extends DefaultTableCellRenderer {
		/**
		 * Read-only renderer: editable cells are drawn opaque on white, others stay transparent,
		 * and selected text uses the selection color; the value must be a String.
		 */
		private Font nFont = null;
		private Border border = new EmptyBorder(0, 2, 0, 2);

		/**
		 * Creates a new TitleTableCellRenderer.
		 */
		public TitleTableCellRenderer() {
			nFont = UIUtils.getNormalTextFont();
		}

		public Component getTableCellRendererComponent(
			JTable table,
			Object value,
			boolean sel,
			boolean hasFocus,
			int row,
			int column) {
			super.getTableCellRendererComponent(
				table,
				value,
				sel,
				hasFocus,
				row,
				column);
			setBorder(border);
			setOpaque(false);
			setForeground(UIUtils.dunesGrayText);
			String display = (String) value;
			setToolTipText(display);
			setText(display);
			setIcon(null);
			if (sel) {
				setForeground(UIUtils.dunesSelectionColor);
			}
			// Asks the table's model, so here this view's isCellEditable decides the white
			// background.
			if (table.getModel().isCellEditable(row, column)) {
				setOpaque(true);
				setBackground(Color.white);
			}
			return this;
		}
	}
	/**
	 * The table cell renderer for the header.
	 *
	 */
	public class HeaderTableCellRenderer extends DefaultTableCellRenderer {
		/**
		 * Styles only String values, as a left-aligned header cell with a gray background and a
		 * compound border.
		 */
		private Font nFont = null;
		private Icon iconUp = null;
		private Icon iconDown = null;
		private Border fullBorder = null;

		/**
		 * Creates a new HeaderTableCellRenderer.
		 */
		public HeaderTableCellRenderer() {
			nFont = UIUtils.getNormalTextFont();
			Border outBorder = new SoloLineBorder(3, UIUtils.dunesGray50, 1);
			Border inBorder = new EmptyBorder(0, 3, 0, 0);
			fullBorder = new CompoundBorder(outBorder, inBorder);
		}

		public Component getTableCellRendererComponent(
			JTable table,
			Object value,
			boolean sel,
			boolean hasFocus,
			int row,
			int column) {
			super.getTableCellRendererComponent(
				table,
				value,
				sel,
				hasFocus,
				row,
				column);
			if (value instanceof String) {
				String display = (String) value;
				setText(display);
				setOpaque(true);
				setHorizontalAlignment(SwingConstants.LEFT);
				setBackground(UIUtils.dunesGrayBorder);
				setBorder(fullBorder);
				setForeground(UIUtils.dunesControlBorder);
			}
			return this;
		}
	}
	/**
	 * The document used for the name of the parameters.
	 */
	private class ArgumentDocument extends PlainDocument {
		/**
		 * @see javax.swing.text.Document#insertString(int, java.lang.String, javax.swing.text.AttributeSet)
		 */
		public void insertString(int offs, String text, AttributeSet attributes)
			throws BadLocationException {
			// Every run of characters outside ALLOWED_CHARS is removed before insertion; pasting
			// "a b-c" stores "abc", and text made only of such characters inserts an empty string.
			if (text != null) {
				text = text.replaceAll(ARG_EXPRESSION, "");
			}
			super.insertString(offs, text, attributes);
		}
	}

	/**
	 * Test Main
	 * @param args
	 */
	public static void main(String args[]) {
		// Stand-alone harness: shows an output parameter view with one extra toolbar action and
		// the base name "argtest". It sets no delegate, so the table stays empty.
		UIUtils.setDunesLookAndFeel();
		JFrame f = new JFrame("TEST");
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		FunctionParameterView pv = new FunctionParameterView(false, false);
		pv.addAction(
			new AbstractAction("do something") {

				public void actionPerformed(ActionEvent e) {
					System.out.println("TEST");
				}

			},
			true);

		pv.setBaseParameterName("argtest");
		f.getContentPane().add(pv, BorderLayout.CENTER);
		f.setBounds(100, 100, 400, 400);
		f.setVisible(true);
	}

	/**
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent e) {
	}

	/**
	 * Terminate any cell edition.
	 */
	public void endEdition() {
		// stopCellEditing hands the edited value to JTable, which writes it through setValueAt, so
		// this commits rather than discards the edit.
		if (table.isEditing()) {
			table.getCellEditor().stopCellEditing();
		}
	}

	public FunctionParameterViewDelegate getDelegate() {
		return delegate;
	}

	public void setDelegate(FunctionParameterViewDelegate delegate) {
		this.delegate = delegate;
	}

	protected void fireParameterAdded(ScriptModuleParameter p) {
		if (delegate != null) {
			delegate.didAddParameter(this, p);
		}
	}

	protected void fireParameterEdited(
		ScriptModuleParameter p,
		ScriptModuleParameter oldValue) {
		if (delegate != null) {
			delegate.didModifyParameter(this, p, oldValue);
		}

	}

	public String getBaseParameterName() {
		return m_baseParameterName;
	}

	public void setBaseParameterName(String parameterName) {
		m_baseParameterName = parameterName;
	}

	/**
	 * Returns null while no delegate is set. Callers add to and remove from the returned list and
	 * then read it again, so the view expects the delegate to return the list it keeps.
	 */
	protected List<ScriptModuleParameter> getDelegateParameters() {
		List result = null;
		if (delegate != null) {
			result = delegate.getParameters(this);
		}
		return result;
	}

	protected void fireParametersRemoved(Collection list) {
		if (delegate != null) {
			delegate.didRemoveParameter(this, list);
		}
	}

	public void fireTableStructureChanged() {
		// A HEADER_ROW event makes JTable rebuild its columns from the model when it creates
		// columns automatically, which replaces the renderers and editors set in initialize and
		// setKnownType.
		fireTableChanged(new TableModelEvent(this, TableModelEvent.HEADER_ROW));
	}

	public void fireTableDataChanged() {
		fireTableChanged(new TableModelEvent(this));
	}

	public void fireTableChanged(TableModelEvent e) {
		// Guaranteed to return a non-null array
		Object[] listeners = listenerList.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			// The listener array holds pairs of class and listener, so the class sits at even
			// indexes and the listener right after it.
			if (listeners[i] == TableModelListener.class) {
				((TableModelListener) listeners[i + 1]).tableChanged(e);
			}
		}
	}

	/**
	 * Class for the cell edition.
	 *
	 */
	class NameCellEditor extends DefaultCellEditor {

		/**
		 * Creates a new NameCellEditor.
		 * @param textField
		 */
		public NameCellEditor(JTextField textField) {
			super(textField);
		}

		/**
		 * @see javax.swing.AbstractCellEditor#isCellEditable(java.util.EventObject)
		 */
		public boolean isCellEditable(EventObject anEvent) {
			// Editing starts only for a mouse event with two or more clicks while the view is
			// editable; key presses and single clicks never start it.
			if (!isEditable()) {
				return false;
			}
			if (anEvent instanceof MouseEvent
				&& ((MouseEvent) anEvent).getClickCount() >= 2) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Selects the first parameter with the given name.
	 * @param name the parameter name
	 */
	public void setSelectedParameterNamed(String name) {
		// The match is exact and case-sensitive, and only the first parameter with that name is
		// selected; with no match the selection is left unchanged.
		Vector v = new Vector(getDelegateParameters());
		for (int i = 0; i < v.size(); i++) {
			IParameter param = (IParameter) v.get(i);
			if (param.getName().equals(name)) {
				setSelectedIndex(i, false);
				return;
			}
		}

	}

	public Icon getParameterIcon() {
		if (isIn) {
			return _iconInput;
		} else {
			return _iconOutput;
		}
	}

	/**
	 * A null action adds no menu item; inToolBar also adds a bordered button to the toolbar, after
	 * the built-in buttons.
	 */
	public void addAction(Action action, boolean inToolBar) {
		if (action != null) {
			menu.add(UIUtils.getMenuItem(action, null));
		}
		if (inToolBar) {
			JButton button = UIUtils.getActionButton(action);
			Border outBorder = new SoloLineBorder(7, UIUtils.dunesGrayBorder);
			Border inBorder = new EmptyBorder(1, 5, 1, 6);
			button.setBorder(new CompoundBorder(outBorder, inBorder));
			button.setBorderPainted(true);
			toolbarPanel.add(button);
		}
	}

	public ScriptModuleParameter[] getSelectedParameters() {
		Vector<ScriptModuleParameter> toReturn =
			new Vector<ScriptModuleParameter>();
		int[] index = table.getSelectedRows();
		// Returns null, not an empty array, when no row is selected.
		if (index == null || index.length == 0) {
			return null;
		}
		for (int i = 0; i < index.length; i++) {
			int ind = index[i];
			ScriptModuleParameter param =
				getDelegateParameters().get(ind);
			toReturn.add(param);
		}
		ScriptModuleParameter[] ret = new ScriptModuleParameter[toReturn.size()];
		return toReturn.toArray(ret);
	}

	/**
	 * Finds a parameter by case-sensitive name rather than by object, returning the first index
	 * with that name or -1; two parameters named "a" both resolve to the first one.
	 */
	private int indexOfObject(Object o) {
		List<ScriptModuleParameter> all = getDelegateParameters();

		if (all != null && all.size() > 0) {
			int index = 0;
			IParameter p1 = (IParameter) o;
			Iterator iter = all.iterator();
			while (iter.hasNext()) {
				Object o2 = (ScriptModuleParameter) iter.next();
				IParameter p2 = (IParameter) o2;
				if (p1.getName().equals(p2.getName())) {
					return index;
				}
				index++;
			}
		}
		return -1;
	}

	public void addScriptModuleParameter(Vector<ScriptModuleParameter> toAdd) {
		// The delegate is told about each parameter as it is appended, but the table is refreshed
		// only once, after all of them.
		for (ScriptModuleParameter p:toAdd) {
			List<ScriptModuleParameter> parameters = getDelegateParameters();
			parameters.add(p);
			fireParameterAdded(p);
		}
		fireTableDataChanged();
		// The refresh has already reset the selection; the loop then selects each added parameter
		// by name, so a new parameter that shares a name with an earlier one selects the earlier
		// row instead.
		table.getSelectionModel().clearSelection();
		for (ScriptModuleParameter p : toAdd) {
			int i = indexOfObject(p);
			if (i != -1) {
				table.getSelectionModel().addSelectionInterval(i, i);
			}
		}
	}

	public JTable getTable() {
		return table;
	}

}
