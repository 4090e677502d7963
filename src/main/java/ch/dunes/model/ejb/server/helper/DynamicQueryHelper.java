/*
 * Translates a DunesQuery tree into a JBossQL statement string plus an ordered array of positional
 * parameter values. Each public converter resets the shared counter and argument list, writes the
 * SELECT prefix for the given object name, then walks the query tree recursively to append a WHERE
 * clause. Because paramIndex and args are instance state cleared at the start of each conversion,
 * one instance must not run two conversions at once. In each returned query, the markers ?1, ?2
 * and so on line up with the argument array in the same order.
 */
package ch.dunes.model.ejb.server.helper;

import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryFormatException;
import ch.dunes.query.QueryAnd;
import ch.dunes.query.QueryBinaryOperator;
import ch.dunes.query.QueryElement;
import ch.dunes.query.QueryExpression;
import ch.dunes.query.QueryExpressionEqual;
import ch.dunes.query.QueryExpressionLike;
import ch.dunes.query.QueryNot;
import ch.dunes.query.QueryOperator;
import ch.dunes.query.QueryOr;
import ch.dunes.query.QueryTelkel;
import ch.dunes.query.QueryUnaryOperator;

import java.util.List;
import java.util.Vector;

import org.jboss.logging.Logger;

/**
 * Build dynamically a JBossQL query from a DunesQuery query 
 * and the Dunes Object name. This JBossQLQuery can be used to 
 * execute query on the persistence layer (using EJBs)
 */
public class DynamicQueryHelper {

    private Logger log = Logger.getLogger(this.getClass().getName());
    
    /**
     * Next positional parameter number; it starts at 1 because JBossQL parameters are numbered
     * from ?1, and it is incremented exactly when a value is added to args.
     */
    private int paramIndex = 1;
    /**
     * Values bound to the placeholders, in the order their markers are written; index i holds the
     * value for ?(i+1).
     */
    private final List<Object> args= new Vector<Object>();

    /**
     * Called first in every conversion so numbering and values from a previous query do not leak
     * into the next one.
     */
    private void reset() {
        paramIndex =1;
        args.clear();
    }
    
    /**
     * Convert a DunesQuery into a JBossQL select query with DunesObject as result type 
     * @param dunesObjectName name of the dunes object
     * @param query original query model
     * @return converted query
     */
    public JBossQLQuery convertToJBossQLSelectQuery(
    			String dunesObjectName, DunesQuery query) {
    	
    	JBossQLQuery retQuery = convertToJbossQLQuery(dunesObjectName, query, "OBJECT");
    	
    	// A max count of zero or below adds no limit; a max count of 50 appends " LIMIT 50" after
    	// the WHERE clause.
    	if (query != null && query.getQueryMaxCount() > 0 && retQuery != null) {
    		retQuery.query = retQuery.query + " LIMIT " + query.getQueryMaxCount();
    	}
    	
    	log.trace("Dynamic query : '" + retQuery.query + "'");
    	
    	return retQuery;
    }
    
    /**
     * Convert a DunesQuery into a JBossQL count query  
     * @param dunesObjectName name of the dunes object
     * @param query original query model
     * @return converted query
     */
    public JBossQLQuery convertToJBossQLCountQuery(
    				String dunesObjectName, DunesQuery query) {
    	
    	return convertToJbossQLQuery(dunesObjectName, query, "COUNT");
    }
    
    private JBossQLQuery convertToJbossQLQuery(String dunesObjectName, DunesQuery query, String queryType) {
        
        reset();

        StringBuffer jbossQl = new StringBuffer();
        
        // With queryType "COUNT" and name "Workflow" this gives "SELECT COUNT(c) FROM Workflow c";
        // the alias c is what appendQueryElement puts before attribute names.
        jbossQl.append("SELECT " + queryType + "(c) FROM " + dunesObjectName + " c");
        
        String whereClause = this.generateWhereClause( dunesObjectName, query );
        if ( whereClause != null ) {
            jbossQl.append( whereClause );
        }
        
        // args is read only after the WHERE clause is built, so the array holds every value
        // collected during the tree walk.
        return new JBossQLQuery( jbossQl.toString(), args.toArray() );
    }
    
    
    private String generateWhereClause( String dunesObjectName, DunesQuery query ) {
        
        // A null query or one with no element yields no WHERE clause, so the statement selects or
        // counts every object of the type.
        if ( query != null ) {
            try {

                QueryElement queryElt = query.getQueryElement();
                
	            if ( queryElt != null ) {
	                
	                StringBuffer whereClause = new StringBuffer( " WHERE ");
	                
	                this.appendQueryElement( whereClause, queryElt );
	                
	                return whereClause.toString();
	            }
	            else {                 
	                log.warn("Empty dunes query '" + query.getQueryElement() + "'" );            
	                return null;
	            }
            }
            catch ( DunesQueryFormatException ex ) {
                log.warn("Malformed dunes query '" + query.getQueryElement() + "'" , ex);
                // The checked format error is rethrown unchecked, so callers of the public
                // converters do not have to declare DunesQueryFormatException.
                throw new IllegalArgumentException("Malformed dunes query '" + query.getQueryElement() + "'", ex);
            }
        }
        
        return null;
    }
    
    
    /**
     * Depth-first walk that writes into the shared buffer. AND and OR are wrapped in parentheses
     * as left, keyword, right. NOT wraps its operand. A QueryTelkel is written as text. An
     * expression becomes a comparison, and any other element type throws.
     */
    private void appendQueryElement(StringBuffer whereClause, QueryElement queryElt)
    throws DunesQueryFormatException {
        
	    if ( queryElt instanceof QueryOperator ) {
	        if ( queryElt instanceof QueryBinaryOperator ) {
	            whereClause.append( "(" );
	            this.appendQueryElement(
	                                     whereClause, ((QueryBinaryOperator)queryElt).getLeftQueryElement() );
	            if ( queryElt instanceof QueryAnd ) {
	                whereClause.append( " AND " );
	            }
	            else if ( queryElt instanceof QueryOr ) {
	                whereClause.append( " OR " );
	            }
	            else {
	                throw new DunesQueryFormatException("Malformed query : unsupported " + 
	                        "query binary operator of type '" + queryElt.getClass().getName() + "'"); 
	            }
	            this.appendQueryElement(
	                                     whereClause, ((QueryBinaryOperator)queryElt).getRightQueryElement() );
	            whereClause.append( ")" );
	        }
	        else if ( queryElt instanceof QueryUnaryOperator ) {
	            if ( queryElt instanceof QueryNot ) {
	                
	                whereClause.append( " NOT (" );
	                this.appendQueryElement(
	                                         whereClause, ((QueryUnaryOperator)queryElt).getQueryElement() );
	                whereClause.append( ")" );
	            }
	            else {
	                throw new DunesQueryFormatException("Malformed query : unsupported " + 
	                        "query unary operator of type '" + queryElt.getClass().getName() + "'"); 
	            }
	        }
        }
        else if ( queryElt instanceof QueryTelkel ) {
            // Written verbatim through toString, with no placeholder and no entry in args.
            whereClause.append( queryElt.toString() );
        }
	    else if ( queryElt instanceof  QueryExpression ) {
	        
	        String keyName = ((QueryExpression)queryElt).getName();
	        Object keyValue = ((QueryExpression)queryElt).getValue();
	        String operand;
	        if (queryElt instanceof QueryExpressionLike) {
	            operand = "LIKE";
	        }
	        else if (queryElt instanceof QueryExpressionEqual) {
	            // Equality against null must be written as "IS NULL", because a "= NULL"
	            // comparison matches no row.
	            operand = keyValue == null ? "IS" : "=";
	        }
	        else {
	            throw new DunesQueryFormatException("Malformed query : unsupported " + 
	                    "query expression of type '" + queryElt.getClass().getName() + "'"); 
	        }
	            
	        // String values are compared case-insensitively by lowercasing both the attribute and
	        // the bound parameter. For example, a LIKE on name with "Wf*" as the first parameter
	        // produces "LCASE(c.name) LIKE LCASE(?1)" with args ["Wf%"].
	        if ( keyValue instanceof String ) {
	            whereClause.append("LCASE(c." + keyName + ")");
	            whereClause.append(" " + operand + " ");
	            
	            // Wildcard
	            keyValue = ((String) keyValue).replaceAll( "\\*" , "%" );
	            
	            whereClause.append( "LCASE(?" +  paramIndex + ")" );
	            paramIndex++;
	            args.add( keyValue );
	        }
	        else {
	            whereClause.append( "c." + keyName );
	            whereClause.append(" " + operand + " ");
	            
	            if ( keyValue != null ) {
		            whereClause.append( "?" +  paramIndex );
		            paramIndex++;
		            
		            args.add( keyValue );
	            }
	            else {
	                // A null value adds no parameter and leaves paramIndex unchanged, so the
	                // following placeholders keep consecutive numbers.
	                whereClause.append( "NULL" );
	            }
	        }
	    }
	    else {
	        throw new DunesQueryFormatException("Malformed query : unsupported " + 
	                "query element of type '" + queryElt.getClass().getName() + "'"); 
	    }
    }

    /**
     * Prints the statement built for an equality test of name against null on Workflow, in which
     * the condition is rendered as "c.name IS NULL".
     */
    public static void main( String args[] )
	{   
        try {
            DynamicQueryHelper queryHelper = new DynamicQueryHelper();
            
            DunesQuery query = new DunesQuery(
	            new QueryExpressionEqual( "name", null), -1L );
            
            System.out.println("Original query : '" + query + "'");
            
            JBossQLQuery jbossQuery = queryHelper.convertToJBossQLSelectQuery("Workflow", query);
            System.out.println("[" + jbossQuery.query + "]");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
	}
}
