/*
 * Edits a weekly recurrence as seven day-of-week check boxes plus one shared time field,
 * converting to and from a pattern string through RecurrencePattern with argument 4. getPattern
 * turns each ticked box into a copy of the field's time on that weekday. setPattern first clears
 * every box and then reverses that mapping. Ticking a box notifies the owning
 * RecurrencePatternEditorPanel.
 */
package ch.dunes.gui.date.recurrence;

import ch.dunes.gui.date.DateTimeField;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.util.Localizator;
import ch.dunes.util.RecurrencePattern;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class WeekEditor extends JPanel implements RecurrenceEditor,ActionListener {

	private static Localizator _localizator = new Localizator(RecurrencePatternEditorPanel.class.getClassLoader(), "ch/dunes/gui/date/recurrence/RecurrenceEditor");

	private static final int DAYS_IN_WEEK = 7;
	/**
	 * Index 0 is the locale's first day of week, so the box order follows getFirstDayOfWeek rather
	 * than starting on Sunday.
	 */
	private JCheckBox[] dayCb = new JCheckBox[DAYS_IN_WEEK];
	private DateTimeField timeField;
	private RecurrencePatternEditorPanel editorPanel;

	public WeekEditor(RecurrencePatternEditorPanel editorPanel) {
		super(new BorderLayout());
		initialize();
		// Listeners are registered before this assignment, so actionPerformed checks for null and
		// ignores any earlier click.
		this.editorPanel = editorPanel;
	}

	private void initialize() {
		setOpaque(false);
		final String dayFormat = "EEE";
		SimpleDateFormat sdf = new SimpleDateFormat(dayFormat);
		FlowLayout fl = new FlowLayout();
		fl.setAlignment(FlowLayout.LEFT);
		JPanel filler = new JPanel(fl);
		filler.setOpaque(false);
		add(filler);

		Calendar c = Calendar.getInstance();
		for(int i = 0; i < DAYS_IN_WEEK; i++) {
			// Values past Saturday wrap. With Monday first (2), i = 6 sets DAY_OF_WEEK to 8, which
			// the lenient Calendar carries to the following Sunday.
			c.set(Calendar.DAY_OF_WEEK, i + c.getFirstDayOfWeek());
			String dayString = sdf.format(c.getTime());
			dayCb[i] = new JCheckBox(dayString);
			dayCb[i].setOpaque(false);
			dayCb[i].setForeground(VCOColors.FIELDLABEL);
			dayCb[i].setFont(VCOFonts.FIELDLABEL);
			dayCb[i].addActionListener(this);
			filler.add(dayCb[i]);
		}

		timeField = new DateTimeField(DateTimeField.MODE_TIME);

		JPanel tp = new JPanel(new BorderLayout());
		tp.setOpaque(false);
		tp.add(timeField);

		JLabel timeLabel = new JLabel(_localizator.getResourceString("TIME") + " : ");
		timeLabel.setFont(VCOFonts.FIELDLABEL);
		timeLabel.setForeground(VCOColors.FIELDLABEL);
		timeLabel.setBorder(new EmptyBorder(3, 3, 3, 4));
		tp.add(timeLabel, BorderLayout.WEST);
		tp.setBorder(new EmptyBorder(0, 0, 4, 0));
		add(tp, BorderLayout.NORTH);
	}

	public String getPattern() {
		List dates = new Vector();

		for(int i = 0; i < 7; i++) {
			if(dayCb[i].isSelected()) {
				// Cloning gives each selected day its own Calendar with the field's time. Only
				// DAY_OF_WEEK changes, using the same first-day offset as the boxes.
				Calendar c = (Calendar) timeField.getCalendar().clone();
				c.set(Calendar.DAY_OF_WEEK, i + c.getFirstDayOfWeek());
				dates.add(c);
			}
		}
		return RecurrencePattern.formatPattern(dates, RecurrencePattern.MODE_EVERY_WEEKS);
	}

	public void setPattern(String pattern, Date startDate) {
		for(int i = 0; i < DAYS_IN_WEEK; i++) {
			dayCb[i].setSelected(false);
		}
		try {
			List dates = RecurrencePattern.parsePattern(pattern, RecurrencePattern.MODE_EVERY_WEEKS, null);
			Date d = null;
			for(Iterator i = dates.iterator(); i.hasNext(); ) {
				Calendar c = (Calendar)(i.next());
				// Reverses the box index. With Monday first, Sunday (1) gives j = -1, which
				// wraps to box 6.
				int j = c.get(Calendar.DAY_OF_WEEK) - c.getFirstDayOfWeek();
				// days before the locale's first day of week wrap around by one week
				if(j < 0) {
					j += DAYS_IN_WEEK;
				}
				dayCb[j].setSelected(true);
				// All weekdays share one time field, so the last parsed entry's time wins.
				d = c.getTime();
			}
			// The time comes from the parsed pattern first, then from startDate, then from the
			// current date with HOUR, MINUTE and SECOND set to zero.
			if(d != null) {
				timeField.setDate(d);
			} else if(startDate != null) {
				timeField.setDate(startDate);
			} else {
				Calendar c = Calendar.getInstance();
				c.set(Calendar.HOUR, 0);
				c.set(Calendar.MINUTE, 0);
				c.set(Calendar.SECOND, 0);
				timeField.setCalendar(c);
			}
		} catch(ParseException e) {
			e.printStackTrace();
		}
	}

	public void setEditable(boolean b) {
		for(int i = 0; i < DAYS_IN_WEEK; i++) {
			dayCb[i].setEnabled(b);
		}
		timeField.setEditable(b);
	}

	public JComponent getEditorComponent() {
		return this;
	}

	public void initDefaults() {
	}

	public void actionPerformed(ActionEvent evt) {
		if(editorPanel != null) {
			editorPanel.valueChanged();
		}
	}

}
