/*
 * A Swing panel that lists the access rights of an owner object and of every ancestor reached
 * through getAccessRightsParent, and lets the user add or remove entries that belong to the owner
 * itself. Choosing an owner fills one shared list, m_allAccessRights, which the table model reads
 * row by row. Sorting by a header click reorders that list in place. Each selection change
 * re-enables the actions and fills the info strip below the table. Add and delete go through the
 * delegate and are held in m_added and m_deleted until saveEditor sends them to the owner's
 * factory or revertEditor drops them.
 */
package ch.dunes.gui.accessrights.editor;

import ch.dunes.gui.SimpleAttributeView;
import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.gui.plaf.VMOLightPanelUI;
import ch.dunes.login.ldap.LdapElement;
import ch.dunes.login.ldap.LdapGroup;
import ch.dunes.login.ldap.LdapUser;
import ch.dunes.model.ar.AccessRights;
import ch.dunes.model.ar.IAccessRightsFactory;
import ch.dunes.model.ar.IAccessRightsOwner;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.Localizator;
import ch.dunes.util.ObjectCompare;
import ch.dunes.vso.gui.VMASortableTableHeader;
import ch.dunes.vso.gui.VMATableCell;
import ch.dunes.vso.plaf.VSOUIUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.DefaultTableModel;

public class AccessRightsEditor extends JPanel implements ListSelectionListener, Comparator {
    /**
     * Shared lookup for every label, column title and action name below, keyed by the strings
     * passed to getResourceString.
     */
    protected static Localizator _localizator = new Localizator(AccessRightsEditor.class.getClassLoader(), "ch/dunes/gui/accessrights/editor/AccessRightsEditor");
    /**
     * Light grey painted by TableCell behind unselected cells of the column currently used for
     * sorting.
     */
    protected static final Color sortedColumnColor = new Color(245, 245, 245);

    /**
     * Shown beside the common name in column 0: userIcon for an LdapUser, groupIcon for an
     * LdapGroup, and no icon for any other element type.
     */
    private static Icon userIcon = UIUtils.getIconImage(AccessRightsEditor.class, VCOIcons.ACCESSRIGHT.USER),
            groupIcon = UIUtils.getIconImage(AccessRightsEditor.class, VCOIcons.ACCESSRIGHT.GROUP);

    private JTable mainTable;
    private LocalTableModel tableModel;
    /**
     * The table rows in display order: row i is element i, because LocalTableModel keeps no copy.
     * Sorting this list therefore reorders the table, and any change to it must be followed by
     * reloadData.
     */
    private List<AccessRights> m_allAccessRights = new Vector<>();
    /**
     * Pending edits not yet sent: m_added holds entries created here, m_deleted holds removed
     * entries that were not created here. An entry added and then removed before saving ends up in
     * neither list, because removal first tries to take it out of m_added.
     */
    private List<AccessRights> m_added = new Vector<>(), m_deleted = new Vector<>();
    protected AccessRightsEditorDelegate m_delegate;
    private IAccessRightsOwner m_owner;
    protected JPanel accessoryPanel;
    protected SimpleAttributeView infoView;
    protected Border infoViewBorder;
    /**
     * columnSort is the model index of the sorted column, or -1 for none; sortMode is 1 for
     * ascending or -1 for descending and multiplies every comparator result.
     */
    protected int columnSort = -1, sortMode = 0;
    /**
     * Starts false, so the context menu stays closed and both actions stay disabled until
     * setEditable(true) is called.
     */
    private boolean m_editable;
    private JButton showMenuButton = null;
    private JPopupMenu menu = null;
    /**
     * Millisecond timestamp of the last time the popup closed, read by shouldOpenMenu.
     */
    private long oldMenuCloseTime = 0;
    private JMenuItem addItem = null, deleteItem = null;


    public AccessRightsEditor() {
        super(new BorderLayout());
        initialize();
    }

    /**
     * Does not touch m_added or m_deleted, so a pending edit made for a previous owner stays
     * queued for the next saveEditor.
     */
    public void setAccessRightsOwner(IAccessRightsOwner owner) {
        m_owner = owner;
        fillAccessRightsInfo();
        reloadData();
    }

    /**
     * Walks from the owner up the parent chain until getAccessRightsParent returns null. For
     * example, an owner with 2 entries whose parent has 3 gives 5 rows, the first 2 local. Local
     * rows come first only until the first sort.
     */
    private void fillAccessRightsInfo() {
        synchronized (m_allAccessRights) {
            m_allAccessRights.clear();
            IAccessRightsOwner current = m_owner;
            while (current != null) {
                Collection ars = current.getAccessRights();
                m_allAccessRights.addAll(ars);
                current = current.getAccessRightsParent();
            }
        }
    }

    protected JTable getTable() {
        return mainTable;
    }

    /**
     * Runs from the constructor after the field initializers, so both action fields already exist
     * when they are bound to keys and menu items here.
     */
    protected void initialize() {
        this.setOpaque(true);
        this.setUI(new VMOLightPanelUI());

        tableModel = new LocalTableModel();
        mainTable = new JTable(tableModel);
        mainTable.getTableHeader().setDefaultRenderer(new VMASortableTableHeader());
        mainTable.getTableHeader().setPreferredSize(VSOUIUtils.TABLE_HEADER_PREFERRED_SIZE);
        mainTable.setDefaultRenderer(Object.class, createTableCell());
        mainTable.setOpaque(false);
        mainTable.setShowGrid(false);
        mainTable.setIntercellSpacing(new Dimension(0, 0));
        // Every selection change reaches valueChanged, which keeps the delete action and the info
        // view in step with the selected row.
        mainTable.getSelectionModel().addListSelectionListener(this);
        mainTable.setRowHeight(18);
        ToolTipManager.sharedInstance().registerComponent(mainTable);
        // Repaints every row, not only the focused cell, whenever the table gains or loses focus,
        // so focus-dependent painting in the renderer is refreshed across the whole table.
        mainTable.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                mainTable.repaint();
            }

            public void focusGained(FocusEvent e) {
                mainTable.repaint();
            }
        });

        JScrollPane scroll = new JScrollPane(mainTable);
        scroll.getViewport().setBackground(Color.MAGENTA);
        scroll.getViewport().setOpaque(false);
        // The 10-pixel top inset separates the table from the accessory panel above it.
        scroll.setBorder(new EmptyBorder(10, 0, 0, 0));
        scroll.setOpaque(false);

        this.add(scroll, BorderLayout.CENTER);

        // Menu button in the upper right corner of the scroll pane
        showMenuButton = getMenuButton();
        // The corner button opens the same menu as a right-click, placed below the button.
        scroll.setCorner(JScrollPane.UPPER_RIGHT_CORNER, showMenuButton);

        JPanel topPanel = new JPanel(new BorderLayout());
        topPanel.setOpaque(false);

        this.accessoryPanel = new JPanel(new GridLayout(1, 1));
        this.accessoryPanel.setOpaque(false);
        topPanel.add(this.accessoryPanel, BorderLayout.CENTER);

        this.add(topPanel, BorderLayout.NORTH);

        infoView = new SimpleAttributeView();

        Border in = new EmptyBorder(2, 4, 2, 4);
        Border out = new SoloLineBorder(1, VCOColors.INFOBORDER);
        infoViewBorder = new CompoundBorder(out, in);
        infoView.setBorder(infoViewBorder);
        infoView.setBackground(VCOColors.INFOBACKGROUND);
        infoView.setOpaque(true);

        this.add(infoView, BorderLayout.SOUTH);

        // The same listener sits on the scroll pane and on the table, so a right-click on the
        // empty area below the last row also opens the menu. Coordinates are taken relative to
        // whichever component was clicked.
        MouseListener mouseListener = new MouseAdapter() {
            public void mousePressed(MouseEvent evt) {
                tableMousePressed(evt);
            }
        };
        scroll.addMouseListener(mouseListener);
        mainTable.addMouseListener(mouseListener);

        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes these bindings fire while the table inside the
        // scroll pane has focus. Swing skips a disabled action, so Delete does nothing on an
        // inherited row.
        scroll.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("control N"), "new-ar");
        scroll.getActionMap().put("new-ar", actionAddAccessRights);
        scroll.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete-ar");
        scroll.getActionMap().put("delete-ar", actionDeleteAccessRights);
        createContextualMenu();
        setupTableHeader();
    }

    /**
     * The menu is shown once so its width is known. If its right edge would pass the primary
     * screen width, it is shown again shifted left by the menu width minus the button width. For
     * example, a 200-pixel menu with a 16-pixel button moves 184 pixels left.
     */
    private void showContextualMenu(boolean select, Object source, int posx, int posy) {
        if (!m_editable)
            return;

        if (menu != null && source instanceof Component) {
            menu.show((Component) source, posx, posy);

            int sw = (int) Toolkit.getDefaultToolkit().getScreenSize().getWidth();
            Point ps = new Point(posx, posy);
            SwingUtilities.convertPointToScreen(ps, (Component) source);
            if (ps.getX() + menu.getComponent().getWidth() > sw) {
                posx = posx - (menu.getWidth() - showMenuButton.getWidth());
                menu.show((Component) source, posx, posy);
            }
        }
    }

    private JButton getMenuButton() {
        Icon i = UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/tableButton_16x22.png");
        JButton result = new JButton(i);
        result.setBorderPainted(true);
        result.setFocusPainted(false);
        result.setOpaque(false);
        result.setBorder(new EmptyBorder(1, 0, 0, 0));

        // A click on the button while the menu is open first closes the menu, which stamps
        // oldMenuCloseTime. The action event then follows within 150 ms, and shouldOpenMenu stops
        // it from reopening the menu, so the button toggles.
        result.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                int w = 0, h = showMenuButton.getHeight();

                if (shouldOpenMenu())
                    showContextualMenu(false, AccessRightsEditor.this, showMenuButton.getX() - w, showMenuButton.getY() + h);
            }
        });

        return result;
    }

    /**
     * Accepts either the platform popup trigger or any right button press, and consumes the event
     * after showing the menu.
     */
    private void tableMousePressed(MouseEvent evt) {
        if (evt.isPopupTrigger() || SwingUtilities.isRightMouseButton(evt)) {
            this.showContextualMenu(false, evt.getSource(), evt.getX(), evt.getY());
            evt.consume();
        }
    }

    /**
     * Math.abs keeps a clock step backwards from blocking the menu. For example, a close at t=1000
     * and a click at t=1100 differ by 100, which is not over 150, so the menu stays shut.
     */
    public boolean shouldOpenMenu() {
        if (Math.abs(System.currentTimeMillis() - oldMenuCloseTime) > 150) {
            return true;
        } else {
            return false;
        }
    }

    protected VMATableCell createTableCell() {
        return new TableCell();
    }

    /**
     * A header click on the sorted column flips sortMode between 1 and -1. A click on another
     * column makes that column ascending and refreshes the old column's title so it loses its + or
     * - marker. Clicking column 2 twice shows its title with "+" and then "-".
     */
    protected void setupTableHeader() {
        // header renderer
        mainTable.getTableHeader().setDefaultRenderer(new VMASortableTableHeader());

        MouseListener mouseListener = new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                if (evt.isConsumed()) return;

                // The view column is converted to a model index, so sorting still uses the right
                // data after the user drags columns into another order.
                int col = mainTable.convertColumnIndexToModel(mainTable.columnAtPoint(evt.getPoint()));
                int oldColumn = -1;
                if (col == columnSort) {
                    sortMode = -sortMode;
                } else {
                    oldColumn = columnSort;
                    columnSort = col;
                    sortMode = 1;
                }
                new ListSelectionEvent(this, col, col, true);
                String newTitle = mainTable.getModel().getColumnName(col);
                // The header text is cached in each TableColumn, so the new getColumnName text
                // appears only after setHeaderValue is called.
                mainTable.getColumnModel().getColumn(mainTable.convertColumnIndexToView(col)).setHeaderValue(newTitle);
                if (oldColumn != -1) {
                    newTitle = mainTable.getModel().getColumnName(oldColumn);
                    mainTable.getColumnModel().getColumn(mainTable.convertColumnIndexToView(oldColumn)).setHeaderValue(newTitle);
                }
                doFilterAndSort();
            }
        };
        mainTable.getTableHeader().addMouseListener(mouseListener);

        MouseListener mouseListenerTable = new MouseAdapter() {
            public void mousePressed(MouseEvent evt) {
                int col = mainTable.columnAtPoint(evt.getPoint());
                Object value = null;
                int row = mainTable.rowAtPoint(evt.getPoint());
                if (row != -1) {
                    value = m_allAccessRights.get(row);
                }
            }
        };
        mainTable.addMouseListener(mouseListenerTable);
    }

    /**
     * Menu items share the Action objects used by the key bindings, so enabling or disabling an
     * action also greys its item. Both closing paths stamp the close time used by shouldOpenMenu.
     */
    private void createContextualMenu() {
        menu = UIUtils.getContextualMenu();
        menu.addPopupMenuListener(new PopupMenuListener() {

            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {

            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                oldMenuCloseTime = System.currentTimeMillis();
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
                oldMenuCloseTime = System.currentTimeMillis();
            }
        });
        addItem = UIUtils.getMenuItem(actionAddAccessRights, null);
        // The shown accelerator uses the platform's menu shortcut key.
        addItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        menu.add(addItem);
        deleteItem = UIUtils.getMenuItem(actionDeleteAccessRights, null);
        deleteItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
        menu.add(deleteItem);
    }

    /**
     * Collections.sort is stable, so rows with equal keys keep their current relative order. Row 0
     * is selected even when the list is empty, which getSelectedAccessRights handles by checking
     * the index against the list size.
     */
    protected void doFilterAndSort() {
        synchronized (m_allAccessRights) {
            Collections.sort(m_allAccessRights, this);
            tableModel.fireTableDataChanged();
            mainTable.getSelectionModel().setSelectionInterval(0, 0);
        }
    }

    protected void reloadStructure() {
        tableModel.fireTableStructureChanged();
    }

    /**
     * Always false here; a subclass may override it.
     */
    protected boolean shouldFilterElement(Object elm) {
        return false;
    }

    public void setAllowsMultiselection(boolean flag) {
        if (flag)
            mainTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        else
            mainTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    /**
     * getSelectedRow gives the smallest selected index. The size check returns null if a selection
     * points past the end of the list.
     */
    public AccessRights getSelectedAccessRights() {
        int index = mainTable.getSelectedRow();
        if (index != -1 && index < m_allAccessRights.size())
            return m_allAccessRights.get(index);
        return null;
    }

    /**
     * Returns the selected entries in ascending row order, because getSelectedRows is ascending,
     * or null when nothing is selected.
     */
    public AccessRights[] getAllSelectedAccessRights() {
        int index = mainTable.getSelectedRow();
        AccessRights[] selectedAccessRights = new AccessRights[mainTable.getSelectedRows().length];

        if (index != -1 && index < m_allAccessRights.size()) {
            int j = 0;
            for (int i : mainTable.getSelectedRows()) {
                selectedAccessRights[j] = m_allAccessRights.get(i);
                j++;
            }
            return selectedAccessRights;
        }
        return null;
    }

    /**
     * Multiplying by sortMode reverses the order for descending sorts. With no sort column every
     * pair compares equal, so a stable sort leaves the list unchanged.
     */
    public int compare(Object o1, Object o2) {
        if (columnSort != -1) {
            Comparable cmp1 = getComparisonValue(columnSort, o1);
            Comparable cmp2 = getComparisonValue(columnSort, o2);
            return sortMode * ObjectCompare.compare(cmp1, cmp2);
        }
        return 0;
    }

    /**
     * Intermediate events during a drag are ignored, so the refresh runs once, after the selection
     * settles.
     */
    public void valueChanged(ListSelectionEvent e) {
        if (!e.getValueIsAdjusting())
            refreshActions();
    }

    /**
     * Delete is enabled only when the editor is editable and the first selected row belongs to the
     * owner itself; inherited rows are read-only. Add depends only on the editable flag.
     */
    protected void refreshActions() {
        boolean actionEnable = m_editable;
        AccessRights selectedAccessRights = getSelectedAccessRights();
        if (selectedAccessRights == null) {
            this.infoView.clearAttributes();
            actionDeleteAccessRights.setEnabled(false);
        } else {
            updateInformation(selectedAccessRights);
            actionDeleteAccessRights.setEnabled(actionEnable && isLocalOwner(getSelectedAccessRights()));
        }
        actionAddAccessRights.setEnabled(actionEnable);
    }

    /**
     * Keys and values are parallel arrays shown as label and value pairs in the info view.
     */
    protected void updateInformation(Object selection) {
        if (selection != null) {
            String[] keys = getInformationKeys(selection);
            String[] values = getInformationValues(selection);
            this.infoView.setAttributes(keys, values);
        } else
            this.infoView.clearAttributes();
    }

    /**
     * Repaints only when the entry is one of the listed rows; the list itself is not reloaded.
     */
    protected void refreshAccessRights(AccessRights ar) {
        if (m_allAccessRights.contains(ar))
            repaint();
    }

    public void setDelegate(AccessRightsEditorDelegate d) {
        m_delegate = d;
    }

    public AccessRightsEditorDelegate getDelegate() {
        return m_delegate;
    }

    /**
     * Always false, so no cell is edited in place unless a subclass overrides it.
     */
    protected boolean isTableCellEditable(int row, int column) {
        return false;
    }

    /**
     * Holds no data of its own: row count, values and titles are read on demand from
     * m_allAccessRights and the overridable getters, so a subclass can change columns by
     * overriding getColumnsTitle and getObjectValue.
     */
    protected class LocalTableModel extends DefaultTableModel {
        public int getColumnCount() {
            return getColumnsTitle().length;
        }

        /**
         * Appends the sort marker to the sorted column's title: "+" for ascending and "-" for
         * descending.
         */
        public String getColumnName(int column) {
            String title = getColumnsTitle()[column];
            if (columnSort == column) {
                if (sortMode == 1)
                    title += "+";
                else if (sortMode == -1)
                    title += "-";
            }
            return title;
        }

        public int getRowCount() {
            if (AccessRightsEditor.this != null)
                return m_allAccessRights.size();
            else
                return 0;
        }

        public Object getValueAt(int row, int column) {
            Object object = m_allAccessRights.get(row);
            return getObjectValue(object, column);
        }

        public boolean isCellEditable(int row, int column) {
            return isTableCellEditable(row, column);
        }

        public void setValueAt(Object aValue, int row, int column) {
            Object object = m_allAccessRights.get(row);
        }
    }

    /**
     * Tints only unselected cells of the sorted column; selected cells keep the colours set by the
     * base renderer.
     */
    public class TableCell extends VMATableCell {
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            if (column == columnSort && !isSelected) {
                setOpaque(true);
                setBackground(sortedColumnColor);
            }
            return this;
        }
    }

    /**
     * Removing and then re-adding row 0 forces a selection event even if row 0 was already
     * selected, so refreshActions runs for the initial state.
     */
    public void startup() {
        if (tableModel.getRowCount() > 0) {
            mainTable.getSelectionModel().removeIndexInterval(0, 0);
            mainTable.getSelectionModel().setSelectionInterval(0, 0);
        }
        mainTable.grabFocus();
    }

    /**
     * Replaces whatever was in the accessory panel, then revalidates its parent so the new
     * component gets laid out.
     */
    public void setAccesoryComponent(JComponent c) {
        accessoryPanel.removeAll();
        accessoryPanel.add(c);
        accessoryPanel.getParent().validate();
        accessoryPanel.getParent().doLayout();
    }

    public void reloadData() {
        tableModel.fireTableDataChanged();
    }

    public ListSelectionModel getSelectionModel() {
        return getTable().getSelectionModel();
    }

    /**
     * A single key, paired with the single value from getInformationValues.
     */
    protected String[] getInformationKeys(Object value) {
        return new String[]{_localizator.getResourceString("LDAP_NAME")};
    }

    protected String[] getInformationValues(Object value) {
        AccessRights ar = (AccessRights) value;
        return new String[]{ar.getLdapNamespace()};
    }

    /**
     * Column 0 compares the common name, or null when there is no LDAP element. Column 1 compares
     * the localized label, so its order depends on the translation. Column 2 compares the rights
     * value itself.
     */
    protected Comparable getComparisonValue(int column, Object object) {
        AccessRights ar = (AccessRights) object;
        switch (column) {
            case 0:
                return ar.getLdapElements() == null ? null : ar.getLdapElements().getCommonName();
            case 1:
                if (isLocalOwner(ar))
                    return _localizator.getResourceString("THIS_OBJECT");
                else
                    return _localizator.getResourceString("PARENT_OBJECT");
            case 2:
                return ar.getRights();
        }
        return null;
    }

    /**
     * Needs an owner to be set; it compares the entry's owner id with the edited owner's id using
     * equals.
     */
    protected boolean isLocalOwner(AccessRights ar) {
        return ar.getOwnerId().equals(m_owner.getId());
    }

    /**
     * @return the localized titles of the columns
     */

    protected String[] getColumnsTitle() {
        return new String[]{_localizator.getResourceString("LDAP_ELEMENT_COLUMN"), _localizator.getResourceString("OWNER_COLUMN"), _localizator.getResourceString("RIGHTS_COLUMN")};
    }

    /**
     * Builds an icon and text pair for the column-0 renderer. A missing element yields a null icon
     * with "?".
     */
    private Object[] getElementNameCell(LdapElement elm) {
        String text;
        Icon i = null;

        if (elm == null) {
            return new Object[]{null, "?"};
        }

        text = elm.getCommonName();

        if (elm instanceof LdapUser) {
            i = userIcon;
        } else if (elm instanceof LdapGroup) {
            i = groupIcon;
        }

        return new Object[]{i, text};
    }

    /**
     * Column 1 applies the same owner test as isLocalOwner. Column 2 turns the rights value into
     * readable text through AccessRightsComponent.
     */
    protected Object getObjectValue(Object value, int column) {
        AccessRights ar = (AccessRights) value;
        switch (column) {
            case 0:
                return getElementNameCell(ar.getLdapElements());
            case 1:
                if (ar.getOwnerId().equals(m_owner.getId()))
                    return _localizator.getResourceString("THIS_OBJECT");
                else
                    return _localizator.getResourceString("PARENT_OBJECT");
            case 2:
                return AccessRightsComponent.getReadableDescription(ar.getRights());
        }
        return null;
    }

    /**
     * Looks the row up with equals through indexOf. It selects the first match and scrolls it into
     * view, and does nothing if there is no match.
     */
    public void setSelectedElement(Object o) {
        int row = m_allAccessRights.indexOf(o);
        if (row != -1) {
            mainTable.getSelectionModel().setSelectionInterval(row, row);
            mainTable.scrollRectToVisible(mainTable.getCellRect(row, 0, true));
        }
    }


    /**
     * Declared as instance fields so they exist before initialize binds them to keys and menu
     * items.
     */
    public Action actionAddAccessRights = new AbstractAction(_localizator.getResourceString("ADD_ACCESSRIGHTS"), UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/addAccessRights_16x16.png")) {

        public void actionPerformed(ActionEvent e) {
            addAccessRights();
        }
    };

    public Action actionDeleteAccessRights = new AbstractAction(_localizator.getResourceString("DELETE_ACCESSRIGHTS"), UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/removeAccessRights_16x16.png")) {

        public void actionPerformed(ActionEvent e) {
            removeSelectedAccessRights();
        }
    };

    /**
     * Hides any open menu, because showContextualMenu no longer opens it once the editor is
     * read-only.
     */
    public void setEditable(boolean flag) {
        m_editable = flag;
        menu.setVisible(false);
        refreshActions();
    }

    /**
     * The delegate supplies the new entries; with no delegate, or a null list, nothing happens.
     * Each non-null entry that is not a duplicate is appended, recorded as pending, shown and
     * selected, and then reported to the delegate. Duplicates are skipped without notice. A
     * failure on one entry goes to the delegate and the loop goes on with the next.
     */
    private void addAccessRights() {
        ArrayList<AccessRights> collToInsert = linkLdapElement();
        if (collToInsert == null)
            return;
        Iterator<AccessRights> iter = collToInsert.iterator();
        while (iter.hasNext()) {
            AccessRights toInsert = iter.next();
            if (toInsert != null) {
                boolean duplicata = checkDuplicateAccessRights(toInsert);
                if (!duplicata) {
                    try {
                        m_allAccessRights.add(toInsert);
                        m_added.add(toInsert);
                        m_owner.invalidate();
                        reloadData();
                        setSelectedElement(toInsert);
                        if (m_delegate != null)
                            m_delegate.accessRightInserted(this, toInsert, m_owner);
                    } catch (Exception e) {
                        if (m_delegate != null)
                            m_delegate.handleAccessRightsEditorError(this, e);
                    }
                }
            }
        }
    }

    /**
     * An entry counts as a duplicate only if the owner itself already holds an entry for the same
     * LDAP element. Inherited entries for that element do not block it, while entries added
     * earlier in this session do.
     */
    private boolean checkDuplicateAccessRights(AccessRights toInsert) {
        for (AccessRights ar : m_allAccessRights)
            if (isLocalOwner(ar) && ar.getLdapElements().same(toInsert.getLdapElements()))
                return true;
        return false;
    }


    private ArrayList<AccessRights> linkLdapElement() {
        if (m_delegate != null) return m_delegate.createNewAccessRights(this, m_owner);
        return null;
    }

    /**
     * Inherited entries in the selection are skipped without notice. Afterwards the row above the
     * first selected row is selected: removing rows 3 and 4 selects row 2, and removing row 0
     * selects row 0. An exception stops the loop, but removals already made stay recorded.
     */
    private void removeSelectedAccessRights() {
        AccessRights ar[] = getAllSelectedAccessRights();
        if (ar != null) {
            int sel = mainTable.getSelectedRow();
            try {
                for (AccessRights accessRights : ar) {
                    if (!isLocalOwner(accessRights))
                        continue;
                    if (!m_added.remove(accessRights))
                        m_deleted.add(accessRights);

                    m_allAccessRights.remove(accessRights);

                    if (m_delegate != null)
                        m_delegate.accessRightDeleted(this, accessRights, m_owner);
                }
                reloadData();
                --sel;
                if (sel < 0)
                    sel = 0;

                if (m_allAccessRights.size() > 0)
                    mainTable.getSelectionModel().setSelectionInterval(sel, sel);
            } catch (Exception e) {
                if (m_delegate != null)
                    m_delegate.handleAccessRightsEditorError(this, e);
            }
        }
    }

    /**
     * Inserts are sent before deletes. If any call throws, the exception propagates before the
     * owner is reloaded; inserts already sent leave the pending list, the other changes stay recorded.
     */
    public void saveEditor() throws RemoteException, DunesServerException {
        while (!m_added.isEmpty()) {
            ((IAccessRightsFactory) m_owner.getFactory()).insertAccessRights(m_added.get(0));
            m_added.remove(0);
        }
        m_added.clear();
        for (AccessRights toDelete : m_deleted)
            ((IAccessRightsFactory) m_owner.getFactory()).deleteAccessRights(toDelete);
        m_deleted.clear();
        // The owner's cached rights are invalidated before the rows are rebuilt, so the table
        // shows the saved state in parent-chain order without re-sorting.
        m_owner.invalidateAccessRights();
        fillAccessRightsInfo();
        reloadData();
    }

    /**
     * Pending edits lived only in the two lists, so clearing them and rebuilding from the owner
     * drops them without any call to the factory.
     */
    public void revertEditor() {
        m_added.clear();
        m_deleted.clear();
        fillAccessRightsInfo();
        reloadData();
    }
}
