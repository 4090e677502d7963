/*
 * Shows one table row per workflow result in six columns: a severity icon, the name with a
 * workflow or action icon, the category, and error, warning and info counts. The GenericListPanel
 * base calls back for titles, cell values, sort values and search matches, and every callback
 * casts its value to GroupValidationElement. The column indexes 0 to 5 used in initialize,
 * getObjectValue and getComparisonValue follow the order of getColumnsTitle. Selection is limited
 * to a single row.
 */
package ch.dunes.gui.workflow.validate;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.util.Localizator;
import ch.dunes.vso.list.GenericListPanel;

import javax.swing.Icon;
import javax.swing.ListSelectionModel;

/**
 * Generic panel that displays elements of type: GroupValidationElement
 */
public class GroupValidationResultListPanel extends GenericListPanel {

    private static final long serialVersionUID = 1L;

    private static Localizator _localizator = new Localizator(GroupValidationPanel.class.getClassLoader(),
            "ch/dunes/gui/workflow/validate/Validation");

    private static Icon _infoIcon = UIUtils.getIconImage(GroupValidationResultListPanel.class, VCOIcons.EVENTLOG.INFO);

    private static Icon _warningIcon = UIUtils.getIconImage(GroupValidationResultListPanel.class,
            VCOIcons.EVENTLOG.WARNING);

    private static Icon _errorIcon = UIUtils.getIconImage(GroupValidationResultListPanel.class, VCOIcons.EVENTLOG.ERROR);

    private static Icon _workflow = UIUtils.getIconImage(GroupValidationResultListPanel.class,
            VCOIcons.WORKFLOWS.ELEMENT);

    private static Icon _action = UIUtils.getIconImage(GroupValidationResultListPanel.class, VCOIcons.ACTIONS.ACTION);

    /**
     * The icon column is held at 20 pixels, and each count column at 65 pixels, by setting both
     * its minimum and maximum width.
     */
    private static int iconColumnSize = 20;

    private static int counterColumnSize = 65;

    protected void initialize() {
        // The base initialize must run first so the table and its column model exist before widths
        // are set.
        super.initialize();

        this.getTable().getColumnModel().getColumn(0).setMinWidth(iconColumnSize);
        this.getTable().getColumnModel().getColumn(0).setMaxWidth(iconColumnSize);

        this.getTable().getColumnModel().getColumn(3).setMinWidth(counterColumnSize);
        this.getTable().getColumnModel().getColumn(3).setMaxWidth(counterColumnSize);

        this.getTable().getColumnModel().getColumn(4).setMinWidth(counterColumnSize);
        this.getTable().getColumnModel().getColumn(4).setMaxWidth(counterColumnSize);

        this.getTable().getColumnModel().getColumn(5).setMinWidth(counterColumnSize);
        this.getTable().getColumnModel().getColumn(5).setMaxWidth(counterColumnSize);

        getTable().getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    /**
     * Gives one information entry: the INFO label, paired in getInformationValues with the
     * element's name.
     */
    protected String[] getInformationKeys(Object value) {
        return new String[] { _localizator.getResourceString("INFO") };
    }

    protected String[] getInformationValues(Object value) {
        GroupValidationElement elm = ((GroupValidationElement) value);
        return new String[] { elm.getName() };
    }

    /**
     * Gives the value each column sorts by. Column 0 returns the element itself, which therefore
     * must be Comparable, so rows sort by the element's own ordering. Other columns sort by name,
     * category or count.
     */
    protected Comparable getComparisonValue(int column, Object object) {
        GroupValidationElement elm = ((GroupValidationElement) object);
        switch (column) {
        case 0:
            return elm;
        case 1:
            return elm.getName();
        case 2:
            return elm.getCategory();
        case 3:
            return elm.getErrorCount();
        case 4:
            return elm.getWarningCount();
        case 5:
            return elm.getInfoCount();
        default:
            return null;
        }
    }

    protected String[] getColumnsTitle() {
        return new String[] { " ", _localizator.getResourceString("NAME"), _localizator.getResourceString("CATEGORY"),
                _localizator.getResourceString("ERRORS"), _localizator.getResourceString("WARNINGS"),
                _localizator.getResourceString("INFOS") };
    }

    protected Object getObjectValue(Object value, int column) {
        GroupValidationElement elm = ((GroupValidationElement) value);
        switch (column) {
        case 0:
            // Returns the error, info or warning icon matching the element's severity, or null
            // when none matches.
            return getIconForElement(elm);
        case 1:
            // Workflows and script modules show an icon and name pair. Any other object shows its
            // name alone in the name column.
            if (elm.getObject() instanceof Workflow) {
                Object[] values = new Object[] { _workflow, elm.getName() };
                return values;
            } else if (elm.getObject() instanceof ScriptModule) {
                Object[] values = new Object[] { _action, elm.getName() };
                return values;
            } else {
                // Other objects show their name.
                return elm.getName();
            }
        case 2:
            return elm.getCategory();
        case 3:
            return elm.getErrorCount();
        case 4:
            return elm.getWarningCount();
        case 5:
            return elm.getInfoCount();
        default:
            return "";
        }
    }

    /**
     * Any severity other than the three known constants gives null, which leaves the icon cell
     * empty.
     */
    private Object getIconForElement(GroupValidationElement elm) {
        if (elm.getSeverity() == GroupValidationElement.SEVERITY_ERROR) {
            return _errorIcon;
        } else if (elm.getSeverity() == GroupValidationElement.SEVERITY_INFO) {
            return _infoIcon;
        } else if (elm.getSeverity() == GroupValidationElement.SEVERITY_WARNING) {
            return _warningIcon;
        } else {
            return null;
        }
    }

    /**
     * Matches a case-insensitive substring of the name. An empty search string matches every row,
     * because indexOf returns 0 for it.
     */
    protected boolean matchSearch(Object value, String string) {
        GroupValidationElement elm = (GroupValidationElement) value;
        return (elm.getName().toLowerCase().indexOf(string.toLowerCase()) != -1);
    }

    protected boolean isQuickFixEnabled() {
        return true;
    }

    /**
     * Every cell is read-only. Rows can be selected but not edited.
     */
    protected boolean isTableCellEditable(int row, int column) {
        return false;
    }
}
