/*
 * Draws a rounded search box: a borderless text field with a magnifier button on its right, over a
 * filled rounded shape that the panel paints itself. Pressing Enter clicks the button. The
 * button's click reaches actionPerformed here, which fires a new ActionEvent carrying the
 * configured action command to the listeners registered on the widget. Those listeners then read
 * the query through getText. A main method shows the widget in a toolbar for manual checks.
 */
package ch.dunes.vso.app.today;

import ch.dunes.gui.RolloverButton;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.plaf.VMOTextFieldUI;
import ch.dunes.util.Localizator;
import ch.dunes.vso.plaf.VSOUIUtils;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.EventListenerList;
import javax.swing.plaf.basic.BasicButtonUI;

public class SearchWidget extends JPanel implements ActionListener {

    private static Localizator _localizator = new Localizator(TodayViewer.class.getClassLoader(),
    "ch/dunes/vso/app/today/TodayPanel");
    
    private static Icon icon_search = UIUtils.getIconImage(SearchWidget.class, "/ch/dunes/gui/graphics/buttons/magnify_16x16.png");

    /**
     * Width and height in pixels of the square magnifier button.
     */
    private final int SIZE = 18;

    private JTextField searchField;

    private RolloverButton goButton;

    /**
     * Listeners of the widget itself, separate from those of goButton; only actionPerformed of
     * this class is attached to the button.
     */
    protected EventListenerList listenerList = new EventListenerList();

    /**
     * Stays null until setActionCommand is called, and events then carry a null command.
     */
    private String actionCommand;

    public SearchWidget() {
        super(new BorderLayout());
        initialize();
    }
    
    private void initialize() {
        setOpaque(false);
        // The 12 px left and 8 px right insets keep the field and button clear of the rounded ends
        // drawn in paintComponent.
        setBorder(new EmptyBorder(6, 12, 6, 8));
        final JPanel insidePanel = new JPanel(new BorderLayout());
        insidePanel.setOpaque(false);
        searchField = new JTextField();
        searchField.setUI(new VMOTextFieldUI());
        searchField.setBorder(new EmptyBorder(0, 0, 0, 0));
        searchField.setPreferredSize(new Dimension(120, 16));
        searchField.setFont(VCOFonts.FIELD);
        searchField.setForeground(VCOColors.FIELDTEXT_EDITABLE);
        // Enter goes through doClick so keyboard and mouse follow the same path to the listeners.
        searchField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                goButton.doClick();
            }
        });

        // Selecting everything on focus makes typed text replace the previous query.
        searchField.addFocusListener(new FocusAdapter() {
            public void focusGained(final FocusEvent e) {
                searchField.selectAll();
            }
        });

        // Transparent, like insidePanel, so the rounded background painted by this panel shows
        // through.
        searchField.setOpaque(false);
        searchField.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                repaint();
            }
            public void focusLost(FocusEvent e) {
                repaint();
            }
        });
        insidePanel.add(searchField);
        goButton = new RolloverButton();
        // Not focusable, so clicking the button leaves keyboard focus in the text field.
        goButton.setFocusable(false);
        goButton.setBorder(null);
        goButton.setIconTextGap(0);
        goButton.setText(null);
        goButton.setIcon(icon_search);
        goButton.setRolloverEnabled(false);
        goButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        goButton.setPreferredSize(new Dimension(SIZE, SIZE));
        goButton.setToolTipText(_localizator.getResourceString("SEARCH"));
        // A plain basic UI with no border and no opacity leaves only the icon visible.
        goButton.setUI(new BasicButtonUI());
        goButton.setOpaque(false);
        goButton.setFocusable(false);
        goButton.addActionListener(this);
        goButton.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                goButton.repaint();
            }
            public void focusLost(FocusEvent e) {
                goButton.repaint();
            }
        });
        insidePanel.add(goButton, BorderLayout.EAST);
        add(insidePanel, BorderLayout.CENTER);
        JLabel infoLabel = new JLabel(_localizator.getResourceString("SEARCH"));
        infoLabel.setFont(UIUtils.getNormalTextFont());
        infoLabel.setForeground(UIUtils.dunesGrayText);
        infoLabel.setBorder(new EmptyBorder(0, 4, 0, 4));
    }

    public void actionPerformed(ActionEvent e) {
        fireActionPerformed();
    }

    public void addActionListener(ActionListener l) {
        listenerList.add(ActionListener.class, l);
    }

    public void removeActionListener(ActionListener l) {
        listenerList.remove(ActionListener.class, l);
    }

    /**
     * The listener array holds (class, listener) pairs, so stepping back by two from the end
     * notifies the most recently added listener first. The event is built only once at least one
     * ActionListener is found, and that one instance is shared by all listeners.
     */
    protected void fireActionPerformed() {
        Object[] listeners = listenerList.getListenerList();
        ActionEvent e = null;
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ActionListener.class) {
                // Lazily create the event:
                if (e == null) {
                    String actionCommand = getActionCommand();
                    e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand, System.currentTimeMillis(),
                            0);
                }
                ((ActionListener) listeners[i + 1]).actionPerformed(e);
            }
        }
    }

    public String getActionCommand() {
        return actionCommand;
    }

    public void setActionCommand(String actionCommand) {
        this.actionCommand = actionCommand;
    }

    public String getText() {
        return searchField.getText();
    }

    /**
     * Sends focus to the text field, since the panel itself takes no input.
     */
    public void requestFocus() {
        searchField.requestFocus();
    }

    /**
     * Antialiasing is switched on only when the ch.dunes.gui.antialiasing system property is true,
     * and is reset to default at the end so later painting with the same Graphics is unaffected.
     * The arc is the smaller side less 4: at 160x30 it is min(26, 156) = 26. That exceeds the 22
     * px shape height, so the ends come out as half circles. The fill and the outline both start
     * at (3,3) with size width-8 by height-8.
     */
    protected void paintComponent(final Graphics g) {
        super.paintComponent(g);
        if (Boolean.getBoolean("ch.dunes.gui.antialiasing"))
            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if (searchField.isEditable()) {
            g.setColor(VCOColors.SEARCH.BACKGOUND);
        } else {
            g.setColor(UIUtils.dunesGray50);
        }
        int o = 1;
        int s = Math.min(getHeight() - ( 2 * o) - 2, getWidth() - (2 * o) - 2);
        g.fillRoundRect(3, 3, getWidth() - 8, getHeight() - 8, s, s);
        g.setColor(VCOColors.SEARCH.BORDER);
        ((Graphics2D) g).setStroke(new BasicStroke(o));
        g.drawRoundRect(1 * o + 2, 1 * o + 2, getWidth() - 8, getHeight() - 8, s, s);
        if (Boolean.getBoolean("ch.dunes.gui.antialiasing"))
            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_DEFAULT);
    }

    /**
     * Outlines a component with a 1 px rounded border whose arc is its smaller side, which gives a
     * pill shape.
     */
    private static class RoundedButtonBorder implements Border {

        private Insets _insets = new Insets(1, 1, 1, 1);

        private Color color;

        public RoundedButtonBorder(Color c) {
            color = c;
            // A null color falls back to black.
            if (color == null) {
                color = Color.black;
            }
        }

        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            g.setColor(color);
            ((Graphics2D) g).setStroke(new BasicStroke(1f));
            int s = Math.min(width, height);
            // Drawing to width-1 and height-1 keeps the 1 px stroke inside the component.
            g.drawRoundRect(0, 0, width - 1, height - 1, s, s);
        }

        public Insets getBorderInsets(Component c) {
            return _insets;
        }

        public boolean isBorderOpaque() {
            return false;
        }
    }
    
    public static void main(String[] args) {
        // Set before the widget is created so paintComponent turns antialiasing on.
        System.setProperty("ch.dunes.gui.antialiasing", "true");
        VSOUIUtils.setDunesLookAndFeel();
        JFrame f = new JFrame("TEST");
        f.getContentPane().setLayout(new BorderLayout());
        JToolBar tb = new JToolBar();
        
        SearchWidget widget = new SearchWidget();
        
        tb.add(new JButton("TEST ME"));
        tb.add(widget);
        f.getContentPane().add(tb, BorderLayout.NORTH);
        f.setBounds(100, 100, 640, 480);
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        f.setVisible(true);
    }

}
