/*
 * Edits a type name through one button that shows the current value and, when clicked, opens the
 * TypeChooser with the type list that matches the editor's mode. A chosen type replaces the stored
 * value and notifies registered action listeners; cancelling changes neither. Qualifier values
 * passed to setupEditor are kept and reduced to an optional list of possible values, taken from a
 * generic enumeration qualifier.
 */
package ch.dunes.gui.editor;

import ch.dunes.gui.UIUtils;
import ch.dunes.model.presentation.ValueConvertionException;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.model.type.qualifier.TQGenericEnumeration;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Map;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.EventListenerList;

/**
 * Editor for Java Types. The types offered for selection depend
 * on the editor mode (input, output or attribute).
 */
public class TypeEditor extends JPanel implements Editor {
    /**
     * String form of the current value, or null; getEditorValue returns it and the chooser starts
     * from it.
     */
    private String internalValue;
    private JButton button;

    /**
     * The TypeEditor mode, selecting which list of available types
     * is offered by the TypeChooser
     */
    public enum TypeEditorMode {
        MODE_INPUT,
        MODE_OUTPUT,
        MODE_ATTRIBUTE
    }

    private Vector<TypeQualifierValue> qualifierValues = new Vector<TypeQualifierValue>();
    private Vector possibleValues;
    /**
     * Decides which TypeConverter list selectElement offers; set by the constructor.
     */
    private TypeEditorMode inputMode = TypeEditorMode.MODE_INPUT;

    public TypeEditor(TypeEditorMode inputMode) {
        FlowLayout layout = new FlowLayout();
        layout.setHgap(0);
        layout.setVgap(0);
        layout.setAlignment(FlowLayout.LEFT);
        setLayout(layout);

        this.inputMode = inputMode;

        setOpaque(false);
        // The button's text shows the value, and a click opens the chooser.
        button = UIUtils.getActionButton("NOTHING","select",null,null);
        button.setBorder(new EmptyBorder(0,4,0,4));
        button.setOpaque(false);
        button.setBackground(UIUtils.dunesControlBackground);
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                selectElement();
            }
        } );

        add(button);

        // Initial value
        setEditorValue(TypeConverter.NULL_OBJECT);
    }

    private JButton createActionButtons(String iconName, String cmd) {
        JButton button = new JButton(UIUtils.getIconImage(this, iconName));
        button.setFocusPainted(false);
        button.setPreferredSize(new Dimension(18,18));
        button.setMaximumSize(new Dimension(18,18));
        button.setActionCommand(cmd);
        button.setBorder(UIUtils.getBevelButtonBorder());
        button.setFocusable(false);
        return button;
    }


    // Editor methods
    public JComponent getComponent(boolean editableMode, boolean isSelected) {
        // Returns this panel, reconfigured on each call: the button is enabled only in editable
        // mode, and a selected state gives an opaque blue background while an unselected one is
        // transparent.
        if(editableMode) {
            setBorder(new EmptyBorder(1,1,1,1));
        }
        else {
            setBorder(new EmptyBorder(1,1,1,1));
        }

        button.setEnabled(editableMode);

        if (isSelected) {
               setOpaque(true);
           setBackground(UIUtils.dunesBlueSelection);

        }
        else {
            setOpaque(false);
        }

        return this;
    }

    public void setEditorValue(Object val) {
        // A null value is displayed as "any" but stored as null, so getEditorValue returns null
        // and not the display text.
        String txt = "any";
        if(val != null) {
            txt = val.toString();
        }

        button.setText(txt);
        internalValue = (val != null) ? val.toString() : null;
    }

    public Object getEditorValue() {
        return internalValue;
    }

    public void endEdition() {}

    /**
     * One click is enough to start editing, which TypeTableCellEditor.isCellEditable checks
     * against.
     */
    public int clickCount() {
        return 1;
    }

    public void setEditable(boolean f) {
        button.setEnabled(f);
    }

    /**
     * This function displays the TypeChooser
     */
    public void selectElement() {
        // The chooser is owned by the window that holds the button, and chooseType requires that
        // window to be a Dialog or Frame.
        Window win = UIUtils.getParentWindow(button);

        String[] types = null;
        switch(inputMode) {
            case MODE_ATTRIBUTE:
                types = TypeConverter.getSharedConverter().getAvailableAttributesTypes();
                break;

            case MODE_INPUT:
                types = TypeConverter.getSharedConverter().getAvailableInputTypes();
                break;

            case MODE_OUTPUT:
                types = TypeConverter.getSharedConverter().getAvailableOutputTypes();
                break;
        }

        // Arrays are always allowed here. A null result means the user cancelled, so neither the
        // value nor the listeners are touched.
        String result = TypeChooser.chooseType(win, types, true, internalValue);
        if(result != null) {
            setEditorValue(result);
            fireActionPerformed();
        }
    }

    /**
     * Resets to TypeConverter.NULL_OBJECT and notifies listeners, just as a successful choice
     * does.
     */
    public void unlinkElement() {
        setEditorValue(TypeConverter.NULL_OBJECT);
        fireActionPerformed();
    }

    // Event management
    protected EventListenerList listenerList = new EventListenerList();
    protected String actionCommand;

    public void setActionCommand(String val) {
        actionCommand = val;
    }

    public void addActionListener(ActionListener l) {
        listenerList.add(ActionListener.class, l);
    }

    public void removeActionListener(ActionListener l) {
        listenerList.remove(ActionListener.class, l);
    }

    public void fireActionPerformed() {
        ActionEvent ae = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        // The listener list holds class/listener pairs, so stepping back by two from the end
        // reaches each ActionListener, the last added first. Each event carries actionCommand,
        // which stays null until setActionCommand is called.
        Object[] listeners = listenerList.getListenerList();
        for(int i = listeners.length-2; i >= 0; i-=2) {
            if(listeners[i]==ActionListener.class) {
                ((ActionListener)listeners[i+1]).actionPerformed(ae);
            }
        }
    }

    /**
     * Replaces the stored qualifiers while holding the vector's lock, leaving none when tqv is
     * null, then recomputes possibleValues; ognlMap is not read.
     */
    public void setupEditor(TypeQualifierValue[] tqv, Map<String, ?> ognlMap) {
        synchronized(qualifierValues) {
            qualifierValues.clear();
            if(tqv!=null)
                Collections.addAll(qualifierValues,tqv);
        }
        setupEditor();
    }

    /**
     * Scans every qualifier and keeps the array from the last generic enumeration one, converted
     * in Remote mode. A failed conversion is printed and the earlier pick stays. With no such
     * qualifier, possibleValues becomes null.
     */
    private void setupEditor() {
        Object[] arrayOfPossible = null;

        if (qualifierValues != null) {
            for (TypeQualifierValue tqv : qualifierValues) {
                try {
                    if (tqv.getTypeQualifier() instanceof TQGenericEnumeration) {
                        arrayOfPossible = (Object[])tqv.getValue(null, null, false,  new ConvertorContext(ConvertorContext.Mode.Remote));
                    }
                }
                catch (ValueConvertionException e) {
                    e.printStackTrace();
                }
            }
        }

        if (arrayOfPossible != null) {
            possibleValues = new Vector<Object>();
            Collections.addAll(possibleValues,arrayOfPossible);
        }
        else
            possibleValues = null;
    }

    /**
     * Recomputes possibleValues from the qualifiers kept by the last setupEditor call.
     */
    public void revalidateEditor() {
        setupEditor();
    }

    public void selectAll() {
    }

}
