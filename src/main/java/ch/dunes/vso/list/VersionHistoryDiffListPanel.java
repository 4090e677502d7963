/*
 * Displays a table of paired version history entries, where each row is a two-element
 * VersionHistoryItem array. Slot 0 holds the file's entry and slot 1 the server's, and either slot
 * may be null. The class overrides GenericListPanel hooks to supply nine column titles, cell
 * values, sort keys, search matching and a pair of comments shown as extra information.
 * showMeInDialog wraps the panel in a modal dialog with an icon legend and a Close button. That
 * button's action command reaches actionPerformed, which disposes the dialog.
 */
package ch.dunes.vso.list;

import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.pkg.ImportRow;
import ch.dunes.model.dunes.VersionHistoryItem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class VersionHistoryDiffListPanel extends GenericListPanel implements ActionListener {
	/**
	 * Created by showMeInDialog; actionPerformed relies on it having been set there before it
	 * disposes it.
	 */
	private JDialog dialog;
	
	public VersionHistoryDiffListPanel() {
		super();

		// Width in pixels for the diff icon column; it is used as both the minimum and the maximum
		// below, so that column stays exactly 20 pixels wide.
		final int size = 20;
		
		// File version
		getTable().getColumnModel().getColumn(0).setMaxWidth(80);
		getTable().getColumnModel().getColumn(1).setMaxWidth(80);
		getTable().getColumnModel().getColumn(2).setMaxWidth(200);
		// Diff bitmap
		getTable().getColumnModel().getColumn(4).setMaxWidth(size);
		// Server version
		getTable().getColumnModel().getColumn(5).setMaxWidth(80);
		getTable().getColumnModel().getColumn(6).setMaxWidth(80);
		getTable().getColumnModel().getColumn(7).setMaxWidth(200);


		// These minimum widths pair with the maxima above (60 to 80 for version and user, 160 to
		// 200 for date); comment columns 3 and 8 are given no bounds at all.
		getTable().getColumnModel().getColumn(0).setMinWidth(60);
		getTable().getColumnModel().getColumn(1).setMinWidth(60);
		getTable().getColumnModel().getColumn(2).setMinWidth(160);
		// Diff bitmap
		getTable().getColumnModel().getColumn(4).setMinWidth(size);
		// Server version
		getTable().getColumnModel().getColumn(5).setMinWidth(60);
		getTable().getColumnModel().getColumn(6).setMinWidth(60);
		getTable().getColumnModel().getColumn(7).setMinWidth(160);

	}

	/**
	 * Nine titles that line up by index with the cases in getObjectValue and getComparisonValue: 0
	 * to 3 for the file entry, 4 for the untitled diff icon and 5 to 8 for the server entry.
	 */
	protected String[] getColumnsTitle() {
		String[] values = {
				"File " + _localizator.getResourceString("VERSION"),
				"File " + _localizator.getResourceString("USERNAME"),
				"File " + _localizator.getResourceString("DATE"),
				"File " + _localizator.getResourceString("COMMENT"),
				"",
				"Server " + _localizator.getResourceString("VERSION"),
				"Server " + _localizator.getResourceString("USERNAME"),
				"Server " + _localizator.getResourceString("DATE"),
				"Server " + _localizator.getResourceString("COMMENT"),
		};

		return values;
	}

	protected Comparable getComparisonValue(int column, Object object) {
        // The version columns return the whole item, so sorting uses VersionHistoryItem's own
        // ordering (the Comparable return type requires it to implement Comparable); the other
        // columns return plain fields.
        VersionHistoryItem[] item = (VersionHistoryItem[]) object;

		switch(column) {
		case 0:
            if (item[0] != null)
                return item[0];
			
		case 1:
            if (item[0] != null)
                return item[0].getUsername();

		case 2:
            if (item[0] != null)
                return item[0].getDate();

		case 3:
            if (item[0] != null)
                return item[0].getComment();
			
		// The icon column has no real sort key, so every row compares equal there.
		case 4:
            return "";
            
		case 5:
            if (item[1] != null)
                return item[1];

		case 6:
            if (item[1] != null)
                return item[1].getUsername();

		case 7:
            if (item[1] != null)
                return item[1].getDate();

		case 8:
            if (item[1] != null)
                return item[1].getComment();
            
		default:
            return "";
		
		}
	}

    /**
     * Fixed English labels, not localized, paired index by index with the two comments from
     * getInformationValues.
     */
    protected String[] getInformationKeys(Object value) {
        return new String[] { "Comment on file", "Comment on server" };
    }

    protected String[] getInformationValues(Object value) {
        VersionHistoryItem item[] = (VersionHistoryItem[])value;

        // A missing side leaves its comment null, not empty.
        String comment1 = null;
        String comment2 = null;
        if (item[0] != null)
            comment1 = item[0].getComment();
        if (item[1] != null)
            comment2 = item[1].getComment();

        String[] values = {comment1, comment2};
		return values;
    }

	protected Object getObjectValue(Object value, int column) {
		VersionHistoryItem[] item = (VersionHistoryItem[]) value;
        
		switch(column) {
		case 0:
            if (item[0] == null)
                return "";
            // The file version gets a suffix when the file entry's diffCode is -1 or -3, the same
            // codes that column 4 tests on the server entry.
            if (item[0].diffCode == -1 || item[0].diffCode == -3)
                return item[0].getVersion() + " (???)";
            else 
			    return item[0].getVersion();

		case 1:
            if (item[0] == null)
                return "";
            return item[0].getUsername();

		case 2:
            if (item[0] == null)
                return "";
            return item[0].getDate();

		case 3:
            if (item[0] == null)
                return "";
            return item[0].getComment();

		// The icon is chosen from the file entry first (diffCode 0 or 1), then from the server
		// entry (-1 or -3). For example, a file entry with diffCode 1 shows the icon that the
		// legend labels IMPORT_NEW_VERSION. Any other combination breaks out of the switch and
		// yields the empty string.
		case 4:
            if (item[0] != null) {
                if (item[0].diffCode == 0)
                    return ImportRow._importSame;
                if (item[0].diffCode == 1)
                    return ImportRow._importEnable;
            }
            if (item[1] != null) {
                if (item[1].diffCode == -1)
                    return ImportRow._importSmaller;
                if (item[1].diffCode == -3)
                    return ImportRow._importObfuscated;
            }
            break;
            
		case 5:
            if (item[1] == null)
                return "";
            return item[1].getVersion();

		case 6:
            if (item[1] == null)
                return "";
            return item[1].getUsername();

		case 7:
            if (item[1] == null)
                return "";
            return item[1].getDate();

		case 8:
            if (item[1] == null)
                return "";
            return item[1].getComment();
            
		default:
			break;
		}

		return "";
	}

	protected boolean matchSearch(Object value, String search) {
		VersionHistoryItem[] item = (VersionHistoryItem[])value;

        // Dots are stripped from both versions and from the search text, so searching "1.2"
        // becomes "12" and matches version "1.2.3" ("123") by prefix on either side.
        String version1 = "";
        if (item[0] != null)
            version1 = item[0].getVersion();
		version1 = version1.replaceAll("\\.", "");
        
        String version2 = "";
        if (item[1] != null)
            version2 = item[1].getVersion();
		version2 = version2.replaceAll("\\.", "");

		// The dot-free search text is also what the comment and username checks below use, so
		// "1.2" looks for "12" in the comments.
		search = search.replaceAll("\\.", "");
		
		if (version1.startsWith(search) || version2.startsWith(search)) 
			return true;

        String comment1 = "";
        if (item[0] != null)
            comment1 = item[0].getComment();
        String comment2 = "";
        if (item[1] != null)
            comment2 = item[1].getComment();
        
        // The comment match is a case-sensitive substring test on either side.
        if (comment1.indexOf(search) >= 0 || comment2.indexOf(search) >= 0) 
        	return true;

        String username1 = "";
        if (item[0] != null)
            username1 = item[0].getUsername();
        String username2 = "";
        if (item[1] != null)
            username2 = item[1].getUsername();

        // The username match is a case-insensitive prefix test on either side.
        if (username1.toLowerCase().startsWith(search.toLowerCase()) || username2.toLowerCase().startsWith(search.toLowerCase()))
        	return true;

		return false;
	}

	public void showMeInDialog(Frame parent) {
        // The third argument makes the dialog modal, as setModal below also does, so setVisible at
        // the end blocks until actionPerformed disposes the dialog.
        dialog = new JDialog(parent, _localizator.getResourceString("VERSION_HISTORY_DIALOG_TITLE"), true);

        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // Location and size
        dialog.setSize(new Dimension(800, 500));
        // Centers the 800x500 dialog; on a 1920x1080 screen the corner lands at ((1920-800)/2,
        // (1080-500)/2) = (560, 290).
        dialog.setLocation((int)((screen.getWidth() - dialog.getWidth()) / 2), (int)(screen.getHeight() - dialog.getHeight()) / 2);

        dialog.setAlwaysOnTop(true);
        dialog.setModal(true);
        dialog.setBackground(Color.WHITE);

        JPanel lowerPanel = new JPanel(new BorderLayout());

        JPanel actionPanel = getActionPanel();

        lowerPanel.setOpaque(false);
        
        setMaximumSize(new Dimension(2000, 2000));
        
        dialog.getContentPane().setLayout(new BorderLayout());
        // The panel fills the center, and lowerPanel stacks the legend above the Close strip in
        // the south.
        dialog.getContentPane().add(this, BorderLayout.CENTER);
        
        lowerPanel.add(createLegendPanel(), BorderLayout.NORTH);        
        lowerPanel.add(actionPanel, BorderLayout.SOUTH);
        dialog.getContentPane().add(lowerPanel, BorderLayout.SOUTH);

        dialog.setVisible(true);
	}

    /**
     * Only "cmd.ok", the command given to the Close button in getActionPanel, is handled;
     * disposing the dialog ends the modal wait in showMeInDialog.
     */
    public void actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();
        if(command.equals("cmd.ok")) {
            dialog.dispose();
        }
    }

    /**
     * Builds a strip with the Close button at its east edge; both the strip and the button get a
     * SoloLineBorder wrapped around an EmptyBorder through a CompoundBorder.
     */
    private JPanel getActionPanel() {
        JPanel fullPanel = new JPanel(new BorderLayout());
        fullPanel.setOpaque(false);
        
        JPanel centerPanel = new JPanel(new GridLayout(1, 2));
        centerPanel.setOpaque(false);

        Border innerBorder = new EmptyBorder(0, 0, 4, 0);
        Border outerBorder = new SoloLineBorder(1, UIUtils.dunesGrayBorder);

        Border fullBorder = new CompoundBorder(outerBorder,innerBorder);

        fullPanel.setBorder(fullBorder);

        JButton okButton = UIUtils.getActionButton("Close", "cmd.ok", null, this);
        okButton.setMinimumSize(new Dimension(50, 18));
        okButton.setBorderPainted(true);

        // The variables are reused for the button's own border: 8 pixels of padding on top, 4 on
        // the left and 12 on the right inside the line border.
        innerBorder = new EmptyBorder(8, 4, 0, 12);
        outerBorder = new SoloLineBorder(7, UIUtils.dunesGrayBorder);

        fullBorder = new CompoundBorder(outerBorder,innerBorder);

        okButton.setBorder(fullBorder);
        okButton.setBorderPainted(true);

        centerPanel.add(okButton);
        
        fullPanel.add(centerPanel, BorderLayout.EAST);

        return fullPanel;
    }

    /**
     * Four rows, one for each icon getObjectValue can return in column 4, each labeled with its
     * localized meaning.
     */
    public JPanel createLegendPanel(){
        JPanel panel = new JPanel(new GridLayout(4, 1));
        panel.setOpaque(false);

        panel.add(getLegendLabel(_localizator.getResourceString("IMPORT_NEW_VERSION"), ImportRow._importEnable));
        panel.add(getLegendLabel(_localizator.getResourceString("IMPORT_NO_MODIF"), ImportRow._importSame));
        panel.add(getLegendLabel(_localizator.getResourceString("IMPORT_TWO_BRANCHES"), ImportRow._importObfuscated));
        panel.add(getLegendLabel(_localizator.getResourceString("IMPORT_VERSION_BIGGER_ON_SERVER"), ImportRow._importSmaller));

        return panel;
    }

    /**
     * The icon sits to the left of the text, left-aligned, with 2 pixels of padding on every side.
     */
    private JComponent getLegendLabel(final String txt, final Icon icon){
        JLabel label = new JLabel(icon);
        label.setText(txt);        
        label.setHorizontalAlignment(JLabel.LEFT);
        label.setBorder(new EmptyBorder(2,2,2,2));
        return label;
    }
}
