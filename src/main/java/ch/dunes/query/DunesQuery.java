/*
 * Pairs a query tree rooted at a QueryElement with a maximum result count, and is serializable so
 * both travel as one object. Both shorter constructors set the count to -1, the same default the
 * field starts with.
 */
package ch.dunes.query;

import java.io.Serializable;

public class DunesQuery implements Serializable {

    private static final long serialVersionUID = 2L;

    private QueryElement query;
    private long queryMaxCount = -1;
    
    public DunesQuery() {
        this(null, -1);
    }

    
    public DunesQuery(QueryElement query) {
        this(query, -1);
    }
    
    public DunesQuery(QueryElement query, long queryMaxCount) {
        setQueryElement(query);
        setQueryMaxCount(queryMaxCount);        
    }

    
    public QueryElement getQueryElement() {
        return query;
    }


    public void setQueryElement(QueryElement query) {
        this.query = query;
    }


    public long getQueryMaxCount() {
        return queryMaxCount;
    }


    public void setQueryMaxCount(long queryMaxCount) {
        this.queryMaxCount = queryMaxCount;
    }
    
    
    public String toString() {
        String out = "";
        
        if (query != null) {
            out = query.toString();
        }
        
        // The LIMIT clause is always appended. A null tree with the default count renders as "
        // LIMIT -1", with a leading space.
        out += " LIMIT " + queryMaxCount;
        
        return out;
    }
    
    public static void main(String[] args) {
    }

}
