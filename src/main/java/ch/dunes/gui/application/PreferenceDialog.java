/*
 * Builds a modal preferences dialog with a one-column table of the application's preference
 * elements on the left and, on the right, the panel of the selected element under a title label.
 * The constructor copies the element list, builds the UI (one table row and one panel per element,
 * in the same order), has each element load its values, then selects row 0. A selection change
 * swaps the shown panel by row index, so the `components` vector and the table rows must stay
 * aligned. Save has every element apply its values, refreshes the focus frame's selection and
 * hides the dialog; Cancel only hides it.
 */
package ch.dunes.gui.application;

import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.util.Localizator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

public class PreferenceDialog extends JDialog
    implements ActionListener, ListSelectionListener {
    
    private JTable table = null;
    /**
     * Shown by placePanel when the index has no matching panel, for instance when the element list
     * is empty.
     */
    private JComponent emptyInsepctor = new JPanel();
    private JPanel displayPanel = null;
    /**
     * Preference panels in the order their rows were added, so index i here is the panel for table
     * row i.
     */
    private Vector components = new Vector();
    private DefaultTableModel tableModel = null;
    private JScrollPane scroll = null;
    private Vector elements = new Vector();
    
    private JLabel titleLabel;
    
    // ---- Localized strings
    static Localizator _local = new Localizator(
        PreferenceDialog.class.getClassLoader(),
        "ch/dunes/gui/application/EditionPane");
    
    /**
     * Constructor.
     */
    public PreferenceDialog(Frame f) {
        // The true flag makes the dialog modal, so showing it blocks the caller until it is
        // hidden.
        super(f, true);
        
        Application app = Application.getDefaultApplication();
        setTitle(_local.getResourceString("PREFERENCES_PANEL_TITLE") + " - " + app.getApplicationTitle());
        // Built from the application's elements; its iteration order fixes the row order and the
        // order of load and apply calls.
        elements = new Vector(app.getPreferenceElements());
        // Panels are fetched in createUI before loadPreferences runs on the elements.
        createUI();
        loadPreferences();
        
        // Fires valueChanged, which places panel 0 again, or the empty inspector when there are no
        // rows.
        table.getSelectionModel().setSelectionInterval(0, 0);
    }
    
    /**
     * Creates the user interface.
     */
    private void createUI() {
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(getMiddleComponent(), "Center");
        getContentPane().add(getBottomComponent(), "South");
        // Must come after getMiddleComponent, because addElement uses the table, its model and the
        // scroll pane created there.
        populateTabs();
        placePanel(0);
    }
    
    /**
     * Populates the tabs.
     */
    private void populateTabs() {
        Enumeration loop = elements.elements();
        while (loop.hasMoreElements()) {
            PreferenceElement elm = (PreferenceElement) loop.nextElement();
            addElement(elm);
        }
    }
    
    //---------------------------------------------------------------------------------------- Methods
    /** Creates the widgets to be placed in the middle  of this dialog */
    private JComponent getMiddleComponent() {
        JPanel panel = new JPanel(new BorderLayout());
        
        tableModel = new LocalTableModel();
        table = new JTable(tableModel);
        table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setFont(VCOFonts.LISTICON);
        table.setSelectionForeground(UIUtils.dunesSelectionColor);
        table.setSelectionBackground(UIUtils.dunesControlBackground);
        table.setShowGrid(false);
        // Tall rows leave room for the icon above the title, as set up by the renderer.
        table.setRowHeight(56);
        table.setBackground(Color.white);
        table.setDefaultRenderer(Object.class, new LocalTableCellRenderer());
        table.setIntercellSpacing(new Dimension(2, 2));
        // ---- Removes headers.
        table.setTableHeader(null);
        table.setBackground(UIUtils.dunesControlBackground);
        // The dialog itself reacts to selection changes in valueChanged.
        table.getSelectionModel().addListSelectionListener(this);
        table.setBorder(new EmptyBorder(0, 0, 0, 0));
        
        scroll = new JScrollPane(table);
        scroll.getViewport().setBackground(UIUtils.dunesControlBackground);
        scroll.setBorder(new LineBorder(UIUtils.dunesGrayBorder, 1));
        // In the West slot the list takes its preferred width, which addElement widens to fit the
        // titles.
        panel.add(scroll, "West");
        
        // ---- right panel
        // First add the display panel
        displayPanel = new JPanel(new GridLayout(1, 1));
        JPanel rightPanel = new JPanel(new BorderLayout());
        rightPanel.add(displayPanel);
        JPanel topPanel = new JPanel(new BorderLayout());
        // Placeholder only; placePanel in createUI replaces it before the dialog is shown.
        titleLabel = new JLabel("TEST");
        titleLabel.setFont(VCOFonts.TITLEBOLD);
        titleLabel.setBackground(UIManager.getColor("title-background"));
        titleLabel.setForeground(VCOColors.TITLETEXT);
        titleLabel.setBorder(new EmptyBorder(2, 6, 2, 6));
        titleLabel.setOpaque(true);
        topPanel.setBorder(new EmptyBorder(0, 6, 6, 6));
        topPanel.add(titleLabel);
        rightPanel.add(topPanel, "North");
        
        panel.add(rightPanel, "Center");
        panel.setBorder(new EmptyBorder(6,6,6,6));
        return panel;
    }
    
    /**
     * Creates the widget to be placed on the bottom of this dialog
     */
    private JComponent getBottomComponent() {
        JPanel panel = new JPanel(new BorderLayout());
        
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        // These commands are the strings matched in actionPerformed.
        JButton bCancel = getCommonButton(_local.getResourceString("CANCEL_TITLE"), "cmd.cancel");
        JButton bSave = getCommonButton(_local.getResourceString("SAVE_TITLE"), "cmd.save");
        buttonPanel.add(bCancel);
        buttonPanel.add(bSave);
        
        panel.add(buttonPanel, "East");
        
        return panel;
    }
    
    /**
     * Returns a button that is typically used as a confirmation button.
     */
    private JButton getCommonButton(String name, String cmd) {
        JButton result = UIUtils.getActionButton(name, cmd, null, this);
        // The mnemonic is the first letter of the localized title; an empty title would make
        // charAt throw.
        result.setMnemonic(name.charAt(0));
        result.setToolTipText("");
        result.setHorizontalAlignment(SwingConstants.LEFT);
        result.setBorderPainted(true);
        
        // Sets border
        Border outB = null;
        outB = new SoloLineBorder(7, UIUtils.dunesGrayBorder, 1);
        Border intB = BorderFactory.createEmptyBorder(0, 4, 12, 12); 
        Border fullBorder = BorderFactory.createCompoundBorder(outB, intB);
        result.setBorder(fullBorder);
        result.addActionListener(this);
        return result;
    }
    
    /**
     * Adds a preference element to the list and its panel to the displayable components.
     */
    private void addElement(PreferenceElement elm) {
        Application app = Application.getDefaultApplication();
        // The element title is a resource key; the renderer resolves it the same way for display.
        String name = app.getResourceString(elm.getTitle());
        JComponent c = elm.getPreferencePanel();
        // The localized title is stored as the component name so placePanel can show it in the
        // title label.
        c.setName(name);
        // The row holds the element itself; the renderer draws its icon and title.
        tableModel.addRow(new Object[]{elm});
        
        // ---- Compute min width
        // ---- 30 pixels off set to get a reasonable distance between the two columns
        components.add(c);
        // Example: a title 120 px wide gives w = 150; if the scroll pane's minimum width is 100,
        // both minimum and preferred widths become 150, and a later, narrower title leaves them
        // unchanged, so the list ends as wide as the widest title plus 30.
        int offset = 30;
        int w = SwingUtilities.computeStringWidth(table.getFontMetrics(table.getFont()), name) + offset;
        int minW = scroll.getMinimumSize().width;
        if (w > minW) {
            scroll.setMinimumSize(new Dimension(w, 0));
            scroll.setPreferredSize(new Dimension(w, 0));
        }
        // Lays out the content pane again so the new width takes effect.
        getContentPane().doLayout();
    }
    
    /**
     * Called when a widget has been pushed.
     */
    public void actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();
        // Any other command is ignored.
        if (command.equals("cmd.cancel")) {
            cancelPreferences();
        } else if (command.equals("cmd.save")) {
            applyPreference();
        }
    }
    
    /**
     * Cancel button pushed
     */
    private void cancelPreferences() {
        // Nothing is applied, and loadPreferences runs only in the constructor, so the panels are
        // not reloaded here.
        setVisible(false);
    }
    
    /**
     * Updates the values currently displayed.
     */
    private void loadPreferences() {
        Enumeration loop = elements.elements();
        while (loop.hasMoreElements()) {
            PreferenceElement elm = (PreferenceElement) loop.nextElement();
            elm.loadPreferences(Application.getDefaultApplication());
        }
    }
    
    /**
     * Applys the preferences.
     */
    private void applyPreference() {
        Enumeration loop = elements.elements();
        while (loop.hasMoreElements()) {
            PreferenceElement elm = (PreferenceElement) loop.nextElement();
            elm.applyPreferences(Application.getDefaultApplication());
        }
        // Runs once, after every element has applied its values, before the dialog hides.
        Application.getDefaultApplication().getFocusFrame().refreshSelection();
        
        setVisible(false);
    }
    
    /**
     * Overwrites <code>setVisible</code>.
     */
    public void setVisible(boolean flag) {
        if (flag) {
            // Packs, then enforces a 640x480 floor: a packed size of 500x600 becomes 640x600;
            // larger sizes are kept. Hiding skips this and goes straight to super.
            pack();
            Dimension d = getSize();
            if (d.width < 640) {
                d.width = 640;
            }
            if (d.height < 480) {
                d.height = 480;
            }
            setSize(d);
            UIUtils.centerWindow(this);
        }
        super.setVisible(flag);
    }
    
    /**
     * Non-editable table model listing the preference elements.
     */
    public class LocalTableModel extends DefaultTableModel {
                    
        /**
          * Constructor.
          */
        public LocalTableModel() {
            // Starts with no rows and one column; addElement appends one row per element.
            super(0, 1);
        }
        
        /**
         * Every cell is read-only, so clicking a row only selects it.
         */
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    }
    
    /**
     * TableCellRenderer for the preference elements
     */
    public class LocalTableCellRenderer extends DefaultTableCellRenderer {
        private Font nFont = null;
        private Border borderNotSel = new EmptyBorder(3,6,3,6);
        /**
         * Replaced in the constructor by a compound border with 2 px of inner padding.
         */
        private Border borderSel = new LineBorder(UIUtils.dunesBlueSelectionBorder);
                    
        /**
         * Constructor.
         */
        public LocalTableCellRenderer() {
            nFont = UIUtils.getNormalTextFont();
            setBorder(borderNotSel);
            setBackground(UIUtils.dunesControlBackground);
            setOpaque(true);
            // The icon sits above the title, both centered at the top of the row.
            setVerticalTextPosition(SwingConstants.BOTTOM );
            setHorizontalTextPosition(SwingConstants.CENTER);
            setHorizontalAlignment(SwingUtilities.CENTER);
            setVerticalAlignment(SwingConstants.TOP);
                        
            // ---- set the border
            Border out = new LineBorder(UIUtils.dunesBlueSelectionBorder);
            Border in = new EmptyBorder(2,0,2,0);
            borderSel = new CompoundBorder(out, in);
        }
                    
        /**
        * Overwritten so as to fill label
        */
        public Component getTableCellRendererComponent(JTable table,
                                                    Object value,
                                                    boolean sel,
                                                    boolean hasFocus,
                                                    int row,
                                                    int column) {
            // The superclass sets defaults and text from the value; for preference elements, icon,
            // text, colors and border are then overwritten, and other values keep the superclass
            // result.
            super.getTableCellRendererComponent(table, value, sel, hasFocus, row, column);
            if (value instanceof PreferenceElement) {
                PreferenceElement pe = (PreferenceElement) value;
                setIcon(pe.getIcon());
                Application app = Application.getDefaultApplication();
                String name = app.getResourceString(pe.getTitle());
                setText(name);
                // Selected rows get the blue background and the line border, others the plain
                // background and the padding border; the text color is the same in both cases.
                if(sel) {
                    setForeground(UIUtils.dunesBlackColor);
                    setBackground(UIUtils.dunesBlueSelection);
                    setBorder(borderSel);
                } else {
                    setForeground(UIUtils.dunesBlackColor);
                    setBackground(UIUtils.dunesControlBackground);
                    setBorder(borderNotSel);
                }
            }
            return this;
        }
    }
    
    /**
     * Listens to selection
     */
    public void valueChanged(ListSelectionEvent e) {
        int index = table.getSelectedRow();
        // Events sent while the selection is still adjusting are skipped, so the panel is swapped
        // once per finished change.
        if (!e.getValueIsAdjusting()) {
            if (index == -1) {
                // A cleared selection is forced back to row 0, which fires another event that then
                // places panel 0.
                table.getSelectionModel().setSelectionInterval(0,0);
            } else {
                placePanel(index);
            }
        }
    }
    
    /**
     * Place the inspector panel related to the selected option
     */
    private void placePanel(int index) {
        JComponent cmp = emptyInsepctor;
        // Guards the lookup: an index of -1 or at or past the panel count falls back to the empty
        // inspector.
        if (index != -1 && components.size() > index) {
            cmp = (JComponent) components.get(index);
        }
        // ---- otherwise the empty inspector is shown
        titleLabel.setText(cmp.getName());
        // Clearing first keeps only one panel in the 1x1 grid.
        displayPanel.removeAll();
        displayPanel.add(cmp);
        // Revalidating and repainting shows the swapped panel without resizing the dialog.
        cmp.revalidate();
        displayPanel.invalidate();
        displayPanel.repaint();
    }
}
