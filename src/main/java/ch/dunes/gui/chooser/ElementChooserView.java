/*
 * Abstract searchable list: a text field filters a one-column table of elements, and a side panel
 * shows the selected element's header and description. Subclasses supply title, icon, header,
 * description, matching and ordering through the abstract methods. setAllElements stores the full
 * set; every caret event in the field then rebuilds filteredElements, sorts it, and reselects the
 * previous element or else the first row. The table model reads filteredElements directly, so each
 * rebuild must be followed by fireTableDataChanged. Selection changes, and Enter or a double-click
 * on a selected row, are reported to an optional ElementChooserDelegate.
 */
package ch.dunes.gui.chooser;

import ch.dunes.gui.DunesBevelBorder;
import ch.dunes.gui.HyperTextArea;
import ch.dunes.gui.UIUtils;
import ch.dunes.util.Localizator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

public abstract class ElementChooserView
    extends JPanel
    implements ActionListener {
    private static Localizator _localizator =
        new Localizator(ElementChooserView.class.getClassLoader(),
                        "ch/dunes/gui/chooser/ElementChooser");
    private JTable table;
    private HyperTextArea taDescription;
    private JLabel signatureLabel;
    private JTextField inputField;
    /**
     * Every element given to setAllElements; filteredElements below holds the matching subset in
     * sorted order, and table row numbers index it directly.
     */
    private Vector allElements = new Vector();
    protected Vector filteredElements = new Vector();
    private InternalTableModel tableModel;
    private JSplitPane split;
    private ElementChooserDelegate delegate;
    /**
     * When true, an empty search shows no rows instead of all; it keeps its false initial value
     * here, so an empty field lists everything.
     */
    private boolean emptyIfNoText = false;

    public ElementChooserView() {
        super(new GridLayout(1, 1));
        initialize();
    }

    /**
     * The delegate is stored before initialize so it is in place before any selection event can
     * fire.
     */
    public ElementChooserView(ElementChooserDelegate d) {
        super(new GridLayout(1, 1));
        delegate = d;
        initialize();
    }

    void initialize() {
        JPanel leftPanel = createLeftPanel();
        JPanel rightPanel = createRightPanel();
        split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                               leftPanel, rightPanel);
        split.setDividerSize(8);

        setBorder(null);
        split.setBorder(new DunesBevelBorder(DunesBevelBorder.LOWERED));
        add(split);
    }

    /**
     * Expected to run once the view is on screen; the dialog calls it from windowOpened.
     */
    public void startup() {
        split.setDividerLocation(0.4);
        inputField.requestFocus();
    }

    private JPanel createRightPanel() {
        JPanel result = new JPanel(new BorderLayout());
        taDescription = new HyperTextArea();
        taDescription.setEditable(false);
        taDescription.setEnabled(false);
        taDescription.setBackground(UIUtils.dunesGray50);
        taDescription.setFont(UIUtils.getNormalTextFont());
        taDescription.setForeground(UIUtils.dunesGrayText);

        Border in = new EmptyBorder(4, 4, 4, 4);
        Border out = new LineBorder(UIUtils.dunesGrayBorder);
        Border full = new CompoundBorder(out, in);
        taDescription.setBorder(null);
        JScrollPane descriptionScroll = new JScrollPane(taDescription);
        descriptionScroll.setBorder(full);
        result.add(descriptionScroll, BorderLayout.CENTER);

        // signature panel
        signatureLabel = new JLabel("");
        signatureLabel.setFont(UIUtils.getNormalTextFont());
        signatureLabel.setForeground(UIUtils.dunesControlBorder);
        signatureLabel.setBorder(new EmptyBorder(0, 4, 6, 4));
        result.add(signatureLabel, BorderLayout.NORTH);

        result.setBorder(new EmptyBorder(4, 4, 4, 4));
        return result;
    }

    private JPanel createLeftPanel() {
        JPanel result = new JPanel(new BorderLayout());

        tableModel = new InternalTableModel();
        table = new JTable(tableModel);
        // Single selection, so getSelectedRow always identifies the one chosen element.
        table.getSelectionModel().setSelectionMode(
            ListSelectionModel.SINGLE_SELECTION);
        // Fires for user clicks and for the programmatic selection set in refilter, refreshing the
        // description panel each time.
        table.getSelectionModel().addListSelectionListener(
            new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    tableSelectionChanged();
                }
            });
        table.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // A double-click is turned into an ActionEvent and handled exactly like Enter.
                if (e.getClickCount() >= 2) {
                    ActionEvent ev = new ActionEvent(table, e.getID(),
                                                     "cmd.double-click");
                    actionPerformed(ev);
                }
            }
        });
        table.setBackground(UIUtils.dunesControlBackground);
        table.setGridColor(UIUtils.dunesControlBackground);
        table.setShowGrid(false);
        // A null table header hides the column header row.
        table.setTableHeader(null);
        // Registered for String only; getColumnClass always reports String, so this renderer also
        // receives the icon/title pairs built in getValueAt.
        table.setDefaultRenderer(String.class,
                                 new LocalCellRenderer());
        // Enter triggers actionPerformed when the table or a component inside it has focus.
        table.registerKeyboardAction(this,
                                     KeyStroke.getKeyStroke(KeyEvent.
                                         VK_ENTER, 0),
                                     JComponent.
                                     WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        JScrollPane scroll = new JScrollPane(table);
        Border out = new EmptyBorder(4, 4, 4, 4);
        Border in = new LineBorder(UIUtils.dunesGrayBorder);
        Border full = new CompoundBorder(out, in);
        scroll.setBorder(full);
        scroll.getViewport().setBackground(UIUtils.dunesControlBackground);
        result.add(scroll,
                   BorderLayout.CENTER);

        JPanel inputPanel = new JPanel(new BorderLayout());
        inputPanel.setBorder(new EmptyBorder(4, 4, 0, 4));
        inputField = new JTextField("");
        // Caret events come from edits and also from plain caret moves, so refilter can run
        // without the text changing; it preserves the selection either way.
        inputField.addCaretListener(new CaretListener() {
            public void caretUpdate(CaretEvent e) {
                refilter();
            }
        });
        in = new EmptyBorder(0, 2, 0, 2);
        out = new LineBorder(UIUtils.dunesGrayBorder);
        full = new CompoundBorder(out, in);
        inputField.setBorder(full);
        inputField.setFont(UIUtils.getFieldTextFont());
        inputPanel.add(inputField, BorderLayout.CENTER);
        result.add(inputPanel, BorderLayout.NORTH);
        return result;
    }

    protected void tableSelectionChanged() {
        int row = table.getSelectedRow();
        Object elm = null;
        if (row != -1) {
            elm = getElementAt(row);
        }
        setSelectedElement(elm);
    }

    /**
     * Only refreshes the side panel and notifies the delegate; the table selection itself is not
     * changed here.
     */
    public void setSelectedElement(Object elm) {
        if (elm != null) {
            taDescription.setText(getDescriptionForElement(elm));
            signatureLabel.setText(getHeaderForElement(elm));
        } else {
            taDescription.setText("");
            signatureLabel.setText("");
        }
        
        if (delegate!=null) {
          delegate.selectedElementChanged(this);
        }
    }

    /* ----------------------------------------------------------------
     *
     * Abstract methods ............
     * 
     * 
     * ----------------------------------------------------------------
     */
    protected abstract String getDescriptionForElement(Object element);

    protected abstract String getHeaderForElement(Object element);

    protected abstract String getTitleForElement(Object element);

    protected abstract Icon getIconForElement(Object element);

    protected abstract boolean isElementMatching(Object element, String text);

    // compare one element to another for sorting
    protected abstract int compareElement(Object e1, Object e2);

    /* ----------------------------------------------------------------
     *
     * Default implementation 
     * 
     * 
     * ----------------------------------------------------------------
     */
    protected boolean isElementMatchingTitle(Object element, String text) {
        // Case-insensitive substring match: the text "ir" matches a title "First". Throws if the
        // title is null.
        return getTitleForElement(element).
               toUpperCase().indexOf(text.toUpperCase()) !=
               -1;
    }

    protected int compareElementTitle(Object e1, Object e2) {
        String t1 = getTitleForElement(e1);
        String t2 = getTitleForElement(e2);
        // String.compareTo is case-sensitive and orders by character code, so "Zeta" sorts before
        // "alpha".
        return t1.compareTo(t2);
    }

    public void setAllElements(Collection elms) {
        allElements.clear();
        filteredElements.clear();
        // Clears the search so the new set starts unfiltered; the explicit refilter below updates
        // the table even if resetting the field fires no caret event.
        inputField.setText("");
        allElements.addAll(elms);
        refilter();
    }

    public void setSearchString(String val) {
        inputField.setText(val);
        refilter();
    }

    /**
     * Method getElementAt.
     * @param row
     * @return Object
     */
    public Object getElementAt(int row) {
        // A row past the end of the filtered list yields null instead of an exception.
        if (row < filteredElements.size()) {
            return filteredElements.get(row);
        } else {
            return null;
        }
    }

    /**
     * Rebuilds the filtered elements from the search text and
     * restores the selection.
     */
    private void refilter() {
        // memorize selected object
        Object oldSelect = getSelectedElement();
        String str = inputField.getText();
        filteredElements.clear();
        boolean done = false;
        // A null or empty search string skips matching entirely.
        if (str == null || str.length() == 0) {
            if (!emptyIfNoText) {
                filteredElements.addAll(allElements);
            }
            done = true;
        }

        if (!done) {
            Iterator iter = allElements.iterator();
            while (iter.hasNext()) {
                Object elementToCheck = iter.next();
                if (isElementMatching(elementToCheck, str)) {
                    filteredElements.add(elementToCheck);
                }
            }
        }

        // Sorted after filtering with the subclass comparator; Collections.sort is stable, so
        // equal elements keep their original order.
        Collections.sort(filteredElements,
                         new Comparator() {
            public int compare(Object o1, Object o2) {
                return compareElement(o1, o2);
            }
        });
        // Must come before the selection is restored so the table's row count matches the new
        // list.
        tableModel.fireTableDataChanged();
        // reselect old object if any
        int rowSel = -1;
        if (oldSelect != null) {
            // indexOf uses equals: with "third" selected at row 2, typing "th" keeps "third"
            // selected at its new sorted position.
            rowSel = filteredElements.indexOf(oldSelect);

        }
        // Falls back to the first row when the old element was filtered out or nothing was
        // selected.
        if (rowSel == -1 && filteredElements.size() > 0) {
            rowSel = 0; // select first one
        }
        if (rowSel != -1) {
            table.getSelectionModel().setSelectionInterval(rowSel, rowSel);
            // Called explicitly because setting the same interval fires no selection event, yet
            // the element at that row may have changed.
            setSelectedElement(getElementAt(rowSel));
        } else {
            // No rows remain, so the header and description are cleared and the delegate is still
            // notified.
            setSelectedElement(null);
        }
    }

    public Object getSelectedElement() {
        int row = table.getSelectedRow();
        if (row != -1) {
            return getElementAt(row);
        } else {
            return null;
        }
    }

    private Vector getTableElements() {
        return filteredElements;
    }

    public class InternalTableModel
        extends DefaultTableModel {
        public int getColumnCount() {
            return 1;
        }

        public int getRowCount() {
            if (ElementChooserView.this == null) {
                return 0;
            } else {
                return getTableElements().size();
            }
        }

        /**
         * Returns an icon/title pair; icon first tells LocalCellRenderer to place the text to the
         * right of the icon.
         */
        public Object getValueAt(int row, int column) {
            Object elm = getTableElements().get(row);
            String title = getTitleForElement(elm);
            Icon icon = getIconForElement(elm);

            return new Object[] {
                icon, title};
        }

        public boolean isCellEditable(int row, int column) {
            return false;
        }

        public Class getColumnClass(int columnIndex) {
            return String.class; // return always a String as class,
            // so the renderer registered for String is used
        }
    }

    public static class LocalCellRenderer
        extends JLabel
        implements TableCellRenderer {

        /**
         * A single renderer instance paints every cell, so each branch must reset opacity, border,
         * icon and text left over from the previous cell.
         */
        protected static Border noSelBorder = new EmptyBorder(1, 1, 1, 1);
        protected static Border selBorder = new LineBorder(UIUtils.
            dunesBlueSelectionBorder);

        public LocalCellRenderer() {
            super();
            setBorder(noSelBorder);
            setFont(UIUtils.getListTextFont());
            setOpaque(false);
        }

        public Component getTableCellRendererComponent(JTable table,
            Object value, boolean isSelected, boolean hasFocus, int row,
            int column) {
            if (isSelected) {
                setOpaque(true);
                setBorder(selBorder);
                setBackground(UIUtils.dunesBlueSelection);
            } else {
                setOpaque(false);
                setBorder(noSelBorder);
                setForeground(UIUtils.dunesControlBorder);
            }
            if (value instanceof String) {
                setIcon(null);
                setText((String) value);
            } else if (value instanceof Icon) {
                setIcon((Icon) value);
                setText("");
            } else if (value instanceof Object[]) {
                try {
                    Object o1 = ( (Object[]) value)[0];
                    Object o2 = ( (Object[]) value)[1];
                    if (o1 instanceof Icon) {
                        setHorizontalTextPosition(RIGHT);
                        setIcon( (Icon) o1);
                        setText( (String) o2);
                    } else if (o2 instanceof Icon) {
                        setHorizontalTextPosition(LEFT);
                        setIcon( (Icon) o2);
                        setText( (String) o1);
                    } else {
                        setIcon(null);
                        if (o1 instanceof String) {
                            setText( (String) o1); 
                        } else if (o2 instanceof String) {
                            setText( (String) o2); 
                        } else {
                            setText("");
                        }
                    }

                } catch (Exception e) {
                    // A non-String partner or an array shorter than two ends up here, and the
                    // exception message is shown as the cell text.
                    setIcon(null);
                    setText(e.getMessage());
                }
            } else {
                setIcon(null);
                // Any other value is shown through its toString.
                setText(value.toString());
            }

            return this;
        }
    }

    /**
     * Method actionPerformed.
     * @param e
     */
    public void actionPerformed(ActionEvent e) {
        // should be enter or double click pressed
        if (getSelectedElement()!=null) {
          // Enter and double-click both end here; nothing is reported when no row is selected, for
          // example when the search matches nothing.
          if (delegate!=null) {
            delegate.didSelectElement(this);
          }
        }
    }

    /**
     * Returns the delegate.
     * @return ElementChooserDelegate
     */
    public ElementChooserDelegate getDelegate() {
        return delegate;
    }

    /**
     * Sets the delegate.
     * @param delegate The delegate to set
     */
    public void setDelegate(ElementChooserDelegate delegate) {
        // Replaces any delegate given to the constructor; the dialog sets itself here during its
        // own initialization.
        this.delegate = delegate;
    }

}
