/*
 * Binary query node whose operator word is OR. It is rendered in the parenthesized form built by
 * QueryBinaryOperator.
 */
package ch.dunes.query;

public class QueryOr extends QueryBinaryOperator {

    private static final long serialVersionUID = 1L;

    public QueryOr(QueryElement left, QueryElement right) {
        super(left, right);
    }

    public String getOperator() {
        return "OR";
    }
}
