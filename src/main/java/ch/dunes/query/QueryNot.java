/*
 * Unary query node whose operator word is NOT, rendered as "(NOT X)".
 */
package ch.dunes.query;

public class QueryNot extends QueryUnaryOperator {

    private static final long serialVersionUID = 1L;

    public QueryNot(QueryElement qe) {
        super(qe);
    }
    
    public String getOperator() {
        return "NOT";
    }
}
