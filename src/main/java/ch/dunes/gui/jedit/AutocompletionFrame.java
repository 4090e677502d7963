/*
 * Popup window over an edit area that lets the user narrow a list of completions by typing and
 * then inserts the chosen one. showFrom places the window at a point of the edit area and seeds
 * the input field with the token's entered text. It shows the window only if the delegate offers
 * any completion. Every edit in the field, and every caret move with the arrow keys, reloads the
 * list from the delegate using the text left of the caret. Tab, Enter or a double click insert the
 * selected item through the completion token; Escape, losing focus or moving past the end of the
 * text hide the window and return focus to the edit area.
 */
package ch.dunes.gui.jedit;

import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.UIUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.Collection;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

public class AutocompletionFrame extends JWindow {
    private JTextField inputField;
    private JList possibleList;
    private JEditTextArea editArea;
    private AutocompletionFrame.LocalListModel model;
    /**
     * Backing data of LocalListModel, refilled from the delegate on every reload; the list shows
     * the delegate's answer exactly, with no further filtering in this class.
     */
    private Vector<AutocompletionItem> filteredList = new Vector<AutocompletionItem>();
    /**
     * While null, every reload yields an empty list, which hides the window.
     */
    private AutocompletionDelegate delegate;

    /**
     * Must be set before a reload when a delegate is present, since its context is passed to the
     * delegate; insertSelection inserts through it.
     */
    private CompletionToken completionToken;


    /**
     * Used by the Escape key and by moveCaret when the caret moves past the end of the text.
     */
    private Action actionCancel = new AbstractAction("cancel", null) {
        public void actionPerformed(ActionEvent e) {
            AutocompletionFrame.this.setVisible(false);
            editArea.requestFocus();
        }
    };

    private Action actionUp = new AbstractAction("action-key-up", null) {
        public void actionPerformed(ActionEvent e) {
            scrollList(-1);
        }
    };

    private Action actionDown = new AbstractAction("action-key-down", null) {
        public void actionPerformed(ActionEvent e) {
            scrollList(1);
        }
    };
    
    /**
     * Left and Right refilter because the prefix sent to the delegate is the text before the
     * caret.
     */
    private Action actionRight = new AbstractAction("action-key-right",null) {
        public void actionPerformed(ActionEvent e) {
            moveCaret(1);
        }
    };
    
    private Action actionLeft = new AbstractAction("action-key-left",null) {
        public void actionPerformed(ActionEvent e) {
            moveCaret(-1);
        }
    };

    private Action actionTab = new AbstractAction("action-key-tab", null) {
        public void actionPerformed(ActionEvent e) {
            insertSelection();
        }
    };

    public AutocompletionFrame(JEditTextArea editTextArea) {
        // The window found for the edit area becomes the owner of this popup.
        super(UIUtils.getParentWindow(editTextArea));
        this.editArea = editTextArea;
        createUI();
    }

    private void createUI() {
        JPanel innerPanel = new JPanel(new BorderLayout());
        this.getContentPane().setLayout(new GridLayout(1, 1));
        this.getContentPane().add(innerPanel);

        // input-line (search)
        // same font as underlying editorArea
        inputField = new JTextField();
        Font font = editArea.getPainter().getFont();
        inputField.setFont(font);
        inputField.setBorder(new SoloLineBorder(5, UIUtils.dunesGrayBorder));
        inputField.setFocusable(true);

        innerPanel.add(inputField, BorderLayout.NORTH);

        // a list of possible values

        model = new LocalListModel();
        possibleList = new JList(model);
        possibleList.setCellRenderer(new ListRenderer());

        JScrollPane scrollPane = new JScrollPane(possibleList);
        // Scroll bars and list refuse focus so every keystroke reaches the input field, where the
        // navigation keys are bound.
        scrollPane.getVerticalScrollBar().setFocusable(false);
        scrollPane.getHorizontalScrollBar().setFocusable(false);
        possibleList.setBackground(UIUtils.dunesToolTipColor);
        possibleList.setFocusable(false);
        possibleList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent e) {
                // Single clicks only select; a double click inserts the item the first click
                // selected.
                if (e.getClickCount() > 1) {
                    insertSelection();
                }
            }
        });
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        scrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));

        innerPanel.add(scrollPane);

        this.addWindowFocusListener(new WindowFocusListener() {
            // Focus reaching the window goes straight to the input field so typing works at once.
            public void windowGainedFocus(WindowEvent e) {
                inputField.requestFocus();
            }

            public void windowLostFocus(WindowEvent e) {
                // Clicking elsewhere closes the popup and returns focus to the edit area.
                AutocompletionFrame.this.setVisible(false);
                editArea.requestFocus();
            }

        });

        inputField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                // Deferring with invokeLater lets the current edit and the field's caret update
                // finish before the prefix is read.
                asynchronousReload();
            }

            public void removeUpdate(DocumentEvent e) {
                asynchronousReload();
            }

            public void changedUpdate(DocumentEvent e) {
                asynchronousReload();
            }

        });

        // keys for navigation

        inputField.getInputMap(JTextField.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
        inputField.getActionMap().put("cancel", actionCancel);
        
        // Up and Down walk the list while focus stays in the input field.
        inputField.getInputMap(JTextField.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "key-up");
        inputField.getActionMap().put("key-up", actionUp);
        
        inputField.getInputMap(JTextField.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "key-down");
        inputField.getActionMap().put("key-down", actionDown);
        
        inputField.getInputMap(JTextField.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "key-right");
        inputField.getActionMap().put("key-right", actionRight);

        inputField.getInputMap(JTextField.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "key-left");
        inputField.getActionMap().put("key-left", actionLeft);

        // even so enter button causes action invokation, we prefer the tab
        inputField.getInputMap(JTextField.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "key-tab");
        inputField.getActionMap().put("key-tab", actionTab);

        // Enter fires this action, so it inserts just as Tab does.
        inputField.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                insertSelection();
            }
        });

        setSize(200, 200);
        innerPanel.setBorder(new LineBorder(UIUtils.dunesGrayBorder));

    }

    /**
     * Shows the window.
     */
    public void showFrom(Point offsetP, CompletionToken token) {
        setCompletionToken(token);
        Point pointer = new Point(offsetP);
        // offsetP is relative to the edit area, while a JWindow is placed in screen coordinates,
        // hence the conversion.
        SwingUtilities.convertPointToScreen(pointer, editArea);
        setLocation(pointer);
        // Setting the text fires the document listener, so a deferred reload follows the direct
        // one below.
        inputField.setText(token.entered);

        // When nothing matches, reloadAndFilter has already hidden the window through
        // insertSelection, so the popup is never shown empty.
        if (this.reloadAndFilter()) {
            setVisible(true);
            inputField.requestFocus();
        }

    }

    /**
     * Diese Methode wird aufgerufen, wenn das selektierte Objekt mit dem Suchtext bestätigt wird.
     */
    protected void insertSelection() {
        String text = inputField.getText();
        AutocompletionItem item = null;

        // With an empty list nothing is inserted, but the window is still hidden and focus is
        // returned.
        if (possibleList.getModel().getSize() > 0) {
            if (possibleList.getSelectedIndex() >= 0 && possibleList.getSelectedIndex() < possibleList.getModel().getSize()) {
                item = (AutocompletionItem) possibleList.getSelectedValue();
                completionToken.insertInto(editArea, item);
            }
        }

        setVisible(false);
        editArea.requestFocus();
    }

    public void setDelegate(AutocompletionDelegate delegate) {
        this.delegate = delegate;
    }

    protected void asynchronousReload() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                reloadAndFilter();
            }

        });
    }

    /**
     * Refills the list from the delegate and keeps the earlier selection when possible, or else
     * selects the first entry. It returns true if any entry exists. An empty result inserts
     * nothing, hides the window through insertSelection and returns false.
     */
    protected boolean reloadAndFilter() {
        Object selected = null;

        // try to keep the current selection
        if (possibleList.getModel().getSize() > 0) {
            try {
                selected = possibleList.getSelectedValue();
            } catch (Exception e) {
                selected = null;
            }
        }

        filteredList.clear();

        // filtering
        int length = inputField.getDocument().getLength();
        String text = "";
        try {
            text = inputField.getDocument().getText(0, length);
        } catch (BadLocationException e) {
            e.printStackTrace();
        }
        int caretPosition = inputField.getCaretPosition();
        // The clamp keeps substring inside the text; for the text getN with the caret at 3, the
        // prefix is get.
        if (caretPosition > length)
            caretPosition = length;
        
        String subst = "";
        if (caretPosition >= 0) {
            subst = text.substring(0, caretPosition);
        }

        // get Entry from Delegate
        if (delegate != null) {
            // Only the text left of the caret is passed, so moving the caret left widens the list,
            // and text to the right of it is ignored.
            Collection c = delegate.getPossibleCompletion(completionToken.context, subst);
            filteredList.addAll(c);
        }

        // Must follow the refill, because the model reads filteredList directly.
        model.reloadData();

        if (possibleList.getModel().getSize() > 0) {

            if (selected != null) {
                try {
                    possibleList.setSelectedValue(selected, true);
                } catch (Exception e) {
                    // if not possible - not found
                }
                if (possibleList.getSelectedIndex() == -1) {
                    possibleList.setSelectedIndex(0);
                }
            } else {
                // selektiere erstes Element
                possibleList.setSelectedIndex(0);
            }

            return true;
        } else {
            insertSelection();
        }

        return false;
    }

    /**
     * Moves the caret.
     * 
     * @param offset
     */
    private void moveCaret(int offset) {
        // Left at position 0 stays at 0 and refilters, while Right beyond the last character
        // cancels. With the text ab and the caret at 2, Right gives 3, which exceeds 2 and closes
        // the popup.
        int old = inputField.getCaretPosition();
        int caret =  old + offset;

        if(caret < 0) {
            caret = 0;
        }
        if(caret > inputField.getText().length()) {
            // cancel when out of bounds
           actionCancel.actionPerformed(null);
        } else {
            inputField.setCaretPosition(caret);
            reloadAndFilter();
        }
    }

    /**
     * Selection wraps: Down on the last entry selects the first, and Up on the first selects the
     * last. With nothing selected the start is 0, so in a list of several entries Down selects
     * index 1 and Up selects the last entry.
     */
    protected void scrollList(int offset) {
        if (possibleList.getModel().getSize() == 0) {
            return;
        }
        int index = possibleList.getSelectedIndex();
        if (index == -1) {
            index = 0;
        }
        index = index + offset;

        if (index >= possibleList.getModel().getSize()) {
            index = 0;
        } else if (index < 0) {
            index = possibleList.getModel().getSize() - 1;
        }
        possibleList.setSelectedIndex(index);
        possibleList.ensureIndexIsVisible(index);
    }

    /**
     * @param tokenString The tokenString to set.
     */
    public void setCompletionToken(CompletionToken tokenString) {
        this.completionToken = tokenString;
    }

    /**
     * One label is reused for all cells, so opacity, font and colors are set again on every call.
     * Each item gets the editor's syntax font style and color for its type.
     */
    public class ListRenderer extends JLabel implements ListCellRenderer {
        public ListRenderer() {
            // Runs after createUI has created inputField; this font is replaced for every item
            // cell.
            this.setFont(inputField.getFont());
            this.setForeground(UIUtils.dunesBlackColor);
            this.setOpaque(false);
            this.setBorder(new EmptyBorder(1, 4, 1, 4));
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            Color selectionColor = UIUtils.dunesBlueSelection;
            if (value instanceof AutocompletionItem) {
                AutocompletionItem item = (AutocompletionItem) value;
                setText(item.getDisplayName());
                if (isSelected) {
                    this.setOpaque(true);
                    this.setBackground(selectionColor);
                } else {
                    this.setOpaque(false);
                }

                // lookup font
                Font font = new Font("courier", Font.PLAIN, 11);
                Color color = UIUtils.dunesBlackColor;

                // Maps each item type to an editor token style; an unknown type keeps the plain
                // Courier font and black.
                int styleIndex = -1;
                switch (item.getType()) {
                    case AutocompletionItem.TYPE_VARIABLE:
                        styleIndex = Token.KEYWORD2;
                        break;
                    case AutocompletionItem.TYPE_STATMENT:
                        styleIndex = Token.COMMENT1;
                        break;
                    case AutocompletionItem.TYPE_CLASS:
                        styleIndex = Token.KEYWORD1;
                        break;
                    case AutocompletionItem.TYPE_ACTION:
                        styleIndex = Token.LITERAL2;
                        break;
                    case AutocompletionItem.TYPE_ATTRIBUTE:
                        styleIndex = Token.LABEL;
                        break;
                    case AutocompletionItem.TYPE_METHOD:
                        styleIndex = Token.KEYWORD3;
                        break;
                    case AutocompletionItem.TYPE_OTHER:
                        styleIndex = Token.COMMENT2;
                        break;
                    case AutocompletionItem.TYPE_STRING:
                        styleIndex = Token.LITERAL1;
                        break;
                    default:
                        break;
                }
                if (styleIndex != -1) {
                    // The default style array is indexed by Token constants.
                    font = SyntaxUtilities.getDefaultSyntaxStyles()[styleIndex].getStyledFont(font);
                    color = SyntaxUtilities.getDefaultSyntaxStyles()[styleIndex].getColor();
                }
                setFont(font);
                setForeground(color);

            } else {
                // Other values get a placeholder text and keep the font and colors of the
                // previously rendered cell.
                setText("????");
            }
            return this;
        }
    }

    /**
     * A view over filteredList that keeps no copy, so reloadData must follow every change to the
     * vector.
     */
    public class LocalListModel extends AbstractListModel {

        public int getSize() {
            return filteredList.size();
        }

        public Object getElementAt(int index) {
            return filteredList.get(index);
        }

        public void reloadData() {
            // Announces the whole list as changed, since it is refilled wholesale.
            fireContentsChanged(this, 0, filteredList.size());
        }

    }
}
