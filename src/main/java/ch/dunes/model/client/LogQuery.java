/*
 * Holds the filters for a log search, sent to the server in serialized form. Every field is
 * optional. A severity threshold of -1 means no severity filter.
 */
package ch.dunes.model.client;

import ch.dunes.util.URI;

import java.io.Serializable;
import java.util.Date;

public class LogQuery implements Serializable {
	private static final long serialVersionUID = 3L;
	private int fetchLimit ;
	private Date fromDate ;
	private Date toDate ;
	private String originatorId ;
	private URI targetUri;
	private int severityThreshold = -1 ;
	private String userInputString;


	public int getFetchLimit() {
		return fetchLimit;
	}
	public void setFetchLimit(int fetchLimit) {
		this.fetchLimit = fetchLimit;
	}
	public Date getFromDate() {
		return fromDate;
	}
	public void setFromDate(Date fromDate) {
		this.fromDate = fromDate;
	}
	public Date getToDate() {
		return toDate;
	}
	public void setToDate(Date toDate) {
		this.toDate = toDate;
	}
	public String getOriginatorId() {
		return originatorId;
	}
	public void setOriginatorId(String originatorId) {
		this.originatorId = originatorId;
	}
	public URI getTargetUri() {
		return targetUri;
	}
	public void setTargetUri(URI targetUri) {
		this.targetUri = targetUri;
	}
	public int getSeverityThreshold() {
		return severityThreshold;
	}
	public void setSeverityThreshold(int severityThreshold) {
		this.severityThreshold = severityThreshold;
	}
	
	/**
	 * The fetch limit does not count as a criterion. For example, a new query with only
	 * setFetchLimit(50) returns false, while setting severityThreshold to 0 returns true.
	 */
	public boolean hasCriteria() {
		return (fromDate != null ||toDate != null ||severityThreshold >-1 ||originatorId != null||userInputString != null ||targetUri != null) ;
	}
	public String getUserInputString() {
		return userInputString;
	}
	public void setUserInputString(String userInputString) {
		this.userInputString = userInputString;
	}

}
