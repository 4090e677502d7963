/*
 * Binary query node whose operator word is AND. It is rendered in the parenthesized form built by
 * QueryBinaryOperator.
 */
package ch.dunes.query;

public class QueryAnd extends QueryBinaryOperator {

    private static final long serialVersionUID = 1L;

    public QueryAnd(QueryElement left, QueryElement right) {
        super(left, right);
    }
    
    public String getOperator() {
        return "AND";
    }
}
