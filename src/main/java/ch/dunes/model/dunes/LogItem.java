/*
 * Log entry holding severity, text, owning policy id, target URI and a millisecond timestamp, all
 * in public fields mirrored by accessors. getWhen turns the raw timestamp into a Calendar.
 */
package ch.dunes.model.dunes;

import ch.dunes.model.IObjectFactory;

import java.util.Calendar;

/**
 * this object is actually a data holder, providing the structure for a given
 * log item
 */
public class LogItem extends DunesObject {
	private static final long serialVersionUID = 2L;

	public LogItem(IObjectFactory rof, String id) {
		super(rof, id);
	}

	public String getDunesObjectName() {
		return "LogItem";
	}

	public void invalidate() {

	}

	public static final int SEVERITY_DEBUG = -1;

	public static final int SEVERITY_INFO = 0;

	public static final int SEVERITY_WARNING = 1;

	public static final int SEVERITY_ERROR = 2;

	/**
	 * Defaults to SEVERITY_INFO until a severity is set.
	 */
	public int severity = SEVERITY_INFO;

	public String text;

	public String policyId;

	public String targetUri;

	public long timestampe;

	/**
	 * Transient, so a deserialized copy starts with the flag false and no cached owner.
	 */
	private transient boolean ownerLoaded = false;

	private transient Policy policyOwner;

	public Policy getPolicy() {
		if (!ownerLoaded) {
			if (policyId != null) {

			}
			ownerLoaded = true;
		}
		return policyOwner;
	}

	public String getPolicyId() {
		return policyId;
	}

	public int getSeverity() {
		return severity;
	}

	public String getText() {
		return text;
	}

	public long getTimestampe() {
		return timestampe;
	}

	public void setPolicyId(String policyId) {
		this.policyId = policyId;
	}

	public void setSeverity(int severity) {
		this.severity = severity;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setTimestampe(long timestampe) {
		this.timestampe = timestampe;
	}

	/**
	 * Builds a fresh Calendar in the default time zone on every call, so callers may modify it
	 * freely. A timestamp of 0 yields the epoch.
	 */
	public Calendar getWhen() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(getTimestampe());
		return cal;
	}
}
