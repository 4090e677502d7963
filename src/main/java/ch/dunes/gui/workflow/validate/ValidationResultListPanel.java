package ch.dunes.gui.workflow.validate;

import ch.dunes.gui.ComponentBlinker;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.util.Localizator;
import ch.dunes.vso.gui.VMATableCell;
import ch.dunes.vso.list.GenericListPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Subclass of GenericListPanel with an added column for the quick fix
 */
public class ValidationResultListPanel extends GenericListPanel {
    private static Localizator _localizator = new Localizator(ValidationPanel.class.getClassLoader(),
            "ch/dunes/gui/workflow/validate/Validation");

    private static Icon _infoIcon = UIUtils.getIconImage(ValidationResultListPanel.class,
        VCOIcons.EVENTLOG.INFO);

    private static Icon _warningIcon = UIUtils.getIconImage(ValidationResultListPanel.class,
        VCOIcons.EVENTLOG.WARNING);

    private static Icon _errorIcon = UIUtils.getIconImage(ValidationResultListPanel.class,
        VCOIcons.EVENTLOG.ERROR);

    private ValidationPanel validationPanel;

    private boolean editable;

    /**
     * Constructor with associated ValidationPanel : will communicate with this
     * panel if need to modify list
     */
    public ValidationResultListPanel(ValidationPanel validationPanel) {
        super();
        this.validationPanel = validationPanel;
    }

    protected void initialize() {
        super.initialize();
        // Column 2 is the quick-fix column. The editor and renderer are separate ButtonEditor
        // instances with their own state.
        getTable().getColumnModel().getColumn(2).setCellEditor(new ButtonEditor());
        getTable().getColumnModel().getColumn(2).setCellRenderer(new ButtonEditor());
        // Single selection lets a REMOVE result take the selected element as the row whose button
        // was clicked.
        getTable().getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    /**
     * Return the keys shown in the information table for the selected row
     * 
     * @param value
     *            The object that contains the needed information
     * @return a String array of keys
     */
    protected String[] getInformationKeys(Object value) {
        return new String[] { _localizator.getResourceString("INFO") };
    }

    /**
     * Return the values shown in the information table for the selected row,
     * in the same order as the keys
     * 
     * @param value
     *            The object that contains the needed information
     * @return a String array of values
     */
    protected String[] getInformationValues(Object value) {
        ValidationElement elm = (ValidationElement) value;
        return new String[] { elm.getDescription() };
    }

    /**
     * Return the comparison value of an object's column.
     * 
     * @param column
     *            The column of the table
     * @param object
     *            The object to work with
     * @return a Comparable object or null
     */
    protected Comparable getComparisonValue(int column, Object object) {
        ValidationElement elm = (ValidationElement) object;

        switch (column) {
        case 0:
            // Column 0 sorts by the element itself, so ValidationElement must be Comparable.
            return elm;
        case 1:
            return elm.getOwnerName();
        case 2:
            // All quick-fix cells compare equal, so sorting on this column keeps no defined order.
            return "";
        default:
            return null;
        }
    }

    /**
     * Return the titles of the columns
     * 
     * @return an array of strings giving the titles of the columns
     */
    protected String[] getColumnsTitle() {
        return new String[] {
                _localizator.getResourceString("TITLE"),
                _localizator.getResourceString("OWNER"),
                _localizator.getResourceString("QUICK_FIX") };
    }

    /**
     * Get the value to be shown in the TABLE for the Object
     * 
     * @param value
     *            The object to work with
     * @param column
     *            The column of the table
     * @return a Object value to be shown in the cell
     */
    protected Object getObjectValue(Object value, int column) {
        ValidationElement elm = (ValidationElement) value;
        switch (column) {
        case 0:
            // Icon and title pair shown together in the first column.
            return new Object[] { getIconForElement(elm), elm.getTitle() };
        case 1:
            return elm.getOwnerName();
        case 2:
            return elm.getQuickFixAction();
        default:
            return "";
        }
    }

    /**
     * Return the appropriate icon for the element
     * 
     * @param elm
     *            The ValidationElement to get an icon for
     * @return the icon
     */
    private Object getIconForElement(ValidationElement elm) {
        // Severity 2 is error, 0 is info and 1 is warning. Any other value gets no icon.
        if (elm.getSeverity() == ValidationElement.SEVERITY_ERROR) {
            return _errorIcon;
        } else if (elm.getSeverity() == ValidationElement.SEVERITY_INFO) {
            return _infoIcon;
        } else if (elm.getSeverity() == ValidationElement.SEVERITY_WARNING) {
            return _warningIcon;
        }

        return null;
    }

    /**
     * Does this object match the search String
     * 
     * @param value
     *            the ValidationElement to control
     * @param search
     *            The search String
     * @return true if search String is contained in Element title
     */
    protected boolean matchSearch(Object value, String search) {
        ValidationElement elm = (ValidationElement) value;
        // Case-insensitive substring match. An empty search matches every element because
        // indexOf("") is 0.
        return elm.getTitle().toLowerCase().indexOf(search.toLowerCase()) != -1;
    }

    /**
     * Only the quick fix column is editable, so that its button can be
     * clicked
     */
    protected boolean isTableCellEditable(int row, int column) {
        // Only this column is editable, so the table's cell editor can receive the button click.
        return column == 2;
    }

    protected boolean isQuickFixEnabled() {
        return true;
    }

    private void askPanelToRevalidate() {
        if (validationPanel != null) {
            validationPanel.restart();
        }
    }

    private void askPanelToRemoveValidationElement(ValidationElement element) {
        if (validationPanel != null) {
            validationPanel.validationElementRemoved(element);
        }
    }

    /**
     * Editor and renderer of the quick fix column, using a single button for
     * both.
     */
    public class ButtonEditor extends AbstractCellEditor implements ActionListener, TableCellEditor,
            TableCellRenderer {
        private JTable tableOwner;

        private QuickFixAction quickFixAction;

        private JButton button;

        private JPanel panelButton;

        private boolean editionMode = false;

        public ButtonEditor() {
            super();

            panelButton = new JPanel(new BorderLayout());
            button = UIUtils.getActionButton("", "select", null, this);
            button.setBorder(new EmptyBorder(0, 4, 0, 4));
            button.setBorderPainted(true);
            button.setOpaque(false);
            panelButton.add(button, BorderLayout.WEST);
        }

        public void setEditorValue(Object val, boolean sel, boolean focus) {
            button.setToolTipText(null);
            panelButton.setToolTipText(null);

            if (val instanceof QuickFixAction) {
                quickFixAction = (QuickFixAction) val;
                // The fix title is used as a resource key, not shown as is.
                String display = _localizator.getResourceString(quickFixAction.getFixTitle());
                button.setText(display);
                button.setHorizontalAlignment(SwingConstants.LEFT);
                // The button is enabled only when the action allows it and the list is editable.
                // The list is not editable while validation runs.
                button.setEnabled(quickFixAction.isEnabled() && isEditable());
                if (!quickFixAction.isEnabled()) {
                    // the unavailable message is shown as the tooltip of the cell
                    String unavailable = _localizator.getResourceString("QUICK_FIX_UNAVALIABLE");
                    button.setToolTipText(unavailable);
                    panelButton.setToolTipText(unavailable);
                }
            } else {
                // Cells without a QuickFixAction, such as null, show a disabled "not available"
                // button.
                quickFixAction = null;
                String display = "not available";
                button.setText(display);
                button.setHorizontalAlignment(SwingConstants.LEFT);
                button.setEnabled(false);
            }

            panelButton.setForeground(UIUtils.dunesControlBorder);
            panelButton.setBorder(VMATableCell.noSelectionBorder);

            if (sel) {
                panelButton.setOpaque(true);
                if (focus) {
                    panelButton.setBackground(UIUtils.dunesBlueSelection);
                    panelButton.setBorder(VMATableCell.focusSelectionBorder);
                } else {
                    panelButton.setBackground(VMATableCell.nonFocusSelectionColor);
                    panelButton.setBorder(VMATableCell.nonFocusSelectionBorder);
                }
            } else {
                panelButton.setOpaque(false);
            }
        }

        public JComponent getComponent(boolean editableMode, JTable table) {
            tableOwner = table;
            return panelButton;
        }

        public void actionPerformed(ActionEvent e) {
            tableOwner.getEditingRow();
            // Editing is stopped before the fix runs, so the table can change or remove rows
            // without an active editor.
            endEdition();
            try {
                // Clears the editor selection before the fix modifies the workflow.
                validationPanel.deselectAllItems();
                int result = quickFixAction.execute(e);
                if (result == QuickFixAction.EXECUTION_RESULT_REVALIDATE) {
                    askPanelToRevalidate();
                } else if (result == QuickFixAction.EXECUTION_RESULT_REMOVE) {
                    // Removed from the list first, then from the validator, so the status counts
                    // match the rows shown.
                    ValidationElement ve = (ValidationElement) getSelectedElement();
                    removeElement(ve);
                    askPanelToRemoveValidationElement(ve);
                } else if (result == QuickFixAction.EXECUTION_RESULT_DISPOSE) {
                    Dialog di = UIUtils.getParentDialog(ValidationResultListPanel.this);
                    di.setVisible(false);
                }
            } catch (QuickFixException e1) {
                // The fix failed. Its message is blinked over the table and the list is left
                // unchanged.
                ComponentBlinker.doBlinking(getTable(), e1.getMessage());
            }
        }

        public void endEdition() {
            fireEditingStopped();
            getTable().repaint();
        }

        public int clickCount() {
            return 1;
        }

        public Object getCellEditorValue() {
            return quickFixAction;
        }

        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
                int row, int column) {
            // An editing cell is always drawn as focused.
            setEditorValue(value, isSelected, true);
            if (table.getSelectedRow() == row) {
                button.requestFocus();
            }
            return getComponent(isQuickFixEnabled(), getTable());
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            // The renderer uses the table's focus, not the cell's, to choose the selection colors.
            setEditorValue(value, isSelected, table.hasFocus());
            return getComponent(isQuickFixEnabled(), getTable());
        }
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }
}
