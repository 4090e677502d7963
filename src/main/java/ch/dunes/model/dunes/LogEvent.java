/*
 * Plain record of one log entry: severity, timestamp, descriptions and originator details. Most
 * setters store values directly. The setters for the descriptions and the user name cap string
 * length, and the timestamp setter stores a copy.
 */
package ch.dunes.model.dunes;

import ch.dunes.model.IObjectFactory;

import java.util.Date;

/**
 * This object is actually a data holder, providing the structure for a given
 * log event.
 * <p>
 * As data holder, it has not really logic implemented. However, there are
 * setters and getters, whereas some of them create secondary effects.
 * <p>
 * The object is currently a descendant of DunesObject.
 * </p>
 */
public class LogEvent extends DunesObject {
	private static final long serialVersionUID = 2L;
	/**
	 * Severities run from DEBUG -1 up to ERROR 2. setSeverity stores any int without checking it
	 * against these.
	 */
	public static final int SEVERITY_DEBUG = -1;
	public static final int SEVERITY_INFO = 0;
	public static final int SEVERITY_WARNING = 1;
	public static final int SEVERITY_ERROR = 2;
	private String id;
	private int severity;
	private Date logTimeStamp;
	private String shortDescription;
	private String longDescription;
	private String originatorUri;
	private String originatorUserName;
	private String originatorId;
	private String originatorType;

	public LogEvent(String id) {
		super(id);
	}

	public LogEvent(IObjectFactory factory, String id) {
		super(factory, id);
	}

	public int getSeverity() {
		return severity;
	}

	public void setSeverity(int severity) {
		this.severity = severity;
	}

	public Date getLogTimeStamp() {
		return logTimeStamp;
	}

	/**
	 * A null argument is ignored, so the previous timestamp stays. A non-null Date is cloned, so
	 * later changes to the caller's object do not alter this event.
	 */
	public void setLogTimeStamp(Date logTimeStamp) {
		if (logTimeStamp != null) {
			this.logTimeStamp = (Date) logTimeStamp.clone();
		}
	}

	public String getShortDescription() {
		return shortDescription;
	}

	/**
	 * Strings longer than 255 characters are cut to their first 254. For example, 300 characters
	 * become 254, while exactly 255 are kept whole. Null passes through unchanged.
	 */
	public void setShortDescription(String shortDescription) {
		if (shortDescription != null && shortDescription.length() > 255) {
			this.shortDescription = shortDescription.substring(0, 254);
		} else {
			this.shortDescription = shortDescription;
		}
	}

	public String getLongDescription() {
		return longDescription;
	}

	/**
	 * Strings longer than 1024 characters are cut to their first 1023. A 1024-character text is
	 * stored whole.
	 */
	public void setLongDescription(String longDescription) {
		if (longDescription != null && longDescription.length() > 1024) {
			this.longDescription = longDescription.substring(0, 1023);
		} else {
			this.longDescription = longDescription;
		}
	}

	public String getOriginatorUri() {
		return originatorUri;
	}

	public void setOriginatorUri(String originatorUri) {
		this.originatorUri = originatorUri;
	}

	public String getOriginatorUserName() {
		return originatorUserName;
	}

	/**
	 * Names longer than 32 characters are kept as their first 31. A 32-character name is stored
	 * unchanged, and null is allowed.
	 */
	public void setOriginatorUserName(String originatorUserName) {
		if (originatorUserName != null && originatorUserName.length() > 32) {
			this.originatorUserName = originatorUserName.substring(0, 31);
		} else {
			this.originatorUserName = originatorUserName;
		}
	}

	/**
	 * @return Returns the originatorId.
	 */
	public String getOriginatorId() {
		return originatorId;
	}

	/**
	 * @param originatorId
	 *            The originatorId to set.
	 */
	public void setOriginatorId(String originatorId) {
		this.originatorId = originatorId;
	}

	public String getOriginatorType() {
		return originatorType;
	}

	public void setOriginatorType(String originatorType) {
		this.originatorType = originatorType;
	}

	@Override
	public String getDunesObjectName() {
		return "LogEvent";
	}

	@Override
	public void invalidate() {

	}
}
