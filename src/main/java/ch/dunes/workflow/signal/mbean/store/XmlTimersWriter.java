/*
 * Serialises timers into the XML that XmlTimersReader reads back: one timer element per timer,
 * holding its token id and next run time.
 */
package ch.dunes.workflow.signal.mbean.store;

import ch.dunes.workflow.signal.timer.SchedulableTimer;

import java.util.List;

public class XmlTimersWriter {
	
	public static String toXml(List<SchedulableTimer> activeTimers) {
		StringBuilder xml= new StringBuilder();
		
		xml.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"yes\"?>\n");
		xml.append("<timers>\n");
		// A null or empty list still yields a valid, empty timers root.
		if(activeTimers != null && activeTimers.size() > 0){
			for(SchedulableTimer aTimer : activeTimers){
				xml.append("\t<timer wfTokenId='");
				xml.append(aTimer.getWfTokenId());
				xml.append("' nextRun='");
				xml.append(aTimer.getNextRun());
				xml.append("'/>\n");
			}
		}
		xml.append("</timers>\n");
		
		return xml.toString();
	}

}
