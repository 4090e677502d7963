/*
 * Local home for log events: it creates them from a LogEvent model object and queries them by
 * severity threshold, originator id, date range with a severity, per-originator counts and limits,
 * distinct originators, or a LogQuery object that returns a LogQueryResult.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.client.LogQuery;
import ch.dunes.model.client.LogQueryResult;
import ch.dunes.model.dunes.LogEvent;
import ch.dunes.model.ejb.util.IDunesObjectLocalHome;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.FinderException;

public interface LogEventLocalHome extends IDunesObjectLocalHome {

	String COMP_NAME="java:comp/env/ejb/LogEventLocal";

	String JNDI_NAME="vso-local/LogEvent";

	public LogEventLocal create(LogEvent entity) throws CreateException;

	public LogEventLocal create(LogEvent entity, String id) throws CreateException;

	public Collection findAll() throws FinderException;
	
	public Collection findAllForSeverityThreshold(int severityThreshold) throws FinderException;

	public Collection findAllForOriginatorId(String originatorId) throws FinderException;
	
	/**
	 * Takes both java.util.Date bounds plus an int severit; findAllFromDate and findAllToDate
	 * below each take only one bound.
	 */
	public Collection findAllFromDateToDate(Date fromDate, Date toDate, int severit) throws FinderException;
	
	public Collection findAllFromDate(Date fromDate, int severit) throws FinderException;
	
	public Collection findAllToDate(Date toDate, int severit) throws FinderException;
	
	public Collection findCountForOriginatorId(String originatorId) throws FinderException;
	
	public Collection findDistinctOriginatorId() throws FinderException;
	
	/**
	 * A List keeps element order, unlike the plain Collection finders.
	 */
	public List findAllForOriginatorIdAndLimit(String originatorId, int limit) throws FinderException;
	
	public LogEventLocal findByPrimaryKey(String id) throws FinderException;
	
	public LogQueryResult selectForLogQuery(LogQuery logQuery) throws FinderException ;
}
