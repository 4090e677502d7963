/*
 * Shows a modal about dialog that the constructor builds once: a title band on top, an info strip
 * at the bottom, and a middle area with the icon, the version, the Java version and the build
 * number. A version reported by DynamicInfo replaces the one the caller passes. Clicking anywhere
 * on the dialog or closing the window disposes it, and losing activation brings it back to the
 * front.
 */
package ch.dunes.gui;

import ch.dunes.util.DynamicInfo;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class AboutPanel extends JDialog implements ActionListener {

    private ImageIcon icon = null;
    private String title = null;
    private String version = null;
    private String info = null;
    private String buildNumber = null;
    private String buildDate = null;

    private Font smallFont = null;

    private JButton okButton = null;

    /**
     * The frame may be null; the dialog itself is then passed to getIconImage, so that call always
     * receives a window. smallFont is set before createUI runs because the info label uses it.
     */
    public AboutPanel(JFrame frame, String iconPath, String title, String version, String info) {
        super(frame, true);
        Window parent = frame;
        if (parent == null) {
            parent =  this;
        }
        icon = UIUtils.getIconImage(parent, iconPath);
        this.title = title;
        this.version = version;
        this.info = info;
        if (DynamicInfo.getApplicationVersion() != null) {
            this.version = DynamicInfo.getApplicationVersion();
        }
        smallFont = new Font(UIUtils.getFontFamilyName(), Font.BOLD, 9);
        createUI();
        setResizable(false);
    }

    /**
     * Replaces missing build data with placeholder text; without this, concatenating a null build
     * number would print the word null in its label.
     */
    private void readAppInfo() {
        buildNumber = DynamicInfo.getBuildNumber();
        buildDate = DynamicInfo.getBuildDate();
        if (buildNumber == null) {
            buildNumber = "Internal";
        }
        if (buildDate == null) {
            buildDate = "Unknown";
        }
    }

    public void createUI() {
        // Build info must be read first because the build number label is created further down.
        readAppInfo();
        // This size is provisional; show packs the dialog and keeps only the packed height.
        setSize(300,200);
        getContentPane().setLayout(new BorderLayout());
        JLabel label = new JLabel(title);
        label.setFont(UIUtils.getTitleTextFont());
        Border outside = new SoloLineBorder(5, UIUtils.dunesGrayBorder, 1);
        Border middle = new EmptyBorder(8, 8, 8, 8);
        label.setBorder(new CompoundBorder(outside, middle));
        label.setBackground(UIUtils.dunesGray50);
        label.setOpaque(true);
        label.setForeground(UIUtils.dunesGrayText);
        label.setHorizontalAlignment(SwingConstants.LEFT);
        getContentPane().add(label, BorderLayout.NORTH);
        label = new JLabel(info);
        label.setFont(smallFont);
        label.setBorder(new EmptyBorder(4, 4, 4, 4));
        label.setBackground(UIUtils.dunesGrayBorder);
        label.setOpaque(true);
        // The info strip swaps the usual roles: a border colour is its background and the control
        // background colour is its text.
        label.setForeground(UIUtils.dunesControlBackground);
        label.setVerticalAlignment(SwingConstants.BOTTOM);
        getContentPane().add(label, BorderLayout.SOUTH);
        // The centre area puts the icon on the west. The rest holds the version on top and,
        // beneath it, a two-row grid with the Java version and the build number.
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(UIUtils.dunesGray50);
        label = new JLabel(icon);
        label.setVerticalAlignment(SwingConstants.CENTER);
        label.setBorder(new EmptyBorder(16, 16, 16, 16));
        panel.add(label, BorderLayout.WEST);
        JPanel topBottomPanel = new JPanel(new BorderLayout());
        topBottomPanel.setBackground(UIUtils.dunesGray50);
        label = new JLabel(version);
        label.setFont(UIUtils.getNormalTextFont());
        outside = new SoloLineBorder(7, UIUtils.dunesGrayBorder, 1);
        middle = new EmptyBorder(2, 4, 0, 0);
        label.setBorder(new CompoundBorder(outside, middle));
        label.setForeground(UIUtils.dunesGrayText);
        label.setHorizontalAlignment(SwingConstants.LEFT);
        label.setVerticalAlignment(SwingConstants.TOP);
        topBottomPanel.add(label, BorderLayout.NORTH);
        JPanel textPanel = new JPanel(new GridLayout(2, 1));
        textPanel.setOpaque(false);
        label = new JLabel("Java VM : " + System.getProperty("java.version"));
        label.setFont(UIUtils.getNormalTextFont());
        label.setBorder(new EmptyBorder(2, 2, 0, 2));
        label.setForeground(UIUtils.dunesGrayText);
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        label.setVerticalAlignment(SwingConstants.TOP);
        textPanel.add(label);
        label = new JLabel("Build Number : " + buildNumber);
        label.setFont(UIUtils.getNormalTextFont());
        label.setBorder(new EmptyBorder(2, 2, 0, 2));
        label.setForeground(UIUtils.dunesGrayText);
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        label.setVerticalAlignment(SwingConstants.TOP);
        textPanel.add(label);
        topBottomPanel.add(textPanel, BorderLayout.SOUTH);
        panel.add(topBottomPanel, BorderLayout.CENTER);
        JPanel buttonsPanel = new JPanel();
        buttonsPanel.setLayout(new BorderLayout());
        outside = new SoloLineBorder(7, UIUtils.dunesControlBackground, 1);
        middle = new EmptyBorder(2, 4, 0, 0);
        Border combo = new CompoundBorder(outside, middle);
        getContentPane().add(panel, BorderLayout.CENTER);
        // A click anywhere on the dialog surface closes it.
        addMouseListener(new MouseAdapter() {
                             @Override
                             public void mouseClicked(MouseEvent e) {
                                 dispose();
                             }
                         }
        );
        addWindowListener(new WindowAdapter(){
                              @Override
                              public void windowClosing(WindowEvent e){
                                dispose();
                              }
                              @Override
                              public void windowDeactivated(WindowEvent e){
                                toFront();
                              }
                          }
        );
    }

    @Override
    public void show() {
        pack();
        setSize(300,getHeight());
        UIUtils.centerWindow(this);
        // Because the dialog is modal, this call blocks until the dialog is disposed.
        super.show();
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == okButton) {
            dispose();
        }
    }

    /**
     * Manual test: shows the dialog over a frame and exits the JVM as soon as the modal dialog
     * closes.
     */
    static public void main(String argv[]) {

        UIUtils.setDunesLookAndFeel();

        JFrame frame = new JFrame("TEST");

        frame.setBounds(100,100,500,500);
        frame.show();

        JTextField textField = new JTextField();

        frame.getContentPane().add(textField);

        AboutPanel a = new AboutPanel(frame, "/ch/dunes/sops/resources/images/DT_ICO_32-32_INVENT_TRANS.gif", "Inventory", "Version 1.1 Beta", "(c) Copyrights Sample Corp 2004");
        a.show();
        System.exit(0);
    }

}
