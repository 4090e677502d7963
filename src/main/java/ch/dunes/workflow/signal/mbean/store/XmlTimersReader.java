/*
 * SAX reader that rebuilds scheduled timers from XML in the format XmlTimersWriter produces,
 * binding each timer to the scheduler given at construction. Each timer element's attributes
 * create a SchedulableTimer when the element opens, and that timer is appended to the list when it
 * closes.
 */
package ch.dunes.workflow.signal.mbean.store;

import ch.dunes.util.xml.BasicXmlReader;
import ch.dunes.workflow.signal.mbean.IWorkflowSignalScheduler;
import ch.dunes.workflow.signal.timer.SchedulableTimer;

import java.util.List;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class XmlTimersReader extends BasicXmlReader {

	/**
	 * Filled across calls and returned as is, so parsing twice with one reader appends to the same
	 * list.
	 */
	private final List<SchedulableTimer>		timers;
	private SchedulableTimer					currTimer;
	private final IWorkflowSignalScheduler		signalScheduler;

	public XmlTimersReader(final IWorkflowSignalScheduler wfSignalSched) {
		super();
		this.timers = new Vector<SchedulableTimer>();
		this.signalScheduler = wfSignalSched;
	}

	public List<SchedulableTimer> fromXml(final String timersXml) {
		parseWithContent(timersXml);
		return this.timers;
	}

	@Override
	protected void postProcessDocument() throws SAXException {
	}

	@Override
	protected void preProcessDocument() throws SAXException {
	}

	@Override
	protected void processEndElement(final String elemName) throws SAXException {
		if (elemName.equals("timer")) {
			this.timers.add(this.currTimer);
		}
	}

	@Override
	protected void processStartElement(final String localName, final Attributes atts)
			throws SAXException {
		if (localName.equals("timer")) {
			final String wfTokenId = atts.getValue("wfTokenId");
			// A missing or non-numeric nextRun makes Long.parseLong throw NumberFormatException,
			// which ends the parse.
			final long nextRun = Long.parseLong(atts.getValue("nextRun"));
			this.currTimer = new SchedulableTimer(wfTokenId, nextRun, this.signalScheduler);
		}
	}

}
