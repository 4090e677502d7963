package ch.dunes.gui.application;

import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.plaf.VMOLabelUI;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/**
 *  The main panel that pilot an editor.
 */
public class EditionPane extends JPanel {
    //-------------------------------------------------------------------------- Static Attributes
    /** The Revert button name */
    public static final String BT_REVERT_NAME = "editor_revert_link";

    /** The Save (without quitting) button name */
    public static final String BT_SAVE_NO_QUIT_NAME = "editor_save_link";

    /** The Save button name */
    public static final String BT_SAVE_NAME = "button_saveEditionPane";

    /** The Cancel button name */
    public static final String BT_CANCEL_NAME = "editor_cancel_link";

    //--------------------------------------------------------------------------------- Attributes
    /** The top component coming from the currently activated editor */
    private JComponent titlePane = null;

    /** Contains current the name of the edited object */
    private JLabel rightLabel = null;

    /** The parent frame */
    private ApplicationFrame frame = null;

    /** The edition component Viewed in the center */
    private JComponent editionComponent;

    /** The text label that displays informations about saving status */
    private JLabel infoLabel;

    /** Thread identification to hide the info label after saving change */
    private int threadID = 0;

    //------------------------------------------------------------------------------ Constructors
    /**
     * Constructor.
     */
    public EditionPane(ApplicationFrame frame) {
        super(new BorderLayout());
        this.frame = frame;
        // ---- Create the actions
        createActions();
        // The actions must exist before createUI runs, because createEditionPanel builds its
        // buttons and key bindings from these fields; in the other order they would still be null.
        createUI();
    }

    //---------------------------------------------------------------------------------- Methods
    /** Creates the action attributes. */
    private void createActions() {
        // Saves and quits. The save runs synchronously on the calling thread, so the label text
        // and disabled state are pushed to the screen first with paintImmediately.
        action_SaveCurrent = new AbstractAction(frame.getResourceString("SaveCurrent")) {
            public void actionPerformed(ActionEvent e) {
                infoLabel.setText(frame.getResourceString("Saving"));
                // Both save actions are disabled together, so the buttons and their shortcuts show
                // as unavailable while either save is running.
                action_SaveCurrent.setEnabled(false);
                action_SaveNoQuitCurrent.setEnabled(false);
                paintImmediately(0, 0, getWidth(), getHeight());
                frame.saveEdition();
                action_SaveCurrent.setEnabled(true);
                action_SaveNoQuitCurrent.setEnabled(true);
                // A single space rather than an empty string keeps the label at one line of font
                // height, so the bottom bar does not change height.
                infoLabel.setText(" ");
            }
        };
        action_SaveNoQuitCurrent = new AbstractAction(frame.getResourceString("SaveNoQuitCurrent")) {
            public void actionPerformed(ActionEvent e) {
                infoLabel.setText(frame.getResourceString("Saving"));
                action_SaveCurrent.setEnabled(false);
                action_SaveNoQuitCurrent.setEnabled(false);
                paintImmediately(0, 0, getWidth(), getHeight());
                frame.saveNoQuitEdition();
                action_SaveCurrent.setEnabled(true);
                action_SaveNoQuitCurrent.setEnabled(true);
                
                // The success text stays visible until the delayed clear below removes it.
                infoLabel.setText(frame.getResourceString("SaveSuccessful"));
                
                // ---- wait three seconds and remove label text
                threadID++;
                final int currentID = threadID;
                Thread saveThread = new Thread("SavingThread") {
                    public void run() {
                        try {
                            // Each save increments threadID and remembers its own value; only the
                            // thread of the latest save clears the text. Example: saves at t=0 s
                            // and t=2 s get ids 1 and 2. At t=3 s thread 1 sees 2 and leaves the
                            // text alone. At t=5 s thread 2 clears it.
                            // 3 * 1000 ms, so the message stays for three seconds after the most
                            // recent save.
                            sleep(3 * 1000);
                            // ---- check that no other thread has been started in the meanwhile
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    if (currentID == threadID) {
                                        infoLabel.setText(" ");
                                    }
                                }
                            });
                        } catch (InterruptedException e) {}
                    }
                };
                // An interrupted thread ends without clearing the label.
                saveThread.start();
            }
        };
        action_RevertCurrent = new AbstractAction(frame.getResourceString("RevertCurrent")) {
            public void actionPerformed(ActionEvent e) {
                // Reverting and cancelling are handled entirely by the frame; this pane only
                // forwards them.
                frame.revertEdition();
            }
        };

        action_CancelCurrent = new AbstractAction(frame.getResourceString("CancelCurrent")) {
            public void actionPerformed(ActionEvent e) {
                frame.cancelEdition();
            }
        };

    }

    /** The resource bundle used by this pane */
    private static ResourceBundle _resourceBundle = null;
    
    /**
     * Returns the resource bundle used by this pane.
     */
    public ResourceBundle getResourceBundle() {
        // The bundle is static, so it is loaded once and shared by all panes, using the default
        // locale at the time of the first call.
        if(_resourceBundle == null) {
            // This base name is the same one PreferenceDialog uses for its localized strings.
            _resourceBundle = PropertyResourceBundle.getBundle(
                    "ch/dunes/gui/application/EditionPane",
                    Locale.getDefault(),
                    getClass().getClassLoader());
        }
        return _resourceBundle;
    }
    
    /**
     * Creates the user interface of this viewer.
     */
    private void createUI() {
        setLayout(new BorderLayout());
        setBackground(VCOColors.RIGHTBACKGROUND);
        setOpaque(true);
        
        // ---- Create edition panel.
        createEditionPanel();
    }
    
    /**
     * Sets an overpainted components.
     */
    public void setTitlePane(JComponent pane) {
        // ---- Remove old top pane.
        if(titlePane != null) {
            // The old pane is removed explicitly, because adding a new component to North does not
            // remove the previous child from the panel. Passing null simply leaves North empty.
            remove(titlePane);
        }
        
        titlePane = pane;
        
        // ---- Add the top pane.
        if(titlePane != null) {
            add(titlePane, "North");
        }
    }
    
    /**
     * Returns the top component of this panel.
     */
    public JComponent getTitlePane() {
        return titlePane;
    }
    
    /**
     * Creates the component that is painted onto the bottom of the content pane.
     */
    private void createEditionPanel() {
        // This bar goes in the South region. The status label takes the free width in the center,
        // and the buttons sit on the right.
        JPanel editionPanel = new JPanel(new BorderLayout());
        
        // ---- Add the information label to the left.
        JPanel infoPanel = new JPanel(new BorderLayout());
        infoPanel.setOpaque(false);
        infoLabel = new JLabel("");
        infoLabel.setFont(VCOFonts.STATUSBOLD);
        infoLabel.setForeground(VCOColors.GREENSTATUSTEXT);
        infoLabel.setBorder(new EmptyBorder(6, 24, 0, 4));
        infoLabel.setOpaque(false);
        infoLabel.setUI(new VMOLabelUI());
        infoPanel.add(infoLabel);
        editionPanel.add(infoPanel, "Center");
        
        // ---- Add the button panel to the right.
        JPanel buttonPanel = new JPanel(new GridLayout(1, 4));
        buttonPanel.setOpaque(false);
        editionPanel.add(buttonPanel, "East");
        
        // ---- Set border
        Border intB = BorderFactory.createEmptyBorder(6, 4, 0, 24);
        Border outB = new SoloLineBorder(7, VCOColors.BUTTONAREA.BORDER, 1);
        // One border instance is shared by all four buttons.
        Border fullBorder = BorderFactory.createCompoundBorder(outB, intB);
        
        Vector<JButton> buttons = new Vector<JButton>(4);
        
        // ---- Add cancel button
        JButton button_cancel = UIUtils.getActionButton(action_CancelCurrent);
        button_cancel.setFocusable(false);
        button_cancel.setBorder(fullBorder);
        button_cancel.setBorderPainted(true);
        button_cancel.setName(BT_CANCEL_NAME);
        buttonPanel.add(button_cancel);
        
        // ---- Add revert button
        JButton button_revert = UIUtils.getActionButton(action_RevertCurrent);
        button_revert.setBorder(fullBorder);
        button_revert.setBorderPainted(true);
        button_revert.setName(BT_REVERT_NAME);
        buttonPanel.add(button_revert);
        
        // ---- Add save no quit button
        JButton button_saveNoQuit = UIUtils.getActionButton(action_SaveNoQuitCurrent);
        button_saveNoQuit.setBorder(fullBorder);
        button_saveNoQuit.setBorderPainted(true);
        button_saveNoQuit.setName(BT_SAVE_NO_QUIT_NAME);
        buttonPanel.add(button_saveNoQuit);
        // ---- Add specific action keys
        button_saveNoQuit
                .getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(
                        KeyEvent.VK_S,
                        Toolkit.getDefaultToolkit()
                                .getMenuShortcutKeyMask(),
                        false),
                        "saveNoQuit");
        // This key must match the one registered in the input map above.
        button_saveNoQuit.getActionMap().put("saveNoQuit",action_SaveNoQuitCurrent);
        
        // ---- Add the save button
        JButton button_save = UIUtils.getActionButton(action_SaveCurrent);
        button_save.setBorder(fullBorder);
        button_save.setBorderPainted(true);
        button_save.setName(BT_SAVE_NAME);
        buttonPanel.add(button_save);
        // ---- Add specific action keys
        button_save
                .getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(
                        KeyEvent.VK_S,
                        Toolkit.getDefaultToolkit()
                                .getMenuShortcutKeyMask() + InputEvent.SHIFT_MASK,
                        false),
                        "save");
        // This key must match the "save" entry in the input map.
        button_save.getActionMap().put("save",action_SaveCurrent);
        
        Border inBorder = new EmptyBorder(0,0,6,0);
        Border outBorder = new SoloLineBorder(1, VCOColors.BUTTONAREA.BORDER);
        // An outer line with 6 pixels of padding below the buttons.
        Border edBoder = new CompoundBorder(outBorder, inBorder);
        editionPanel.setBorder(edBoder);
        editionPanel.setOpaque(true);
        editionPanel.setBackground(VCOColors.BUTTONAREA.BACKGROUND);
        add(editionPanel, "South");
    }
    
    /**
     * Return the action button matching the given values.
     */
    private JButton getActionButton(String title, String action, String icon) {
        JButton result = UIUtils.getActionButton(title, action, icon, this);
        // The action command is set to the action name, so a listener can dispatch on it.
        result.setActionCommand(action);
        return result;
    }
    
    /**
     * Called when the pane is started.
     */
    public void start() {
        // Deferred to run after the events already queued, so a pane being shown in the same event
        // receives focus once it is in place.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                requestFocus();
            }
        });
    }
    
    /**
     * Monitors key events occurring on this panel.
     */
    protected void processKeyEvent(KeyEvent e) {
        super.processKeyEvent(e);
    }
    
    /**
     * Monitors key events occurring on this panel.
     */
    protected void processComponentKeyEvent(KeyEvent e) {
        // ---- Swallow.
    }
    
    /**
     * Sets the edition component.
     */
    public void setEditionComponent(JComponent editor) {
        // The previous editor is removed first, for the same reason as in setTitlePane. The new
        // editor becomes the Center component.
        if(editionComponent != null) {
            remove(editionComponent);
        }
        editionComponent = editor;
        add(editionComponent, BorderLayout.CENTER);
    }
    
    /**
     * Adds a new component.
     */
    public void add(Component comp, Object constraints) {
        super.add(comp, constraints);
    }
    
    /**
     * Removes a component.
     */
    public void remove(Component comp) {
        super.remove(comp);
    }
    
    /**
     * Removes all components.
     */
    public void removeAll() {
        super.removeAll();
    }
    
    //////////////////////////////////////////////////////// Actions
    protected Action action_SaveCurrent = null;
    
    /**
     * These fields are assigned once by createActions. The buttons and the key bindings hold the
     * same instances, so enabling or disabling an action affects both.
     */
    protected Action action_SaveNoQuitCurrent = null;
    
    protected Action action_RevertCurrent = null;
    
    protected Action action_CancelCurrent = null;
    
}
