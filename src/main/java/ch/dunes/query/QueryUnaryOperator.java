/*
 * Base for query nodes with one operand. toString gives "(OP X)", where OP comes from the subclass
 * and X is the operand's own string, so the operand must not be null.
 */
package ch.dunes.query;

public abstract class QueryUnaryOperator extends QueryOperator {

    private QueryElement element;
    
    public QueryUnaryOperator(QueryElement element) {
        this.element = element;
    }

    public QueryElement getQueryElement() {
        return element;
    }
    
    public void setQueryElement(QueryElement qe) {
        element = qe;
    }

    public String toString() {
        return "(" + getOperator() + " " + element.toString() + ")";
    }
}
