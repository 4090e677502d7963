/*
 * Keeps one Calendar as the view's state and routes every change through setCalendar, which stores
 * a copy, rebuilds the whole grid and fires the property change. The navigation buttons and the
 * day buttons both clone the current calendar, change one field and hand the clone to setCalendar,
 * so each click discards all day buttons and creates new ones. getCalendar returns clones, so
 * callers cannot alter the state without a rebuild.
 */
package ch.dunes.gui.date;

import ch.dunes.gui.UIUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.EventListenerList;

/**
 * Month view in which the user picks a day: a header with the month and buttons to the previous
 * and next month, the week day names starting at the first day of the week, and one button per
 * day. Clicking a day sets the calendar (the time of day is kept) and fires a "calendar" property
 * change; double-clicking it also tells the SelectionDoneListeners.
 */
public class JCalendarView extends JPanel implements ICalendarChooser {
	private static final long serialVersionUID = 1L;

	private Calendar calendar = Calendar.getInstance();
	private int firstDayOfWeek;
	private JLabel monthLabel;
	private JPanel daysPanel;
	private EventListenerList selectionListeners = new EventListenerList();

	public JCalendarView() {
		this(Calendar.getInstance().getFirstDayOfWeek());
	}

	/**
	 * @param firstDayOfWeek the day the weeks start with (Calendar.SUNDAY, Calendar.MONDAY, ...)
	 */
	public JCalendarView(int firstDayOfWeek) {
		super(new BorderLayout());
		// Values outside SUNDAY..SATURDAY fall back to Calendar.SUNDAY, which keeps the weekday
		// arithmetic in rebuild within 1..7.
		this.firstDayOfWeek = firstDayOfWeek >= Calendar.SUNDAY && firstDayOfWeek <= Calendar.SATURDAY ? firstDayOfWeek
				: Calendar.SUNDAY;
		JPanel header = new JPanel(new BorderLayout());
		header.setOpaque(false);
		JButton previous = navigationButton("<", -1);
		JButton next = navigationButton(">", 1);
		monthLabel = new JLabel("", SwingConstants.CENTER);
		monthLabel.setFont(UIUtils.getNormalTextFont());
		header.add(previous, BorderLayout.WEST);
		header.add(monthLabel, BorderLayout.CENTER);
		header.add(next, BorderLayout.EAST);
		add(header, BorderLayout.NORTH);
		daysPanel = new JPanel(new GridLayout(0, 7, 1, 1));
		daysPanel.setOpaque(false);
		daysPanel.setBorder(new EmptyBorder(2, 2, 2, 2));
		add(daysPanel, BorderLayout.CENTER);
		// rebuild fills monthLabel and daysPanel, so it can only run after both exist.
		rebuild();
	}

	private JButton navigationButton(String text, final int months) {
		JButton b = new JButton(text);
		b.setMargin(new java.awt.Insets(0, 2, 0, 2));
		b.setFocusable(false);
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Calendar c = (Calendar) calendar.clone();
				// Calendar.add pins the day to the target month's last day, so January 31 plus one
				// month gives the last day of February.
				c.add(Calendar.MONTH, months);
				setCalendar(c);
			}
		});
		return b;
	}

	public Calendar getCalendar() {
		return (Calendar) calendar.clone();
	}

	public void setCalendar(Calendar c) {
		if (c == null) {
			return;
		}
		Calendar old = calendar;
		// A copy is stored so that later changes to the caller's object cannot alter the view
		// without a rebuild.
		calendar = (Calendar) c.clone();
		rebuild();
		// No event is fired when old and new are equal, e.g. a click on the day that is already
		// selected.
		firePropertyChange("calendar", old, getCalendar());
	}

	public void addSelectionDoneListener(SelectionDoneListener l) {
		selectionListeners.add(SelectionDoneListener.class, l);
	}

	public void removeSelectionDoneListener(SelectionDoneListener l) {
		selectionListeners.remove(SelectionDoneListener.class, l);
	}

	protected void fireSelectionDone() {
		// getListeners returns an array, so listeners added or removed by a listener take effect
		// from the next selection.
		for (SelectionDoneListener l : selectionListeners.getListeners(SelectionDoneListener.class)) {
			l.selectionDone(this);
		}
	}

	private void rebuild() {
		monthLabel.setText(new SimpleDateFormat("MMMM yyyy").format(calendar.getTime()));
		daysPanel.removeAll();
		// The array is indexed by the Calendar day constants 1..7, which is why day is used
		// directly as the index.
		String[] names = new DateFormatSymbols().getShortWeekdays();
		for (int i = 0; i < 7; i++) {
			// With firstDayOfWeek MONDAY (2): i=0 gives (1+0)%7+1 = 2 (Monday) and i=6 gives
			// (1+6)%7+1 = 1 (Sunday).
			int day = (firstDayOfWeek - 1 + i) % 7 + 1;
			JLabel l = new JLabel(names[day], SwingConstants.CENTER);
			l.setForeground(UIUtils.dunesGrayText);
			daysPanel.add(l);
		}
		Calendar first = (Calendar) calendar.clone();
		first.set(Calendar.DAY_OF_MONTH, 1);
		// The number of blank cells before day 1: a month starting on Wednesday (4) with Monday
		// first gives (4-2+7)%7 = 2, and one starting on Sunday (1) gives (1-2+7)%7 = 6; the +7
		// keeps the result from going negative.
		int offset = (first.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + 7) % 7;
		for (int i = 0; i < offset; i++) {
			daysPanel.add(new JLabel(""));
		}
		int selected = calendar.get(Calendar.DAY_OF_MONTH);
		// The real length of the shown month, e.g. 28 for February in a non-leap year.
		int max = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		for (int d = 1; d <= max; d++) {
			final int day = d;
			JButton b = new JButton(String.valueOf(d));
			b.setMargin(new java.awt.Insets(0, 0, 0, 0));
			b.setFocusable(false);
			if (d == selected) {
				b.setBackground(UIUtils.dunesSelectionColor);
				b.setForeground(Color.white);
			}
			// A mouse listener is used instead of an action listener because it exposes the click
			// count.
			b.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					Calendar c = (Calendar) calendar.clone();
					c.set(Calendar.DAY_OF_MONTH, day);
					// The day is set before the listeners are told, so SelectionDoneListeners
					// reading getCalendar see the chosen day.
					setCalendar(c);
					if (e.getClickCount() >= 2) {
						fireSelectionDone();
					}
				}
			});
			daysPanel.add(b);
		}
		// Components were removed and added, so the layout must be redone.
		revalidate();
		repaint();
	}
}
