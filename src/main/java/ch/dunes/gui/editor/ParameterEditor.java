/*
 * Loads a parameter into a text field and a label with setEditorValue, and getComponent puts one
 * of the two into the panel. endEdition checks the typed name with the delegate and, once it is
 * accepted, renames the same IParameter in place, which getEditorValue then returns. A refusal is
 * kept in the field's colour and tooltip until the next value is loaded or a valid or unchanged
 * name is entered.
 */
package ch.dunes.gui.editor;

import ch.dunes.gui.UIUtils;
import ch.dunes.model.IParameter;
import ch.dunes.model.type.TypeQualifierValue;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.EventListenerList;

/**
 * Edits the name of a parameter (IParameter). The name typed is given to the parameter when the
 * edition ends, unless the delegate gives a reason to refuse it; the refused name is then shown in
 * red with the reason as tooltip, and the parameter keeps its name. Enter ends the edition and
 * tells the action listeners.
 */
public class ParameterEditor extends JPanel implements Editor {
    private static final long serialVersionUID = 1L;

    /**
     * Which kind of parameter is edited.
     */
    public enum EditorMode {
        MODE_INPUT,
        MODE_OUTPUT,
        MODE_ATTRIBUTE
    }

    private final EditorMode mode;
    private final ParameterEditorDelegate delegate;
    private IParameter parameter;
    private JTextField field = new JTextField();
    private JLabel label = new JLabel();
    /**
     * The delegate's last refusal reason; null after an accepted or unchanged name and after a new
     * value is loaded.
     */
    private String refusal;

    protected EventListenerList listenerList = new EventListenerList();
    protected String actionCommand;

    public ParameterEditor(EditorMode mode, ParameterEditorDelegate delegate) {
        super(new BorderLayout());
        this.mode = mode;
        this.delegate = delegate;
        setOpaque(false);
        field.setBorder(new EmptyBorder(0, 1, 0, 1));
        field.setFont(UIUtils.getFieldTextFont());
        label.setFont(UIUtils.getFieldTextFont());
        label.setBorder(new EmptyBorder(0, 2, 0, 2));
        field.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The edition ends before the listeners are told, so they see either the renamed
                // parameter or the refused state.
                endEdition();
                fireActionPerformed();
            }
        });
    }

    public void setEditorValue(Object value) {
        parameter = (IParameter) value;
        refusal = null;
        // A null parameter shows an empty name, and endEdition then does nothing.
        String name = parameter == null ? "" : parameter.getName();
        field.setText(name);
        label.setText(name);
        // Clears the red colour and tooltip left by an earlier refusal.
        field.setForeground(UIUtils.dunesControlBorder);
        field.setToolTipText(null);
    }

    public JComponent getComponent(boolean editableMode, boolean isSelected) {
        removeAll();
        // The panel always holds exactly one child, the field when editable and the label
        // otherwise.
        add(editableMode ? field : label, BorderLayout.CENTER);
        // This follows the mode asked for here, so it replaces any earlier setEditable call.
        field.setEditable(editableMode);
        return this;
    }

    public void setupEditor(TypeQualifierValue[] tqv, Map<String, ?> ognlMap) {
    }

    public Object getEditorValue() {
        return parameter;
    }

    /**
     * Gives the typed name to the parameter when the delegate accepts it.
     */
    public void endEdition() {
        if (parameter == null) {
            return;
        }
        // Surrounding spaces are dropped: " count " is compared and stored as "count".
        String name = field.getText().trim();
        // An unchanged name skips the delegate and clears any earlier refusal.
        if (name.equals(parameter.getName())) {
            refusal = null;
            field.setForeground(UIUtils.dunesControlBorder);
            field.setToolTipText(null);
            return;
        }
        // Any non-null reason from the delegate refuses the name.
        refusal = delegate.reasonForParameterNameValueNotValid(parameter, name);
        if (refusal == null) {
            parameter.setName(name);
            // The label only takes accepted names; after a refusal it keeps the old name while the
            // field keeps the typed text.
            label.setText(name);
            field.setForeground(UIUtils.dunesControlBorder);
            field.setToolTipText(null);
        } else {
            field.setForeground(Color.red);
            field.setToolTipText(refusal);
        }
    }

    public int clickCount() {
        return 2;
    }

    public void setEditable(boolean editable) {
        field.setEditable(editable);
    }

    public void setActionCommand(String command) {
        actionCommand = command;
    }

    public void addActionListener(ActionListener l) {
        listenerList.add(ActionListener.class, l);
    }

    public void removeActionListener(ActionListener l) {
        listenerList.remove(ActionListener.class, l);
    }

    protected void fireActionPerformed() {
        // actionCommand stays null until setActionCommand is called.
        ActionEvent ae = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        for (ActionListener l : listenerList.getListeners(ActionListener.class)) {
            l.actionPerformed(ae);
        }
    }

    public void revalidateEditor() {
    }

    public void selectAll() {
        field.selectAll();
    }
}
