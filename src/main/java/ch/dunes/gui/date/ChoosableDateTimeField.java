/*
 * Shows an optional date-time as a button, with a clear button beside it. The date button's text
 * is the full-format date, or a null title when no date is set. Pressing the date button opens a
 * modal DateTimeChooser, owned by the nearest parent dialog or else the parent frame and seeded
 * with the current date. A non-null result is first offered to the delegate, whose willSetDate can
 * veto it, and then stored through setDate. setDate, setEnabled and the clear action all go
 * through setupTitle, which keeps the button text and the clear button's state in step with
 * m_currentDate, the enabled flag and m_showCleanButton.
 */
package ch.dunes.gui.date;

import ch.dunes.gui.UIUtils;
import ch.dunes.util.Localizator;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class ChoosableDateTimeField extends JPanel implements
		java.awt.event.ActionListener {

	private static Localizator _localizator = new Localizator(ChoosableDateTimeField.class.getClassLoader(),
	"ch/dunes/gui/date/ChoosableDateTimeField");

	/**
	 * Every instance shares this formatter, which is built from the default locale when the class
	 * loads, so a later Locale.setDefault does not change how dates are shown.
	 */
	private static DateFormat s_dateFormat = SimpleDateFormat.getDateTimeInstance(
	DateFormat.FULL,
	DateFormat.FULL);

	private JButton m_dateButton;

	private JButton m_clearButton;

	private Date m_currentDate;

	private String m_nullTitle;
	
	private ChoosableDateTimeFieldDelegate m_delegate;
	
	/**
	 * Whether the clear button may be shown at all; both setupTitle and setAllowCleaning read it.
	 */
	private boolean m_showCleanButton = true;

	public ChoosableDateTimeField() {
		initialize();
	}

	/**
	 * Returns its argument unchanged, so the tooltip and the default null title are the literal
	 * strings passed in.
	 */
	private String getResourceString(String val) {
		return val;
	}

	private void initialize() {
		UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/clearRecurrenceDate_16x16.png");
		m_dateButton = UIUtils.getActionButton("", "cmd.choose-date", null, this);
		m_dateButton.setBorder(null);
		m_dateButton.setBorder(new EmptyBorder(2, 0, 0, 0));
		m_clearButton = new JButton(UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/clearRecurrenceDate_16x16.png"));
		m_clearButton.setFocusPainted(false);
		m_clearButton.addActionListener(this);
		m_clearButton.setActionCommand("cmd.clearList");
		m_clearButton.setToolTipText(getResourceString("clear date"));
		m_clearButton.setBorder(new EmptyBorder(0, 0, 0, 0));
		m_clearButton.setFocusable(false);

		m_clearButton.setMinimumSize(new Dimension(18, 18));

		FlowLayout layout = new FlowLayout(FlowLayout.LEFT);
		layout.setVgap(0);
		layout.setHgap(0);
		this.setLayout(layout);
		this.add(m_dateButton);
		this.add(Box.createHorizontalStrut(4));
		this.add(m_clearButton);
		m_nullTitle = getResourceString("not set");

		this.setOpaque(false);

		// Starts with no date, so the button shows the null title and the clear button is
		// disabled.
		setDate(null);
	}

	public void setEnabled(boolean flag) {
		super.setEnabled(flag);
		m_dateButton.setEnabled(flag);

		// Rebuilds the clear button's state, because while a date is set its enabled and visible
		// state follows the panel's enabled flag.
		setupTitle();
	}

	private String getButtonTitle() {
		String result = "";
		if (m_currentDate == null) {
			result = m_nullTitle;
		} else {
			result = s_dateFormat.format(m_currentDate);
		}
		return result;
	}

	public void setDate(Date d) {
		m_currentDate = d;
		setupTitle();
	}

	private void setupTitle() {
		m_dateButton.setText(getButtonTitle());

		if (m_currentDate != null) {
			m_clearButton.setEnabled(isEnabled());
			// Example: with a date set and cleaning allowed, disabling the panel hides the clear
			// button; with no date it stays visible but disabled.
			m_clearButton.setVisible(isEnabled() & m_showCleanButton);
		} else {
			m_clearButton.setEnabled(false);
			m_clearButton.setVisible(m_showCleanButton);
		}
	}

	public Date getDate() {
		return m_currentDate;
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == m_dateButton) {
			chooseNewDate();
		} else if (e.getSource() == m_clearButton) {
			// Clearing does not consult the delegate, unlike choosing a new date.
			m_currentDate = null;
			setupTitle();
		}
	}

	private void chooseNewDate() {
		Dialog d = UIUtils.getParentDialog(this);
		DateTimeChooser chooser;
		if (d != null) {
			chooser = new DateTimeChooser(d);
		} else {
			Frame f = UIUtils.getParentFrame(this);
			chooser = new DateTimeChooser(f);
		}
		// Seeds the chooser with the current time when no date is set.
		Calendar cal = Calendar.getInstance();
		if (m_currentDate != null) {
			cal.setTime(m_currentDate);
		}
		Calendar newCal =
			chooser.show(_localizator.getResourceString("DATE_CHOOSER_TITLE"), "", cal);
		// A null result means the dialog was cancelled or closed, and the field keeps its old
		// value.
		if (newCal != null) {
			boolean ok = true;
			if (m_delegate != null) {
				ok = m_delegate.willSetDate(newCal.getTime());
			}
			
			if (ok) {
				setDate(newCal.getTime());
			}
		}

	}

	public void setAllowCleaning(boolean flag) {
		m_showCleanButton = flag;
		// Takes effect at once, but the next setupTitle may hide the button again when a date is
		// set and the panel is disabled.
		m_clearButton.setVisible(flag);
	}

	public void setNullTitle(String resourceString) {
		m_nullTitle = resourceString;
	}

	/**
	 * Starts the application.
	 */
	public static void main(String[] args) {

		UIUtils.setDunesLookAndFeel();
		ChoosableDateTimeField field = new ChoosableDateTimeField();
		// This runs after the field is built, so the static formatter keeps the earlier default
		// locale, while the chooser's bundle, loaded later, uses US.
		Locale.setDefault(Locale.US);

		JFrame mainF = new JFrame();
		mainF.setBounds(100, 100, 300, 300);
		mainF.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		mainF.getContentPane().setLayout(new BorderLayout());
		mainF.getContentPane().add(field);

		mainF.show();
	}

	public ChoosableDateTimeFieldDelegate getDelegate() {
		return m_delegate;
	}

	public void setDelegate(ChoosableDateTimeFieldDelegate m_delegate) {
		this.m_delegate = m_delegate;
	}

}
