/*
 * Presents an object's attributes, supplied by a delegate, as an editable and sortable Swing
 * table. The view itself is the table model, the row comparator and the listener for asynchronous
 * value loads. The delegate owns the attribute list; doFilterAndSort copies it into
 * filteredElements, sorts the copy by the clicked column and restores the previous selection by
 * name, and every row index the table uses refers to that sorted copy. Edits arrive through
 * setValueAt from per-column cell editors, while add, delete, copy and paste come from toolbar
 * buttons, the contextual menu and keyboard shortcuts, and changes are reported to
 * AttributesViewListeners. Typed values are fetched by an AttributeValueLoader, so a value cell
 * shows the LoadingObject placeholder until attributeLoaded refreshes its row.
 */
package ch.dunes.vso.attributes.editor;

import ch.dunes.gui.ColorHelper;
import ch.dunes.gui.DunesBevelBorder;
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
import ch.dunes.model.Attribute;
import ch.dunes.model.AttributeClipboard;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IParameter;
import ch.dunes.model.InvalidConfigurationException;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.net.NetworkPort;
import ch.dunes.util.Localizator;
import ch.dunes.util.ObjectCompare;
import ch.dunes.util.UserToken;
import ch.dunes.vso.app.DialogHelper;
import ch.dunes.vso.gui.VMASortableTableHeader;
import ch.dunes.vso.gui.VMATableCell;
import ch.dunes.vso.gui.VMATableHeader;
import ch.dunes.vso.plaf.VSOUIUtils;
import ch.dunes.vso.script.editor.ScriptingAPITokenMarker;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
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
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 *
 * A component allowing to edit objects having attributes. Modification to attributes of
 * this component can be listened using an AttributeViewListener.
 * 
 * AttributeView offers also following features:
 *  - allow the edition of the attributes
 *  - allow the edition of the attribute's type
 *  - associate configuration elements to an attribute, allowing to browse
 * those configuration elements
 *  - allow to sort the attributes according to their columns.
 * 
 * To use this component, the component that needs to provide/save attributes must
 * implement the AttributesViewDelegate interface and link into the AttributeView
 * using the setDelegate method.
 * 
 */
public class AttributesView extends JPanel implements TableModel,
        ActionListener, AttributesCellDelegate, Comparator, AttributeValueLoaderListener {
    /**
     * Placeholder returned by getValueAt for a value cell whose attribute has not been loaded yet;
     * cell renderers can compare against this identity to show a loading state.
     */
    public static final Object LoadingObject = new Object();

    /** allowed char in parameters names. */
    public static final String ALLOWED_CHARS = "A-Za-z0-9_";

    /** pattern for a licit method or attribute name. */
    public static final String ARG_EXPRESSION = "[^" + ALLOWED_CHARS + "]+";

    /**
     * Icon shown in the header of the link column (model column 4).
     */
    protected static final Icon iconConfigurationElement = UIUtils.getIconImage(AttributesView.class, VCOIcons.CONFIGURATION.ELEMENT);
    protected static final Color sortedColumnColor = new Color(245, 245, 245);
    
    /** is the editor is editable */
    private boolean editable = true;
    
    /** is the type of attributes are editable*/
    private boolean typeEditable = true;
    
    /** Known type for attributes edition */
    private String[] knownType;
    
    /** Listener list */
    protected EventListenerList listenerList = new EventListenerList();

    /**
     * Resolves the localized texts of this view: action labels, validation messages and the column
     * titles whose keys are held in columns.
     */
    private static Localizator _localizator = new Localizator(AttributesView.class.getClassLoader(), "ch/dunes/vso/attributes/editor/AttributesView");

    /** name of columns */
    private String[] columns = {"RO", "NAME", "TYPE", "VALUE", "LINK_COL", "DESCRIPTION"};

    /** table */
    private JTable table;

    /** Filtered elements */
    protected Vector filteredElements = new Vector();

    /** button to add new attributs */
    private JButton addButton;

    /** button to delete attributs */
    private JButton deleteButton;

    /** button to move an attribs up */
    private JButton upButton;

    /** button to move an attribs down */
    private JButton downButton;

    /**
     * Button that opens the contextual menu just below itself; see getMenuButton.
     */
    private JButton showMenuButton = null;
    /**
     * Contextual menu shared by right-clicks and showMenuButton; createContextualMenu fills it and
     * addAction can append to it.
     */
    private JPopupMenu menu = null;
    /**
     * Time in milliseconds at which the menu last closed; shouldOpenMenu compares against it so
     * the click that dismisses the menu does not reopen it.
     */
    private long oldMenuCloseTime = 0;
    private JMenuItem addItem = null;
    private JMenuItem deleteItem = null;
    private JScrollPane scroll;
    /**
     * Source of the attribute list and of the factory; most operations need it to be set through
     * setDelegate.
     */
    private AttributesViewDelegate delegate;
    private boolean isIn = false;

    /** column with the sort action */
    protected int columnSort = -1;

    /** current sort mode */
    protected int sortMode = 0; // asc = 1, desc= -1;

    /**
     * Toolbar at the top of the panel holding the add, cut, copy and paste buttons plus any action
     * added by addAction with inToolBar set.
     */
    private JToolBar toolbarPanel;

    /**
     * Resolves typed attribute values outside of getValueAt and reports each finished value back
     * through attributeLoaded.
     */
    private AttributeValueLoader attributeLoader = new AttributeValueLoader();

    
    /**
     * Constructor
     */
    public AttributesView(boolean in) {
        // BorderLayout places the toolbar at NORTH and the scrolled table at CENTER.
        super(new BorderLayout());
        this.isIn = in;
        // Builds the table and its editors first, so the loader only starts once the model it
        // reports to is complete.
        initialize();
        // Registers this view for load notifications before start, so no loaded value is reported
        // before a listener exists.
        attributeLoader.addAttributeValueLoaderListener(this);
        attributeLoader.start();
    }

    /**
     * Create internal component.
     */
    private void initialize() {
        setBorder(null);
        setOpaque(false);
        // The table uses this view as its TableModel, so getRowCount, getValueAt and setValueAt
        // below drive what it shows and edits.
        table = new JTable(this);
        table.getTableHeader().setDefaultRenderer(new VMASortableTableHeader());
        table.getTableHeader().setPreferredSize(VSOUIUtils.TABLE_HEADER_PREFERRED_SIZE);
        table.getColumnModel().getColumn(0).setCellRenderer(new VMATableHeader());
        table.setOpaque(false);
        table.getColumnModel().getColumn(2).setCellRenderer(new TitleTableCellRenderer());
        table.setRowHeight(18);
        // Pins the read-only column to 24 pixels; setAllowReadWriteEdition later resizes it to 0
        // or 17.
        table.getColumnModel().getColumn(0).setMaxWidth(24);
        table.getColumnModel().getColumn(0).setMinWidth(24);
        VMASortableTableHeader renderer = new VMASortableTableHeader();
        renderer.setIcon(UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/lock_12x12.png"));
        table.getColumnModel().getColumn(0).setHeaderRenderer(renderer);
        renderer = new VMASortableTableHeader();
        renderer.setIcon(iconConfigurationElement);
        table.getColumnModel().getColumn(4).setHeaderRenderer(renderer);
        table.setShowGrid(false);
        // Multiple intervals are allowed because delete, copy and getSelectedAttributes work on
        // every selected row.
        table.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                    // Action enablement depends on whether a row is selected, so it is recomputed
                    // on every selection change.
                    setupMenu();
            }
        });

        // Registration is required for the tooltips set by cell renderers, such as the full text
        // in TitleTableCellRenderer, to appear.
        ToolTipManager.sharedInstance().registerComponent(table);
        
        scroll = new JScrollPane(table);
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        add(scroll, BorderLayout.CENTER);
        scroll.setBorder(new EmptyBorder(0, 0, 0, 0));
        
        // Types offered by the type editor come from the shared converter; reloadAll refreshes
        // them the same way.
        setKnownType(TypeConverter.getSharedConverter().getAvailableAttributesTypes());
        
        // maps the shortcuts
        getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_N, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "add");
        // Bindings use WHEN_ANCESTOR_OF_FOCUSED_COMPONENT so the shortcuts fire while the table or
        // a cell editor inside this panel has focus; the menu shortcut mask is Ctrl on most
        // platforms and Command on macOS.
        getActionMap().put("add", actionAddAttribute);
        
        // Delete is bound without a modifier and runs the delete action, which also copies the
        // removed rows to the clipboard.
        getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "cut");
        getActionMap().put("cut", actionDeleteAttribute);
        
        getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "copy");
        getActionMap().put("copy", actionCopyAttributes);
        
        getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "paste");
        getActionMap().put("paste", actionPasteAttributes);

        // Built before the contextual menu because showContextualMenu uses this button's width
        // when shifting the menu left.
        showMenuButton = getMenuButton();

        JPanel cornerPanel = new JPanel();
        Border in = new DunesBevelBorder(DunesBevelBorder.RAISED);
        Border out = new SoloLineBorder(1, UIUtils.dunesGray);
        cornerPanel.setBorder(new CompoundBorder(out, in));
        // Fills the gap above the vertical scroll bar so it matches the header style.
        scroll.setCorner(JScrollPane.UPPER_RIGHT_CORNER, cornerPanel);

        // One listener serves both the table and the scroll pane, so presses on rows and presses
        // in the empty area below them both open the menu; the consumed check stops a press from
        // being handled twice.
        MouseListener mouseListener = new MouseAdapter() {
            public void mousePressed(MouseEvent evt) {
                if (evt.isConsumed()) {
                    return;
                }
                tableMousePressed(evt);
            }
        };
        scroll.addMouseListener(mouseListener);
        table.addMouseListener(mouseListener);
        createContextualMenu();
        
        toolbarPanel = new JToolBar();
        toolbarPanel.setBackground(VCOColors.EDITORTOOLBARBACKGROUND);
        toolbarPanel.setBorderPainted(true);
        Border b = new CompoundBorder(new SoloLineBorder(1, ColorHelper.colorAddingBrightness(UIUtils.dunesGray50, -0.2f)), new SoloLineBorder(1, UIUtils.dunesControlBackground));
        toolbarPanel.setBorder(b);
        toolbarPanel.setRollover(true);
        toolbarPanel.setFloatable(false);

        add(toolbarPanel, BorderLayout.NORTH);
        addButton = new RolloverButton(actionAddAttribute);
        addButton.setToolTipText(addButton.getText());
        addButton.setText("");
        addButton.setIcon(UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/addAttribute_16x16.png"));
        deleteButton = new RolloverButton(actionDeleteAttribute);
        deleteButton.setToolTipText(deleteButton.getText());
        deleteButton.setText("");
        deleteButton.setIcon(UIUtils.getIconImage(getClass(), "/ch/dunes/gui/graphics/buttons/cut_16x16.png"));
        JButton copyButton = new RolloverButton(actionCopyAttributes);
        copyButton.setToolTipText(copyButton.getText());
        copyButton.setText("");
        copyButton.setIcon(UIUtils.getIconImage(getClass(), "/ch/dunes/gui/graphics/buttons/copy_16x16.png"));
        JButton pasteButton = new RolloverButton(actionPasteAttributes);
        pasteButton.setToolTipText(pasteButton.getText());
        pasteButton.setText("");
        pasteButton.setIcon(UIUtils.getIconImage(getClass(), "/ch/dunes/gui/graphics/buttons/paste_16x16.png"));
        toolbarPanel.add(addButton);
        toolbarPanel.add(deleteButton);
        toolbarPanel.add(copyButton);
        toolbarPanel.add(pasteButton);

        // Clicking a header toggles the direction when it is the sorted column, otherwise switches
        // sorting to that column in ascending order.
        MouseListener headerMouseListener = new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                if (evt.isConsumed()) {
                    return;
                }

                // changes column to sort.
                int col = table.convertColumnIndexToModel(table.columnAtPoint(evt.getPoint()));
                // Remembers the previously sorted column so its title can lose its +/- marker
                // below.
                int oldColumn = -1;
                // Example: sorting ascending on NAME (1) and clicking NAME again flips sortMode
                // from 1 to -1; clicking TYPE (2) instead sets columnSort to 2, sortMode to 1, and
                // oldColumn to 1.
                if (col == columnSort) {
                    AttributesView.this.sortMode = -AttributesView.this.sortMode;
                } else {
                    oldColumn = AttributesView.this.columnSort;
                    AttributesView.this.columnSort = col;
                    AttributesView.this.sortMode = 1;
                }

                
                ListSelectionEvent e = new ListSelectionEvent(this, col, col, true);
                
                // getColumnName appends the direction marker, so the header values must be reset
                // for the new column and, below, for the old one.
                String newTitle = table.getModel().getColumnName(col);
                table.getColumnModel().getColumn(table.convertColumnIndexToView(col)).setHeaderValue(newTitle);
                if (oldColumn != -1) {
                    newTitle = table.getModel().getColumnName(oldColumn);
                    table.getColumnModel().getColumn(table.convertColumnIndexToView(oldColumn)).setHeaderValue(newTitle);                	
                }
                
                // Rebuilds and sorts filteredElements with the new column and direction, keeping
                // the selected attributes selected.
                doFilterAndSort();
            }
        };
        table.getTableHeader().addMouseListener(headerMouseListener);
        
        // Repaints on focus changes so renderers whose look depends on table focus are redrawn.
        table.addFocusListener(new FocusAdapter()
        {
        	public void focusGained(FocusEvent e) {
        		table.repaint();
        	}
        	
        	public void focusLost(FocusEvent e) {
        		table.repaint();
        	}
        });
        
        // Installs per-column editors and renderers, which replace some renderers assigned earlier
        // in this method.
        setupColumns();
        // Sets the initial enabled state of the actions; no row is selected yet, so delete and
        // copy start disabled.
        setupMenu();
    }

    /**
     * Shared by the toolbar button, the contextual menu item and the Ctrl/Command+N shortcut; it
     * does nothing when the view is read-only.
     */
    private Action actionAddAttribute = new AbstractAction(AttributesView._localizator.getResourceString("ADD_PARAMETER"), UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/addAttribute_16x16.png")) {
        public void actionPerformed(ActionEvent e) {
            if (isEditable()) {
                addAttribute();
            }
        }
    };

    /**
     * Shared by the toolbar, the menu and the Delete key; it removes all selected rows after
     * copying them to the clipboard.
     */
    private Action actionDeleteAttribute = new AbstractAction(AttributesView._localizator.getResourceString("DELETE_PARAMETER"), UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/deleteSelected_16x16.png")) {
        public void actionPerformed(ActionEvent e) {
            if (isEditable()) {
                deleteSelectedAttribute();
            }
        }

    };

    /**
     * Copies the selected rows, then refreshes enablement because the clipboard may now allow
     * pasting.
     */
    private Action actionCopyAttributes = new AbstractAction(AttributesView._localizator.getResourceString("COPY_SELECTED_ATTRIBUTES"), UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/copy_16x16.png")) {
        public void actionPerformed(ActionEvent e) {
            copySelectedAttributes();
            setupMenu();
        }
    };

    /**
     * Pastes clipboard attributes, adding new names and overwriting attributes whose names already
     * exist.
     */
    private Action actionPasteAttributes = new AbstractAction(AttributesView._localizator.getResourceString("PASTE_ATTRIBUTES"), UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/paste_16x16.png")) {
        public void actionPerformed(ActionEvent e) {
            pasteAttributes();
        }
    };

    /**
     * Delete requires a selection and an editable view, copy only a selection, add only an
     * editable view, and paste an editable view plus non-empty clipboard contents.
     */
    private void setupMenu() {
        int index = table.getSelectedRow();
        if (index != -1) {
            actionDeleteAttribute.setEnabled(isEditable());
            actionCopyAttributes.setEnabled(true);
        } else {
            actionDeleteAttribute.setEnabled(false);
            actionCopyAttributes.setEnabled(false);
        }
        actionAddAttribute.setEnabled(isEditable());
        actionPasteAttributes.setEnabled(isEditable() && AttributeClipboard.getSharedClipboard().hasAttributesInClipboard());
    }

    /**
     * The popup listener stamps the close time on both hide and cancel, which shouldOpenMenu uses
     * to ignore the button click that closed the menu.
     */
    private void createContextualMenu() {
        menu = UIUtils.getContextualMenu();
        menu.addPopupMenuListener(new PopupMenuListener() {
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            }

            // Records when the menu hides so a click on showMenuButton right after does not reopen
            // it.
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                oldMenuCloseTime = System.currentTimeMillis();
            }

            public void popupMenuCanceled(PopupMenuEvent e) {
                oldMenuCloseTime = System.currentTimeMillis();
            }
        });

        addItem = UIUtils.getMenuItem(actionAddAttribute, null);

        addItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        menu.add(addItem);

        menu.add(UIUtils.getMenuSeparator());
        deleteItem = UIUtils.getMenuItem(actionDeleteAttribute, null);
        deleteItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
        menu.add(deleteItem);

        JMenuItem copyItem = UIUtils.getMenuItem(actionCopyAttributes, null);
        copyItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        menu.add(copyItem);

        JMenuItem pasteItem = UIUtils.getMenuItem(actionPasteAttributes, null);
        pasteItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        menu.add(pasteItem);
        
        menu.add(UIUtils.getMenuSeparator());
    }

    /**
     * Opens the menu on the platform popup trigger or on any right-button press, and consumes the
     * event so the shared listener does not handle it again.
     */
    private void tableMousePressed(MouseEvent evt) {
        if (evt.isPopupTrigger() || SwingUtilities.isRightMouseButton(evt)) {
            showContextualMenu(false, evt.getSource(), evt.getX(), evt.getY());
            evt.consume();
        }
    }

    /** Displays the contextual menues entries. */
    private void showContextualMenu(boolean select, Object source, int posx, int posy) {
        // A read-only view never shows the contextual menu.
        if (!editable) {
            return;
        }

        int sw = 0;

        // select
        int i = 0;
        // Only when select is set is the row under the point selected first; both current callers
        // pass false.
        if (select) {
            // we select nearest object
            i = table.rowAtPoint(new Point(posx, posy));
            if (i != -1) {
                setSelectedIndex(i, false);
            }
        }
        
        // The menu is shown once, then measured; only a shown menu reports its real width.
        if (menu != null) {
            if (source instanceof Component) {
                // show
                menu.show((Component) source, posx, posy);

                // ensures the menu will be visible
                sw = (int) Toolkit.getDefaultToolkit().getScreenSize().getWidth();
                // Converts the popup origin to screen coordinates to compare it with the screen
                // width.
                Point ps = new Point(posx, posy);
                SwingUtilities.convertPointToScreen(ps, (Component) source);
                // Example: on a 1920-pixel screen, an origin at screen x 1850 with a 150-pixel
                // menu gives 2000 > 1920, so the menu is shown again further left.
                if (ps.getX() + menu.getComponent().getWidth() > sw) {
                    // Moves the origin left by the menu width minus the menu button width, so the
                    // menu's right edge lines up with the button's right edge.
                    posx = posx - (menu.getWidth() - showMenuButton.getWidth());
                    menu.show((Component) source, posx, posy);
                }
            }
        }
    }

    /**
     * Builds the icon button that drops the contextual menu below itself, at its own x and its
     * bottom edge.
     */
    private JButton getMenuButton() {
        Icon i = UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/tableButton_16x22.png");
        JButton result = new JButton(i);
        result.setBorderPainted(true);
        result.setFocusPainted(false);
        result.setOpaque(false);
        result.setBorder(new EmptyBorder(1, 0, 0, 0));
        result.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int w = 0;
                int h = showMenuButton.getHeight();

                // Skips opening when the menu closed less than 150 ms ago, which is the case when
                // this same click dismissed it.
                if (shouldOpenMenu()) {
                    showContextualMenu(false, AttributesView.this, showMenuButton.getX() - w, showMenuButton.getY() + h);
                }
            }
        });
        return result;
    }

    
    /**
     * Add listener.
     * @param l 
     */
    public void addAttributesViewListener(AttributesViewListener l) {
        // AttributesViewListeners share listenerList with the table's TableModelListeners; each
        // entry is tagged with its class, so the fire methods can pick out their own kind.
        listenerList.add(AttributesViewListener.class, l);
    }

    
    /**
     * Remove Listener.
     * @param l 
     */
    public void removeAttributesViewListener(AttributesViewListener l) {
        listenerList.remove(AttributesViewListener.class, l);
    }

    
    /** 
     * Fire attribute added to listener 
     * @param a
     */
    public void fireAttributeAdded(Attribute a) {
        // EventListenerList stores alternating class and listener entries, so pairs are read by
        // stepping two at a time.
        Object[] listeners = listenerList.getListenerList();

        // Walks from the last pair to the first, so the most recently added listener is notified
        // first.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == AttributesViewListener.class) {
                ((AttributesViewListener) listeners[i + 1]).didAddAttribute(this, a);
            }
        }
    }
    
    /** 
     * Fire attribute deleted to listener 
     * @param att
     */
    public void fireAttributeDeleted(Vector att) {
        // Listeners receive an array copy, so they get a fixed snapshot of the removed attributes.
        Object[] listeners = listenerList.getListenerList();
        Attribute[] removed = new Attribute[att.size()];
        att.toArray(removed);
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == AttributesViewListener.class) {
                ((AttributesViewListener) listeners[i + 1]).didRemoveAttribute(this, removed);
            }
        }
    }
    

    /** 
     * Fir attribute modified to listener 
     * @param att
     * @param oldValue the attribute with old value
     */
    public void fireAttributeModified(Attribute att, Attribute oldValue) {
        // oldValue is a clone taken before the change, letting listeners compare the before and
        // after states of the same attribute.
        Object[] listeners = listenerList.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == AttributesViewListener.class) {
                ((AttributesViewListener) listeners[i + 1]).didModifyAttribute(this, att, oldValue);
            }
        }
    }

    
    /**
     * Reload all test and reinit display.
     */
    public void reloadAll() {
        // Commits any open cell edit first, then drops cached load states so values are fetched
        // again during the rebuild that follows.
        endEdition();
        attributeLoader.clear();
        doFilterAndSort();
        setKnownType(TypeConverter.getSharedConverter().getAvailableAttributesTypes());
        setupMenu();
    }

    
    /**
     * Should be open menu : when closing occur on two clicks, don't open for second
     * @return 
     */
    public boolean shouldOpenMenu() {
        // low hack to open up menu when clicking with two clicks on the button
        long MAX_DELTA = 150;
        // Example: the menu closed at 1000 ms and the button fires at 1100 ms; the difference of
        // 100 is not above 150, so the menu stays closed. Math.abs also treats clock jumps
        // backwards as a small or large distance.
        if (Math.abs(System.currentTimeMillis() - oldMenuCloseTime) > MAX_DELTA) {
            return true;
        }
        return false;
    }

    
    /**
     * Select row at index.
     * @param index 
     */
    public void setSelectedIndex(int index, boolean edit) {
        // An index of -1 is ignored, so callers may pass the result of a failed lookup.
        if (index != -1) {
            table.getSelectionModel().setSelectionInterval(index, index);
            // Uses the name cell's rectangle to scroll the row into view.
            Rectangle r = table.getCellRect(index, 1, true); // 1 = name
            // ensure visible
            table.scrollRectToVisible(r);
            // Focus moves to the table so keyboard shortcuts and cell navigation apply to the
            // newly selected row.
            table.requestFocusInWindow();
            // Editing starts only when requested and the view is editable; the name column (1) is
            // the one opened.
            if (edit && editable) {
                table.editCellAt(index, 1);
            }
        }
    }

    
    /**
     * @return returns true if this editor is editable.
     */
    public boolean isEditable() {
        return editable;
    }

    
    /**
     * @returns true if type are editables.
     */
    public boolean isTypeEditable() {
        return typeEditable;
    }

    
    /**
     * @return an array containing the known types for this editor.
     */
    public String[] getKnownType() {
        return knownType;
    }

    
    /**
     * @param b wheter this ediot is editable or not.
     */
    public void setEditable(boolean b) {
        // Hides any open menu, recomputes action enablement and commits an active edit so nothing
        // stays editable after the view turns read-only.
        editable = b;
        menu.setVisible(false);
        if (b) {
            scroll.getViewport().setBackground(UIUtils.dunesControlBackground);
        }else {
            scroll.getViewport().setBackground(UIUtils.dunesControlBackground);
        }
        setupMenu();
        endEdition();
        repaint();
    }

    
    /**
     * @param b wether types are editable.
     */
    public void setTypeEditable(boolean b) {
        // Besides the flag read by isCellEditable, enables or disables the add and delete menu
        // items directly.
        typeEditable = b;
        menu.setVisible(false);
        addItem.setEnabled(b);
        deleteItem.setEnabled(b);
        endEdition();
        repaint();
    }

    
    /** 
     * Set the type known by this editor.
     * @param strings 
     */
    public void setKnownType(String[] strings) {
        // The array is stored as given, not copied.
        knownType = strings;
    }

    /**
     * Setup columns.
     */
    protected void setupColumns() {
        // Type definition
        TypeTableCellEditor typeCellEditor = new TypeTableCellEditor(TypeEditor.TypeEditorMode.MODE_ATTRIBUTE);
        // Editor and renderer are separate instances, so the component stamped for painting is
        // never the one currently holding an edit.
        table.getColumnModel().getColumn(2).setCellEditor(typeCellEditor);
        TypeTableCellEditor typeCellRenderer = new TypeTableCellEditor(TypeEditor.TypeEditorMode.MODE_ATTRIBUTE);
        table.getColumnModel().getColumn(2).setCellRenderer(typeCellRenderer);

        // name
        ParameterTableCellEditor parameterEditor = new ParameterTableCellEditor(ParameterEditor.EditorMode.MODE_ATTRIBUTE, new ParameterEditorDelegate() {
            // Returns a localized reason when the name is rejected and null when it is accepted;
            // the duplicate check runs before the keyword check.
            public String reasonForParameterNameValueNotValid(IParameter parameter, String string) {
                // A false result from checkDuplicateName is reported as a duplicate name.
                if (!checkDuplicateName(parameter, string)) {
                    return _localizator.getResourceString("DUPLICATE_PARAMETER_OR_ATTRIBUTE");
                }

                // check use of parameter restricted names
                String[] keywords = ScriptingAPITokenMarker.getUsedKeywords();
                // Names equal to a scripting keyword are refused regardless of letter case.
                for (String key : keywords) {
                    if (key.equalsIgnoreCase(string)) {
                        return _localizator.getResourceString("PARAMETER_NAME_NOT_ALLOWED");
                    }
                }

                return null;
            }
        });
        // The renderer instance never validates; it always accepts the displayed name.
        ParameterTableCellEditor parameterRenderer = new ParameterTableCellEditor(ParameterEditor.EditorMode.MODE_ATTRIBUTE, new ParameterEditorDelegate() {
            public String reasonForParameterNameValueNotValid(IParameter parameter, String string) {
                return null;
            }
        });
        table.getColumnModel().getColumn(1).setCellEditor(parameterEditor);
        table.getColumnModel().getColumn(1).setCellRenderer(parameterRenderer);

        // value
        AttributesCellEditor attributeEditor = new AttributesCellEditor(this);
        // Value cells are rendered and edited by AttributesCellEditor, which receives this view as
        // its AttributesCellDelegate for factory access and configuration navigation.
        AttributesCellEditor attributeRenderer = new AttributesCellEditor(this);
        table.getColumnModel().getColumn(3).setCellEditor(attributeEditor);
        table.getColumnModel().getColumn(3).setCellRenderer(attributeRenderer);

        // description
        JTextField nameTextField = new JTextField();
        // The text field is styled like a table cell so the description editor blends into the
        // row.
        nameTextField.setFont(VCOFonts.TABLECELL);
        nameTextField.setForeground(VCOColors.TABLECELLTEXT_UNSELECTED);
        nameTextField.setUI(new VMOTextFieldUI());
        nameTextField.setBorder(new LineBorder(UIUtils.dunesGrayBorder));

        // link
        LinkCellEditor linkEditor = new LinkCellEditor();
        // The link column uses the same LinkCellEditor class for editing and painting, each as its
        // own instance.
        table.getColumnModel().getColumn(4).setCellEditor(linkEditor);
        LinkCellEditor linkRenderer = new LinkCellEditor();
        table.getColumnModel().getColumn(4).setCellRenderer(linkRenderer);
        // Fixes the link column at 34 pixels, enough for the two 16-pixel buttons;
        // setAllowAttributeLink switches between 0 and this width.
        table.getColumnModel().getColumn(4).setMaxWidth(34);
        table.getColumnModel().getColumn(4).setMinWidth(34);

        // NameCellEditor edits the description column (5) and starts on a single click.
        DefaultCellEditor nameEditor = new NameCellEditor(nameTextField);
        table.getColumnModel().getColumn(5).setCellEditor(nameEditor);
        
        // Descriptions are top-aligned in their cells.
        VMATableCell descriptionRenderer = new VMATableCell();
        descriptionRenderer.setVerticalAlignment(SwingConstants.TOP);
        table.getColumnModel().getColumn(5).setCellRenderer(descriptionRenderer);

        // read/write
        JCheckBox cb = new JCheckBox();
        // The read-only flag is edited through a checkbox with custom checked and unchecked icons.
        cb.setSelectedIcon(UIUtils.getIconImage(this, VCOIcons.CHECKED));
        cb.setIcon(UIUtils.getIconImage(this, VCOIcons.UNCHECKED));
        cb.setOpaque(false);
        // DefaultCellEditor on a checkbox returns a Boolean, which setValueAt parses through its
        // string form.
        DefaultCellEditor roEditor = new DefaultCellEditor(cb);
        VMATableCell roRenderer = new VMATableCell();
        
        table.getColumnModel().getColumn(0).setCellEditor(roEditor);
        table.getColumnModel().getColumn(0).setCellRenderer(roRenderer);
    }

    
    /**
     * @return an array containg the columns names of this editor
     */
    public String[] getColumns() {
        return columns;
    }

    
    /**
     * @see javax.swing.table.TableModel#getValueAt(int, int)
     */
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Without a delegate list there is nothing to show, so every cell is empty.
        if (getDelegateAttributes() == null) {
            return null;
        }

        // Rows index into the sorted copy, not into the delegate's own list order.
        Attribute param = (Attribute) (filteredElements.get(rowIndex));
        // Model columns, in order: 0 read-only, 1 name, 2 type, 3 value, 4 link, 5 description;
        // the same numbering is used by setValueAt, getComparisonValueAt and isCellEditable.
        switch (columnIndex) {
            case 0: // read/write
                return param.isReadOnly();
            case 1: // name
                return param;
            case 2: // type
                return param.getTypeAsString();
            // For the value column, the path depends on whether the attribute is linked and on its
            // type.
            case 3:
                try {
                    // Linked attributes return null here; their cell renderer shows the linked
                    // element instead.
                    if (param.isUsingConfigurationElement()) {
                        // do not handle it, will be handles by cell renderer
                        return null;
                    }
                    // standard attribute 
                    if (param.getType().equalsIgnoreCase("Any")) {
                        // Attributes of type Any are shown by their string form without going
                        // through the loader.
                        return param.getStringValue();
                    }
                    // resolved asynchronously, LoadingObject until loaded
                    return getAttributeValue(param);
                } catch (ConvertorException e) {
                    return null;
                }
            // The link cell receives the whole attribute so LinkCellEditor can test and change its
            // configuration link.
            case 4: // configuration element
                return param;
            case 5:
                // description
                return param.getDescription();
            default:
                return null;
        }
    }
    
    /**
     * @return the value used to sort the given attribute on the given column
     */
     public Comparable getComparisonValueAt(Attribute param, int columnIndex) {


         // Produces the sort key for compare; the value column sorts Any attributes by text and
         // other unlinked ones by load status, while linked ones all share the key 0.
         switch (columnIndex) {
             case 0: // read/write
                 // Boolean keys order read-write attributes before read-only ones in ascending
                 // mode.
                 return param.isReadOnly();
             case 1: // name
                 return param.getName();
             case 2: // type
                 return param.getTypeAsString();
             case 3:
                 try {
                     // Keys here mix strings, load statuses and 0, depending on the attribute, and
                     // ObjectCompare decides how such values are ordered.
                     if (!param.isUsingConfigurationElement()) {
                         // standard attribute 
                         if (param.getType().equalsIgnoreCase("Any")) {
                             return param.getStringValue();
                         } else {
                             // loading status of the attribute value
                             return attributeLoader.getAttributeStatus(param);
                         }
                     } else {
                         return 0;
                     }
                 } catch (Exception e) {
                     e.printStackTrace();
                     return null;
                 }
             case 4: // configuration element
                 // Linked attributes get 1 and unlinked ones -1, so ascending order lists unlinked
                 // attributes first.
                 return param.isUsingConfigurationElement() ? 1 : -1;
             case 5:
                 // description
                 return param.getDescription();
             default:
                 return null;
         }
     }
     


    /**
     * @see javax.swing.table.TableModel#setValueAt(java.lang.Object, int, int)
     */
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        // Rows are resolved against the same sorted copy that getValueAt reads.
        List<Attribute> attributes = filteredElements;
        if (attributes != null) {
            if (rowIndex < attributes.size()) {
                Attribute att = attributes.get(rowIndex);   
                Attribute oldValue = null;
                // The clone keeps the pre-edit state to pass to fireAttributeModified.
                if(att != null)
                {
                	oldValue = (Attribute) att.clone();
                }
                // Only edits that set this flag are reported to AttributesViewListeners.
                boolean edited = false;
                switch (columnIndex) {
                    case 0:
                        // read/write
                        try {
                            // Parses the editor value's string form, so a Boolean true or the text
                            // "true" both set the flag.
                            att.setReadOnly((Boolean.parseBoolean(aValue.toString())));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        edited = true;
                        break;
                    case 1:
                        // name
                        if (!att.getName().equals(((Attribute) aValue).getName())) {
                            // The name editor returns an Attribute, and only its name is copied,
                            // and only when it differs.
                            att.setName(((Attribute) aValue).getName());
                            edited = true;
                        }
                        break;
                    case 2:
                        // type
                        if (!att.getType().equalsIgnoreCase("Any") && !att.getTypeAsString().equalsIgnoreCase((String) aValue)) 
                        {
                            // Clears the value before the type switch so converting the old value
                            // to the new type cannot fail; the previous value is lost.
                            try 
                            {
                            	// To avoid conversion errors, we set value to the empty string that
                            	// should be converted by the type factory as "default" value.
                            	// Unfortunatly this will erase the setted value, but here the Attribute 
                            	// type changed and maybe this attribute was totally different so...
                                att.setValue("");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        
                        // type cannot be modified on attribute with reference.
                        if (att.isUsingConfigurationElement()) 
                        {
                            // Linked attributes keep their type; the cell is only repainted.
                            repaint();
                        }
                        else
                        {
	                        // changing from Any to any does nothing
	                        // same for same type
	                        if (att.getType().equalsIgnoreCase("Any") || att.getTypeAsString().equalsIgnoreCase((String) aValue)) 
	                        {
	                            // Any attributes, and a type equal to the current one ignoring
	                            // case, leave the attribute unchanged.
	                            return;
	                        }
	                        
	                        // Stores the new type, then reselects the row to keep it visible after
	                        // the change.
	                        att.setTypeAsString((String)aValue);
	                        setSelectedIndex(rowIndex, false);
	                        try 
	                        {
	                        	// Reads the value back through the factory and stores it again, so
	                        	// the stored form matches the new type.
	                        	Object convertedValue = att.getValue(getFactory());
								att.setValue(convertedValue);
							}
	                        catch (ConvertorException e) 
	                        {
								e.printStackTrace();
							}
	                        edited = true;
	                        repaint();
                        }
                        break;
                    // Value edits apply only to unlinked attributes whose type is not Any; linked
                    // ones are just repainted.
                    case 3:
                        // value
                        if (att.isUsingConfigurationElement()) 
                        {
                            repaint();
                        }
                        else if(!att.getType().equalsIgnoreCase("Any"))
                        {
                        	try 
                        	{
								att.setValue(aValue);
							}
                        	catch (ConvertorException e) 
                        	{
								e.printStackTrace();
							}
                            // Reselects and scrolls to the edited row after the value is stored.
                            setSelectedIndex(rowIndex, false);
                            repaint();
                        }
                        
                        break;
                    case 5:
                        // description
                        att.setDescription(aValue.toString());
                        edited = true;
                        break;
                }

                // Listeners receive the changed attribute together with its pre-edit clone.
                if (edited) {
                    fireAttributeModified(att, oldValue);
                }
            }
        }
    }

    
    /**
     * Asks the loader for the attribute; a loaded one is read through the factory, anything else
     * yields LoadingObject, and attributeLoaded later refreshes the row so this method runs again.
     */
    private Object getAttributeValue(Attribute attribute) throws ConvertorException {
        if(attributeLoader.loadAttribute(attribute) == AttributeValueLoader.STATUS_LOADED) 
        {
            return attribute.getValue(getFactory());    
        } 
        else 
        {
            return LoadingObject;
        }   
    }
    
    /**
     * check that the given string is not an already existings name.
     * @param source
     * @param string
     * @return 
     */
    private boolean checkDuplicateName(IParameter source, String string) {
        // Without a delegate, the name is compared case-sensitively against every other attribute
        // of the list, skipping the edited attribute itself by identity.
        if (delegate == null) {
            Iterator iter = getDelegateAttributes().iterator();
            while (iter.hasNext()) {
                Attribute p = (Attribute) iter.next();
                if (source != p) {
                    if (p.getName().equals(string)) {
                        return true;
                    }
                }
            }
            return false;
        } else {
            // With a delegate, that delegate decides whether the name is valid for the edited
            // attribute.
            return delegate.isAttributeNameValid(source, string);
        }
    }

    
    /**
     * @see javax.swing.table.TableModel#getColumnName(int)
     */
    public String getColumnName(int columnIndex) {
        // Column titles are localized from the keys in columns.
        String title = _localizator.getResourceString(getColumns()[columnIndex]);
        // The sorted column gets '+' for ascending or '-' for descending; e.g. the NAME title
        // gains '+' after one click and '-' after a second.
        if (columnSort == columnIndex) {
            if (sortMode == 1) {
                title = title + '+';
            } else if (sortMode == -1) {
                title = title + '-';
            }
        }
        return title;
    }

    
    /**
     * Notifies all TableModelListeners that the table structure 
    * has changed.  This is more drastic than fireTableDataChanged (which
    * indicates that the data itself has changed but the structure is
    * the same).
    * 
    * Any renderers or editors associated with the columns will be dissociated.  
     */
    public void fireTableStructureChanged() {
        // HEADER_ROW tells the JTable the structure changed, and a JTable that builds its columns
        // automatically then recreates them, dropping the editors and renderers from setupColumns.
        fireTableChanged(new TableModelEvent(this, TableModelEvent.HEADER_ROW));
    }

    /**
     * Fires notification that all data in the table has changed.  This 
     * does not indicate the number of rows or columns has changed, 
     * only that data in those cells has changed.
     */
    public void fireTableDataChanged() {
        fireTableChanged(new TableModelEvent(this));
    }

    /**
     * Signals to all TableModelListeners that values for cells or columns 
     * have changed or been replaced.
     * 
     * @param e - Specifies the nature of the changes and the indicies
     * for which information is valid
     */
    public void fireTableChanged(TableModelEvent e) {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();

        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            // Only TableModelListener entries of the shared listener list receive table events.
            if (listeners[i] == TableModelListener.class) {
                ((TableModelListener) listeners[i + 1]).tableChanged(e);
            }
        }
    }

    
    /** 
     * @return the column count
     */
    public int getColumnCount() {
        // The column count is the length of columns, six entries.
        return getColumns().length;
    }

    
    /**
     * @returns the row count
     */
    public int getRowCount() {
        // Counts the rows of the sorted copy, not of the delegate list directly.
        if (filteredElements == null) {
            return 0;
        }
        return filteredElements.size();
    }

    
    /**
     * @param columnIndex
     * @returns class at given column
     */
    public Class getColumnClass(int columnIndex) {
        // Every column reports String, so rendering and editing rely on the per-column editors and
        // renderers set in setupColumns rather than on class-based defaults.
        return String.class;
    }

    
    /**
     * @param rowIndex
     * @param columnIndex
     * @returns true if the table cell is editable
     */
    public boolean isCellEditable(int rowIndex, int columnIndex) {
       
        // Names need both editable and typeEditable.
        if(columnIndex == 1) {
        	return (editable && typeEditable);
        }
    	
        // Type cells need both flags and are locked for attributes linked to a configuration
        // element.
        if(columnIndex == 2) {
        	Attribute att = getAttributeAt(rowIndex);
        	if(att.isUsingConfigurationElement()) {
        		return false;
        	}
        	return (editable && typeEditable);
        }
        // Link buttons follow the same two flags as the name and type.
        if(columnIndex == 4) {
        	return (editable && typeEditable); 
        }
        
        // Value cells always accept editing here, leaving the read-only decision to the cell
        // editor.
        if(columnIndex == 3) {
        	return (true); 
        }
        
        
        // The read-only and description columns follow the editable flag alone.
        return editable;
    }

    
    /**
     * Add add table to listen to table model
     * @see javax.swing.table.TableModel#addTableModelListener(javax.swing.event.TableModelListener)
     */
    public void addTableModelListener(TableModelListener l) {
        // The JTable registers itself here when this view is installed as its model.
        listenerList.add(TableModelListener.class, l);
    }

    
    /**
     * Remove listener
     */
    public void removeTableModelListener(TableModelListener l) {
        listenerList.remove(TableModelListener.class, l);
    }

    
    /**
     * Add new attribute.
     */
    public void addAttribute() {
        // Commits any edit in progress before the list changes.
        endEdition();

        List<Attribute> attributes = getDelegateAttributes();
        
        // Requires a delegate, because its list receives the new attribute.
        Attribute p = createNewAttribute(getNextParameter());
        attributes.add(p);
        doFilterAndSort();
        // The new attribute's row is only known after sorting, which may place it anywhere.
        int row = filteredElements.indexOf(p);
        setSelectedIndex(row, false);
        fireAttributeAdded(p);
    }

    /**
     * create a new parameter - can be overwritten by sub class 
     * @return the parameter
     */
    protected Attribute createNewAttribute(String name) {
    	// Subclasses can return another attribute kind; this one is typed "string" and named from
    	// getNextParameter.
    	return new Attribute(getNextParameter(), "string");
    }
    
    
    /**
     * Return next parameter name.
     * @return 
     */
    private String getNextParameter() {
        // Tries "att0", "att1", ... and returns the first name no existing attribute uses,
        // ignoring case.
        List<Attribute> attributes = getDelegateAttributes();
        String base = "att";
        int i = 0;
        boolean ok = true;
        String arg = base + i;
        // Example: with attributes att0 and ATT1, att0 matches, att1 matches ATT1 ignoring case,
        // and att2 is returned.
        do {
            ok = true;
            arg = base + i;
            Iterator iter = attributes.iterator();
            while (iter.hasNext()) {
                Attribute param = (Attribute) iter.next();
                // A single case-insensitive match rejects the candidate.
                if (arg.equalsIgnoreCase(param.getName())) {
                    ok = false;
                    break;
                }
            }
            // The counter advances after each try, so arg always holds the last candidate tested,
            // which is the free one when the loop ends.
            i++;
        } while (!ok);
        return arg;
    }

    
    /**
     * Delete selected parameter(s).
     */
    public void deleteSelectedAttribute() {
        // Commits any open edit, then puts the rows about to be deleted on the clipboard, so
        // deleting works as a cut.
        endEdition();
        copySelectedAttributes();
        List<Attribute> attributes = getDelegateAttributes();

        Vector toRemove = new Vector();
        
        // Selected rows are view rows of the sorted copy, so they are mapped to attributes before
        // the delegate list is changed.
        int[] index = table.getSelectedRows();
       
        for(int i=0;i<index.length;i++) {
        	int ind = index[i];
        	Attribute param = (Attribute)(filteredElements.get(ind));
        	toRemove.add(param);
        }
        // Removes all selected attributes from the delegate list in one call, then notifies
        // listeners once with all of them.
        attributes.removeAll(toRemove);
        fireAttributeDeleted(toRemove);
        doFilterAndSort();
        // Selection moves to the first deleted row's position, clamped to the rows left.
        int newIndex = 0;
        if(index.length > 0) {
        	   newIndex = index[0];
               // Example: deleting row 2 of 3 leaves 2 rows, so 2 steps down to 1; deleting every
               // row drops it to -1, which setSelectedIndex ignores.
               while (newIndex >= table.getRowCount()) {
                   newIndex--;
               }
        } 
        setSelectedIndex(newIndex, false);
    }

    /**
     * A table cell renderer that displays a string value, with a white
     * background when the cell is editable.
     */
    public class TitleTableCellRenderer extends DefaultTableCellRenderer {
        /**
         * Font cached once from the UI defaults and reapplied on every render call.
         */
        private Font nFont = null;
        private Border border = new EmptyBorder(0, 2, 0, 2);

        public TitleTableCellRenderer() {
            nFont = UIUtils.getListTextFont();
            setFont(nFont);
        }

        /**
         * Reuses one label for every cell, so each call resets border, font, opacity, colours,
         * text and icon before painting.
         */
        public Component getTableCellRendererComponent(JTable table, Object value, boolean sel, boolean hasFocus, int row, int column) {
            
        	super.getTableCellRendererComponent(table, value, sel, hasFocus, row, column);
            setBorder(border);
            setFont(nFont);

            setOpaque(false);
            setForeground(UIUtils.dunesControlBorder);
            
            String display = (String) value;
            setToolTipText(display);
            setText(display);
            setIcon(null);
            
            // Editable cells get an opaque white background to mark them as editable.
            if(table.getModel().isCellEditable(row, column)) {
            	setOpaque(true);
            	setBackground(Color.white);
            	setForeground(UIUtils.dunesControlBorder);
            }
            else {
            	setForeground(UIUtils.dunesControlBorder);
            }
            
            // Selection colouring is applied last, so it wins over the editable background.
            if (sel) {
                setOpaque(true);
                setBackground(UIUtils.dunesBlueSelection);
            }

            return this;
        }
    }

    /**
     * The index is a row of the sorted copy, not a position in the delegate list.
     */
    public Attribute getAttributeAt(int index) {
       return (Attribute) filteredElements.get(index);
    }


    /**
     * A table cell renderer that displays a table header cell.
     */
    public class HeaderTableCellRenderer extends VMATableHeader {
    }


    /**
     * Document that only accept a specific set of chars for arguments.
     */
    private class ArgumentDocument extends PlainDocument {

        /**
         * Removes every run of characters outside letters, digits and underscore before inserting;
         * e.g. "my-var 1" becomes "myvar1". Null text is passed on unchanged.
         */
        public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
            if (str != null) {
                str = str.replaceAll(ARG_EXPRESSION, "");
            }
            super.insertString(offs, str, a);
        }
    }

    
    /**
     * Main test
     */
    public static void main(String[] args) {
        // Stand-alone test frame: switches on antialiasing and the application look and feel
        // before any component is built.
        System.setProperty("ch.dunes.gui.antialiasing", "true");
        VSOUIUtils.setVSOLookAndFeel();
        JFrame f = new JFrame("TEST");
        // A connected factory client is needed for typed values to be resolved.
        IVSOFactoryClient factory = new VSOFactoryClient(true);
        try {
            factory.connect("10.0.0.184:"+NetworkPort.getJbossServerPort(), new UserToken("<USERNAME>", "<PASSWORD>"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // The checkboxes below flip setEditable, setTypeEditable and setAllowAttributeLink on the
        // live view.
        final AttributesView pv = new AttributesView(true);
        f.getContentPane().add(pv, BorderLayout.CENTER);
 
        JPanel topPanel = new JPanel(new GridLayout(3, 1));

        final JCheckBox editableBox = new JCheckBox("Editable");
        editableBox.setSelected(true);
        editableBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {

                pv.setEditable(editableBox.isSelected());
            }
        });
        topPanel.add(editableBox);

        final JCheckBox typeEditableBox = new JCheckBox("Type Editable");
        typeEditableBox.setSelected(true);
        typeEditableBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {

                pv.setTypeEditable(typeEditableBox.isSelected());
            }
        });
        
         final JCheckBox linkableBox = new JCheckBox("Linkable");
        linkableBox.setSelected(true);
        linkableBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {

                pv.setAllowAttributeLink(linkableBox.isSelected());
            }
        });
        
        // Minimal delegate backed by an in-memory vector, accepting every name and never
        // navigating.
        pv.setDelegate(new AttributesViewDelegate() {
        	
        	Vector<Attribute> atts = new Vector<Attribute>();

            public IVSOFactoryClient getFactory(AttributesView view) {
                return factory;
            }

            public boolean navigateConfigurationElement(AttributesView view, ConfigurationElement element, String key) {
                return false;
            }

            public List<Attribute> getAttributes(AttributesView view){
             
                return atts;
            }

            public boolean isAttributeNameValid(IParameter original, String newName){
                return true;
            }
        });
        
        Vector<Attribute> already = new Vector<Attribute>();
        // Sample attribute whose first value read blocks for 12 seconds, making the LoadingObject
        // placeholder visible until the loader finishes.
        already.add(new Attribute("blabla", "string") {
        	boolean loaded = false;
        	public Object getValue(IObjectFactory factory) throws ConvertorException 
        	{
        		if(!loaded) {

                    try {
                        Thread.sleep(12000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
        		}
        		 loaded = true;
        		return "my value";
        	}
        } );
        // The delegate must be set before this call, since addAttributes appends to its list.
        pv.addAttributes(already);
        
        topPanel.add(typeEditableBox);

        topPanel.add(linkableBox);
        
        f.getContentPane().add(topPanel, BorderLayout.NORTH);
        f.setBounds(100, 100, 400, 400);
        f.setVisible(true);
    }

    /**
     * @param e
     */
    public void actionPerformed(ActionEvent e) {
        // Handles the action commands "cmd.add" and "cmd.del"; any other command is ignored.
        String action = e.getActionCommand();
        
        if (action.equals("cmd.add")) {
            addAttribute();
        } else if (action.equals("cmd.del")) {
            deleteSelectedAttribute();
        }
    }

    /**
     * Ends the cell edition.
     */
    public void endEdition() {
        // stopCellEditing commits the edited value through setValueAt before the editor closes.
        if (table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        }
    }


    /**
     * @return the delegate
     */
    public AttributesViewDelegate getDelegate() {
        return delegate;
    }

    /**
     * @param delegate The delegate to set.
     */
    public void setDelegate(AttributesViewDelegate delegate) {
        // The view does not rebuild here; reloadAll or another change triggers doFilterAndSort to
        // read the new delegate's list.
        this.delegate = delegate;
    }

    /**
     * The factory comes from the delegate; without one, null is returned and loading and type
     * conversion have no factory.
     */
    public IVSOFactoryClient getFactory() {
        if (delegate != null) {
            return delegate.getFactory(this);
        }
        return null;
    }

    /**
     * Part of AttributesCellDelegate; this view always reports that a factory is used.
     */
    public boolean useFactory() {
        return true;
    }

    /**
     * handle cases when no delegate
     * @return the delegate's attributes, or null when there is no delegate
     */
    protected List<Attribute> getDelegateAttributes() {
        // Returns the delegate's own list, so changes made through it also change the delegate's
        // data.
        List result = null;
        if (delegate != null) {
            result = delegate.getAttributes(this);
        }
        return result;
    }


    /**
     * Links the attribute to a configuration element chosen by the user,
     * creating the referenced key in that element when needed.
     * @param attrib
     * @return -1
     */
    protected int linkToConfiguration(Attribute attrib) {
        // Linking needs both a delegate and a factory; otherwise nothing happens.
        if (delegate != null) {
            IVSOFactoryClient factory = getFactory();
            if (factory != null) {

                Frame f = UIUtils.getParentFrame(this);

                ConfigurationElementChooser chooser = new ConfigurationElementChooser(f);
                // The chooser offers configuration elements for the attribute's type; a null
                // selection means the user cancelled.
                ConfigurationElementChooser.ConfigurationElementSelection sel = chooser.choose(factory, attrib.getType());
                
                if (sel != null) {
                    // When the chosen key is missing in the element, it is created with the
                    // attribute's type before linking.
                    if (sel.needCreation) {
                        try {
                            // the key does not exist yet in the element, create it here
                            Attribute newOne = new Attribute(sel.key, attrib.getType());
                            sel.configurationElement.getAttributes().add(newOne);
                            // Marks the element as needing configuration, since the new key has no
                            // value yet, then saves it.
                            sel.configurationElement.setConfigStatus(ConfigurationElement.CONFIG_STATUS_NEED_CONFIG);
                            sel.configurationElement.saveContent();
                            
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A failure while creating the key returns before linking, leaving the
                            // attribute unchanged.
                            return -1;
                        }
                    }

                    try {
                        // Points the attribute at the element and key.
                        attrib.setConfigurationReference(sel.configurationElement, sel.key);
                    } catch (InvalidConfigurationException e) {
                        e.printStackTrace();
                    }
                }

            }
        }

        return -1;
    }

    
    /**
     * Asks for confirmation and, unless DialogHelper returns -1, clears the attribute's
     * configuration link; needs a delegate and a factory.
     */
    protected void unlinkFromConfiguration(Attribute attrib) {
        if (delegate != null) {

            IVSOFactoryClient factory = getFactory();
            if (factory != null) {
                Frame f = UIUtils.getParentFrame(this);
                String text = _localizator.getResourceString("UNLINK_SELECTED_ELEMENT");

                // warning
                int ret = DialogHelper.confirmeOperation(f, text);

                // Every result other than -1 counts as confirmation.
                if (ret != -1) {
                    try {
                        attrib.setConfigurationReference(null, null);
                    } catch (InvalidConfigurationException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    
    
    /**
     * Text cell editor that starts editing on a mouse click when the view is editable.
     */
    class NameCellEditor extends DefaultCellEditor {

        public NameCellEditor(JTextField textField) {
            super(textField);
        }

        /**
         * Refuses editing on a read-only view; otherwise only mouse events start editing, with one
         * click enough, so typing on a selected cell does not open the editor.
         */
        public boolean isCellEditable(EventObject anEvent) {

            if (!isEditable()) {
                return false;
            }

            // A click count of one or more starts editing, where DefaultCellEditor on a text field
            // would need two clicks.
            if (anEvent instanceof MouseEvent) {
                if (((MouseEvent) anEvent).getClickCount() >= 1) {
                    return true;
                }
            }

            return false;
        }
    }
    
    
    /**
     * Cell editor and renderer showing buttons to link the attribute to a
     * configuration element or to remove that link.
     */
    class LinkCellEditor extends DefaultCellEditor implements TableCellEditor, TableCellRenderer, ActionListener {
        /**
         * Attribute of the last cell rendered or edited by this instance; the button handlers act
         * on it.
         */
        private Attribute selectedAttibute;

        private JButton buttonLink;

        private JButton buttonUnlink;
        
        /**
         * Holds the link and unlink buttons side by side; the same panel is returned for every
         * cell this instance renders or edits.
         */
        private JPanel panel = new JPanel(new GridLayout(1, 2));
        
        public LinkCellEditor() {
            // The checkbox only satisfies the DefaultCellEditor constructor; the panel below is
            // what appears.
            super(new JCheckBox());

            buttonLink = new JButton();
            buttonLink.setText(null);
            buttonLink.addActionListener(this);
            buttonLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            buttonLink.setBorderPainted(false);
            buttonLink.setRolloverEnabled(true);
            buttonLink.setIcon(UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/linkConfiguration_12x12.png"));
            buttonLink.setPreferredSize(new Dimension(16, 16));
            buttonLink.setOpaque(false);
            
            buttonUnlink = new JButton();
            buttonUnlink.setText(null);
            buttonUnlink.addActionListener(this);
            buttonUnlink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            buttonUnlink.setBorderPainted(false);
            buttonUnlink.setRolloverEnabled(true);
            buttonUnlink.setIcon(UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/deleteEntry_12x12.png"));
            buttonUnlink.setPreferredSize(new Dimension(16, 16));
            buttonUnlink.setOpaque(false);
            
            panel.add(buttonLink);
            panel.add(buttonUnlink);
        }

        /**
         * Any event starts editing on an editable view, so one click reaches the buttons.
         */
        public boolean isCellEditable(EventObject anEvent) {
            if (!isEditable()) {
                return false;
            }
            return true;
        }

        /**
         * Colours the panel for the selection state and enables the buttons: linking whenever the
         * view is editable, unlinking only for an attribute that already has a configuration link.
         */
        private void setup(boolean isSelected, Attribute att) {
        	if (isSelected) {
                panel.setOpaque(true);
                panel.setBackground(UIUtils.dunesBlueSelection);
				panel.setBorder(new VMATableCell.DoubleLineBorder(UIUtils.dunesBlueSelectionBorder));
            } else {
                panel.setOpaque(true);
                panel.setBorder(new EmptyBorder(1, 0, 1, 0));
                panel.setBackground(table.getBackground());
            }

            if (isEditable()) {
                buttonLink.setEnabled(true);
                // A null attribute leaves unlink disabled.
                buttonUnlink.setEnabled(att != null? att.isUsingConfigurationElement() : false);
            } else {
                
            	buttonLink.setEnabled(false);
            	buttonUnlink.setEnabled(false);
            }
        
        }
        
        /**
         * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable,
         *      java.lang.Object, boolean, boolean, int, int)
         */  
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            
        	// Painting also records the attribute, so this instance's field always holds the last
        	// painted row.
        	selectedAttibute = (Attribute) value;
             
            setup(isSelected, selectedAttibute);
            return panel;
        }

        /**
         * @see javax.swing.table.TableCellEditor#getTableCellEditorComponent(javax.swing.JTable,
         *      java.lang.Object, boolean, int, int)
         */
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            // The editor is drawn as selected, and its recorded attribute is the row being edited,
            // which the buttons act on.
            selectedAttibute = (Attribute) value;
            setup(true, selectedAttibute);
            return panel;
        }

        /**
         * Action performed : link or unlink the attribute
         *
         * @param e ActionEvent
         */
        public void actionPerformed(ActionEvent e) {
            // Any source other than the link button is treated as the unlink button.
            if (e.getSource() == buttonLink) {
                linkToConfiguration(selectedAttibute);
            } else { // Unlink button as the unique action
                unlinkFromConfiguration(selectedAttibute);
            }

            // Closes the editor and repaints so the row shows the new link state.
            endEdition();
            repaint();
        }
    }

    
    /**
     * Selects the first row whose name equals the given one, comparing case-sensitively in sorted
     * order; an unknown name changes nothing.
     */
    public void setSelectedAttributeNamed(String name) {
    	Vector v = filteredElements;
    	for(int i=0;i<v.size();i++){
    		 IParameter param = (IParameter) v.get(i);
             if (param.getName().equals(name)) 
             {
                 setSelectedIndex(i, false);
                 return;
             }
    	}
    }
    
    
    /**
     * Compare function for 2 attributes. Compare uses the column info
     */
    public int compare(Object o1, Object o2) {
    	
        // With no sorted column every pair compares equal, and Collections.sort is stable, so the
        // delegate's order is kept.
        if (columnSort != -1) 
        {
            Comparable cmp1 = getComparisonValueAt((Attribute) o1, columnSort);
            Comparable cmp2 = getComparisonValueAt((Attribute) o2, columnSort);

            // Multiplying by sortMode reverses the order for descending; e.g. keys "a" and "b"
            // compare negative, and with sortMode -1 the result turns positive, placing "b" first.
            return sortMode * ObjectCompare.compare(cmp1, cmp2);
        }
        return 0;
    }

     /**
     * Reloads the attributes from the delegate, sorts them and restores the selection.
     */
     protected void doFilterAndSort() {
    	 
    	 // Vector methods lock the vector itself, so holding its monitor keeps other users of
    	 // filteredElements, including the loader that receives it in setup, from seeing a
    	 // half-built list.
    	 synchronized(filteredElements) 
    	 {
    		 // Captures the selected attributes before the list is cleared, since row indices
    		 // change after sorting.
    		 int[] oldSel = table.getSelectedRows();
    		 Object[] oldSelObject = new Object[oldSel.length];
    		 
    		 if(oldSel.length > 0) {
    			 for(int i=0;i<oldSel.length;i++) {
    				 if(oldSel[i] < filteredElements.size())
    					 oldSelObject[i] = filteredElements.get(oldSel[i]);
    			 }
    		 }
    		 
    		 // The copy is rebuilt from scratch on every call; without a delegate list it stays
    		 // empty.
    		 filteredElements.clear();
    		 List<Attribute> v = getDelegateAttributes();
    		 if(v != null) {
    			 filteredElements.addAll(v);
    		 }
    		 // The loader is given the factory and the new list only when a factory is available.
    		 if (getFactory() != null) {
    			 attributeLoader.setup(getFactory(), filteredElements);
    		 }
    		 // Sorting uses this view's compare, keyed by the current column and direction.
    		 Collections.sort(filteredElements, this);
    		 // A full data-changed event makes the JTable drop its selection, which is restored
    		 // below.
    		 fireTableDataChanged();
    		 if(oldSelObject.length > 0) {
    			 try {
    				 // Marks the selection as adjusting, so listeners can skip the intermediate
    				 // states until the finally block ends the batch.
    				 table.getSelectionModel().setValueIsAdjusting(true);
    				 for(int i=0;i<oldSelObject.length;i++) {
    					 if(oldSelObject[i] != null) {
    						 // Previous selections are found again by name, so an attribute
    						 // renamed elsewhere meanwhile is not reselected.
    						 int index = indexOfObject(oldSelObject[i]);
    						 if(index != -1) {
    							 table.getSelectionModel().addSelectionInterval(index, index);
    						 }
    					 }
    				 }
    			 } finally {
    				 table.getSelectionModel().setValueIsAdjusting(false);
    			 }
    		 }
    		 table.repaint();
    	 }
     }
    
    /**
     * Returns the row of the first attribute with the same name as o, or -1; rows are matched by
     * name, not by identity.
     */
    private int indexOfObject(Object o) {
    	if(filteredElements != null && filteredElements.size() >0) {
    		int index =0;
    		IParameter p1 = (IParameter)o;
    		for (Object o2 : filteredElements) {
    			IParameter p2 = (IParameter)o2;
    			if(p1.getName().equals(p2.getName())) {
    				return index;
    			}
    			index++;
    		}
    	}
    	return -1;
    }
    

    /**
     * Adds parameter editor specific actions to the given action container.
     */
    public void addAction(Action a, boolean inToolBar) {
        // Appends the action to the contextual menu when it is not null.
        if (a != null) {
            menu.add(UIUtils.getMenuItem(a, null));
        }
        // inToolBar also adds the action to the toolbar.
        if(inToolBar) {
        	toolbarPanel.add(a);
        }
    }
    

    /**
     * Maps the selected rows to attributes of the sorted copy.
     */
    public Attribute[] getSelectedAttributes() {
    	Vector<Attribute> toReturn = new Vector<Attribute>();
    	
    	int[] index = table.getSelectedRows();
    	
    	// No selection yields null rather than an empty array, so callers must check for null.
    	if((index == null) || index.length == 0) {
    		return null;
    	}
    	
    	 for(int i=0;i<index.length;i++) {
         	int ind = index[i];
         	// Indices beyond the current row count are skipped.
         	if(ind < filteredElements.size()) {
	         	Attribute param = (Attribute)(filteredElements.get(ind));
	         	toReturn.add(param);
         	}
         }
    	 
    	 Attribute[] ret = new Attribute[toReturn.size()];
    	 return toReturn.toArray(ret);
    }
    
    
    /**
     * Adds each attribute to the delegate's list and notifies listeners one by one, then sorts
     * once and selects exactly the added attributes.
     */
    public void addAttributes(Vector<Attribute> toAdd) {
    	for (Attribute att : toAdd) {
	    	 List<Attribute> attributes = getDelegateAttributes();
	         attributes.add(att);
	         fireAttributeAdded(att);
    	}
    	 // Sorting runs once after all additions rather than per attribute.
    	 doFilterAndSort();
         // The earlier selection is cleared so that only the newly added rows remain selected.
         table.getSelectionModel().clearSelection();
         for (Attribute attribute : toAdd) {
	         int i = indexOfObject(attribute);
	         if(i != -1) {
	        	 table.getSelectionModel().addSelectionInterval(i, i);
	         }
         }
    }
    
    
    /**
     * Width 0 hides the link column and 34 restores the width set in setupColumns.
     */
    public void setAllowAttributeLink(boolean value) {
    	if(!value) {
    		setColumnSize(4, 0);
        }else {
        	setColumnSize(4, 34);
        }
    }
    
    /**
     * Minimum and maximum are set before the width, so the width is not clamped to the old bounds;
     * e.g. hiding sets all three to 0.
     */
    public void setColumnSize(int i, int size) {
    	// The index is a position in the table's column model.
    	table.getColumnModel().getColumn(i).setMinWidth(size);
    	table.getColumnModel().getColumn(i).setMaxWidth(size);
    	table.getColumnModel().getColumn(i).setWidth(size);
    }

	/**
	 * Forwards to the delegate and ignores its result; without a delegate nothing happens.
	 */
	public void navigateConfigurationElement(ConfigurationElement element,
			String key) {
		if(delegate != null) {
			delegate.navigateConfigurationElement(this, element, key);
		}
	}

	/**
	 * Copies the selected attributes to the shared clipboard, which the paste action reads.
	 */
	protected void copySelectedAttributes() {
		Attribute[] values = getSelectedAttributes();
        // An empty selection leaves the clipboard contents unchanged.
        if ((values != null) && (values.length > 0)) {
            AttributeClipboard.getSharedClipboard().setAttributesToClipboard(values);
        }
	}
	
	/**
	 * Merges clipboard attributes into the delegate's list by name: unknown names are added, known
	 * ones are overwritten field by field, and every affected row ends up selected.
	 */
	protected void pasteAttributes()
	{
		List<Attribute> values = AttributeClipboard.getSharedClipboard().getAttributesFromClipboard();
		
		// A null clipboard list pastes nothing and keeps the current selection.
		if (values != null) {
			// The selection is cleared first and then built up from the pasted rows.
			table.getSelectionModel().clearSelection();
	        for (Attribute attribute : values) {
	        	
	        	Attribute found = null;
	        	List<Attribute> attributes = getDelegateAttributes();
	        	
	        	// Names are matched case-sensitively against the delegate's list; the first match
	        	// is taken.
	        	for (Attribute already : attributes) {
	        		if(already.getName().equals(attribute.getName())) {
	        			found = already;
	        			break;
	        		}
				}
	        	// A new name adds the clipboard attribute object itself, re-sorts, selects its row
	        	// and reports the addition.
	        	if(found == null) {
	        		// Each re-sort restores the selection by name, so rows selected earlier in
	        		// this loop stay selected.
	        		found = attribute;
	        		attributes.add(found);
	        		doFilterAndSort();
		            int row = filteredElements.indexOf(found);
		            table.getSelectionModel().addSelectionInterval(row, row);
		            fireAttributeAdded(found);
	        	}
	        	else
	        	{
	        		// The clone keeps the state before overwriting for fireAttributeModified.
	        		Attribute oldValue = (Attribute) found.clone();
	        		// The configuration link, description, read-only flag, type and string value
	        		// are all taken from the clipboard copy, while the name already matches.
	        		found.setConfigurationReferenceId(attribute.getConfigurationElementId(), attribute.getConfigurationElementKey());
	        		found.setDescription(attribute.getDescription());
	        		found.setReadOnly(attribute.isReadOnly());
	        		found.setType(attribute.getType());
	        		found.setValueAsString(attribute.getStringValue());
	        		// Re-sorts because the overwritten fields may change this row's sort position.
	        		doFilterAndSort();
		            int row = filteredElements.indexOf(found);
		            table.getSelectionModel().addSelectionInterval(row, row);
		            fireAttributeModified(found, oldValue);
	        	}
				
			}
		}
	}

	
	/**
	 * Called by the loader when a value becomes available; the attribute's row is looked up in the
	 * sorted copy, and an attribute no longer listed is ignored.
	 */
	public void attributeLoaded(Attribute att) { 
		int row = filteredElements.indexOf(att);
        if (row != -1) {
            // A single-row event makes the table ask getValueAt again, which now returns the
            // loaded value in place of LoadingObject.
            TableModelEvent e = new TableModelEvent(this, row);
            fireTableChanged(e);
        }
     
	}

	/**
	 * Width 0 hides the read-only column; otherwise it is 17 pixels wide, narrower than the 24
	 * pixels set in initialize.
	 */
	public void setAllowReadWriteEdition(boolean value) {
		
		if(!value) {
			setColumnSize(0, 0);
		}
		else
		{
		 setColumnSize(0, 17);
		}
		
	}

	/**
	 * Hiding the toolbar leaves the contextual menu and keyboard shortcuts working.
	 */
	public void setToolbarVisible(boolean b) {
		toolbarPanel.setVisible(b);	
	}


}
