/*
 * Shows server log events in a sortable, searchable five-column table, fetching them through a
 * LogFactory instead of the generic query path. loadForOwner and loadAll set ownerId and call
 * doSearch. findElements builds a LogQuery from ownerId, the search field text and an optional
 * fetch limit, and passes it to the factory. Cells come from getObjectValue and sort keys from
 * getComparisonValue, both indexed like getColumnsTitle. While a loading thread exists,
 * paintComponent draws a centred "Loading..." label over the table.
 */
package ch.dunes.vso.log;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.Application;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.model.IModelObject;
import ch.dunes.model.client.LogFactory;
import ch.dunes.model.client.LogQuery;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.dunes.LogEvent;
import ch.dunes.net.NetworkPort;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.Localizator;
import ch.dunes.util.MalformedURIException;
import ch.dunes.util.TimeHelper;
import ch.dunes.util.URI;
import ch.dunes.vso.gui.VMATableCell;
import ch.dunes.vso.list.FinderGenericException;
import ch.dunes.vso.list.FinderGenericListPanel;
import ch.dunes.vso.list.GenericListPanel;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;

public class LogListPanel extends FinderGenericListPanel {

	/**
	 * The resource keys used below, such as DESCRIPTION, TYPE_COLUMN and WARNING, are looked up in
	 * the ch/dunes/vso/list/ListPanel bundle, loaded through GenericListPanel's class loader
	 * rather than this class's.
	 */
	protected static Localizator _localizator = new Localizator(
			GenericListPanel.class.getClassLoader(),
			"ch/dunes/vso/list/ListPanel");

	private static Icon infoIcon;

	private static Icon warningIcon;

	private static Icon errorIcon;

	private static Icon eventIcon;

	/**
	 * Stays null after the no-argument constructor or a failed VSOFactoryClient lookup;
	 * findElements then reports the resulting exception as a FinderGenericException.
	 */
	private LogFactory logFactory;

	// id of the owner whose log events are shown, used as originator id of
	// the query
	protected String ownerId;

	static {
		// Loaded once at class initialisation and shared by all panels: getLogItemType picks one
		// of the first three by severity, and every description cell carries eventIcon.
		infoIcon = UIUtils.getIconImage(LogListPanel.class, VCOIcons.EVENTLOG.INFO);
		warningIcon = UIUtils.getIconImage(LogListPanel.class, VCOIcons.EVENTLOG.WARNING);
		errorIcon = UIUtils.getIconImage(LogListPanel.class, VCOIcons.EVENTLOG.ERROR);
		eventIcon = UIUtils.getIconImage(LogListPanel.class, VCOIcons.EVENTLOG.EVENT);
	}

	public LogListPanel() {
		super();
		this.sortMode = 1;
		// Column 2 is the log time stamp, so this panel starts sorted by time; the other
		// constructors keep the superclass's sort settings.
		this.columnSort = 2;
	}

	public LogListPanel(LogFactory f) {
		super();
		logFactory = f;
	}

	public LogListPanel(VSOFactoryClient factory) {
		super();
		try {
			// On failure the error is only printed, and logFactory stays null.
			this.logFactory = factory.getLogFactory();
		} catch (DunesServerException e) {
			e.printStackTrace();
		}
	}

	protected void initialize() {
		super.initialize();
		// Column 1 holds the severity icon and label, left-aligned here; the table is registered
		// with the shared ToolTipManager so its tooltip text is shown.
		VMATableCell resultTableCell = createTableCell();
		resultTableCell.setHorizontalAlignment(SwingConstants.LEFT);
		getTable().getColumnModel().getColumn(1).setCellRenderer(resultTableCell);
		ToolTipManager.sharedInstance().registerComponent(getTable());
		getTable().setToolTipText("Double click to select owner");
	}

	public void loadForOwner(IModelObject o) {
		try {
			// o.getFactory() must be a VSOFactoryClient; any other type throws ClassCastException
			// to the caller, since only DunesServerException is caught here.
			this.logFactory = ((VSOFactoryClient) o.getFactory()).getLogFactory();
			this.ownerId = o.getId();
			// as UriLogListPanel does: the rows and the filter of the last owner are cleared, so
			// the search is not taken for a narrowing of the last one
			setElements(null);
			clearField();
			doSearch();
		} catch (DunesServerException e) {
			e.printStackTrace();
		}
	}

	public void setLogFactory(LogFactory factory) {
		// Passing the current factory again is a no-op even during a load; a different one is
		// refused with IllegalStateException while loading, so this method never swaps the factory
		// under a running fetch.
		if (this.logFactory != factory)
			if (this.isLoading())
				throw new IllegalStateException(
						"Cannot change factory while loading...");
			else
				this.logFactory = factory;
	}

	public void loadAll() {
		// A null owner puts a null originator id in the query; unlike loadForOwner, the current
		// search text and rows are kept.
		this.ownerId = null;
		doSearch();
	}

	protected String[] getInformationKeys(Object value) {
		// One key with one value: the information shown for an event is only its long description.
		return new String[] { _localizator.getResourceString("DESCRIPTION") };
	}

	protected String[] getInformationValues(Object value) {
		LogEvent logEvent = (LogEvent) value;
		return new String[] { logEvent.getLongDescription() };
	}

	protected Comparable getComparisonValue(int column, Object object) {
		LogEvent logEvent = (LogEvent) object;
		// Sort keys mirror getObjectValue but use raw values: severity as an Integer rather than
		// its localized label, the timestamp rather than its formatted text, and the full
		// originator URI rather than its short hash label.
		switch (column) {
		case 0:
			return logEvent.getShortDescription();
		case 1:
			return new Integer(logEvent.getSeverity());
		case 2:
			return logEvent.getLogTimeStamp();
		case 3:
			return logEvent.getOriginatorUserName();
		case 4:
			return logEvent.getOriginatorUri();
		default:
			return "";
		}
	}

	protected String[] getColumnsTitle() {
		return new String[] { _localizator.getResourceString("DESCRIPTION"),
				_localizator.getResourceString("TYPE_COLUMN"),
				_localizator.getResourceString("TIME"),
				_localizator.getResourceString("USER_COLUMN"),
				_localizator.getResourceString("ORIGIN_COLUMN") };
	}

	protected Object getObjectValue(Object object, int column) {
		LogEvent logEvent = (LogEvent) object;

		switch (column) {
		case 0:
			// Columns 0 and 1 yield an {icon, text} pair instead of a plain string.
			return new Object[] { eventIcon, logEvent.getShortDescription() };
		case 1:
			return getLogItemType(logEvent.getSeverity());
		case 2:
			return TimeHelper.formatDate(logEvent.getLogTimeStamp());
		case 3:
			return logEvent.getOriginatorUserName();
		case 4:
			return getUriDisplay(logEvent.getOriginatorUri());
		default:
			return "";
		}
	}

	// this does not provide a unique key but is good enough for display
	private String getUriDisplay(String uri) {
		// The label is the absolute hash of the URI's id, so an id hashing to -123456 shows as
		// "123456"; a null or malformed URI gives an empty string.
		if (null != uri) {
			try {
				URI theUri = new URI(uri);
				return "" + Math.abs(theUri.getId().hashCode());
			} catch (MalformedURIException e) {
			}
		}
		return "";
	}

	private Object[] getLogItemType(int severity) {
		Icon icon = null;
		String text = "";
		// Only warning and error get their own icon and label; every other severity value, known
		// or not, is shown as info.
		switch (severity) {
		case LogEvent.SEVERITY_WARNING:
			icon = warningIcon;
			text = _localizator.getResourceString("WARNING");
			break;
		case LogEvent.SEVERITY_ERROR:
			icon = errorIcon;
			text = _localizator.getResourceString("ERROR");
			break;
		default:
			icon = infoIcon;
			text = _localizator.getResourceString("INFO");
			break;
		}
		Object[] ret = { icon, text };
		return ret;
	}

	/* ***************************************************
	 * Search stuff
	 * ***************************************************
	 */

	protected boolean matchSearch(Object element, String searchString) {
		LogEvent logEvent = (LogEvent) element;
		// Case-sensitive substring match: "Disk" matches "Disk full" but not "disk full". The long
		// description is checked only when the short one fails and is non-null, while the short
		// one must never be null.
		boolean ok = logEvent.getShortDescription().indexOf(searchString) != -1;
		if (!ok && logEvent.getLongDescription() != null) {
			ok = logEvent.getLongDescription().indexOf(searchString) != -1;
		}
		return ok;
	}

	/* ******************************************************
	 * Rendering stuff
	 * ******************************************************
	 */
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// Drawn after super.paintComponent so the label sits on top of the table.
		if (this.getLoadingThread() != null) {
			Font font = new Font(
					UIUtils.getFontFamilyName(),
					Font.BOLD,
					34);
			g.setFont(font);
			g.setColor(UIUtils.dunesGrayText.brighter());
			String txt = "Loading...";
			FontMetrics fm = g.getFontMetrics();
			Rectangle2D rec2d = fm.getStringBounds(txt, g);
			// Example: an 800-pixel-wide panel and a 200-pixel-wide string give x = 300. Since
			// drawString treats y as the baseline, the text sits somewhat above the true centre.
			int x = (int) Math.round((this.getWidth() - rec2d.getWidth()) / 2D);
			int y = (int) Math.round((this.getHeight() - rec2d.getHeight()) / 2D);
			g.drawString(txt, x, y);
		}
	}

	// For test only
	public static void main(String args[]) {
		// Test window that connects to a server on localhost at NetworkPort's port; its button
		// calls loadAll. If connecting fails, the error is printed and the frame is never shown.
		JFrame f = new JFrame("TEST");
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		f.setSize(800, 600);
		UIUtils.centerWindow(f);
		LogFactory aLogFactory = new LogFactory();
		try {
			aLogFactory.connect("localhost:"
					+ NetworkPort.getJbossServerPort());
			LogListPanel lp = new LogListPanel(aLogFactory);
			f.getContentPane().setLayout(new BorderLayout());
			JButton load = new JButton("load");
			final LogListPanel panel = lp;
			load.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					panel.loadAll();
				}
			});
			f.getContentPane().add(load, BorderLayout.NORTH);
			f.getContentPane().add(lp, BorderLayout.CENTER);
			f.show();
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected LogQuery computeLogQuery() {
		LogQuery query = new LogQuery();
		// SERVER_LOG_FETCH_LIMIT is read only when a default Application exists; without one, or
		// without the preference, -1 is sent. A non-numeric value throws NumberFormatException,
		// which findElements wraps. UriLogListPanel extends this query with a target URI.
		query.setSeverityThreshold(-1);
		query.setOriginatorId(this.ownerId);
		query.setUserInputString(searchField.getText());
		// limit size of fetched data
		String fetchLimitString = null;
		if (null != Application.getDefaultApplication())
			fetchLimitString = Application.getDefaultApplication().getPreference(
					"SERVER_LOG_FETCH_LIMIT");
		int fetchLimitValue = fetchLimitString != null ? java.lang.Integer
				.parseInt(fetchLimitString) : -1;
		query.setFetchLimit(fetchLimitValue);
		return query;
	}

	@Override
	protected DunesQuery computeQuery(String inputText) {
		// The generic query is never built: findElements ignores its argument and builds a
		// LogQuery itself.
		return null;
	}

	protected DunesQueryResult findElements(DunesQuery unableToUse)
			throws InterruptedException, FinderGenericException {
		// call specific log fetch method
		try {
			LogQuery query = this.computeLogQuery();
			// Any exception, including one from computeLogQuery, becomes a FinderGenericException
			// that carries only the message text.
			return this.logFactory.fetchLogEvents(query);
		} catch (Exception e) {
			throw new FinderGenericException("Error while fetching : "
					+ e.getMessage());
		}
	}

}
