/*
 * Edits multi-line text in a word-wrapping JTextArea held in a scroll pane whose vertical bar is
 * always shown; the scroll pane, not the area, is the component handed out. Registered action
 * listeners are notified on focus loss and on document changes while the area's parent is present
 * and is not a JTable. Type qualifiers are ignored, and the factory, map and not-set text are only
 * stored.
 */
package ch.dunes.gui.editor;

import ch.dunes.gui.UIUtils;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.type.TypeQualifierValue;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.EventListenerList;

public class TextEditor implements Editor{

    private JTextArea textArea;
    private JScrollPane scroll;
    private IVSOFactoryClient factory;
    private String noSetText;
    private Map<String, ?> ognlMap;

    public TextEditor(){
        initizlize();
    }

    /**
     * Builds the area and its scroll pane once; getComponent later changes only borders, opacity,
     * selection and editability.
     */
    private void initizlize() {
        textArea = new JTextArea();
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setFont(UIUtils.getNormalTextFont());
        textArea.setOpaque(false);
        textArea.setForeground(UIUtils.dunesGrayText);
        // Focus loss notifies listeners even when the text did not change.
        textArea.addFocusListener(new FocusAdapter() {

            @Override
            public void focusLost(FocusEvent e) {
                fireActionPerformed();
            }
        });
        // Inserts, removals and attribute changes each notify listeners unless the area has no
        // parent or its parent is a JTable.
        textArea.getDocument().addDocumentListener(new DocumentListener() {

            public void insertUpdate(DocumentEvent e) {
                if (textArea.getParent() != null &&
                    !(textArea.getParent() instanceof JTable)) {
                    fireActionPerformed();
                }
            }

            public void removeUpdate(DocumentEvent e) {
                if (textArea.getParent() != null &&
                    !(textArea.getParent() instanceof JTable)) {
                    fireActionPerformed();
                }
            }

            public void changedUpdate(DocumentEvent e) {
                if (textArea.getParent() != null &&
                    !(textArea.getParent() instanceof JTable)) {
                    fireActionPerformed();
                }
            }
        });
        scroll = new JScrollPane(textArea);
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        scroll.setBorder(new EmptyBorder(0, 0, 0, 0));
        // Keeps the scroll pane from being squeezed below 60 by 60 pixels by its layout.
        scroll.setMinimumSize(new Dimension(60, 60));
        scroll.setVerticalScrollBarPolicy(
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    }

    /**
     * Both modes put 3 pixels of horizontal padding inside a one-pixel line, and only the line
     * colour differs: dunesGrayBorder when editing, dunesGray50 otherwise. Each call builds a new
     * border.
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

    public static Border getNormalFieldBorder() {
        return new EmptyBorder(4, 4, 4, 1);
    }

    /**
     * Null clears the area, and any other value is shown through toString, with no default value
     * or NULL_OBJECT handling.
     */
    public void setEditorValue(Object val) {

        if (val != null) {
            textArea.setText(val.toString());
        } else {
            textArea.setText("");
        }
    }

    /**
     * Only the map is kept; the qualifier array is dropped, so no default value or validation
     * applies.
     */
    public void setupEditor(TypeQualifierValue[] tqv,
            Map<String, ?> ognlMap) {
        this.ognlMap = ognlMap;
    }

    public Object getEditorValue() {
        return textArea.getText();
    }

    public void endEdition() {
    }

    /**
     * Editable mode gives an opaque area with the edit border, and read mode a transparent area
     * with the padding border. A true second argument selects all text. Editability is then set
     * from editableMode, replacing whatever setEditable chose earlier.
     */
    public JComponent getComponent(boolean editableMode, boolean b) {
        if (editableMode) {
            textArea.setOpaque(true);
            textArea.setBackground(UIUtils.dunesControlBackground);
            scroll.setBorder(getFieldBorder(true));
        } else {
            scroll.setBorder(getNormalFieldBorder());
            textArea.setOpaque(false);
        }
        if (b) {
            textArea.selectAll();
        }
        textArea.setEditable(editableMode);
        return scroll;
    }

    public int clickCount() {
        return 2;
    }

    public void setEditable(boolean b) {
        textArea.setEditable(b);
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
     * Walks the flat class and listener array from the end in steps of two, so the listener added
     * last is called first. Each call builds a new event carrying the current action command.
     */
    public void fireActionPerformed() {
        ActionEvent ae = new ActionEvent(this,
                ActionEvent.ACTION_PERFORMED, actionCommand);

        Object[] listeners = listenerList.getListenerList();
        for (int i = listeners.length-2; i>=0; i-=2) {
            if (listeners[i] == ActionListener.class) {
                ((ActionListener)listeners[i+1]).actionPerformed(ae);
            }
        }
    }

    public void revalidateEditor() {
    }

    public void selectAll() {
        textArea.selectAll();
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

    /**
     * The name lives on the text area, because this editor is not itself a component.
     */
    public String getName() {
        return textArea.getName();
    }

    public void setName(String name) {
        textArea.setName(name);
    }
}
