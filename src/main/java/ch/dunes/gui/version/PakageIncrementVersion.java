/*
 * Modal, always-on-top dialog that asks the user which part of a three-part version to raise for
 * all elements (major, minor or sub-minor) and asks for a comment. The constructor builds and
 * packs the window but does not show it, so the caller shows it and reads the public fields
 * isCanceled, typeVersion and comment once it hides. Clicking a type button stores the type in
 * typeVersion, highlights that button and enables OK. OK copies the text into comment and closes
 * with isCanceled false, while Cancel or the close box closes with it true. getNextVersion
 * separately turns a dotted version and a type number into the next version string.
 */
package ch.dunes.gui.version;

import ch.dunes.gui.DunesBevelBorder;
import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.plaf.VMOAbstractButtonUI;
import ch.dunes.gui.plaf.VMOLabelUI;
import ch.dunes.gui.plaf.VMOTextAreaUI;
import ch.dunes.model.dunes.VersionHistoryItem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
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
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * Display a comment dialog box to be recorded as the last comment of the version increment for all elements
 * 
 * 
 */
public class PakageIncrementVersion extends JDialog implements ActionListener {

    private JPanel upperPanel     = new JPanel();
    private JPanel lowerPanel     = new JPanel();
    
    private JTextArea textbox     = new JTextArea();
    private JButton okButton, cancelButton;
    
    /**
     * The three version-type buttons, whose listeners restyle one another. All three must be
     * assigned before any is clicked, which holds because getVersionTypePanel creates all of them
     * before the dialog can be shown.
     */
    private JButton m_buttonMajor, m_buttonMinor, m_buttonSubminor ;
    private JLabel m_fullString;
    
    /**
     * Starts true in setup and is set false only when OK is pressed, so closing the window also
     * counts as cancelling.
     */
    public boolean isCanceled;
    /**
     * Chosen part to raise: 0 major, 1 minor, 2 sub-minor, the same numbering as the versionType
     * argument of getNextVersion. It stays -1 until a type button is clicked.
     */
    public int typeVersion = -1;
    /**
     * Filled from the text area only on OK; it stays empty after a cancel.
     */
    public String comment = "";
    
    ArrayList<VersionHistoryItem> archivedVersionHistoryItems;

    /**
     * Constructor, call setup
     * @param owner owner frame of the dialog box
     */
    public PakageIncrementVersion(Frame owner) {
        super(owner);
        setup();
    }

    /**
     * Create the dialog box comment
     */
    private void setup() {

        isCanceled = true;
        setTitle("Increment version of all elements");
        setAlwaysOnTop(true);
        // Because the dialog is modal, showing it blocks the caller until closeMe hides it, after
        // which the public result fields can be read.
        setModal(true);

        setBackground(Color.WHITE);

        textbox.setName("commentArea");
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
        scrollingArea2.setName("commentPane");
        scrollingArea2.setBorder(new LineBorder(UIUtils.dunesGrayBorder));

        cancelButton = UIUtils.getActionButton("Cancel", "cmd.cancel", null, this);
        cancelButton.setMinimumSize(new Dimension(50, 18));
        cancelButton.setBorderPainted(true);
        cancelButton.setBorder(new EmptyBorder(2, 0, 0, 0));
        
        // Both action buttons share this compound border: an outer SoloLineBorder around inner
        // padding of 8 top, 4 left and 12 right.
        Border in = new EmptyBorder(8, 4, 0, 12);
        Border out = new SoloLineBorder(7, VCOColors.BUTTONAREA.BORDER);
        Border full = new CompoundBorder(out, in);
        cancelButton.setBorderPainted(true);
        cancelButton.setBorder(full);

        okButton = UIUtils.getActionButton("OK", "cmd.ok", null, this);
        okButton.setName("okButton");
        okButton.setMinimumSize(new Dimension(50, 18));
        okButton.setBorder(new EmptyBorder(2, 0, 0, 0));
        okButton.setBorderPainted(true);
        okButton.setBorder(full);
        // OK starts disabled and only the version-type listeners enable it. A confirmed dialog
        // therefore always holds typeVersion 0, 1 or 2, never -1.
        okButton.setEnabled(false);

        JPanel comment = new JPanel(new BorderLayout());
        Label labelComment = new Label("Enter your comment:");
        labelComment.setFont(UIUtils.getNormalTextFont());
        comment.add(labelComment, BorderLayout.NORTH);
        comment.add(scrollingArea2, BorderLayout.CENTER);
        comment.setBorder(BorderFactory.createEmptyBorder(10, 5, 10, 5));

        // getActionPanel adds cancelButton and okButton, so both must be created above before this
        // call.
        lowerPanel = getActionPanel();
        upperPanel = getVersionTypePanel();
  
        
        getContentPane().setLayout(new BorderLayout());

        getContentPane().add(upperPanel, BorderLayout.NORTH);
        getContentPane().add(comment, BorderLayout.CENTER);
        getContentPane().add(lowerPanel, BorderLayout.SOUTH);

        setResizable(true);
        
        // Closing through the window frame takes the same path as Cancel.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                closeMe(true);
            }
        });

        pack();
        textbox.requestFocus();
    }

    /**
     * return plusbutton 
     * @return a button 
     */
    private JButton getPlusButton()
    {
        // These buttons cannot take keyboard focus, so clicking a version type leaves focus where
        // it was, for example in the comment area.
        JButton button = new JButton("");
        button.setFocusPainted(false);
        button.setBorder(UIUtils.getBevelButtonBorder());
        button.setFocusable(false);
        
        return button;
    }

    /**
     * return a point label 
     * @return  return a jlabel like a point
     */
    private JLabel getPointLabel()
    {
        // Dot placed between the type buttons so the row reads like a version number: Major .
        // Minor . Sub-minor.
        JLabel label = new JLabel(".");
        
        label.setFont(UIUtils.getTitleTextFont());
        label.setBorder(new EmptyBorder(0, 2, 0, 2));
        label.setVerticalAlignment(SwingConstants.BOTTOM);
        
        return label;
    }
    
    /**
     * return a basic swing label 
     * @return  return a label with the default colour etc.
     */
    private JLabel getCommonLabel()
    {
        JLabel label = new JLabel();
        
        label.setBorder(new EmptyBorder(0, 4, 0, 4));
        label.setVerticalAlignment(SwingConstants.BOTTOM);
        label.setOpaque(true);
        label.setBackground(UIUtils.dunesControlBackground);
        
        return label;
    }
    
    /**
     * Return a panel with the version type buttons.
     * @return a jpanel with the buttons
     */
    private JPanel getVersionTypePanel()
    {
        JPanel fullPanel = new JPanel(new BorderLayout());
        
        fullPanel.setName("incrementPanel");
        fullPanel.setOpaque(true);
        fullPanel.setBackground(VCOColors.BUTTONAREA.BACKGROUND);
        
        JPanel centerPanel = new JPanel();
        centerPanel.setOpaque(false);
        
        
        Border in = new EmptyBorder(0, 0, 4, 0);
        Border out = new SoloLineBorder(1, VCOColors.BUTTONAREA.BORDER);
        Border full = new CompoundBorder(out, in);
        fullPanel.setBorder(full);
        
        // The button row sits at the left edge of the full-width top panel.
        fullPanel.add(centerPanel, BorderLayout.WEST);

        
        m_fullString = this.getCommonLabel();
        m_fullString.setOpaque(false);
        m_fullString.setText("Select the version type to increment: ");
        m_fullString.setUI(new VMOLabelUI());
        m_fullString.setFont(VCOFonts.FIELDLABEL);
        centerPanel.add(m_fullString);
        
        m_buttonMajor = this.getPlusButton();
        m_buttonMajor.setName("m_buttonMajor");
        m_buttonMajor.setText(" Major ");
        m_buttonMajor.setUI(new VMOAbstractButtonUI());
        m_buttonMajor.setFont(VCOFonts.FIELD);
        // Each of the three listeners follows one pattern. It stores its type number, enables OK,
        // and gives its own button the selected border and blue text. It also resets the other two
        // buttons to the plain bevel border and black text, so only one type appears chosen at a
        // time.
        m_buttonMajor.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                typeVersion = 0;
                okButton.setEnabled(true);
                m_buttonMajor.setBorder( getBevelButtonBorderSelected());
                m_buttonMinor.setBorder( UIUtils.getBevelButtonBorder());
                m_buttonSubminor.setBorder( UIUtils.getBevelButtonBorder());
                
                m_buttonMajor.setForeground(UIUtils.dunesBlueSelectionBorder);
                m_buttonMinor.setForeground(UIUtils.dunesBlackColor);
                m_buttonSubminor.setForeground(UIUtils.dunesBlackColor);
            }
        });
        centerPanel.add(m_buttonMajor );
        centerPanel.add(getPointLabel());

        m_buttonMinor = this.getPlusButton();
        m_buttonMinor.setName("m_buttonMinor");
        m_buttonMinor.setText(" Minor ");
        m_buttonMinor.setUI(new VMOAbstractButtonUI());
        m_buttonMinor.setFont(VCOFonts.FIELD);
        // Same pattern as the Major listener, with type 1.
        m_buttonMinor.addActionListener( new ActionListener( ) {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                
                typeVersion = 1;
                okButton.setEnabled(true);
                m_buttonMajor.setBorder( UIUtils.getBevelButtonBorder());
                m_buttonMinor.setBorder( getBevelButtonBorderSelected());
                m_buttonSubminor.setBorder( UIUtils.getBevelButtonBorder());
                
                m_buttonMajor.setForeground(UIUtils.dunesBlackColor);
                m_buttonMinor.setForeground(UIUtils.dunesBlueSelectionBorder);
                m_buttonSubminor.setForeground(UIUtils.dunesBlackColor);
            }
        });
        centerPanel.add(m_buttonMinor );
        centerPanel.add(getPointLabel());
        

        m_buttonSubminor = this.getPlusButton();
        m_buttonSubminor.setName("m_buttonSubminor");
        m_buttonSubminor.setText(" Sub-minor ");
        m_buttonSubminor.setUI(new VMOAbstractButtonUI());
        m_buttonSubminor.setFont(VCOFonts.FIELD);
        // Same pattern again, with type 2.
        m_buttonSubminor.addActionListener( new ActionListener( ) {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                
                typeVersion = 2;
                okButton.setEnabled(true);
                m_buttonMajor.setBorder( UIUtils.getBevelButtonBorder());
                m_buttonMinor.setBorder( UIUtils.getBevelButtonBorder());
                m_buttonSubminor.setBorder( getBevelButtonBorderSelected());
                

                m_buttonMajor.setForeground(UIUtils.dunesBlackColor);
                m_buttonMinor.setForeground(UIUtils.dunesBlackColor);
                m_buttonSubminor.setForeground(UIUtils.dunesBlueSelectionBorder);
            }
        });
        centerPanel.add(m_buttonSubminor );
        
        
        return fullPanel;
    }
    
    
    /**
     * Create and returns the panel containing the necessary cancel or validate buttons.
     * @return action panel
     */
    private JPanel getActionPanel() {

        JPanel fullPanel = new JPanel(new BorderLayout());
        fullPanel.setOpaque(false);

        // A one-row, two-column grid gives Cancel and OK equal widths, with Cancel on the left.
        // Placing the grid EAST pushes it to the right edge.
        JPanel centerPanel = new JPanel(new GridLayout(1, 2));
        centerPanel.setOpaque(false);
            
        Border in = new EmptyBorder(0, 0, 4, 0);
        Border out = new SoloLineBorder(1, UIUtils.dunesGrayBorder);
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
        // Hiding the dialog ends the caller's modal wait; dispose is not called here.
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
        // The commands are the ones passed to UIUtils.getActionButton in setup, and any other
        // command is ignored. The version-type buttons have their own listeners and do not reach
        // this method.
        String actionCommand = e.getActionCommand();
        if(actionCommand.equals("cmd.ok"))
        {
            comment = textbox.getText();
            closeMe(false);
        } else if(actionCommand.equals("cmd.cancel"))
        {
            closeMe(true);
        } 
    }
    
    /**
     * Compute the next version string
     * @param currentVersion Current version
     * @param versionType Next version type 0(MAJOR) 1(MINOR) 2(SUBMINOR)
     * @return string next version
     */
    public String getNextVersion(String currentVersion, int versionType)
    {
        String[] versions = { "0", "0", "0" };
        
        // A null or empty version is treated as 0.0.0, so a minor increment of it returns 0.1.0.
        if(currentVersion == null || currentVersion.length()== 0)
            currentVersion="0.0.0";
        
        // Dots are swapped for colons before splitting because split takes a regular expression,
        // in which an unescaped dot matches any character.
        if(currentVersion!=null)
            versions = currentVersion.replace('.', ':').split(":");
        
        // Every part to the right of the raised one is reset to zero, and parts to its left are
        // kept. Example: 1.4.7 with type 1 zeroes index 2, then raises index 1 from 4 to 5, giving
        // 1.5.0. With type 0 the same input gives 2.0.0.
        for (int i = 2; i > versionType; i--) {
            versions[i] = "0";
        }
        // The version needs at least three parts, a numeric part at versionType, and a versionType
        // from 0 to 2. For example, 4.2 throws ArrayIndexOutOfBoundsException, and 1.x.0 with type
        // 1 throws NumberFormatException.
        int newVer = Integer.parseInt(versions[versionType]) + 1;
        versions[versionType] = Integer.toString(newVer);

        return versions[0]+ "." +versions[1]+ "." +versions[2];    
        
    }
    
    
    /**
     * get bevel button border selected 
     * @return a selected border for the button
     */
    public Border getBevelButtonBorderSelected()
    {
        // Builds a new border on each call, with a blue line drawn around the bevel to mark the
        // selected type button.
        Border in = new DunesBevelBorder();
        Border out = new LineBorder(UIUtils.dunesBlueSelectionBorder);
        return new CompoundBorder(out, in);
    }
    
}
