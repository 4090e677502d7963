/*
 * A panel that edits one Calendar in two parts: a JCalendarView for the day, and below it a
 * DateTimeField for the time of day, labelled from the "TIME" resource. setCalendar pushes a value
 * into both widgets. getCalendar merges the two back on every call, so they can be edited
 * independently and in any order.
 */
package ch.dunes.gui.date;

import ch.dunes.gui.ControllerHelper;
import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.StringChooser;
import ch.dunes.gui.UIUtils;

import java.awt.BorderLayout;
import java.util.Calendar;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class CalendarTimeChooser extends JPanel {

	private DateTimeField dateField = null;
	private String patternMatching = null;
	private Calendar result = null;
	private JCalendarView dateView = null;
	
    /**
     * Loads the bundle lazily through StringChooser's class loader into a static field shared by
     * all instances. If the bundle is missing, the trace is printed and null is returned, and the
     * next call tries again.
     */
    public static ResourceBundle getResourceBundle() {
		if (_resourceBundle == null) {
			try {
				_resourceBundle = PropertyResourceBundle.getBundle(
					"ch/dunes/gui/resources/DialogPanel",
					Locale.getDefault(),
					StringChooser.class.getClassLoader());
			} catch (MissingResourceException mre) {
				mre.printStackTrace();
			}
		}
		return _resourceBundle;
	}
	public CalendarTimeChooser() {
		super();
		initialize();
	}
 
	private void initialize() {
		JPanel p = new JPanel(new BorderLayout());
		setLayout(new BorderLayout());
		setBackground(UIUtils.dunesGray50);
		dateField = new DateTimeField();
		dateView = new JCalendarView();
		EmptyBorder eb = new EmptyBorder(8, 8, 8, 8);
		SoloLineBorder line = new SoloLineBorder(5, UIUtils.dunesGrayBorder);
		CompoundBorder cb = new CompoundBorder(line, eb);
		dateView.setBorder(cb);
		dateField.setBorder(new EmptyBorder(8, 8, 8, 8));
		dateField.setMode(DateTimeField.MODE_TIME);
		dateField.setHorizontalAlignement(SwingConstants.CENTER);
		JLabel label = ControllerHelper.getCommonLabel(""); 
		label = ControllerHelper.getCommonLabel(getResourceBundle().getString("TIME") + " - ");
		label.setHorizontalAlignment(SwingConstants.RIGHT);
		p.add(dateView, BorderLayout.CENTER);
		JPanel hr = new JPanel(new BorderLayout());
		hr.add(label, BorderLayout.WEST);
		hr.add(dateField, BorderLayout.CENTER);
		p.add(hr, BorderLayout.SOUTH);
		add(p, BorderLayout.CENTER);
    }
  
	/**
	 * Keeps the day from the calendar view, overwrites hour, minute and second from the time
	 * field, and clears milliseconds. A field time of 14:30:15 on the viewed day yields that day
	 * at 14:30:15.000.
	 */
	private void computeResult() {
		result = dateView.getCalendar();
		Calendar cal = dateField.getCalendar();
		result.set(Calendar.MILLISECOND, 0);
		result.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
		result.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
		result.set(Calendar.SECOND, cal.get(Calendar.SECOND));
	}
	
	/**
	 * With null, the time field falls back to the current moment while null is still passed to the
	 * calendar view.
	 */
	public void setCalendar(Calendar calendar) {
		if(calendar != null) {
			dateField.setCalendar(calendar);
			dateView.setCalendar(calendar);	
		} else {
			dateField.setCalendar(Calendar.getInstance());
			dateView.setCalendar(calendar);	
		}
	}
	
	public Calendar getCalendar() {
		computeResult();
		return result;
	}
	
	private static ResourceBundle _resourceBundle = null;
	
	public void select() {
		dateField.select();	
	}
}
