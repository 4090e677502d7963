/*
 * Session bean that stores, queries and deletes log events through a local entity home looked up
 * once in ejbCreate and kept in logEventHome. Every business method depends on that home, so
 * creation must succeed before any call. Inserts build a LogEvent, persist it with create and
 * return the stored data. Reads either pass a LogQuery straight to the home or pick one of four
 * date finders depending on which bounds are null. Deletions remove entity objects one at a time
 * and keep going after a failed remove. A retention purge trims each originator down to the policy
 * maximum.
 */
package ch.dunes.model.ejb.server.sessions;

import ch.dunes.ejb.util.AbstractSessionBean;
import ch.dunes.ejb.util.EJBHomeFactory;
import ch.dunes.model.ILogFactory;
import ch.dunes.model.client.LogQuery;
import ch.dunes.model.client.LogQueryResult;
import ch.dunes.model.dunes.LogEvent;
import ch.dunes.model.ejb.client.entities.local.LogEventLocal;
import ch.dunes.model.ejb.client.entities.local.LogEventLocalHome;
import ch.dunes.model.ejb.server.helper.DunesObjectConvertor;
import ch.dunes.model.util.PolicyConstants;
import ch.dunes.util.TimeHelper;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;

import org.jboss.logging.Logger;

public class LogFactoryBean extends AbstractSessionBean implements SessionBean, ILogFactory
{
    /**
     * Set in ejbCreate, so it is still null if creation fails before getLogger returns.
     */
    private Logger                 log          = null;
    /**
     * Shared by every business method; assigned only in ejbCreate and never reset on passivation.
     */
    private LogEventLocalHome      logEventHome = null;

    public void ejbCreate() throws CreateException, RemoteException
    {
        try
        {
            log = Logger.getLogger( getClass().getName() );
            initNonSerializable();
            // A failed lookup is logged and the bean creation fails, so no bean is left with a
            // null logEventHome.
            logEventHome = (LogEventLocalHome) EJBHomeFactory.getFactory().lookUpHome( LogEventLocalHome.class,
                    "vso-local/LogEvent" );
            log.debug( "--LogFactory initialized" );
        }
        catch ( Exception ex )
        {
            // The cause is logged here in full, but the CreateException keeps only its message.
            log.error( "Unable to create the logging session", ex );
            throw new CreateException( "Unable to create the logging session: " + ex.getMessage() );
        }
    }

    public void ejbPassivate() throws EJBException, RemoteException
    {
        try
        {
            // Failures are logged and not rethrown, so passivation always goes ahead even if a
            // step fails.
            super.ejbPassivate();
            log.debug( "--LogFactoryBean - ejbPassivate called" );
            closeSession();
        }
        catch ( Exception ex )
        {
            log.error( "Unable to passivate the session bean", ex );
        }
    }

    public void ejbActivate() throws EJBException, RemoteException
    {
        try
        {
            super.ejbActivate();
            // Runs before the debug line; an exception here skips that line but does not fail
            // activation.
            initNonSerializable();
            log.debug( "--LogFactoryBean - ejbActivate called" );
        }
        catch ( Exception ex )
        {
            log.error( "Unable to activate the session bean", ex );
        }
    }

    public void ejbRemove() throws EJBException, RemoteException
    {
        try
        {
            super.ejbRemove();
            log.debug( "--LogFactoryBean - ejbRemove called" );
            closeSession();
        }
        catch ( Exception ex )
        {
            log.error( "Unable to remove the session bean", ex );
        }
    }

    public LogQueryResult fetchLogEvents( LogQuery query ) throws RemoteException
    {
        try
        {
            // The home runs the whole query, including any paging or filtering in LogQuery, and
            // builds the result.
            return logEventHome.selectForLogQuery( query );
        }
        catch ( FinderException e )
        {
            // Only the message of the FinderException is kept; its stack trace is lost.
            throw new RemoteException( e.getMessage() );
        }
    }

    private Collection retrieveLogs( Date from, Date to, int severity, int limit ) throws RemoteException
    {
        log.trace( "--Retrieve Logs from '" + from + "' to '" + to + "' with severity '" + severity + "' and limit "
                + limit );
        Collection retLogs = null;

        try
        {
            // The null bounds choose the finder: no bounds uses only the severity threshold, one
            // bound uses a one-sided finder, two bounds use the range finder. For example, from
            // set and to null calls findAllFromDate.
            if ( from == null )
            {
                if ( to == null )
                {
                    retLogs = logEventHome.findAllForSeverityThreshold( severity );
                }
                else
                {
                    retLogs = logEventHome.findAllToDate( to, severity );
                }
            }
            else
            {
                if ( to == null )
                {
                    retLogs = logEventHome.findAllFromDate( from, severity );
                }
                else
                {
                    retLogs = logEventHome.findAllFromDateToDate( from, to, severity );
                }
            }
        }
        catch ( Exception ex )
        {
            retLogs = null;
            log.error( "Unable to retrieve 'LogEventData' objects", ex );
        }

        // Runs even after a failed lookup, so the converter receives null in that case.
        retLogs = DunesObjectConvertor.convertToDataObjects( retLogs );

        return retLogs;
    }

    private Collection retrieveLogs( String originatorId ) throws RemoteException
    {
        log.trace( "--Retrieve Logs for originatorId '" + originatorId + "'" );
        Collection retLogs = null;

        try
        {
            // A null originatorId skips the lookup and returns null, the same result as a failed
            // lookup.
            if ( originatorId != null )
            {
                retLogs = logEventHome.findAllForOriginatorId( originatorId );
                retLogs = DunesObjectConvertor.convertToDataObjects( retLogs );
            }
        }
        catch ( Exception ex )
        {
            log.error( "Unable to retrieve 'LogEventData' objects", ex );
        }
        return retLogs;
    }

    public void purgeLogs( Date from, Date to, int severity ) throws RemoteException
    {
        log.trace( "--Purging Logs from '" + from + "' to '" + to + "' with severity '" + severity + "'" );

        // Uses the variant that returns local entity objects, not converted data, because remove()
        // must be called on each entity.
        Collection logsToDelete = retrieveLogEvents( from, to, severity );

        if ( logsToDelete != null )
        {
            Iterator iterLogs = logsToDelete.iterator();
            while ( iterLogs.hasNext() )
            {
                // Each item is cast to LogEventLocal; a failed remove is logged and the loop moves
                // on, so the purge can be partial.
                LogEventLocal currLogEvent = (LogEventLocal) iterLogs.next();
                try
                {
                    currLogEvent.remove();
                }
                catch ( Exception ex )
                {
                    log.error( "Unable to remove a LogEvent", ex );
                }
            }
        }
    }

    public LogEvent insertLogEvent( int severity, String shortDescription, String longDescription, String originatorUri,
            String originatorUserName, String originatorId ) throws RemoteException
    {
        log.trace( "--Inserting LogEvent ( '" + severity + "', '" + longDescription + "' - originatorUri:'"
                + originatorUri + "' )" );

        // The timestamp is set to the server's current time, not to a time supplied by the caller.
        LogEvent newLogEvent = new LogEvent( null );

        newLogEvent.setSeverity( severity );
        newLogEvent.setShortDescription( shortDescription );
        newLogEvent.setLongDescription( longDescription );
        newLogEvent.setOriginatorUri( originatorUri );
        newLogEvent.setOriginatorUserName( originatorUserName );
        newLogEvent.setOriginatorId( originatorId );
        newLogEvent.setLogTimeStamp( new Date() );

        try
        {
            // create persists the event, and getData then reads back the stored state, which is
            // what the caller receives.
            LogEventLocal logEvent = logEventHome.create( newLogEvent );
            newLogEvent = (LogEvent) logEvent.getData();
        }
        catch ( Exception ex )
        {
            log.error( "Unable to insert a LogEvent", ex );
            // Errors are logged and reported by returning null, not by throwing RemoteException.
            newLogEvent = null;
        }

        return newLogEvent;
    }

    /**
     * Removes all the LogEvents for the specified originatorId, provided PolicyConstants.getMaxLogEvents() is
     * greater than 0.
     * 
     * @throws java.rmi.RemoteException
     */
    public void removeLogForOriginatorId( String originatorId ) throws RemoteException
    {
        // A maximum of zero or less turns this method into a no-op, even though it removes all of
        // the originator's events and does not trim to the maximum.
        int max = PolicyConstants.getMaxLogEvents();
        if ( max > 0 )
        {
            Collection logs = null;
            if ( originatorId != null )
            {
                try
                {
                    // A lookup failure is logged and treated like an empty result, so nothing is
                    // removed.
                    logs = logEventHome.findAllForOriginatorId( originatorId );
                }
                catch ( Exception ex )
                {
                    log
                            .error( "Unable to get event logs for originator id ('" + originatorId + "')", ex );
                    logs = null;
                }

                if ( logs != null )
                {
                    Iterator iter = logs.iterator();
                    while ( iter.hasNext() )
                    {
                        LogEventLocal currLogEvent = (LogEventLocal) iter.next();
                        try
                        {
                            currLogEvent.remove();
                        }
                        catch ( Exception ex )
                        {
                            // If the log cannot be removed this is not a critical error
                        }
                    }
                }
            }
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public void purgeLogEventsByDistinctOriginatorId() throws RemoteException
    {
        try
        {
            log.info( "Purging log events..." );
            long before = System.currentTimeMillis();

            // The same policy value controls both whether the purge runs and how many events each
            // originator keeps.
            int maxEvents = PolicyConstants.getMaxLogEvents();
            if ( maxEvents > 0 )
            {
                // Find all the distinct originator ids having log events
                Collection<String> originatorIds = logEventHome.findDistinctOriginatorId();
                // A null or empty set of originators skips the loop; timing is still logged
                // afterwards.
                if ( originatorIds != null && originatorIds.size() > 0 )
                {
                    log.info( "Found " + originatorIds.size() + " distinct orignator ids" );

                    for ( String originatorId : originatorIds )
                    {
                        log.debug( "Checking originatorId '" + originatorId + "'" );
                        // A failed count returns 0, so that originator is skipped (0 minus a
                        // positive maximum is never above 0).
                        long count = countLogsForOriginatorId( originatorId );
                        // Worked example: 120 events with a maximum of 100 gives 20 to remove; 80
                        // events gives -20, so nothing is removed.
                        long logToRemoveCount = count - maxEvents;

                        if ( logToRemoveCount > 0 )
                        {
                            // Get the log events which need to be removed (limited to logToRemoveCount)
                            log.info( "Removing " + logToRemoveCount + " oldest log events for originatorId '"
                                    + originatorId + "'" );
                            // The finder is asked for at most logToRemoveCount events; the long is
                            // narrowed to int for the call.
                            List<LogEventLocal> logs = logEventHome.findAllForOriginatorIdAndLimit( originatorId,
                                    (int) logToRemoveCount );
                            
                            if (logs != null && !logs.isEmpty()) {
                            	// Inside this loop, log names the entity being removed, not the
                            	// Logger field. An exception from any remove ends the whole purge
                            	// through the outer catch, and the remaining originators are
                            	// skipped.
                            	for ( LogEventLocal log : logs ) 
                            	{
                            		log.remove();
                            	}
                            }
                        }
                    }
                }
            }
            else
            {
                // Reached only when the policy maximum is zero or negative.
                log.info( "Log events wont' be purged, 'ch.dunes.max-log-events' property is <= 0" );
            }
            
            long after = System.currentTimeMillis();
            // The elapsed time covers the lookup, the counts and all removals.
            log.info( "Purging log events done (in "  + TimeHelper.formatDuration( after - before, true, false ) + ")." );
        }
        catch ( Exception ex )
        {
            // Any failure stops the purge here and is only logged, so callers never see it.
            log.error( "Unable to purge log event by distinct originator id", ex );
        }
    }

    public LogEvent getLogEventForId( String id ) throws RemoteException
    {
        try
        {
            // Any exception from the lookup is caught below and logged as a warning, so the caller
            // gets null both for a missing id and for a lookup error.
            LogEventLocal logEvent = logEventHome.findByPrimaryKey( id );
            if ( logEvent == null )
            {
                return null;
            }

            return (LogEvent) logEvent.getData();
        }
        catch ( Exception ex )
        {
            log.warn( "Unable to find a log event for id '" + id + "' (Reason : " + ex.getMessage() + ")" );
            return null;
        }
    }

    /**
     * Called from ejbCreate and ejbActivate; its body is empty.
     */
    private void initNonSerializable() throws Exception
    {
        // NO-OP
    }

    /**
     * Called from ejbPassivate and ejbRemove; its body is empty.
     */
    private void closeSession() throws Exception
    {
        // NO-OP
    }

    /**
     * Same finder choice as retrieveLogs, but it returns local entities unconverted so they can be
     * removed. A lookup failure is logged and returns null, which purgeLogs treats as nothing to
     * delete.
     */
    private Collection retrieveLogEvents( Date from, Date to, int severity )
    {
        Collection retLogs = null;
        try
        {
            if ( from == null )
            {
                if ( to == null )
                {
                    retLogs = logEventHome.findAllForSeverityThreshold( severity );
                }
                else
                {
                    retLogs = logEventHome.findAllToDate( to, severity );
                }
            }
            else
            {
                if ( to == null )
                {
                    retLogs = logEventHome.findAllFromDate( from, severity );
                }
                else
                {
                    retLogs = logEventHome.findAllFromDateToDate( from, to, severity );
                }
            }
        }
        catch ( Exception ex )
        {
            log.error( "Unable to retrieve 'LogEvent' objects", ex );
        }
        return retLogs;
    }

    /**
     * Get the number of LogEvents for a specified originatorId.
     * 
     * @param originatorId
     * @return The LogEvents count.
     */
    private long countLogsForOriginatorId( String originatorId )
    {
        long result = 0;

        try
        {

            // The count comes back as a collection; only its first element is read, and it is cast
            // to Long.
            Collection<?> col = logEventHome.findCountForOriginatorId( originatorId );
            if ( col != null && !col.isEmpty() )
            {
                // A null or empty collection leaves the result at 0, the same as no events for
                // that originator.
                result = (Long) col.iterator().next();
            }

        }
        catch ( Exception ex )
        {
            // Any failure, including a first element that is not a Long, results in a count of 0.
            result = 0;
            log.warn( "Unable to get log events count for a originator id", ex );
        }

        return result;
    }
}
