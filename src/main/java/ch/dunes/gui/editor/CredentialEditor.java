/*
 * A Swing panel that edits a credential: a main button shows the stored user name or "Not set" and
 * opens a credential input dialog, and a small clear button resets the value to
 * TypeConverter.NULL_OBJECT. Both user actions go through setEditorValue and then fire an action
 * event to the panel's listeners. setupEditor(TypeQualifierValue[], Map) stores the qualifiers and
 * the map, then evaluates them to get an enumeration of possible values and a default.
 * revalidateEditor repeats that evaluation with the stored inputs.
 */
package ch.dunes.gui.editor;

import ch.dunes.gui.PasswordChangerDialog;
import ch.dunes.gui.UIUtils;
import ch.dunes.model.presentation.ValueConvertionException;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.model.type.qualifier.TQDefaultValue;
import ch.dunes.model.type.qualifier.TQGenericEnumeration;
import ch.dunes.util.UserToken;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Map;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.EventListenerList;

public class CredentialEditor extends JPanel implements Editor {
    /**
     * After construction this field is never null: it holds either TypeConverter.NULL_OBJECT or a
     * value that setEditorValue treats as a UserToken.
     */
    private Object internalValue;
    private JButton button;
    private JButton clearButton;

    /**
     * The qualifiers are kept so that revalidateEditor can evaluate them again later; they are
     * replaced under this vector's own lock.
     */
    private Vector<TypeQualifierValue> qualifierValues = new Vector<TypeQualifierValue>();

    @SuppressWarnings("unchecked")
    private Vector possibleValues;

    private Map<String, ?> ognlMap;

    /**
     * Taken from a TQDefaultValue qualifier and used in place of a null argument to
     * setEditorValue.
     */
    private Object defaultValue;

    public CredentialEditor() {
        super(new BorderLayout());
        setOpaque(false);
        button = UIUtils.getActionButton("NOTHING", "select", null, null);
        button.setBorder(new EmptyBorder(0, 4, 0, 4));
        button.setOpaque(false);
        button.setBackground(UIUtils.dunesControlBackground);
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                selectElement();
            }
        });
        add(button);

        clearButton = createActionButtons("/ch/dunes/gui/graphics/buttons/clean_12x12.png",
                "clear");
        clearButton.setFocusable(false);
        clearButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                unlinkElement();
            }
        });
        add(clearButton, BorderLayout.EAST);
        // Starts in the unset state, so the button reads "Not set" and the clear button is
        // disabled.
        setEditorValue(TypeConverter.NULL_OBJECT);
    }

    /**
     * Builds a fixed 18x18 icon button that never takes focus, so clicking it leaves keyboard
     * focus where it was.
     */
    private JButton createActionButtons(String iconName, String cmd) {
        JButton button = new JButton(UIUtils.getIconImage(this, iconName));
        button.setFocusPainted(false);
        button.setPreferredSize(new Dimension(18, 18));
        button.setMaximumSize(new Dimension(18, 18));
        button.setActionCommand(cmd);
        button.setBorder(UIUtils.getBevelButtonBorder());
        button.setFocusable(false);
        return button;
    }

    /**
     * Editable mode draws a line border, and display mode uses a 1-pixel empty border of the same
     * thickness. The clear button appears only while editing, and the panel paints its background
     * only when selected.
     */
    public JComponent getComponent(boolean editableMode, boolean isSelected) {
        if (editableMode) {
            setBorder(new LineBorder(UIUtils.dunesGrayBorder));
        } else {
            setBorder(new EmptyBorder(1, 1, 1, 1));
        }
        button.setEnabled(editableMode);
        clearButton.setVisible(editableMode);

        if (isSelected) {
            this.setOpaque(true);
            this.setBackground(UIUtils.dunesBlueSelection);
        } else {
            this.setOpaque(false);
        }
        return this;
    }

    /**
     * null falls back to defaultValue and then to NULL_OBJECT. Any value that is not a NullObject
     * is cast to UserToken, so callers must pass a UserToken, NULL_OBJECT or null.
     */
    public void setEditorValue(Object val) {
        String txt = "Not set";

        if (val == null) {
            val = defaultValue;
        }
        if (val == null) {
            val = TypeConverter.NULL_OBJECT;
        }
        internalValue = val;
        if (internalValue != null) {
            if (internalValue instanceof TypeConverter.NullObject) {
                txt = "Not set";
            } else {
                txt = ((UserToken) internalValue).getUserName();
            }
        }
        // This is an identity check against the shared NULL_OBJECT instance, so clearing is
        // possible only while a real credential is set.
        clearButton.setEnabled(internalValue != TypeConverter.NULL_OBJECT);
        button.setText(txt);
    }

    public Object getEditorValue() {
        return internalValue;
    }

    public void endEdition() {
    }

    public int clickCount() {
        return 1;
    }

    public void setEditable(boolean f) {
        button.setEnabled(f);
        clearButton.setVisible(f);
    }

    /**
     * The dialog is prefilled with the current user name, or "" when nothing is set. A non-null
     * result becomes a new UserToken built from the entered name and new password, and listeners
     * are notified; a null result leaves the value unchanged.
     */
    public void selectElement() {
        Window win = UIUtils.getParentWindow(button);
        PasswordChangerDialog login = null;

        String username = "";
        if (internalValue instanceof UserToken) {
            username = ((UserToken) internalValue).getUserName();
        }
        login = PasswordChangerDialog.showCrendentialInputDialog(win, username, null);

        if (login != null) {
            UserToken newUt = new UserToken(login.getUserName(), login.getNewPassword());
            setEditorValue(newUt);
            fireActionPerformed();
        }
    }

    /**
     * Resets the value to NULL_OBJECT and notifies listeners, even when it was already unset.
     */
    public void unlinkElement() {
        setEditorValue(TypeConverter.NULL_OBJECT);
        fireActionPerformed();
    }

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
        Object[] listeners = listenerList.getListenerList();
        // Pairs are walked from the end, so listeners run in reverse order of registration.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ActionListener.class) {
                ((ActionListener) listeners[i + 1]).actionPerformed(ae);
            }
        }
    }

    /**
     * This overload must be called before revalidateEditor has anything to evaluate. It copies the
     * array into the stored vector, treating a null array as empty.
     */
    public void setupEditor(TypeQualifierValue[] tqv, Map<String, ?> ognlMap) {
        synchronized (qualifierValues) {
            qualifierValues.clear();
            if (tqv != null) {
                Collections.addAll(qualifierValues, tqv);
            }
        }
        this.ognlMap = ognlMap;
        setupEditor();
    }

    /**
     * The factory argument is passed as null. When several qualifiers of one kind exist, the last
     * one wins, and conversion failures are printed and skipped. The enumeration result is cast to
     * Object[], so it must be an array.
     */
    private void setupEditor() {
        Object[] arrayOfPossible = null;
        if (qualifierValues != null) {
            for (TypeQualifierValue tqv : qualifierValues) {
                try {
                    if (tqv.getTypeQualifier() instanceof TQGenericEnumeration) {
                        arrayOfPossible = (Object[]) tqv.getValue(null, ognlMap, false,
                                new ConvertorContext(ConvertorContext.Mode.Remote));
                    } else if (tqv.getTypeQualifier() instanceof TQDefaultValue) {
                        defaultValue = tqv.getValue(null, ognlMap, false,
                                new ConvertorContext(ConvertorContext.Mode.Remote));
                    }
                } catch (ValueConvertionException e) {
                    e.printStackTrace();
                }
            }
        }
        if (arrayOfPossible != null) {
            possibleValues = new Vector<Object>();
            Collections.addAll(possibleValues, arrayOfPossible);
        } else {
            possibleValues = null;
        }
        // Only a non-null default overwrites the current value; otherwise the existing credential
        // is kept.
        if (defaultValue != null) {
            setEditorValue(defaultValue);
        }
    }

    /**
     * Evaluates the stored qualifiers again against the last ognlMap, which can yield a different
     * default if the map's contents have changed.
     */
    public void revalidateEditor() {
        setupEditor();
    }

    public void selectAll() {
    }

    /**
     * Replaces the empty padding border that the constructor gave the main button.
     */
    public void setButtonBorder(Border b) {
        button.setBorder(b);
    }
}
