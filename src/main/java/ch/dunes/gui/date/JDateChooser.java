/*
 * A modal dialog that lets the user pick a date in a calendar view and hands it back through the
 * static showDateChooser. The constructor builds the UI, then seeds the view and the heading label
 * from the start date. After that, "calendar" property events from the view keep the label in
 * step. OK, or a selection-done event from the view, copies the view's time into currentDate and
 * disposes the dialog; cancel sets currentDate to null. Because the dialog is modal, show() blocks
 * until it closes, so showDateChooser reads currentDate only after the user has finished.
 */
package ch.dunes.gui.date;

import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.UIUtils;
import ch.dunes.util.Localizator;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class JDateChooser extends JDialog implements ActionListener, PropertyChangeListener, ICalendarChooser {
	private JCalendarView calendarView = null;
	private Date currentDate = null;
	private static Localizator _localizator = new Localizator(JDateChooser.class.getClassLoader(),"ch/dunes/gui/resources/DialogPanel");
	private JLabel dateLabel = null;
	
	public JDateChooser(Frame owner, Date start) {
		// Passing true makes the dialog modal, which is what lets showDateChooser read currentDate
		// right after show() returns.
		super(owner, true);
		currentDate = null;
		// createUI must run first, because calendarView and dateLabel stay null until it assigns
		// them.
		createUI();
		Calendar c = Calendar.getInstance();
		// A null start fails here, since Calendar.setTime dereferences the date.
		c.setTime(start);		
		calendarView.setCalendar(c);
		DateFormat df = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
		dateLabel.setText(df.format(start));
	}

	private void createUI() {
		dateLabel = new JLabel("");
		dateLabel.setFont(UIUtils.getNormalTextFont());
		dateLabel.setForeground(UIUtils.dunesControlBorder);
		dateLabel.setHorizontalAlignment(JLabel.CENTER);
		dateLabel.setBorder(new EmptyBorder(4, 0, 4, 0));		
		getContentPane().setBackground(UIUtils.dunesControlBackground);
		getContentPane().setLayout(new BorderLayout());
		calendarView = new JCalendarView(1);
		calendarView.setBackground(UIUtils.dunesControlBackground);
		calendarView.addPropertyChangeListener(this);
		// A selection-done event from the view takes the same path as the OK button: it stores the
		// date and closes.
		calendarView.addSelectionDoneListener(new SelectionDoneListener() {				
				public void selectionDone(ICalendarChooser chooser) {
					doSelect();					
				}
			});
		getContentPane().add(calendarView, BorderLayout.CENTER);
		getContentPane().add(createActionPanel(), BorderLayout.SOUTH);
		getContentPane().add(dateLabel, BorderLayout.NORTH);
	}	
	
	public void show() {
		super.show();
	}
	
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		// These strings must match the commands given to getCommonButton in createActionPanel; any
		// other command is ignored.
		if (command.equals("cmd.cancel")) {
			doCancel();
		} else if (command.equals("cmd.ok")) {
			doSelect();
		}	
	}
	
	private void doSelect() {
		// This is the only place currentDate becomes non-null, and it takes the view's current
		// calendar at the moment of confirmation.
		currentDate = calendarView.getCalendar().getTime();
		dispose();
	}
	
	private void doCancel() {
		// Null is how showDateChooser's caller tells a cancel from a choice.
		currentDate = null;
		dispose();
	}
	
	private JPanel createActionPanel() {		
		JPanel fullPanel = new JPanel(new BorderLayout());
		fullPanel.setOpaque(false);
		JPanel buttonPanel = new JPanel();
		buttonPanel.setOpaque(false);
		// A GridLayout with one row and a nonzero row count ignores the column count, so the two
		// buttons added below sit side by side in equal cells.
		GridLayout layout = new GridLayout(1,1);		
		buttonPanel.setLayout(layout);
		buttonPanel.setOpaque(false);
		
		JButton cancelButton =  getCommonButton(_localizator.getResourceString("CANCEL_BUTTON"), "cmd.cancel", 0);
		cancelButton.setPreferredSize(new Dimension(80, 24));
		cancelButton.setDefaultCapable(false);
		JButton okButton =  getCommonButton(_localizator.getResourceString("OK_BUTTON"), "cmd.ok", 0);		
		okButton.setDefaultCapable(false);
		buttonPanel.add(cancelButton);
		buttonPanel.add(okButton);
		fullPanel.setBackground(UIUtils.dunesGray50);
		fullPanel.setBorder(new EmptyBorder(8, 0, 0, 0));
		fullPanel.add(buttonPanel, BorderLayout.EAST);
		fullPanel.doLayout();
		return fullPanel;	
	}
	
	private JButton getCommonButton(String name, String cmd, int pos) {
		JButton result = UIUtils.getActionButton(name, cmd, null, this);
		// The mnemonic is the first character of the localized label, so the resource string must
		// not be empty.
		result.setMnemonic(name.charAt(0));
		result.setToolTipText("");
		result.setHorizontalAlignment(JButton.LEFT);		
		result.setBorderPainted(true);
		
		Border outB = null;
		outB = new SoloLineBorder(7, UIUtils.dunesGrayText, 1);
		Border intB = BorderFactory.createEmptyBorder(0, 4, 4, 4);
		Border fullBorder = BorderFactory.createCompoundBorder(outB, intB);
				
		result.setBorder(fullBorder);
		result.addActionListener(this);
		return result;
	}
		
	/**
	 * Returns the chosen date, or null on cancel; closing through the title bar hides the dialog
	 * by default and leaves the null set in the constructor.
	 */
	public static Date showDateChooser(Frame owner, Date initial) {		
		JDateChooser chooser = new JDateChooser(owner, initial);
		// The fixed size is set before the dialog is centred and shown.
		chooser.setSize(new Dimension(183, 220));
		UIUtils.centerWindow(chooser);		
		chooser.show();		
		return chooser.currentDate;
	}
	
	public void propertyChange(PropertyChangeEvent evt) {
		// Only "calendar" events refresh the label; they reformat the new value in the default
		// locale's long style, as the constructor does.
		if (calendarView!=null && evt.getPropertyName().equals("calendar")) {
			Calendar calendar = (Calendar)evt.getNewValue();
			DateFormat df = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
			dateLabel.setText(df.format(calendar.getTime()));		
		}
    }
	
	/**
	 * Manual harness: it shows an empty frame, opens the chooser on today, prints the result or
	 * "Closed", and exits.
	 */
	public static void main(String[] args) {
		
		UIUtils.setDunesLookAndFeel();
		JFrame f = new JFrame("TEST");
		f.show();
		
		Date d = JDateChooser.showDateChooser(f, new Date());
		if (d!=null) {
			System.out.println("Date :" + d);
		} else {
			System.out.println("Closed");
		}		
		System.exit(0);
	}

}
