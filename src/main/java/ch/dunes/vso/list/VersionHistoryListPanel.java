/*
 * Lists the entries of a single version history, one VersionHistoryItem per row, in four columns:
 * version, user, date and comment. It can also show itself in a modal dialog with a Close button.
 * The class overrides GenericListPanel hooks to supply titles, cell values, sort keys, search
 * matching and the comment shown as extra information. initialize installs a left-aligned renderer
 * from createTableCell on the username column. That renderer is an inner class that highlights the
 * sorted column and sets the font weight, and main opens the panel in a frame.
 */
package ch.dunes.vso.list;

import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.UIUtils;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.dunes.VersionHistoryItem;
import ch.dunes.vso.gui.VMATableCell;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class VersionHistoryListPanel extends GenericListPanel implements ActionListener {
	/**
	 * Created by showMeInDialog and disposed by actionPerformed when Close is pressed.
	 */
	private JDialog dialog;

	@Override
	protected void initialize() {
		super.initialize();
        // createTableCell is overridden below, so this yields a VersionHistoryTableCell.
        VMATableCell resultTableCell = createTableCell();
        resultTableCell.setHorizontalAlignment(VMATableCell.LEFT);

		getTable().getColumnModel().getColumn(1).setCellRenderer(resultTableCell);
	}
    
	protected String[] getColumnsTitle() {
		String[] values = {
				_localizator.getResourceString("VERSION"),
				_localizator.getResourceString("USERNAME"),
				_localizator.getResourceString("DATE"),
				_localizator.getResourceString("COMMENT")
		};

		return values;
	}

	protected Comparable getComparisonValue(int column, Object object) {
		// Items here are cast directly with no null check, and the version column sorts by the
		// item itself through its Comparable ordering.
		VersionHistoryItem item = (VersionHistoryItem) object;

		switch(column) {
		case 0:
			return item;
			
		case 1:
			return item.getUsername();

		case 2:
			return item.getDate();

		case 3:
			return item.getComment();
			
		default:
			return "";
		
		}
	}

    protected String[] getInformationKeys(Object value) {
        return new String[] { _localizator.getResourceString("COMMENT") };
    }

    protected String[] getInformationValues(Object value) {
		VersionHistoryItem item = (VersionHistoryItem)value;

        String[] values = {item.getComment()};
		return values;
    }

	protected Object getObjectValue(Object value, int column) {
		VersionHistoryItem item = (VersionHistoryItem) value;

		switch(column) {
		case 0:
			return item.getVersion();

		case 1:
			return item.getUsername();

		case 2:
			return item.getDate();

		case 3:
			return item.getComment();

		default:
			break;
		}

		return "";
	}

	protected boolean matchSearch(Object value, String search) {
		VersionHistoryItem item = (VersionHistoryItem)value;

		// Uses the same matching as the diff panel, applied to one item: a dot-stripped version
		// prefix, a substring in the comment and a case-insensitive username prefix. For example,
		// searching "2.1" matches version "2.10" because "21" is a prefix of "210".
		String version = item.getVersion();
		version = version.replaceAll("\\.", "");

		search = search.replaceAll("\\.", "");
		
		if (version.startsWith(search)) 
			return true;

		if (item.getComment().indexOf(search) >= 0) 
        	return true;

		if (item.getUsername().toLowerCase().startsWith(search.toLowerCase()))
        	return true;

		return false;
	}

	/**
	 * A standalone launcher that shows the panel in a 640x480 frame at (100, 100); closing the
	 * frame exits the JVM.
	 */
	public static void main(String[] args) {
        UIUtils.setDunesLookAndFeel();

		JFrame frame = new JFrame("Policies");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().setLayout(new BorderLayout());

        VersionHistoryListPanel view = new VersionHistoryListPanel();
        new VersionHistory("");

		frame.getContentPane().add(view, BorderLayout.CENTER);
        
        frame.setBounds(100, 100, 640, 480);
		frame.setVisible(true);
	}
	

	/**
	 * JDialog has separate constructors for a Frame owner and a Dialog owner, so the owner's type
	 * is narrowed first. Any other window type gets no owner, and the null is cast to Dialog to
	 * select an overload.
	 */
	public void showMeInDialog(Window parent) {
		if (parent instanceof Frame) {
			dialog = new JDialog((Frame)parent, _localizator.getResourceString("VERSION_HISTORY_DIALOG_TITLE"), true);
		} else if (parent instanceof Dialog) {
			dialog = new JDialog((Dialog)parent, _localizator.getResourceString("VERSION_HISTORY_DIALOG_TITLE"), true);
		} else {
			dialog = new JDialog((Dialog)null,_localizator.getResourceString("VERSION_HISTORY_DIALOG_TITLE"), true);
		}
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();

		dialog.setSize(new Dimension(600, 500));
        // Centering is computed from the 600x500 size; pack below then resizes the dialog to its
        // preferred size while the top-left corner stays where it was placed.
        dialog.setLocation((int)((screen.getWidth() - dialog.getWidth()) / 2), (int)(screen.getHeight() - dialog.getHeight()) / 2);
        

        
        dialog.setModal(true);
        dialog.setBackground(Color.WHITE);

        JPanel lowerPanel = getActionPanel();

        lowerPanel.setOpaque(false);
        
        setMaximumSize(new Dimension(2000, 2000));

        dialog.getContentPane().setLayout(new BorderLayout());

        dialog.getContentPane().add(this, BorderLayout.CENTER);
        dialog.getContentPane().add(lowerPanel, BorderLayout.SOUTH);

        dialog.pack();
        dialog.setVisible(true);
	}

    /**
     * Only "cmd.ok", set on the Close button in getActionPanel, is handled; disposing the dialog
     * releases the blocking setVisible call in showMeInDialog.
     */
    public void actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();
        if(command.equals("cmd.ok")) {
            dialog.dispose();
        }
    }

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

        innerBorder = new EmptyBorder(8, 4, 0, 12);
        outerBorder = new SoloLineBorder(7, UIUtils.dunesGrayBorder);
        fullBorder = new CompoundBorder(outerBorder,innerBorder);

        okButton.setBorder(fullBorder);
        okButton.setBorderPainted(true);

        centerPanel.add(okButton);
        
        fullPanel.add(centerPanel, BorderLayout.EAST);

        return fullPanel;
    }


	@Override
	protected VMATableCell createTableCell() {
		return new VersionHistoryTableCell();
	}
	
	
	/**
	 * A non-static inner class, so it can read the enclosing panel's columnSort field.
	 */
	public class VersionHistoryTableCell extends VMATableCell {
		
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			// The sorted column gets the shared highlight color unless the row is selected, in
			// which case the selection color from the superclass call stays.
			if (column == VersionHistoryListPanel.this.columnSort && !isSelected) {
				setOpaque(true);
				setBackground(GenericListPanel.sortedColumnColor);
			}
			
			// The font is reset on every call because one renderer instance paints many cells;
			// without the else branch, a bold font would carry over to later cells.
			if (column == 4 && ((Integer)value).intValue() == 1) {
				Font font = getFont().deriveFont(Font.BOLD);
				setFont(font);
			} else {
				Font font = getFont().deriveFont(Font.PLAIN);
				setFont(font);
				
			}
			
			return this;
		}
		
	}
}
