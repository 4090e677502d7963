/*
 * A modal dialog lets the user pick a day in a JCalendarView and a time in a DateTimeField, and
 * returns them combined as one Calendar. show seeds both components, fixes the size, centres the
 * dialog and blocks in the modal show() until the dialog is disposed or closed. The result is null
 * unless OK or a finished calendar selection ran computeResult first; cancel sets it back to null.
 * chooseDateTime wraps construction and show for a frame owner. Button and label texts come from a
 * lazily loaded resource bundle shared by the whole class.
 */
package ch.dunes.gui.date;

import ch.dunes.gui.ControllerHelper;
import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.StringChooser;
import ch.dunes.gui.UIUtils;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/**
 * A dialog to choose a date and a time.
 */

public class DateTimeChooser extends JDialog implements ActionListener {

	private DateTimeField dateField = null;

	private JLabel titleLabel = null;

	private JButton okButton = null;

	private JButton cancelButton = null;

	private String patternMatching = null;

	private Calendar result = null;
	
	private JCalendarView dateView = null;
	
	// ********************************
	// Statics
	// ********************************

	private static ResourceBundle _resourceBundle = null;
	/**
	 * Loads the bundle on the first call, using the default locale at that moment, and caches it
	 * for every dialog. If the bundle is missing, the stack trace is printed, null is returned and
	 * the next call tries again.
	 */
	public static ResourceBundle getResourceBundle() {
		if (_resourceBundle == null) {
			try {
				_resourceBundle =
					PropertyResourceBundle.getBundle(
		    			"ch/dunes/gui/resources/DialogPanel",
						Locale.getDefault(),
						StringChooser.class.getClassLoader());
			} catch (MissingResourceException e) {
				e.printStackTrace();
			}
		}
		return _resourceBundle;
    }    	    

    public DateTimeChooser(Frame owner) {
        super(owner, true);
        createUI();
		addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				dateField.select();
			}
		});
	}

    public DateTimeChooser(Dialog owner) {
        super(owner, true);
        createUI();
		addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				dateField.select();
			}
		});
	}

	public Calendar show(String title, String label, Calendar initialCalendar) {
        // Cleared first so that a reused chooser never returns the value from its previous run.
        result = null;

        setTitle(title);
		
		if (initialCalendar != null) {
			dateField.setCalendar(initialCalendar);
			dateView.setCalendar(initialCalendar);
		} else {
			// Without an initial calendar, both components start at the current time.
			dateField.setCalendar(Calendar.getInstance());
			dateView.setCalendar(Calendar.getInstance());
		}

        titleLabel.setText(label + " : ");

        // The height is fixed at 245 pixels, while the width comes from pack(), so only the width
        // follows the content.
        int h = 245;
		
        pack();
		
		int w = this.getWidth();

 		setSize(w, h);

 		setResizable(false);
		
 		UIUtils.centerWindow(this);

 		// Because the dialog is modal, this blocks until the OK, cancel or selection handler
 		// disposes it, or the user closes it; only after that is result read.
 		show();

 		return result;
    }

    private void createUI() {
		JPanel datePanel = new JPanel(new BorderLayout());
		datePanel.setOpaque(false);
        getContentPane().setLayout(new BorderLayout());		
		getContentPane().setBackground(UIUtils.dunesControlBackground);

        dateField = new DateTimeField();
		dateView = new JCalendarView();
		dateView.setOpaque(true);
		
		Border in = new EmptyBorder(8,8,8,8);
		Border out = new SoloLineBorder(5, UIUtils.dunesGrayBorder);
		Border full = new CompoundBorder(out, in);
		dateView.setBorder(full);
		
		dateField.setBorder(new EmptyBorder(8,8,8,8));
        // The text field edits only the time; the day comes from the calendar view.
        dateField.setMode(DateTimeField.MODE_TIME);
        dateField.setHorizontalAlignement(SwingConstants.CENTER);
        titleLabel = ControllerHelper.getCommonLabel("");
	    JLabel timeLabel =
			ControllerHelper.getCommonLabel(getResourceBundle().getString("TIME") + " - ");
		timeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		datePanel.add(dateView, BorderLayout.CENTER);
		JPanel southPanel = new JPanel(new BorderLayout());
		southPanel.setOpaque(false);
		southPanel.add(timeLabel, BorderLayout.WEST);
        southPanel.add(dateField, BorderLayout.CENTER);
		datePanel.add(southPanel, BorderLayout.SOUTH);
		
		getContentPane().add(datePanel, BorderLayout.CENTER);
		
        getContentPane().add(createActionPanel(), BorderLayout.SOUTH);

		// Finishing a selection in the calendar view accepts the dialog just like OK, combining
		// the picked day with the time field.
		dateView.addSelectionDoneListener(new SelectionDoneListener() {
		
			public void selectionDone(ICalendarChooser chooser) {
				computeResult();
				dispose();
			}
		});
	}

    private JPanel createActionPanel() {
        JPanel fullPanel = new JPanel(new BorderLayout());
		fullPanel.setOpaque(false);

        JPanel buttonPanel = new JPanel();
        // One row of two cells gives the cancel and OK buttons equal width.
        GridLayout layout = new GridLayout(1, 2);
        buttonPanel.setLayout(layout);
        buttonPanel.setOpaque(false);

		cancelButton =
            this.getCommonButton(
                getResourceBundle().getString("CANCEL_BUTTON"),
                "cmd.cancel",
                0);
        cancelButton.setPreferredSize(new Dimension(80, 24));
        cancelButton.setDefaultCapable(false);
        buttonPanel.add(cancelButton);

       	okButton =
            this.getCommonButton(
                getResourceBundle().getString("OK_BUTTON"),
                "cmd.ok",
                0);
        okButton.setDefaultCapable(false);
        buttonPanel.add(okButton);

        fullPanel.setOpaque(true);
		fullPanel.setBackground(UIUtils.dunesControlBackground);
        fullPanel.add(buttonPanel, BorderLayout.EAST);

        fullPanel.doLayout();

        return fullPanel;
    }

    private JButton getCommonButton(String name, String cmd, int pos) {
        JButton result = UIUtils.getActionButton(name, cmd, null, this);

        // The mnemonic is the first character of the label, so the label must not be empty.
        result.setMnemonic(name.charAt(0));

		result.setToolTipText("");

		result.setHorizontalAlignment(SwingConstants.LEFT);

		result.setBorderPainted(true);
		Border outB = null;

		outB = new SoloLineBorder(7, UIUtils.dunesGrayText, 1);

		Border intB = BorderFactory.createEmptyBorder(0, 4, 0, 4);

		Border fullBorder = BorderFactory.createCompoundBorder(outB, intB);

		result.setBorder(fullBorder);

		result.addActionListener(this);

       	return result;
   	}

    public void actionPerformed(ActionEvent event) {
        String action = event.getActionCommand();

        // Actions are told apart by command string, so these must match the commands given in
        // createActionPanel.
        if (action.equals("cmd.ok") == true) {
			computeResult();
            dispose();
		} else if (action.equals("cmd.cancel") == true) {
            result = null;
			dispose();
		}
	}
	
	/**
	 * Takes the day from the calendar view, copies hour, minute and second from the time field,
	 * and zeroes the milliseconds; the Calendar returned by getCalendar is itself modified.
	 * Example: view on 12 March with the field at 14:30:15 gives 12 March 14:30:15.000.
	 */
	private void computeResult() {
		result = dateView.getCalendar();
		Calendar timeResult = dateField.getCalendar();
		result.set(Calendar.MILLISECOND, 0);
		result.set(Calendar.HOUR_OF_DAY, timeResult.get(Calendar.HOUR_OF_DAY));
		result.set(Calendar.MINUTE, timeResult.get(Calendar.MINUTE));
		result.set(Calendar.SECOND, timeResult.get(Calendar.SECOND));
	}

    public String getPatternMatching() {
		return patternMatching;
	}

    public void setPatternMatching(String pattern) {
		// Stores a regular-expression class that matches runs of characters not in pattern; for
		// example, "0-9" becomes "[^0-9]+". The dialog itself never reads it.
		patternMatching = "[^" + pattern + "]+";
	}

	public static Calendar chooseDateTime(
			Frame owner,
			String title,
			String label,
			Calendar start) {
        DateTimeChooser chooser = new DateTimeChooser(owner);
        return chooser.show(title, label, start);
    }

	public static Calendar chooseDateTime(Frame owner, String title, String label) {
        DateTimeChooser chooser = new DateTimeChooser(owner);
        // The default start is now plus five minutes, with seconds and milliseconds cleared; for
        // example, 10:58:41.300 becomes 11:03:00.000.
        Calendar start = Calendar.getInstance();
        start.set(Calendar.MILLISECOND, 0);
        start.set(Calendar.SECOND, 0);
        start.add(Calendar.MINUTE, 5);
        return chooser.show(title, label, start);
    }

	/**
	 * Starts the application.
	 */
	public static void main(String[] args) {

		UIUtils.setDunesLookAndFeel();
		DateFormat format = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
		System.out.println("" + format.format(new Date()));
		// This runs after the format above is built, so the printed time uses the earlier default
		// locale, while the resource bundle, first loaded when the chooser is built, uses US.
		Locale.setDefault(Locale.US);

		JFrame mainF = new JFrame();
		mainF.setBounds(100, 100, 300, 300);
		mainF.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		mainF.show();

        Calendar result = DateTimeChooser.chooseDateTime(mainF, "Choose a date", "Execution date");

        if (result != null) {
            System.out.println("Result : " + result.getTime());
        }

        // The demo exits as soon as the chooser closes, whether or not a date was chosen.
        System.exit(0);
    }
}
