/*
 * Edits secret string values in a panel that places a password field in the centre and a hidden
 * error button at its east edge. Values enter through setEditorValue, which falls back to the
 * default taken from the type qualifiers and validates the text at once. The resulting errorString
 * decides whether the error button is visible, and clicking the button pops up the message. Edits
 * reach registered action listeners through fireActionPerformed. setFactory should come before
 * setupEditor, because the default value is resolved with whatever factory is held at that moment.
 */
package ch.dunes.gui.editor;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.presentation.ValueConvertionException;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.model.type.qualifier.TQDefaultValue;
import ch.dunes.util.ObjectCompare;
import ch.dunes.vso.attributes.editor.AttributesCellEditor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Collections;
import java.util.Map;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.EventListenerList;
import javax.swing.text.Document;

public class SecureStringEditor extends JPanel implements FactoryEditor, InputValidationDelegate {

    /**
     * If set to true, action listeners are notified as the user types
     * into the field. If false, they are only notified when the user
     * leaves the field or confirms the input.
     */
    private static boolean VALIDATE_ON_CHANGE = false;
    /**
     * Taken from a TQDefaultValue qualifier and used by setEditorValue whenever null is passed;
     * setupEditor does not clear it.
     */
    private Object defaultValue;
    /**
     * Filled by setupEditor; drives both the default value and every validateInput call.
     */
    private Vector<TypeQualifierValue> qualifierValues = new Vector<TypeQualifierValue>();
    private IVSOFactoryClient factory;
    private String noSetText;
    private Map<String, ?> ognlMap;
    private JPasswordField passwordField;
    private JButton errorComponent;
    /**
     * Current validation message: null hides the error button, and any other value is shown in the
     * popup.
     */
    private String errorString = null;
    private ValidatedDocument inputDocument;

    public SecureStringEditor() {
        super(new BorderLayout());
        setOpaque(false);

        // Adding the button first puts it in the EAST slot; the password field added at the end
        // takes the CENTER slot, which is the BorderLayout default.
        setupErrorComponent();
        inputDocument = new ValidatedDocument(this);

        setBorder(null);
        passwordField = new JPasswordField();

        passwordField.setPreferredSize(new Dimension(150, 18));
        passwordField.setFont(UIUtils.getNormalTextFont());
        passwordField.setBorder(AttributesCellEditor.getFieldBorder(false));
        passwordField.setForeground(UIUtils.dunesGrayText);
        passwordField.setDocument(inputDocument);

        // Chooses between reporting every edit and reporting only on focus loss or Enter; the flag
        // is static, so the choice applies to every instance built while it holds.
        if (VALIDATE_ON_CHANGE) {
            passwordField.getDocument().addDocumentListener(
                    new DocumentListener() {

                        public void insertUpdate(DocumentEvent e) {
                            // Per-keystroke events are suppressed while the panel has no parent or
                            // sits directly in a JTable.
                            if (SecureStringEditor.this.getParent() != null
                                    && !(SecureStringEditor.this.getParent() instanceof JTable)) {
                                fireActionPerformed();
                            }
                        }

                        public void removeUpdate(DocumentEvent e) {
                            if (SecureStringEditor.this.getParent() != null
                                    && !(SecureStringEditor.this.getParent() instanceof JTable)) {
                                fireActionPerformed();
                            }
                        }

                        public void changedUpdate(DocumentEvent e) {
                            if (SecureStringEditor.this.getParent() != null
                                    && !(SecureStringEditor.this.getParent() instanceof JTable)) {
                                fireActionPerformed();
                            }
                        }
                    });
        } else {
            // Focus loss and the field's action event on Enter each notify listeners, so a single
            // edit can produce two events.
            passwordField.addFocusListener(new FocusAdapter() {

                @Override
                public void focusLost(FocusEvent e) {
                    fireActionPerformed();
                }
            });
            passwordField.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    fireActionPerformed();
                }
            });
        }

        add(passwordField);
    }

    public void endEdition() {
        repaint();
    }

    /**
     * Editable mode gives an opaque field with the edit border, read mode a transparent one with
     * padding only. Selection then forces opacity and the selection background, even in read mode.
     * The panel itself is returned so the error button stays beside the field.
     */
    public JComponent getComponent(boolean editableMode, boolean isSelected) {
        if (!editableMode) {
            passwordField.setOpaque(false);
            passwordField.setBorder(AttributesCellEditor.getNormalFieldBorder());
        } else {
            passwordField.setOpaque(true);
            passwordField.setBorder(AttributesCellEditor.getFieldBorder(true));
        }
        if (isSelected) {
            passwordField.setOpaque(true);
            passwordField.setBackground(UIUtils.dunesBlueSelection);

        } else {
            passwordField.setBackground(UIUtils.dunesControlBackground);
        }
        return this;
    }

    /**
     * Null falls back to defaultValue, and TypeConverter.NULL_OBJECT, whether passed directly or
     * as that default, becomes the empty string. Any other value uses toString, so 42 becomes
     * "42". Validating right away makes the error button match the new text before any edit.
     */
    public void setEditorValue(Object val) {
        if (val == null) {
            val = defaultValue;
        }
        if (val == TypeConverter.NULL_OBJECT) {
            val = null;
        }
        if (val != null) {
            val = val.toString();
        } else {
            val = "";
        }
        passwordField.setText((String) val);
        errorString = validateInput((String) val);
        refresh();
    }

    /**
     * On macOS the field is also enabled or disabled and recoloured, with the gray background when
     * read-only; elsewhere only editability changes.
     */
    public void setEditable(boolean editable) {
        if (UIUtils.isMacOs()) {
            passwordField.setDisabledTextColor(UIUtils.dunesGrayText);
            passwordField.setOpaque(!editable);
            passwordField.setBackground(editable ? UIUtils.dunesControlBackground : UIUtils.dunesGray50);
            passwordField.setEditable(editable);
            passwordField.setEnabled(editable);
        } else {
            passwordField.setEditable(editable);
        }
    }

    /**
     * The result is never null; an empty field gives the empty string.
     */
    public Object getEditorValue() {
        return new String(passwordField.getPassword());
    }

    public int clickCount() {
        return 2;
    }

    /**
     * Replaces the qualifiers under the vector's lock, where a null array leaves the list empty,
     * then recomputes the default.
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
     * The cast holds because the constructor installed a ValidatedDocument; installing any other
     * document on the field would make it throw ClassCastException.
     */
    public void revalidateEditor() {
        ((ValidatedDocument)passwordField.getDocument()).validate();
    }

    /**
     * If several TQDefaultValue qualifiers are present, the last one wins. Conversion failures are
     * printed and skipped, so the earlier default stays. A non-null default is pushed into the
     * field and replaces any typed text.
     */
    protected void setupEditor() {
        if (qualifierValues != null) {
            for (TypeQualifierValue tqv : qualifierValues) {
                try {
                    if (tqv.getTypeQualifier() instanceof TQDefaultValue) {
                        defaultValue = tqv.getValue(factory, ognlMap, false,
                                new ConvertorContext(ConvertorContext.Mode.Remote));
                    }
                } catch (ValueConvertionException e) {
                    e.printStackTrace();
                }

            }
        }
        if (defaultValue != null) {
            setEditorValue(defaultValue);
        }
    }

    public void setFactory(IVSOFactoryClient factory) {
        this.factory = factory;
    }

    public String getNotSetText() {
        return noSetText;
    }

    public void setNotSetText(String txt) {
        noSetText = txt;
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

    /**
     * EventListenerList keeps class and listener pairs in one flat array, so the loop steps by two
     * from the end. With two listeners the length is 4, and indices 2 and then 0 are checked, so
     * the most recently added listener is notified first.
     */
    public void fireActionPerformed() {
        ActionEvent ae = new ActionEvent(this,
                ActionEvent.ACTION_PERFORMED, actionCommand);

        Object[] listeners = listenerList.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ActionListener.class) {
                ((ActionListener) listeners[i + 1]).actionPerformed(ae);
            }
        }
    }

    public void selectAll() {
        passwordField.selectAll();
    }

    private void setupErrorComponent() {
        errorComponent = new JButton(UIUtils.getIconImage(this, VCOIcons.EVENTLOG.ERROR));
        errorComponent.setBorder(new EmptyBorder(2, 4, 0, 0));
        errorComponent.setHorizontalAlignment(SwingConstants.CENTER);
        errorComponent.setVerticalAlignment(SwingConstants.CENTER);
        errorComponent.setForeground(UIUtils.dunesControlBackground);
        errorComponent.setVisible(false);
        errorComponent.setBackground(UIUtils.dunesControlBackground);
        errorComponent.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        errorComponent.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                popupMenuButton();
            }
        });
        errorComponent.setFocusable(false);
        add(errorComponent, BorderLayout.EAST);
    }

    /**
     * Shows errorString in a red label inside a popup placed 5 pixels to the right of the error
     * button; for example, bounds x 150, width 20 and left inset 4 give x 171. If the popup's
     * bottom-right corner in screen coordinates reaches the screen width or height, the popup
     * moves left by its width or up by its height.
     */
    private void popupMenuButton() {
        JPopupMenu popupMenu = UIUtils.getContextualMenu();
        popupMenu.setBorder(new EmptyBorder(0, 0, 0, 0));
        Color base = new Color(0xFF, 0xFF, 0xFF);
        JLabel label = new JLabel(errorString);
        label.setForeground(new Color(0xFF, 0x00, 0x00));
        label.setBackground(base);
        label.setOpaque(true);
        Border inB = new EmptyBorder(0, 4, 0, 4);
        Border outB = new LineBorder(Color.black);
        label.setBorder(new CompoundBorder(outB, inB));
        label.setFont(UIUtils.getNormalTextFont());
        popupMenu.add(label);

        Rectangle bnd = errorComponent.getBounds();
        Insets in = errorComponent.getInsets();
        Point pos = new Point(bnd.x - in.left + bnd.width + 5,
                bnd.y + 0 - in.bottom);

        popupMenu.revalidate();
        // The size is set from the preferred size before the screen test, because getWidth and
        // getHeight would otherwise not reflect the label.
        popupMenu.setSize(popupMenu.getPreferredSize());

        Point test = new Point(pos.x + popupMenu.getWidth(), pos.y + popupMenu.getHeight());
        SwingUtilities.convertPointToScreen(test, this);

        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();

        if (test.x >= d.width) {
            pos.x -= popupMenu.getWidth();
        }

        if (test.y >= d.height) {
            pos.y -= popupMenu.getHeight();
        }
        popupMenu.show(this, pos.x, pos.y);
        popupMenu.grabFocus();
    }

    /**
     * Uses the current qualifiers, factory and map; refresh treats a null result as valid.
     */
    public String validateInput(String input) {
        return ValidatedDocument.validate(qualifierValues, input, factory, ognlMap);
    }

    /**
     * Refreshes only when the reported error differs from the current one, which avoids a relayout
     * on repeated reports.
     */
    public void setDocumentError(Document doc, String error) {
        if (!ObjectCompare.equals(errorString, error)) {
            errorString = error;
            refresh();
        }
    }

    public void refresh() {
        if (errorString != null) {
            setErrorButtonEnabled(true);
        } else {
            setErrorButtonEnabled(false);
        }
    }

    /**
     * validate() re-lays out the panel so that the field takes up or gives back the space of the
     * shown or hidden button.
     */
    private void setErrorButtonEnabled(boolean b) {
        errorComponent.setVisible(b);
        validate();
    }    
}
