/*
 * Provides an abstract Swing editor panel that shows a value in one of three input widgets and
 * validates what the user types. The qualifier values passed to setupEditor decide which widget is
 * used: an enumeration qualifier gives a combo box, a text-input qualifier gives a scrolling text
 * area, and anything else gives a single-line text field. Subclasses supply convertEditorString
 * and convertEditorValue, which turn values into text and back; setEditorValue and getEditorValue
 * route through them. Validation messages are kept in errorString, and refresh shows a clickable
 * error button on the east side while a message is present. Focus, key and action events from the
 * widgets are forwarded to this panel's own ActionListeners.
 */
package ch.dunes.gui.editor;

import ch.dunes.gui.JComponentFocuseDisplayAdapter;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.gui.plaf.VCOComboBoxEditor;
import ch.dunes.gui.plaf.VMOTextAreaUI;
import ch.dunes.gui.plaf.VMOTextFieldUI;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.presentation.ValueConvertionException;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.model.type.qualifier.TQDefaultValue;
import ch.dunes.model.type.qualifier.TQGenericEnumeration;
import ch.dunes.model.type.qualifier.TQNumberFormat;
import ch.dunes.model.type.qualifier.TQSudgeredEnumeration;
import ch.dunes.model.type.qualifier.TQTextInput;
import ch.dunes.util.ObjectCompare;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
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
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Map;
import java.util.Vector;

import javax.swing.ComboBoxEditor;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.EventListenerList;
import javax.swing.plaf.basic.BasicComboBoxRenderer;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

public abstract class EnumerableEditor extends JPanel implements FactoryEditor, InputValidationDelegate {
    /**
     * This is false and nothing in this class assigns it, so the init methods take their focus,
     * key and action listener branch rather than the per-edit document listener branch.
     */
    private static boolean VALIDATE_ON_CHANGE = false;
    /**
     * Holds the qualifiers from the last setupEditor call; setupEditor(TypeQualifierValue[], Map)
     * locks it while swapping its contents, and setupEditor(), revalidateEditor and validateInput
     * iterate it.
     */
    private Vector<TypeQualifierValue> qualifierValues = new Vector<TypeQualifierValue>();
    private JTextField simpleTextField;
    private JComboBox comboTextField;

    public enum EditionMode {
        TEXT_FIELD,
        COMBO_BOX,
        TEXT_AREA
    }

    /**
     * Selects which of the three widgets is in the panel; setupEditor sets it, and the get, set,
     * focus and validation methods branch on it.
     */
    private EditionMode editionMode = EditionMode.TEXT_FIELD;
    /**
     * Reset to false at the start of each setupEditor; setupQualifierValue raises it, and
     * setEditable only makes the combo editable when it is true.
     */
    private boolean allowComboBoxEdition = false;
    protected Object defaultValue;

    /**
     * Current validation message; null means valid, and refresh hides the error button in that
     * case.
     */
    private String errorString = null;
    /**
     * Last ValueConvertionException raised while evaluating qualifiers; while it is set,
     * validateInput reports its message before doing any other check.
     */
    private Exception setupError;
    private JTextArea textArea;
    private JScrollPane textAreaScroll;
    private JButton errorComponent;

    /**
     * Separate validating documents for the text field and the text area, each reporting back to
     * this panel as its InputValidationDelegate.
     */
    private ValidatedDocument inputDocument;
    private ValidatedDocument inputDocumentArea;

    protected IVSOFactoryClient factory;
    private String noSetText;
    protected Map<String, ? extends Object> ognlMap;

    /**
     * The documents must exist before initTextField and initTextArea, which attach them.
     * setupEditor runs last with no qualifiers, so a fresh editor starts in TEXT_FIELD mode.
     */
    public EnumerableEditor() {
        setLayout(new BorderLayout());
        setOpaque(false);
        setupErrorComponent();
        inputDocument = new ValidatedDocument(this);
        inputDocumentArea = new ValidatedDocument(this);
        initTextField();
        initComboBox();
        initTextArea();
        setupEditor();

    }

    /**
     * Child names are derived from the panel name, e.g. "Host" gives "Host Text Field" and "Host
     * Error Message". This needs the constructor to have created all children first.
     */
    public void setName(String name) {
        super.setName(name);
        simpleTextField.setName(name + " Text Field");
        comboTextField.setName(name + " Combo Text Field");
        textArea.setName(name + " Text Area");
        errorComponent.setName(name + " Error Message");
    }

    /**
     * The error button is added at BorderLayout.EAST and starts hidden; setErrorButtonEnabled
     * toggles it, and clicking it opens the message popup. It is not focusable, so clicking it
     * does not take focus from the input widget.
     */
    private void setupErrorComponent() {
        errorComponent = new JButton(UIUtils.getIconImage(this,
            VCOIcons.EVENTLOG.ERROR));
        errorComponent.setBorder(new EmptyBorder(2, 4, 0, 0));
        errorComponent.setHorizontalAlignment(JLabel.CENTER);
        errorComponent.setVerticalAlignment(JLabel.CENTER);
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
     * Custom font, colour, renderer and border are applied only off macOS, so the combo keeps the
     * native look there.
     */
    protected void initComboBox() {
        comboTextField = new JComboBox();
        if (!UIUtils.isMacOs()) {
            comboTextField.setFont(VCOFonts.FIELD);
            comboTextField.setForeground(VCOColors.FIELDTEXT_EDITABLE);
            comboTextField.setRenderer(new LocalComboBoxRenderer());
            comboTextField.setBorder(new LineBorder(UIUtils.dunesGrayBorder));
        }
        if (comboTextField.getEditor() instanceof JTextComponent) {
            ((JTextComponent)comboTextField.getEditor())
                .setDocument(new ValidatedDocument(this));
        }
        comboTextField.setPreferredSize(new Dimension(150, 18));
        // On selection or Enter the value is first reformatted and revalidated, then this panel's
        // listeners are notified.
        comboTextField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                validateEditorFormat();
                fireActionPerformed();
            }
        });
        comboTextField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                refresh();
            }
        });
        // The combo's editor is replaced after the document step above, so the combo ends up using
        // a VCOComboBoxEditor.
        comboTextField.setEditor(new VCOComboBoxEditor());
    }

    protected void initTextArea() {
        int height = 60;
        textArea = new JTextArea();
        textArea.setBorder(null);
        textArea.setFont(VCOFonts.FIELD);
        textArea.setUI(new VMOTextAreaUI());
        textArea.setBorder(getFieldBorder(false));
        textArea.setForeground(VCOColors.FIELDTEXT_EDITABLE);
        textArea.setBackground(VCOColors.FIELDBACKGROUND_EDITABLE_COLOR2);
        textAreaScroll = new JScrollPane(textArea);
        JComponentFocuseDisplayAdapter.register(textArea, textAreaScroll);

        textAreaScroll.setBorder(new LineBorder(UIUtils.dunesGrayBorder));
        textAreaScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        // A preferred width of 0 lets the BorderLayout centre stretch the area; the 60-pixel
        // height is fixed as both preferred and minimum.
        textAreaScroll.setPreferredSize(new Dimension(0, height));
        textAreaScroll.setMinimumSize(new Dimension(0, height));

        if (VALIDATE_ON_CHANGE) {
            inputDocumentArea.addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                // Edits are not forwarded while the panel is unattached or sits directly inside a
                // JTable.
                if(getParent()==null || getParent() instanceof JTable)
                    return;
                fireActionPerformed();
            }

            public void removeUpdate(DocumentEvent e) {
                if(getParent()==null || getParent() instanceof JTable)
                    return;
                fireActionPerformed();
            }

            public void changedUpdate(DocumentEvent e) {
                if(getParent()==null || getParent() instanceof JTable)
                    return;
                fireActionPerformed();
            }
            });
        } else {
            textArea.addFocusListener(new FocusAdapter() {
                @Override
                public void focusLost(FocusEvent e) {
                    // Focus moving to a component named "no-validation" skips the fire, reformat
                    // and refresh steps, so that component can take focus without triggering
                    // validation.
                    String opositeName  = e.getOppositeComponent()!=null?e.getOppositeComponent().getName():null;
                    if(opositeName==null || !opositeName.equals("no-validation")) {
                        fireActionPerformed();
                        validateEditorFormat();
                        refresh();
                    }
                }
            });
        }

        textArea.setDocument(inputDocumentArea);
    }

    /**
     * Both variants wrap 3 pixels of horizontal padding in a one-pixel line; only the line colour
     * differs, dunesGrayBorder when editing and dunesGray50 otherwise.
     */
    public static Border getFieldBorder(boolean edit) {
        Border border = null;
        if (edit) {
            Border in = new EmptyBorder(0, 3, 0, 3);
            Border out = new LineBorder(UIUtils.dunesGrayBorder);
            border = new CompoundBorder(out, in);
        } else {
            Border in = new EmptyBorder(0, 3, 0, 3);
            Border out = new LineBorder(UIUtils.dunesGray50);
            border = new CompoundBorder(out, in);
        }
        return border;
    }
    /**
     * Used for read-only display: 1 pixel above and below and 4 to the sides, with no visible
     * line.
     */
    public static Border getNormalFieldBorder() {
        return new EmptyBorder(1, 4, 1, 4);
    }
    protected void initTextField() {
        simpleTextField = new JTextField();
        simpleTextField.setPreferredSize(new Dimension(150, 18));
        simpleTextField.setBorder(null);
        simpleTextField.setFont(VCOFonts.FIELD);
        simpleTextField.setUI(new VMOTextFieldUI());
        simpleTextField.setBorder(getFieldBorder(false));
        simpleTextField.setForeground(UIUtils.dunesGrayText);

        if (VALIDATE_ON_CHANGE) {
            inputDocument.addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                if(getParent()==null || getParent() instanceof JTable)
                    return;
                fireActionPerformed();
            }

            public void removeUpdate(DocumentEvent e) {
                if(getParent()==null || getParent() instanceof JTable)
                    return;
                fireActionPerformed();
            }

            public void changedUpdate(DocumentEvent e) {
                if(getParent()==null || getParent() instanceof JTable)
                    return;
                fireActionPerformed();
            }
            });
        } else {
            // Enter fires the panel's action listeners straight away.
            simpleTextField.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    fireActionPerformed();
                }
            });
            simpleTextField.addFocusListener(new FocusAdapter() {
                @Override
                public void focusLost(FocusEvent e) {
                    String opositeName  = e.getOppositeComponent()!=null?e.getOppositeComponent().getName():null;
                    if(opositeName==null || !opositeName.equals("no-validation")) {
                        fireActionPerformed();
                        validateEditorFormat();
                        refresh();
                    }
                }
            });
            simpleTextField.addKeyListener(new KeyListener() {
                public void keyPressed(KeyEvent e) {
                }
                // Every key release fires the listeners, reformats and refreshes the error button,
                // so listeners see each keystroke and not only the final text.
                public void keyReleased(KeyEvent e) {
                    fireActionPerformed();
                    validateEditorFormat();
                    refresh();
                }
                public void keyTyped(KeyEvent e) {
                }
            });
        }

        simpleTextField.setDocument(inputDocument);
    }

    /**
     * @see FactoryEditor#endEdition()
     */
    public void endEdition() {
        // Only repaints; neither the value nor the validation state is touched.
        simpleTextField.repaint();
        comboTextField.repaint();
    }

    /**
     * @see FactoryEditor#getComponent(boolean, boolean)
     */
    public JComponent getComponent(boolean editableMode, boolean isSelected) {
        // The order matters: opacity and border first, then setEditable, then the selection
        // colours. On macOS setEditable also changes opacity and background, and the selection
        // step overrides that background.
        if (!editableMode) {
            simpleTextField.setOpaque(false);
            comboTextField.setOpaque(false);
            simpleTextField.setBorder(getNormalFieldBorder());
        } else {
            simpleTextField.setOpaque(true);
            comboTextField.setOpaque(true);
            simpleTextField.setBorder(getFieldBorder(true));
        }
        setEditable(editableMode);
        if (isSelected) {
            simpleTextField.setOpaque(true);
            comboTextField.setOpaque(true);
            simpleTextField.setBackground(UIUtils.dunesBlueSelection);
            comboTextField.setBackground(UIUtils.dunesBlueSelection);
        } else {
            simpleTextField.setBackground(UIUtils.dunesControlBackground);
            comboTextField.setBackground(UIUtils.dunesControlBackground);
        }
        // In combo mode the text-field border is reset to plain padding, overriding the choice
        // made above.
        if (editionMode == EditionMode.COMBO_BOX) {
            // remove text field border if combo replaced
            simpleTextField.setBorder(new EmptyBorder(0, 3, 0, 3));
        }
        return this;
    }

    /**
     * @see FactoryEditor#setEditorValue(java.lang.Object)
     */
    public void setEditorValue(Object val) {
        // A null value falls back to defaultValue, while TypeConverter.NULL_OBJECT stands for an
        // explicit null that the default does not replace.
        if (val == null) {
            val = defaultValue;
        }
        if (val == TypeConverter.NULL_OBJECT) {
            val = null;
        } 
        String strVal = convertEditorString(val);
        if (editionMode == EditionMode.COMBO_BOX) {
            // A non-editable combo given null selects its first item and validates that item's
            // text. For example, with items [A, B], A is selected and "A" is checked.
            if (!comboTextField.isEditable()) {// not editable => must not have a not
                // match value
                if (val != null) {
                    comboTextField.setSelectedItem(val);
                } else if (comboTextField.getItemCount() > 0){
                    comboTextField.setSelectedIndex(0);
                    strVal = comboTextField.getItemAt(0).toString();
                }
            } else {
                comboTextField.setSelectedItem(val);
            }
        } else if (editionMode == EditionMode.TEXT_AREA) {
            textArea.setText(strVal);
        } else {
            simpleTextField.setText(strVal);
        }
        // The new text is validated at once, so the error button matches the value just set.
        errorString = validateInput(strVal);
        refresh();
    }

    /**
     * @see FactoryEditor#getEditorValue()
     */
    public Object getEditorValue() {
        // Combo mode returns the selected item as is; the text modes parse the text with the
        // subclass converter, which may throw on bad input.
        if (editionMode == EditionMode.COMBO_BOX) {
            return comboTextField.getSelectedItem();
        } else if (editionMode == EditionMode.TEXT_FIELD) {
            String txt = simpleTextField.getText();
            return convertEditorValue(txt);
        } else if (editionMode == EditionMode.TEXT_AREA) {
            String txt = textArea.getText();
            return convertEditorValue(txt);
        }
        return null;
    }

    public abstract String convertEditorString(Object value);
    public abstract Object convertEditorValue(String text);

    /**
     * @see FactoryEditor#clickCount()
     */
    public int clickCount() {
        // One click starts editing a combo; the text modes need a double click.
        if (editionMode == EditionMode.COMBO_BOX)
            return 1;
        return 2;
    }

    /**
     * Stores this panel's own ActionListeners, separate from the listeners on each widget.
     */
    protected EventListenerList listenerList = new EventListenerList();
    protected String actionCommand;

    /**
     * Sets the action command for the <code>ActionEvent</code> source. The action command becomes
     * the name of the firing event.
     */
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
     * Events use this panel as their source and actionCommand as their command, which may be null.
     */
    public void fireActionPerformed() {

        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        ActionEvent ae = new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
            actionCommand);
        // EventListenerList keeps pairs laid out as [class, listener, class, listener, ...], so
        // the loop steps by 2 from the last pair and reads the listener at i + 1.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ActionListener.class) {
                ((ActionListener)listeners[i + 1]).actionPerformed(ae);
            }
        }
    }

    /**
     * @see ch.dunes.gui.editor.FactoryEditor#setupEditor(TypeQualifierValue[],Map)
     */
    public void setupEditor(TypeQualifierValue[] tqv,
                            Map<String, ? extends Object> ognlMap) {
        // The lock covers only the swap of the qualifier list; the rebuild below runs outside it.
        synchronized (qualifierValues) {
            qualifierValues.clear();
            if (tqv != null) {
                Collections.addAll(qualifierValues, tqv);
            }
        }
        this.ognlMap = ognlMap;
        // The widget and mode are rebuilt right away from the new qualifiers, using the factory
        // and ognlMap as they are now.
        setupEditor();
    }    
    
    public String getErrorMessage() {
        return errorString;
    }

    /**
     * Clears both formatters and makes the combo non-editable.
     */
    private void resetEditor() {
        inputDocument.setFormatter(null);
        inputDocumentArea.setFormatter(null);
        comboTextField.setEditable(false);
    }

    protected void setupEditor() {
        Object[] arrayOfPossible = null;
        DecimalFormat formater = null;
        boolean useTextArea = false;
        setupError = null;
        allowComboBoxEdition = false;
        // Each qualifier is evaluated in turn with the current factory and ognlMap. A
        // ValueConvertionException is caught for that one qualifier and stored in setupError, so
        // the rest are still processed and the last failure wins.
        if (qualifierValues != null) {
            for (TypeQualifierValue tqv : qualifierValues) {
                try {
                    if (tqv.getTypeQualifier() instanceof TQGenericEnumeration) {
                        Object obj = tqv.getValue(factory, ognlMap, false, new ConvertorContext(ConvertorContext.Mode.Remote));
                        // If the enumeration value is missing or not an array, an empty choice
                        // list is set before throwing. The editor still becomes a combo, just with
                        // no items, and its error holds "Not choice available".
                        if (obj == null || !obj.getClass().isArray()) {
                            arrayOfPossible = new Object[0];
                            throw new ValueConvertionException("Not choice available");
                        }
                        arrayOfPossible = (Object[])obj;
                    }
                    if (tqv.getTypeQualifier() instanceof TQDefaultValue) {
                        defaultValue = tqv.getValue(factory, ognlMap, false, new ConvertorContext(ConvertorContext.Mode.Remote));
                    }
                    if(tqv.getTypeQualifier() instanceof TQTextInput) {
                    	useTextArea = true;
                    }
                    if (tqv.getTypeQualifier() instanceof TQNumberFormat) {
                    }
                    // Subclass hook, called for every qualifier that evaluated without throwing.
                    setupQualifierValue(tqv);
                } catch (ValueConvertionException e) {
                    setupError = e;
                }
            }
        }
        // formater is never assigned in this method, so both documents end up with no formatter
        // after each setup.
        inputDocument.setFormatter(formater);
        inputDocumentArea.setFormatter(formater);
        // When several qualifiers apply, combo wins over text area, and text area wins over text
        // field.
        if (arrayOfPossible != null) {
            editionMode = EditionMode.COMBO_BOX;
            setComoboBoxItems(arrayOfPossible);
        } else if (useTextArea) {
        	editionMode = EditionMode.TEXT_AREA;
        } else {
            editionMode = EditionMode.TEXT_FIELD;
        }

        // All three widgets are removed before the chosen one is added, so the panel only ever
        // holds one input widget next to the error button.
        remove(comboTextField);
        remove(simpleTextField);
        remove(textAreaScroll);
        if (editionMode == EditionMode.COMBO_BOX) {
            // add with no constraint puts the widget in the BorderLayout centre.
            add(comboTextField);
            if (comboTextField.getItemCount() > 0) {
                comboTextField.setSelectedIndex(0);
            }
        } else if(editionMode == EditionMode.TEXT_FIELD) {
            add(simpleTextField);
        } else if(editionMode == EditionMode.TEXT_AREA) {
        	add(textAreaScroll);
        }
        // Applying the default last lets it override the first-item selection made just above.
        if (defaultValue != null) {
            setEditorValue(defaultValue);
        }
        if (arrayOfPossible != null && arrayOfPossible.length > 0) {
        }

    }

    /**
     * The suggested-enumeration qualifier makes the combo accept typed values as well as listed
     * choices.
     */
    protected void setupQualifierValue(TypeQualifierValue tqv) {
        if (tqv.getTypeQualifier() instanceof TQSudgeredEnumeration) {
            allowComboBoxEdition = true;
            comboTextField.setEditable(true);
        }
    }

    /**
     * A null array leaves the items as they are.
     */
    protected void setComoboBoxItems(Object[] arrayOfPossible) {
        if (arrayOfPossible != null) {
            // keep the current selection across the reload
            Object item = comboTextField.getSelectedItem();
            comboTextField.removeAllItems();
            for (int i = 0; i < arrayOfPossible.length; i++) {
                Object object = arrayOfPossible[i];
                comboTextField.addItem(object);
            }
            // The earlier selection is passed back to setSelectedItem after the reload; how
            // JComboBox treats an item that is no longer in the list depends on whether the combo
            // is editable.
            if (item!=null) {
                comboTextField.setSelectedItem(item);
            }
        }

    }

    /**
     * @see InputValidationDelegate#validateInput(java.lang.String)
     */
    public String validateInput(String input) {
        // A setup failure hides every other message until the next successful setupEditor.
        if (setupError != null) {
            return setupError.getLocalizedMessage();
        }
        // The text goes through the subclass converter, and the result is checked against all
        // qualifiers; a non-null return is the message to show.
        Object val = convertEditorValue(input);
        return ValidatedDocument.validate(qualifierValues, val, factory, ognlMap);
    }

    public void setEditable(boolean f) {
        if (textArea != null) {
            textArea.setEditable(f);
        }

        // On macOS a read-only field is made opaque with a dunesGray50 background and disabled; an
        // editable one is transparent with the control background.
        if (UIUtils.isMacOs()) {
            if (simpleTextField != null) {
                simpleTextField.setDisabledTextColor(UIUtils.dunesGrayText);
                simpleTextField.setOpaque(!f);
                simpleTextField.setBackground(f ? UIUtils.dunesControlBackground : UIUtils.dunesGray50);
                simpleTextField.setEditable(f);
                simpleTextField.setEnabled(f);
            }
            if (comboTextField != null) {
                comboTextField.setOpaque(!f);
                comboTextField.setBackground(f ? UIUtils.dunesControlBackground : UIUtils.dunesGray50);
                comboTextField.setEnabled(f);
                // The combo only accepts typing when the caller allows editing and a
                // suggested-enumeration qualifier has been seen.
                comboTextField.setEditable(f & allowComboBoxEdition);
            }
        } else {
            if (simpleTextField != null) {
                simpleTextField.setEditable(f);
            }
            if (comboTextField != null) {
                comboTextField.setEnabled(f);
                comboTextField.setEditable(f & allowComboBoxEdition);
            }
        }
    }

    /**
     * @see FactoryEditor#revalidateEditor()
     */
    public void revalidateEditor() {
        // The enumeration is evaluated again so the combo items can change, and the active text
        // document is revalidated. A null enumeration passes the check and leaves the items as
        // they were.
        if (qualifierValues != null) {
            for (TypeQualifierValue tqv : qualifierValues) {
                try {
                    if (tqv.getTypeQualifier() instanceof TQGenericEnumeration) {
                        Object obj = tqv.getValue(factory, ognlMap, false, new ConvertorContext(ConvertorContext.Mode.Remote));
                        if (obj != null && !obj.getClass().isArray()) {
                            throw new ValueConvertionException("Not choice available");
                        }
                        setComoboBoxItems((Object[])obj);
                    }
                    // This runs once per qualifier in the loop, so the document may be validated
                    // several times in one call.
                    if (editionMode == EditionMode.TEXT_FIELD) {
                        ((ValidatedDocument)simpleTextField.getDocument()).validate();
                    }
                    if (editionMode == EditionMode.TEXT_AREA) {
                    	((ValidatedDocument)textArea.getDocument()).validate();
                    }
                } catch (ValueConvertionException e) {
                	// Conversion failures go straight into the error state and skip validateInput.
                	setErrorButtonEnabled(true);
                    errorString = e.getMessage();
                }
            }
        }

    }

    /**
     * Combo mode returns an empty string, not the selected item.
     */
    public String getText() {
        if (editionMode == EditionMode.TEXT_FIELD) {
            return simpleTextField.getText();
        } if (editionMode == EditionMode.TEXT_AREA) {
            return textArea.getText();
        } else {
            return "";
        }
    }

    /**
     * Called back by a ValidatedDocument; the error button is refreshed only when the message
     * actually changes.
     */
    public void setDocumentError(Document doc, String error) {
        if (!ObjectCompare.equals(errorString, error)) {
            errorString = error;
            refresh();
        }
    }

    /**
     * Error button visibility follows errorString alone.
     */
    public void refresh() {
        if (errorString != null) {
            setErrorButtonEnabled(true);
        } else {
            setErrorButtonEnabled(false);
        }
    }

    /**
     * Gets the Input value and reapply it to formater for format it
     */
    protected void validateEditorFormat() {
        // Reformatting runs only for the active text widget and only when its document has a
        // formatter. The value is parsed out and written back, which also revalidates it, and a
        // parse failure is shown as an error.
        if (inputDocument.getFormatter() != null && (editionMode == EditionMode.TEXT_FIELD)) {
            try {
                Object obj = getEditorValue();
                setEditorValue(obj);
            } catch (IllegalArgumentException ex) {
                errorString = ex.getMessage();
                setErrorButtonEnabled(true);
            }
        } else if (inputDocumentArea.getFormatter() != null && (editionMode == EditionMode.TEXT_AREA)) {
            try {
                Object obj = getEditorValue();
                setEditorValue(obj);
            } catch (IllegalArgumentException ex) {
                errorString = ex.getMessage();
                setErrorButtonEnabled(true);
            }
        }
    }

    /**
     * validate() lays the panel out again, because showing or hiding the east button changes the
     * space left for the input widget.
     */
    private void setErrorButtonEnabled(boolean enabled) {
        errorComponent.setVisible(enabled);
        validate();
    }
    protected ValidatedDocument getInputValidatedDocument() {
        return inputDocument;
    }
    protected ValidatedDocument getInputValidatedDocumentArea() {
        return inputDocumentArea;
    }
    protected JTextField getInputTextField() {
        return simpleTextField;
    }
    protected ValidatedDocument getComboBoxTextField() {
        return null;
    }
    public void selectAll() {
        simpleTextField.selectAll();
    }
    /**
     * Shows errorString in red inside a bordered label, as a popup placed just right of the error
     * button.
     */
    private void popupMenuButton() {
        JPopupMenu popupMenu = UIUtils.getContextualMenu();
        popupMenu.setBorder(new EmptyBorder(0, 0, 0, 0));
        Color base = new Color(255, 255, 255);
        JLabel label = new JLabel(errorString);
        label.setForeground(new Color(255, 0, 0));
        label.setBackground(base);
        label.setOpaque(true);
        Border inB = new EmptyBorder(0, 4, 0, 4);
        Border outB = new LineBorder(Color.black);
        label.setBorder(new CompoundBorder(outB, inB));
        label.setFont(UIUtils.getNormalTextFont());
        popupMenu.add(label);
 
        // Compute for toopitp position
        Rectangle bnd = errorComponent.getBounds();
        Insets in = errorComponent.getInsets();
        Point pos = new Point(bnd.x - in.left + bnd.width + 5, bnd.y + 0
            - in.bottom);
        popupMenu.revalidate();
        popupMenu.setSize(popupMenu.getPreferredSize());
        // The popup's far corner is converted to screen coordinates. If it reaches the screen's
        // right or bottom edge, the popup moves left by its width or up by its height.
        Point test = new Point(pos.x + popupMenu.getWidth(), pos.y
            + popupMenu.getHeight());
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

    static class LocalComboBoxRenderer extends JLabel implements ListCellRenderer,
            Serializable
    {
        // Constructor

        public LocalComboBoxRenderer() {
            super();
            setOpaque(true);
            setBorder(new EmptyBorder(0, 3, 0, 3));
            setForeground(UIUtils.dunesGrayText);
        }

        @Override
        public Dimension getPreferredSize() {
            Dimension size;
            // An empty label has almost no height, so a single space is measured instead and the
            // text is then restored. Blank items therefore keep a normal row height.
            if (getText() == null || getText().equals("")) {
                setText(" ");
                size = super.getPreferredSize();
                setText("");
            } else {
                size = super.getPreferredSize();
            }
            return size;
        }

        // Public Instance Methods

        // This method finds the image and text corresponding
        // to the selected value and returns the label, set up
        // to display the text and image.
        public Component getListCellRendererComponent(JList list, Object value,
                                                      int index,
                                                      boolean isSelected,
                                                      boolean cellHasFocus)
        {
            if (isSelected) {
                setBackground(UIUtils.dunesBlueSelection);
                setForeground(UIUtils.dunesGrayText);
            } else {
                setBackground(list.getBackground());
                setForeground(UIUtils.dunesGrayText);
            }
            setFont(list.getFont());

            // Set the icon or the text.
            if (value instanceof Icon) {
                setIcon((Icon)value);
            } else {
                String text = (value == null) ? "" : value.toString();
                setText(text);
            }

            return this;
        }

        /**
         * An empty marker subclass of BasicComboBoxRenderer that tags the renderer as a
         * look-and-feel resource.
         */
        public static class UIResource extends BasicComboBoxRenderer implements
                javax.swing.plaf.UIResource
        {
        }
    }

    /**
     * Adapts this panel to ComboBoxEditor. It edits through the plain text field and routes
     * setItem and getItem through setEditorValue and getEditorValue, so the subclass converters
     * apply.
     */
    class LocalComboBoxEditor implements ComboBoxEditor {
        protected EventListenerList listenerList = new EventListenerList();

        public LocalComboBoxEditor() {
            super();
        }

        public Component getEditorComponent() {
            return simpleTextField;
        }

        public void setItem(Object anObject) {
            setEditorValue(anObject);
        }

        public Object getItem() {
            return getEditorValue();
        }

        public void selectAll() {
            EnumerableEditor.this.selectAll();
        }

        public void addActionListener(ActionListener l) {
            listenerList.add(ActionListener.class, l);
        }

        public void removeActionListener(ActionListener l) {
            listenerList.remove(ActionListener.class, l);
        }
    }
    /**
     * Sets the factory used to evaluate and validate the qualifier values
     */
    public void setFactory(IVSOFactoryClient factory) {
        // Only stores the factory. Qualifiers already evaluated are not redone until setupEditor
        // or revalidateEditor runs again.
        this.factory = factory;
    }

    public IVSOFactoryClient getFactory() {
        return factory;
    }

    /**
     * if the type is not set yet. It has a not set dedicated value
     */
    public void setNotSetText(String txt) {
        // Only stored here; nothing else in this class reads it.
        noSetText = txt;
    }

    /**
     * if the type is not set yet. It has a not set dedicated value
     */
    public String getNotSetText() {
        return noSetText;
    }

	@Override
	public boolean requestFocusInWindow() {
		// The panel must take focus first; if it does, focus goes on to the active widget, and
		// that widget's result is returned.
		boolean ok = super.requestFocusInWindow();
		if(ok) {
			if(editionMode == EditionMode.TEXT_AREA) {
				ok = textArea.requestFocusInWindow();
			} else if(editionMode == EditionMode.TEXT_FIELD) {
				ok = simpleTextField.requestFocusInWindow();
			} else if(editionMode == EditionMode.COMBO_BOX) {
				ok = comboTextField.requestFocusInWindow();	
			}
		}
		return ok;
	}

}
