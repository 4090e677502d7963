/*
 * Keeps workflow timers in memory, keyed by workflow token id, and mirrors them to an XML file on
 * every change. Each add or remove rewrites the whole file from the current map through
 * XmlTimersWriter. restoreTimers empties the map and refills it by parsing the file with an
 * XmlTimersReader that is given the signal scheduler, so rebuilt timers can report back to it.
 */
package ch.dunes.workflow.signal.mbean.store;

import ch.dunes.io.FileContentHelper;
import ch.dunes.workflow.signal.mbean.IWorkflowSignalScheduler;
import ch.dunes.workflow.signal.timer.SchedulableTimer;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.jboss.logging.Logger;

public class TimersStoreXml implements ITimersStore {

	/**
	 * Relative path, so the file's real location depends on the process working directory.
	 */
	private static final String STORE_FILE = "../server/vmo/data/timers.xml";
	private final Logger        log        = Logger.getLogger(getClass().getName());
	private final Map<String, SchedulableTimer> timersMap;
	private final IWorkflowSignalScheduler      signalScheduler;

	public TimersStoreXml(IWorkflowSignalScheduler signalScheduler) {
		this.timersMap = new Hashtable<>();
		this.signalScheduler = signalScheduler;
	}

	// ----------------------------------------------------------------------
	// ITimersStore implementation
	// ----------------------------------------------------------------------

	@Override
	public void addTimerToArchive(SchedulableTimer timer) {
		// A second timer for the same token replaces the first, both in the map and in the
		// rewritten file.
		timersMap.put(timer.getWfTokenId(),
					  timer);
		archiveTimers();
	}

	@Override
	public void removeTimerFromArchive(String wfTokenId) {
		timersMap.remove(wfTokenId);
		archiveTimers();
	}

	@Override
	public List<SchedulableTimer> getAllArchivedTimers() {
		// Returns a snapshot list, so callers can iterate or modify it without touching the map.
		return new ArrayList<>(timersMap.values());
	}

	@Override
	public void restoreTimers() {
		unarchiveTimers();
	}

	// -----------------------------------------------------------------------
	// Private methods
	// -----------------------------------------------------------------------

	/**
	 * Writes all known timers to the store file as XML.
	 */
	private void archiveTimers() {
		// Failures are logged at error level and swallowed, so the map can hold timers the file
		// lacks.
		try {
			String xmlContent = XmlTimersWriter.toXml(getAllArchivedTimers());
			FileContentHelper
					.writeContentToFile(STORE_FILE,
										xmlContent);
		} catch (Exception ex) {
			log.error("Unable to archive timers",
					  ex);
		}
	}

	/**
	 * Replaces the known timers with the ones read from the store file.
	 */
	private void unarchiveTimers() {
		// Cleared before reading, so a null file content, an empty list or a parse failure leaves
		// the store empty rather than keeping stale timers.
		timersMap.clear();
		try {
			String xmlContent = FileContentHelper.getContentOfFile(STORE_FILE);
			if (xmlContent != null) {
				XmlTimersReader reader = new XmlTimersReader(signalScheduler);
				List<SchedulableTimer> timers = reader.fromXml(xmlContent);
				if ((timers != null) && (timers.size() > 0)) {
					for (SchedulableTimer timer : timers) {
						timersMap.put(timer.getWfTokenId(),
									  timer);
					}
				}
			}
		} catch (Exception ex) {
			// Logged only at debug level, unlike archive failures, so a missing or broken file on
			// restore is quiet.
			log.debug("Unable to unarchive timers",
					  ex);
		}
	}

}
