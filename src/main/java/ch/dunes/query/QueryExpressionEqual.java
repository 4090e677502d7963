/*
 * Expression that compares a column with a value using the "=" operand. Storage and rendering come
 * from QueryExpression.
 */
package ch.dunes.query;

public class QueryExpressionEqual extends QueryExpression {

    private static final long serialVersionUID = 2L;

    public QueryExpressionEqual(String columnName, Object value) {
        super(columnName, value);
    }
    
    public String getOperand() {
        return "=";
    }
}
