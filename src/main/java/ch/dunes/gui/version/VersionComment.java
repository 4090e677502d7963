/*
 * Modal, always-on-top dialog that works out the next version from a current version and a version
 * type. It shows the archived version history above a comment area and asks for the comment of the
 * new version. All work happens in the constructor: setup computes the next version, builds the
 * window at the given point and shows it, so the constructor returns only after the dialog is
 * hidden. OK stores the next version and the typed text in versionHistoryItem and clears
 * isCanceled. Cancel or closing the window leaves isCanceled true and versionHistoryItem null.
 */
package ch.dunes.gui.version;

import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.plaf.VMOLabelUI;
import ch.dunes.gui.plaf.VMOTextAreaUI;
import ch.dunes.model.dunes.VersionHistoryItem;
import ch.dunes.vso.list.VersionHistoryListPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * Display a comment dialog box to be recorded as the last comment of the version increment
 * 
 * 
 */
public class VersionComment extends JDialog implements ActionListener {

    private JPanel upperPanel = new JPanel();
    private JPanel lowerPanel = new JPanel();

    private JTextArea textbox = new JTextArea();
    private JButton okButton, cancelButton;

    /**
     * Computed once in setup, before the title and the comment label that display it; it is also
     * the first element of the OK result.
     */
    private String nextVersion;

    /**
     * Set on OK: element 0 is the next version and element 1 the comment text. It is null if the
     * dialog was cancelled or closed.
     */
    public String[] versionHistoryItem;
    /**
     * Starts true in setup and becomes false only through OK.
     */
    public boolean isCanceled;

    ArrayList<VersionHistoryItem> archivedVersionHistoryItems;

    /**
     * Constructor, call setup
     * @param point Point of the dialog box
     * @param currentVersion Current version
     * @param versionType Next version type 0(MAJOR) 1(MINOR) 2(SUBMINOR)
     * @param archivedVersionHistoryItems
     */
    public VersionComment(Dialog owner, Point point, String currentVersion, int versionType, ArrayList<VersionHistoryItem> archivedVersionHistoryItems) {
        super(owner);
        setup(point, currentVersion, versionType, archivedVersionHistoryItems);
    }

    /**
     * Constructor, call setup
     * @param point Point of the dialog box
     * @param currentVersion Current version
     * @param versionType Next version type 0(MAJOR) 1(MINOR) 2(SUBMINOR)
     * @param archivedVersionHistoryItems
     */
    public VersionComment(Frame owner, Point point, String currentVersion, int versionType, ArrayList<VersionHistoryItem> archivedVersionHistoryItems) {
        super(owner);
        setup(point, currentVersion, versionType, archivedVersionHistoryItems);
    }


    /**
     * Create and display a dialog box comment
     * @param point Point of the dialog box
     * @param currentVersion Current version
     * @param versionType Next version type 0(MAJOR) 1(MINOR) 2(SUBMINOR)
     * @param archivedVersionHistoryItems
     */
    private void setup(Point point, String currentVersion, int versionType, ArrayList<VersionHistoryItem> archivedVersionHistoryItems) {

        this.archivedVersionHistoryItems = archivedVersionHistoryItems;
        // Must run first because the title and comment label below both include nextVersion. A
        // null currentVersion throws a NullPointerException here, since this getNextVersion has no
        // default for it.
        nextVersion = getNextVersion(currentVersion, versionType);

        isCanceled = true;
        this.setName("versionComment");
        setTitle("Version comment " + currentVersion + " -> " + nextVersion);
        setLocation(point);
        setAlwaysOnTop(true);
        // Modal is set before the setVisible call at the end of setup, so that call blocks until
        // closeMe hides the dialog.
        setModal(true);

        setBackground(Color.WHITE);

        textbox.setName("textboxVersionComment");
        textbox.setEditable(true);
        textbox.setWrapStyleWord(true);
        textbox.setLineWrap(true);
        textbox.setOpaque(true);
        textbox.setBackground(Color.white);
        textbox.setRows(10);
        textbox.setColumns(50);
        textbox.setFont(VCOFonts.FIELD);
        textbox.setUI(new VMOTextAreaUI());
        textbox.setMargin(new Insets(0, 4, 0, 4));

        JScrollPane scrollingArea2 = new JScrollPane(textbox);
        scrollingArea2.setBorder(new LineBorder(UIUtils.dunesGrayBorder));

        cancelButton = UIUtils.getActionButton("Cancel", "cmd.cancel", null, this);
        cancelButton.setMinimumSize(new Dimension(50, 18));
        cancelButton.setBorderPainted(true);
        cancelButton.setBorder(new EmptyBorder(2, 0, 0, 0));

        Border in = new EmptyBorder(8, 4, 0, 12);
        Border out = new SoloLineBorder(7, VCOColors.BUTTONAREA.BORDER);
        Border full = new CompoundBorder(out, in);
        cancelButton.setBorderPainted(true);
        cancelButton.setBorder(full);

        // OK is enabled from the start, so an empty comment can be confirmed.
        okButton = UIUtils.getActionButton("OK", "cmd.ok", null, this);
        okButton.setName("okButtonVersionComment");
        okButton.setMinimumSize(new Dimension(50, 18));
        okButton.setBorder(new EmptyBorder(2, 0, 0, 0));
        okButton.setBorderPainted(true);
        okButton.setBorder(full);

        JPanel comment = new JPanel(new BorderLayout());
        JLabel labelComment = new JLabel("Enter your comment for version " + nextVersion + ":");
        labelComment.setUI(new VMOLabelUI());
        labelComment.setFont(VCOFonts.FIELDLABEL);
        comment.add(labelComment, BorderLayout.NORTH);
        comment.add(scrollingArea2, BorderLayout.CENTER);
        comment.setBorder(BorderFactory.createEmptyBorder(10, 5, 10, 5));

        lowerPanel = getActionPanel();

        // The archived history fills the top of the dialog. Both the list panel and its scroll
        // pane ask for 200 by 300 pixels, which pack uses when sizing the window.
        VersionHistoryListPanel vhPanel = new VersionHistoryListPanel();
        vhPanel.setElements(this.archivedVersionHistoryItems);
        JScrollPane scrollingArea1 = new JScrollPane(vhPanel);
        scrollingArea1.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        vhPanel.setPreferredSize(new Dimension(200, 300));
        scrollingArea1.setPreferredSize(new Dimension(200, 300));

        getContentPane().setLayout(new BorderLayout());

        getContentPane().add(scrollingArea1, BorderLayout.NORTH);
        getContentPane().add(comment, BorderLayout.CENTER);
        getContentPane().add(lowerPanel, BorderLayout.SOUTH);

        setResizable(true);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                closeMe(true);
            }
        });

        pack();
        textbox.requestFocus();
        // Shown last, after pack has laid out the window. Because the dialog is modal, this call,
        // and with it the constructor, returns only once the dialog is hidden.
        this.setVisible(true);
    }

    /**
     * Create and returns the panel containing the necessary cancel or validate buttons.
     * 
     * @return action panel
     */
    private JPanel getActionPanel() {

        JPanel fullPanel = new JPanel(new BorderLayout());
        // This action panel is opaque and painted with the button-area background, unlike the
        // transparent one in the increment dialog.
        fullPanel.setBackground(VCOColors.BUTTONAREA.BACKGROUND);
        fullPanel.setOpaque(true);

        JPanel centerPanel = new JPanel(new GridLayout(1, 2));
        centerPanel.setOpaque(false);

        Border in = new EmptyBorder(0, 0, 4, 0);
        Border out = new SoloLineBorder(1, VCOColors.BUTTONAREA.BORDER);
        Border full = new CompoundBorder(out, in);
        fullPanel.setBorder(full);

        centerPanel.add(cancelButton);
        centerPanel.add(okButton);

        fullPanel.add(centerPanel, BorderLayout.EAST);

        return fullPanel;
    }

    /**
     * Close the dialog box.
     * 
     * @param isCanceled
     *            true if box canceled, otherwise false.
     */
    private void closeMe(boolean isCanceled) {
        // Hiding the dialog ends the blocking setVisible call in setup, after which the caller
        // reads isCanceled and versionHistoryItem.
        this.isCanceled = isCanceled;
        this.setVisible(false);
    }


    /**
     * Concrete implementation from {@link ActionListener}.
     * 
     * @param e
     *            event generated by the user.
     */
    public void actionPerformed(ActionEvent e) {
        String actionCommand = e.getActionCommand();
        // Commands come from the UIUtils.getActionButton calls in setup; other commands are
        // ignored.
        if (actionCommand.equals("cmd.ok")) {
            // Pairs nextVersion with the comment exactly as typed, which may be empty.
            versionHistoryItem = new String[] { nextVersion, textbox.getText() };
            closeMe(false);
        } else if (actionCommand.equals("cmd.cancel")) {
            closeMe(true);
        }
    }

    /**
     * Compute the next version string
     * @param currentVersion Current version
     * @param versionType Next version type 0(MAJOR) 1(MINOR) 2(SUBMINOR)
     * @return string next version
     */
    private String getNextVersion(String currentVersion, int versionType) {
        // Dots become colons because split takes a regular expression. Parts after versionType are
        // then reset to zero and the chosen part is raised by one, so 2.0.9 with type 2 gives
        // 2.0.10. The input must be non-null, have at least three parts and be numeric at
        // versionType, or an exception is thrown.
        String[] versions = currentVersion.replace('.', ':').split(":");
        for (int i = 2; i > versionType; i--) {
            versions[i] = "0";
        }
        int newVer = Integer.parseInt(versions[versionType]) + 1;
        versions[versionType] = Integer.toString(newVer);

        // Parts after the third are dropped from the result.
        return versions[0] + "." + versions[1] + "." + versions[2];

    }
    
}
