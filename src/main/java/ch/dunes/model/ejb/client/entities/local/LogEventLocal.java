/*
 * Local entity interface for a log event: an int severity, a java.util.Date timestamp, short and
 * long descriptions, and originator URI, user name, id and type, all settable except the String
 * key.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.ejb.util.IDunesObjectLocalEntity;

import java.util.Date;

public interface LogEventLocal extends IDunesObjectLocalEntity {

	// getter methods
	public String getId();

	public int getSeverity();

	public Date getLogTimeStamp();

	public String getShortDescription();

	public String getLongDescription();

	public String getOriginatorUri();

	public String getOriginatorUserName();

	public String getOriginatorId();
	
	public String getOriginatorType();

	// setter methods
	public void setSeverity(int severity);

	public void setLogTimeStamp(Date logTimeStamp);

	public void setShortDescription(String shortDescription);

	public void setLongDescription(String longDescription);

	public void setOriginatorUri(String originatorUri);
	
	/**
	 * The parameter is spelled originatorUsername, but the property pairs with
	 * getOriginatorUserName.
	 */
	public void setOriginatorUserName(String originatorUsername);
	
	public void setOriginatorId(String originatorId);
	
	public void setOriginatorType(String originatorType);
}
