/*
 * Shows a modal dialog where the user picks one type name from a supplied list and marks it as a
 * simple type or an array, and returns the pick as a string. The static chooseType helpers build
 * the dialog for a Dialog or Frame owner and call show. show strips an incoming "Array/" prefix,
 * sets the radio buttons and list data, then blocks in setVisible until one of the two actions
 * disposes the window. The accept and cancel actions write the shared result field that show then
 * returns. The window-opened listener reads initialType, so show must set it before the dialog
 * becomes visible.
 */
package ch.dunes.gui.editor;

import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.UIUtils;
import ch.dunes.util.Localizator;
import ch.dunes.vso.list.ListPanelEvent;
import ch.dunes.vso.list.ListPanelListener;
import ch.dunes.vso.list.TypeListPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * Dialog to select the type of an object.
 */
public class TypeChooser extends JDialog {
    private TypeListPanel typeList;
    private JButton okButton = null;
    private JButton cancelButton = null;
    /**
     * Value handed back by show; show resets it to null on each call, so cancelling or closing the
     * window yields null.
     */
    private String result = null;
    private JRadioButton radioArray, radioSimple;
    /**
     * Type name without its array prefix; show stores it and the list selects it only once the
     * window opens.
     */
    private String initialType;

    private static Localizator _localizator = new Localizator(TypeChooser.class.getClassLoader(), "ch/dunes/gui/editor/Editors");

    /**
     * Builds the returned string from the list's selected element, adding "Array/" when the array
     * button is on. Example: "four" selected with array on gives "Array/four". With nothing
     * selected, result stays null and gets no prefix. Disposing ends the blocking setVisible call
     * in show.
     */
    private Action actionAccept = new AbstractAction(_localizator.getResourceString("ACCEPT"), null) {
        public void actionPerformed(ActionEvent e) {
            String value = (String) typeList.getSelectedElement();
            if(value != null)
                result = value;
            if(radioArray.isSelected() && result != null)
                result = "Array/" + result;
            dispose();
        }
    };

    /**
     * Forces show to return null, whatever was set before.
     */
    private Action actionCancel = new AbstractAction(_localizator.getResourceString("CANCEL"), null) {
        public void actionPerformed(ActionEvent e) {
            result = null;
            dispose();
        }
    };

    public TypeChooser(Frame owner) {
        // Modal, so setVisible in show blocks until the dialog is disposed.
        super(owner, true);
        createUI();

        // The list is started and the initial selection applied only when the window opens, after
        // show has stored initialType and loaded the elements.
        addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) {
                typeList.startup();
                typeList.setSelectedElement(initialType);
            }
        });
    }

    public TypeChooser(Dialog owner) {
        super(owner, true);
        createUI();

        // Same open-time startup as the Frame constructor.
        addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) {
                typeList.startup();
                typeList.setSelectedElement(initialType);
            }
        });
    }

    /**
     * Displays the TypeChooser
     * @param availableTypes the types that can be used as attribute/var/param...
     * @param canCreateArray false if an array is not allowed
     * @param currentType the current type
     * @return The choosen type, including "Array/." if necessary
     */
    public String show(String[] availableTypes, boolean canCreateArray, String currentType) {
        setTitle(_localizator.getResourceString("TYPE_CHOOSER_TITLE"));

        boolean isArray = false;
        String type = currentType;
        // The prefix test ignores case, so "array/x" and "Array/x" both count as arrays, and
        // cutting by the prefix length leaves "x" either way.
        if(currentType != null && currentType.toLowerCase().startsWith("Array/".toLowerCase())) {
            isArray = true;
            type = currentType.substring("Array/".length());
        }

        // When arrays are not allowed the array button is disabled, but a current array type still
        // selects it.
        radioArray.setEnabled(canCreateArray);
        if(isArray)
            radioArray.setSelected(true);
        else
            radioSimple.setSelected(true);

        // Reset before showing so that closing the window without accepting returns null.
        result = null;
        initialType = type;

        // Init list data
        typeList.setElements(Arrays.asList(availableTypes));

        // The width comes from pack while the height is fixed at 285 pixels, and resizing is
        // turned off.
        int h = 285;

        // Size & show window - perfectly centered
        pack();
        int w = getWidth();
        setSize(w,h);
        setResizable(false);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        UIUtils.centerWindow(this);
        // Blocks here because the dialog is modal; result is read only after accept, cancel or a
        // window close disposes it.
        setVisible(true);

        return result;
    }

    /**
     * Builds the content: the type list in the center with the simple/array radio buttons as its
     * accessory, the button row at the bottom, and the key bindings. Both constructors run it
     * before show, so typeList and both radio buttons exist when show uses them.
     */
    private void createUI() {
        // Main panel
        JPanel mainPanel = new JPanel(new BorderLayout());
        // On macOS the panel is transparent with an 8-pixel margin; on other systems it paints the
        // control background with no margin.
        if(UIUtils.isMacOs()) {
            mainPanel.setOpaque(false);
            mainPanel.setBorder(new EmptyBorder(8, 8, 8, 8));
        }
        else {
            mainPanel.setOpaque(true);
            mainPanel.setBackground(UIUtils.dunesControlBackground);
            mainPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
        }
        getContentPane().setLayout(new BorderLayout());
        getContentPane().setBackground(UIUtils.dunesGray50);

        // The list
        typeList = new TypeListPanel();
        // The group keeps the two radio buttons mutually exclusive, and show selects one of them
        // on each call.
        ButtonGroup bg = new ButtonGroup();
        JPanel leftPanel = new JPanel();
        BoxLayout layout = new BoxLayout(leftPanel, BoxLayout.Y_AXIS);
        leftPanel.setLayout(layout);
        leftPanel.setOpaque(false);
        radioSimple = new JRadioButton(_localizator.getResourceString("TYPE_SIMPLE"));
        radioSimple.setOpaque(false);
        radioSimple.setHorizontalAlignment(SwingConstants.RIGHT);
        leftPanel.add(radioSimple);
        bg.add(radioSimple);
        radioArray  = new JRadioButton(_localizator.getResourceString("TYPE_ARRAY"));
        radioArray.setOpaque(false);
        leftPanel.add(radioArray);
        bg.add(radioArray);
        typeList.setAccesoryComponent(leftPanel);

        // A pick reported by the list accepts at once, through the same action as the OK button.
        typeList.addListPanelListener(new ListPanelListener() {
            public void listPanelDidSelect(ListPanelEvent evt) { actionAccept.actionPerformed(null); }
            public void listPanelSelectionChanged(ListPanelEvent evt) {}
        });

        mainPanel.add(typeList, BorderLayout.CENTER);

        getContentPane().add(createActionPanel(), BorderLayout.SOUTH);
        getContentPane().add(mainPanel, BorderLayout.CENTER);

        //add ESCAPE and ENTER key bindings
        typeList.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
        typeList.getActionMap().put("cancel", actionCancel);
        // Enter is bound only while the list itself has focus, whereas Escape cancels from
        // anywhere in the focused window.
        typeList.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "enter");
        typeList.getActionMap().put("enter", actionAccept);
    }

    /**
     * Builds the bottom bar: a one-row, two-column grid holding Cancel then OK, placed at the east
     * edge.
     */
    private JPanel createActionPanel()  {
        JPanel fullPanel = new JPanel(new BorderLayout());
        JPanel buttonPanel = new JPanel();
        GridLayout layout = new GridLayout(1,2);
        buttonPanel.setLayout(layout);
        buttonPanel.setOpaque(false);

        cancelButton = getCommonButton(actionCancel);
        cancelButton.setPreferredSize(new Dimension(80, 24));
        // Neither button becomes the root pane's default button, so Enter is handled only by the
        // list's key binding.
        cancelButton.setDefaultCapable(false);
        buttonPanel.add(cancelButton);

        okButton = getCommonButton(actionAccept);
        okButton.setDefaultCapable(false);
        buttonPanel.add(okButton);

        if(!UIUtils.isMacOs()) {
            fullPanel.setOpaque(true);
            fullPanel.setBackground(UIUtils.dunesControlBackground);
        }
        else
            fullPanel.setOpaque(false);

        fullPanel.add(buttonPanel, BorderLayout.EAST);
        fullPanel.doLayout();

        return fullPanel;
    }

    /**
     * Wraps an action button in a compound border: an outer SoloLineBorder in the gray text color,
     * with 4 pixels of inner padding on the left and right.
     */
    private JButton getCommonButton(Action action) {
        JButton result = UIUtils.getActionButton(action);
        result.setToolTipText("");
        result.setHorizontalAlignment(SwingConstants.LEFT);

        result.setBorderPainted(true);
        Border outB = null;
        outB = new SoloLineBorder(7, UIUtils.dunesGrayText, 1);
        Border intB = BorderFactory.createEmptyBorder(0, 4, 0, 4);
        Border fullBorder = BorderFactory.createCompoundBorder(outB,intB);
        result.setBorder(fullBorder);

        return result;
    }

    /**
     * Picks the constructor that matches the owner's type; any other Window, including null,
     * raises IllegalArgumentException before a dialog is built.
     */
    public static String chooseType(Window win, String[] initialStrings, boolean canCreateArray, String current) {
        TypeChooser chooser = null;
        if(win instanceof Dialog) {
            chooser = new TypeChooser((Dialog)win);
        }
        else if(win instanceof Frame) {
            chooser = new TypeChooser((Frame)win);
        }
        else
            throw new IllegalArgumentException("Unsupported owner : "+win);

        return chooser.show(initialStrings, canCreateArray, current);
    }


    /**
     * Same as the array variant, but first copies the collection into an array; a null collection
     * gives an empty list.
     */
    public static String chooseType(Window win, Collection<String> listOfString, boolean canCreateArray, String current) {
        TypeChooser chooser = null;
        if(win instanceof Dialog) {
            chooser = new TypeChooser((Dialog)win);
        }
        else if(win instanceof Frame) {
            chooser =  new TypeChooser((Frame)win);
        }
        else
            throw new IllegalArgumentException("Unsupported owner : "+win);

        String[] initialStrings;
        if(listOfString!=null) {
            initialStrings = new String[listOfString.size()];
            listOfString.toArray(initialStrings);
        }
        else
            initialStrings = new String[0];

        return chooser.show(initialStrings, canCreateArray, current);
    }


    /**
     * Table model whose cells all refuse editing.
     */
    private class LocalTableModel extends DefaultTableModel {
        LocalTableModel( Vector data, Vector columnNames) {
            super(data, columnNames);
        }
        public boolean isCellEditable( int row, int column) {
            return false;
        }
    }

    /**
     * Draws a cell with the table's selection or normal colors and its font, and gives a selected
     * cell a blue line border instead of noFocusBorder.
     */
    public class LocalCellRenderer extends DefaultTableCellRenderer {
        private LineBorder selBorder= new LineBorder(UIUtils.dunesBlueColor);

        public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            if(isSelected) {
                super.setForeground(table.getSelectionForeground());
                super.setBackground(table.getSelectionBackground());
            }
            else {
                super.setForeground(table.getForeground());
                super.setBackground(table.getBackground());
            }
            setFont(table.getFont());
            if (isSelected)
                setBorder( selBorder);
            else
                setBorder( noFocusBorder);
            // setValue sets the label text from the value; the renderer returns itself, so one
            // label serves every cell.
            setValue( value);
            return this;
        }
    }

    /**
     * main - for testing
     */
    public static void main(String[] args) {
        // Opens a frame, then a chooser with arrays allowed and "Array/four" as the current value,
        // so the array button and "four" start selected; it prints the result and exits the JVM.
        JFrame mainF = new JFrame();
        mainF.setBounds(100, 100, 300, 300);
        mainF.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        mainF.setVisible(true);

        String[] values = new String[] {"one", "two", "three", "four", "five"};
        String result = TypeChooser.chooseType(mainF, values, true, "Array/four");
        System.out.println("Result : "+result);
        System.exit(0);
    }
}
