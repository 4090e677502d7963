/*
 * Persists log events with a severity, a timestamp, descriptions and originator details as
 * container-managed entities, and answers filtered log searches. Creation, getData/setData mapping
 * and delete follow the same pattern as the other entity beans. ejbHomeSelectForLogQuery runs two
 * queries built from one LogQuery. The COUNT form fills the total count, and the OBJECT form
 * returns the matching events newest first, capped at a fetch limit. buildQuery assembles both,
 * and it keeps each positional placeholder in step with its bound value.
 */
package ch.dunes.model.ejb.server.entities;

import ch.dunes.model.client.LogQuery;
import ch.dunes.model.client.LogQueryResult;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.LogEvent;
import ch.dunes.model.ejb.client.entities.local.LogEventLocal;
import ch.dunes.model.ejb.server.helper.AbstractUUIDEntityBean;
import ch.dunes.model.ejb.server.helper.JBossQLQuery;
import ch.dunes.model.ejb.util.IDunesObjectEntitiy;
import ch.dunes.model.util.PolicyConstants;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.FinderException;

public abstract class LogEventBean extends AbstractUUIDEntityBean implements EntityBean, IDunesObjectEntitiy{

    /*
     *   CI/M Methods
     */

    public String ejbCreate(LogEvent data) throws CreateException {
        // The id is set after setData because setData does not touch it.
        setData(data);
        setId(provideObjectUUID());
        return null;
    }

    public String ejbCreate(LogEvent data, String id) throws CreateException {
        setData(data);
        setId(id);
        return null;
    }    
        
    /**
     * @see IDunesObjectEntitiy#getData()
     */
    public DunesObject getData(){
        // Builds a new LogEvent from the persisted fields on every call. The id goes to the
        // constructor, and each field is copied one to one.
        LogEvent newLogEventData = new LogEvent(getId());
        newLogEventData.setSeverity(getSeverity());
        newLogEventData.setLogTimeStamp(getLogTimeStamp());
        newLogEventData.setShortDescription(getShortDescription());
        newLogEventData.setLongDescription(getLongDescription());
        newLogEventData.setOriginatorUri(getOriginatorUri());
        newLogEventData.setOriginatorUserName(getOriginatorUserName());
        newLogEventData.setOriginatorId(getOriginatorId());
        newLogEventData.setOriginatorType(getOriginatorType());
        return newLogEventData;
    }

    /**
     * @see IDunesObjectEntitiy#setData(DunesObject)
     */
    public void setData(DunesObject data){
        // The cast throws ClassCastException if the argument is not a LogEvent.
        LogEvent objData = (LogEvent)data;
        setSeverity(objData.getSeverity());
        setLogTimeStamp(objData.getLogTimeStamp());
        setShortDescription(objData.getShortDescription());
        setLongDescription(objData.getLongDescription());
        setOriginatorUri(objData.getOriginatorUri());
        setOriginatorUserName(objData.getOriginatorUserName());
        setOriginatorId(objData.getOriginatorId());
        setOriginatorType(objData.getOriginatorType());
    }
    
    public void delete(){
        try {
            ejbContext.getEJBLocalObject().remove();
        } catch (Exception ex){
            //this went wrong -> propagate to the caller
            throw new EJBException(ex);
        }
    }    

    /*
     *   cmp-fields
     */
    
    public abstract String getId();
    public abstract void setId(String id);
    
    public abstract int getSeverity();
    public abstract void setSeverity(int severity);
    
    public abstract Date getLogTimeStamp();
    public abstract void setLogTimeStamp(Date logTimeStamp);
    
    public abstract String getShortDescription();
    public abstract void setShortDescription(String shortDescription);
    
    public abstract String getLongDescription();
    public abstract void setLongDescription(String longDescription);
    
    public abstract String getOriginatorUri();
    public abstract void setOriginatorUri(String originatorUri);
    
    public abstract String getOriginatorUserName();
    public abstract void setOriginatorUserName(String originatorUserName);
    
    public abstract String getOriginatorId();
    public abstract void setOriginatorId(String originatorId);
    
    public abstract String getOriginatorType();
    public abstract void setOriginatorType(String originatorType);
    
    public void ejbPostCreate(LogEvent data) throws CreateException { }

    public void ejbPostCreate(LogEvent data, String id) throws CreateException {}
    
    /**
     * @see IDunesObjectEntitiy#ejbHomeSelectForQuery(DunesQuery)
     */
    public DunesQueryResult ejbHomeSelectForQuery(DunesQuery query) throws FinderException {
        return super.executeQuery("LogEvent", query);
    }    


    /*
     *   Select by LogQuery
     */

    public LogQueryResult ejbHomeSelectForLogQuery(final LogQuery query) throws FinderException {
        // Two queries run in sequence. The count reflects every match and ignores the fetch limit,
        // while the element list is capped. For example, 2,000 matches with a limit of 100 give a
        // total count of 2,000 and 100 elements.
        final LogQueryResult result = new LogQueryResult();
        //build totalCount-query and query it
        final JBossQLQuery jbossCountQuery = this.buildCountQuery(query);
        final Set<?> countResult = this.ejbSelectGeneric(jbossCountQuery.getQuery(), jbossCountQuery.getArgs());
        if (countResult != null) {
            // The count query returns one Long as the first element of the set. It is narrowed to
            // int when stored.
            final long totalCount = ((Long)countResult.iterator().next()).longValue();
            result.setTotalCount((int)totalCount);
        }

        //build select-query and query it
        final JBossQLQuery jbossSelectQuery = this.buildSelectQuery(query);
        final Set<?> selectResult = this.ejbSelectGeneric(jbossSelectQuery.getQuery(), jbossSelectQuery.getArgs());
        if (selectResult != null) {
            final List<LogEvent> logEvents = new Vector<LogEvent>();
            for (Iterator<?> it = selectResult.iterator(); it.hasNext();) {
                // Each row of the OBJECT query is a local entity reference, and getData turns it
                // into a detached LogEvent.
                final LogEvent logEvent = (LogEvent)((LogEventLocal)it.next()).getData();
                logEvents.add(logEvent);
            }
            //sort it here by time descending
            Collections.sort(logEvents, new Comparator<LogEvent>(){
                public int compare(LogEvent o1, LogEvent o2){
                    return o2.getLogTimeStamp().compareTo(o1.getLogTimeStamp());
                }
            });
            result.setElements(logEvents);
        }
        return result;
    }

    /**
     * Both wrappers share buildQuery, so the COUNT and OBJECT queries always use the same WHERE
     * clause.
     */
    private JBossQLQuery buildSelectQuery(final LogQuery query) {
        return this.buildQuery(query, "OBJECT");
    }

    private JBossQLQuery buildCountQuery(final LogQuery query) {
        return this.buildQuery(query, "COUNT");
    }

    /**
     * build the query to execute
     * 
     * @param query  Refined LogQuery object of a user
     * @param type   to return at the end, either "OBJECT" or "COUNT"
     * @return       the newly built JBossQLQuery
     */
    private JBossQLQuery buildQuery(final LogQuery query, final String type) {
        // Placeholders are numbered from ?1. Every increment of paramIndex must be paired with
        // exactly one values.add, in the same order, or the arguments bind to the wrong
        // placeholders.
        int paramIndex = 1;
        final StringBuilder builder = new StringBuilder();

        //prefix
        builder.append("SELECT ").append(type).append("(o) FROM LogEvent o");

        //criterias
        final List<String> criterias = new ArrayList<String>();
        final List<Object> values = new ArrayList<Object>();

        if(query.hasCriteria()) {
            builder.append(" WHERE ");
            // A threshold of -1 or below means no severity filter.
            if(query.getSeverityThreshold() > -1) {
                criterias.add("o.severity >= ?"+(paramIndex++) );
                values.add(new Integer(query.getSeverityThreshold()));
            }

            if(query.getFromDate() != null) {
                criterias.add("o.logTimeStamp >= ?"+(paramIndex++));
                values.add(query.getFromDate());
            }

            if(query.getToDate() != null) {
                criterias.add("o.logTimeStamp <= ?"+(paramIndex++));
                values.add(query.getToDate());
            }

            if(query.getOriginatorId() != null) {
                criterias.add("o.originatorId = ?"+(paramIndex++));
                values.add(query.getOriginatorId());
            }

            // The target URI is compared with the stored originatorUri, so it is bound as its
            // string form.
            if(query.getTargetUri() != null) {
                criterias.add("o.originatorUri = ?"+(paramIndex++));
                values.add(query.getTargetUri().toString());
            }

            if(query.getUserInputString() != null) {
                final StringBuilder userInputBuilder = new StringBuilder();
                // The input is wrapped in '%' on both sides and both sides are lowercased, so the
                // search is a case-insensitive contains match. Any '%' or '_' the user types still
                // acts as a LIKE wildcard.
                userInputBuilder.append("( LCASE(o.shortDescription) LIKE LCASE(CONCAT('%',CONCAT(?")
                        .append(paramIndex++).append(",'%')))");

                userInputBuilder.append(" OR LCASE(o.longDescription) LIKE LCASE(CONCAT('%',CONCAT(?")
                        .append(paramIndex++).append(",'%'))) )");

                criterias.add(userInputBuilder.toString());

                // The same input is added twice because the short-description and long-description
                // tests each have their own placeholder.
                values.add(query.getUserInputString());
                values.add(query.getUserInputString());
            }
        }

        // The collected criteria are joined with AND. For example, a severity threshold of 3 plus
        // a fromDate gives "o.severity >= ?1 AND o.logTimeStamp >= ?2".
        final int max = criterias.size();
        for(int ii=0; ii < max; ii++) {
            builder.append(criterias.get(ii));
            if(ii < (max-1)) {
                builder.append(" AND ");
            }
        }

        // A COUNT query yields a single number, so ordering and a row limit apply only to the
        // OBJECT query.
        if(!"COUNT".equals(type)) {
            /* add the order-by for JBOSS-DB and add the fetch-limit */
            builder.append(" ORDER BY o.logTimeStamp DESC");

            // The limit takes the next placeholder number. With two criteria it becomes "LIMIT
            // ?3".
            builder.append(" LIMIT ?").append(paramIndex++);
            int fetchLimit = query.getFetchLimit();
            final int hardFetchLimit = PolicyConstants.getLogEventsHardFetchLimit();
            // A missing, zero, negative or oversized request falls back to the policy hard limit.
            // If the hard limit were 1000, a request for 0 or 5000 would both fetch 1000.
            if(fetchLimit <= 0 || fetchLimit > hardFetchLimit) {
                fetchLimit = hardFetchLimit;
            }
            values.add(new Integer(fetchLimit));
        }

        return new JBossQLQuery(builder.toString(), values.toArray());
    } 
}
