/*
 * Provides a Swing editor for one Date value. A button shows the formatted date and opens a
 * date-time chooser, a small clear button resets the value, and a hidden error button appears when
 * validation fails. setEditorValue is the central path: it substitutes the default, turns
 * TypeConverter.NULL_OBJECT into null, updates the button and read-only label text, then calls
 * refresh, which validates against the qualifier list and shows or hides the error button.
 * Qualifier values are resolved with whatever factory setFactory stored. Changes made through the
 * chooser or the clear button are reported to registered ActionListeners.
 */
package ch.dunes.gui.editor;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.date.DateTimeChooser;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.presentation.ValueConvertionException;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.model.type.qualifier.TQDefaultValue;
import ch.dunes.model.type.qualifier.TQGenericEnumeration;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.EventListenerList;

/** Date editor. */
public class DateEditor extends BaseEditor
    implements FactoryEditor, ChooserEditor {

    /**
     * Uses the default locale date-time style, and the same text goes to both the button and the
     * read-only label.
     */
    private DateFormat dateFormat = DateFormat.getDateTimeInstance();
    /**
     * Current value, where null means not set; only setEditorValue assigns it.
     */
    private Date internalValue;
    private JButton button;
    private JLabel title;
    private JButton clearButton;
    /**
     * Replaced under its own lock by setupEditor and read by refresh, which passes it to
     * ValidatedDocument.validate.
     */
    private Vector<TypeQualifierValue> qualifierValues = new Vector<TypeQualifierValue>();
    /**
     * Taken from a TQDefaultValue qualifier and used by setEditorValue whenever it receives null;
     * a default from an earlier setup stays when a new qualifier list has none.
     */
    private Object defaultValue;
    private JButton errorComponent;
    private boolean errorActivated;
    /**
     * Last validation message shown by popupMenuButton; null means the value passed validation.
     */
    private String errorString = null;
    private IVSOFactoryClient factory;
    private Map<String, ?> ognlMap;

    /**
     * The inner panel holds the chooser button in the centre and the clear button on the east. The
     * error button sits on the east of the outer panel. The title label is never added to a panel:
     * getComponent returns it on its own in read-only mode.
     */
    public DateEditor() {
        super(new BorderLayout());
        JPanel insidePanel = new JPanel(new BorderLayout());
        insidePanel.setOpaque(false);
        setPreferredSize(new Dimension(150, 18));
        setOpaque(false);
        setupErrorComponent();
        button = UIUtils.getActionButton("", "select", null, this);
        button.setBorder(new EmptyBorder(0, 4, 0, 4));
        button.setOpaque(true);
        button.setBackground(UIUtils.dunesControlBackground);
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                selectElement();
            }
        });
        insidePanel.add(button);
        // label in case of non editable
        title = new JLabel("");
        if (!UIUtils.isMacOs()) {
            title.setFont(UIUtils.getNormalTextFont());
        }
        title.setBorder(new EmptyBorder(0, 4, 0, 4));
        title.setForeground(UIUtils.dunesGrayText);
        // unlink button
        clearButton = createActionButtons("/ch/dunes/gui/graphics/buttons/clean_12x12.png", "clear");
        clearButton.setFocusable(false);
        clearButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                unlinkElement();
            }
        });
        insidePanel.add(clearButton, BorderLayout.EAST);
        
        add(insidePanel);
    }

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
     * Editable mode returns this panel with a selection background when selected; read-only mode
     * returns the standalone title label, so the editor also acts as its own renderer.
     */
    public JComponent getComponent(boolean editableMode, boolean isSelected) {
        if (editableMode) {
            setBorder(new LineBorder(UIUtils.dunesGrayBorder));
        } else {
            setBorder(new EmptyBorder(1, 1, 1, 1));
        }
        button.setEnabled(editableMode);
        clearButton.setVisible(editableMode);
        if (editableMode) {
            if (isSelected) {
                setOpaque(true);
                setBackground(UIUtils.dunesBlueSelection);
            } else {
                setOpaque(false);
            }
            return this;
        } else {
            if (isSelected) {
                title.setOpaque(true);
                title.setBackground(UIUtils.dunesBlueSelection);
            } else {
                title.setOpaque(false);
            }
            return title;
        }
    }

    /**
     * The NULL_OBJECT check runs after the default substitution, so NULL_OBJECT forces an unset
     * value even when a default exists. For example, null with a default Date displays that date,
     * while NULL_OBJECT displays the not-set text and disables the clear button. Any other
     * non-Date value fails the cast.
     */
    public void setEditorValue(Object val) {
        if (val == null) {
            val = defaultValue;
        }
        String txt = getNotSetDisplayText();
        if (val == TypeConverter.NULL_OBJECT) {
            val = null;
        }
        internalValue = (Date) val;
        if (internalValue != null) {
            clearButton.setEnabled(true);
            txt = dateFormat.format(internalValue);
        } else {
            clearButton.setEnabled(false);
        }
        title.setText(txt);
        button.setText(txt);
        refresh();
    }

    /**
     * ValidatedDocument.validate returns an error message or null, and the error button's
     * visibility follows that result.
     */
    public void refresh() {
        errorString = ValidatedDocument.validate(qualifierValues, internalValue,
            this.factory, getOgnlMap());
        if (errorString != null) {
            setErrorButtonEnabled(true);
        } else {
            setErrorButtonEnabled(false);
        }
    }

    public Object getEditorValue() {
        return internalValue;
    }

    public void endEdition() {
    }

    /**
     * One click is enough to start editing.
     */
    public int clickCount() {
        return 1;
    }

    /**
     * The button is opaque only when not editable, so the gray background shows only in that
     * state.
     */
    public void setEditable(boolean editable) {
        button.setOpaque(!editable);
        button.setBackground(editable ? UIUtils.dunesControlBackground : UIUtils.dunesGray50);
        button.setEnabled(editable);
    }

    
    /**
     * The chooser starts at the current value, or at the current time when none is set. A null
     * result means the dialog was cancelled, so the value stays and no event fires; validation
     * still reruns.
     */
    public void selectElement() {
        Frame parentFrame = UIUtils.getParentFrame(button);
        Calendar cal = Calendar.getInstance();
        if (internalValue != null) {
            cal.setTime(internalValue);
        }
        Calendar result = DateTimeChooser.chooseDateTime(
                parentFrame, "", "", cal);
        if (result != null) {
            setEditorValue(result.getTime());
            fireActionPerformed();
        }
        refresh();
    }

    /**
     * Because setEditorValue falls back to defaultValue, clearing an editor that has a default
     * restores the default instead of leaving it empty.
     */
    public void unlinkElement() {
        setEditorValue(null);
        fireActionPerformed();
    }

    protected EventListenerList listenerList = new EventListenerList();
    protected String actionCommand;

    public void setActionCommand(String val) {
        actionCommand = val;
    }

    public void addActionListener(ActionListener listener) {
        listenerList.add(ActionListener.class, listener);
    }

    public void removeActionListener(ActionListener listener) {
        listenerList.remove(ActionListener.class, listener);
    }

    /**
     * EventListenerList stores class and listener pairs, so the loop steps back by two and
     * notifies the most recently added listener first. The event's command stays null until
     * setActionCommand is called.
     */
    public void fireActionPerformed() {
        ActionEvent ae = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);

        Object[] listeners = listenerList.getListenerList();

        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ActionListener.class) {
                ((ActionListener) listeners[i + 1]).actionPerformed(ae);
            }
        }
    }

    /**
     * A null qualifier array leaves the list empty. The map is kept for later qualifier resolution
     * and validation.
     */
    public void setupEditor(final TypeQualifierValue[] tqv, Map<String, ?> ognlMap) {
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
     * A qualifier whose conversion fails is printed and skipped, and the remaining ones are still
     * processed. With several TQDefaultValue entries the last one wins. A non-null default is then
     * applied, replacing any current value.
     */
    protected void setupEditor() {
        Object[] arrayOfPossible = null;
        DecimalFormat formater = null;
        if (qualifierValues != null) {
            for (TypeQualifierValue tqv : qualifierValues) {
                try {
                    if (tqv.getTypeQualifier() instanceof TQGenericEnumeration) {
                        arrayOfPossible = (Object[]) tqv.getValue(
                            this.factory, this.ognlMap, false, new ConvertorContext(ConvertorContext.Mode.Remote));
                    }
                    if (tqv.getTypeQualifier() instanceof TQDefaultValue) {
                        defaultValue = tqv.getValue(
                            this.factory, this.ognlMap, false, new ConvertorContext(ConvertorContext.Mode.Remote));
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

    public void revalidateEditor() {
        refresh();
    }

    public void selectAll() {
    }

    /**
     * validate() re-lays out the panel because the error button's visibility changes the space
     * left for the chooser button.
     */
    private void setErrorButtonEnabled(boolean enabled) {
        errorActivated = enabled;
        errorComponent.setVisible(enabled);
        validate();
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
        errorComponent.addActionListener(
            new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    popupMenuButton();
                }
            });
        errorComponent.setFocusable(false);
        add(errorComponent, BorderLayout.EAST);
    }

    /**
     * The popup is placed 5 pixels right of the error button. Its far corner is converted to
     * screen coordinates, and the popup flips left or up when that corner reaches the screen edge.
     * For example, on a 1920-wide screen a corner at x 2000 moves the popup left by its own width.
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
        Rectangle bnd = errorComponent.getBounds();
        Insets in = errorComponent.getInsets();
        Point pos = new Point(bnd.x - in.left + bnd.width + 5, bnd.y + 0 - in.bottom);
        popupMenu.revalidate();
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
     * Reapplies the current value through setEditorValue; if that throws IllegalArgumentException,
     * its message becomes the shown error.
     */
    protected void validateEditorFormat() {
        try {
            Object obj = getEditorValue();
            setEditorValue(obj);
        } catch (IllegalArgumentException ex) {
            errorString = ex.getMessage();
            setErrorButtonEnabled(true);
        }
    }

    /**
     * Unlike setEditorValue, this method also sets the tooltip but leaves the read-only label
     * unchanged. It never disables the clear button when the value is null.
     */
    public void invalidateTitle() {
        String txt = getNotSetDisplayText();
        if (internalValue != null) {
            clearButton.setEnabled(true);
            txt = dateFormat.format(internalValue);
        }
        button.setText(txt);
        button.setToolTipText(txt);
        refresh();
    }

    public void setFactory(IVSOFactoryClient factory) {
        this.factory = factory;
    }


}
