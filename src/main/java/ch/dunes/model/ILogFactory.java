/*
 * Declares remote operations to query, insert, look up and purge log events. Every method can
 * throw RemoteException, so callers must handle a lost connection.
 */
package ch.dunes.model;

import ch.dunes.model.client.LogQuery;
import ch.dunes.model.client.LogQueryResult;
import ch.dunes.model.dunes.LogEvent;

import java.rmi.RemoteException;
import java.util.Date;

public interface ILogFactory {

    /**
     * Retrieve a list of log events
     * 
     * @param query
     * @return
     * @throws RemoteException
     */
    public LogQueryResult fetchLogEvents(LogQuery query) throws RemoteException;

    public void purgeLogs(Date start, Date stop, int priority) throws RemoteException;

    /**
     * The originator of an event is identified by an id string and a type string.
     */
    public LogEvent insertLogEvent(final int severity, final String message, final String orginatorId,
        final String originatorType, final String method, final String shortDuesStack) throws RemoteException;

    public void purgeLogEventsByDistinctOriginatorId() throws RemoteException;

    public LogEvent getLogEventForId(String id) throws RemoteException;
}
