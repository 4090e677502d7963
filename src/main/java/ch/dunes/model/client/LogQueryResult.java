package ch.dunes.model.client;

import ch.dunes.model.dunes.LogEvent;
import ch.dunes.query.DunesQueryResult;

import java.util.List;

/**
 * Answer to a LogQuery: the log events found (at most the query's fetch size) and the count of
 * every matching event.
 */
public class LogQueryResult extends DunesQueryResult {

	private static final long serialVersionUID = 1L;

	public LogQueryResult() {
		super();
	}

	public List<LogEvent> getLogEvents() {
		return (List<LogEvent>) getElements();
	}
}
