/*
 * Expression that compares a column with a string value using the LIKE operand. Storage and
 * rendering come from QueryExpression.
 */
package ch.dunes.query;

public class QueryExpressionLike extends QueryExpression {

    private static final long serialVersionUID = 1L;

    public QueryExpressionLike(String colName, String value) {
        super(colName, value);
    }
    
    public String getOperand() {
        return "LIKE";
    }
    
}
