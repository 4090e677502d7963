/*
 * Base for query nodes with a left and a right operand. Subclasses supply only the operator word,
 * and toString nests the operands recursively.
 */
package ch.dunes.query;

public abstract class QueryBinaryOperator extends QueryOperator {

    private QueryElement leftElement, rightElement;
    

    
    public QueryBinaryOperator(QueryElement left, QueryElement right) {
        super();
        this.leftElement = left;
        this.rightElement = right;
    }
    

    public QueryElement getLeftQueryElement() {
        return leftElement;
    }
    
    public void setLeftQueryElement(QueryElement qe) {
        leftElement = qe;
    }
    
    public QueryElement getRightQueryElement() {
        return rightElement;
    }
    
    public void setRightQueryElement(QueryElement qe) {
        rightElement = qe;
    }

    public String toString() {
        // Both operands must be non-null because toString is called on each. The result has the
        // form "(L AND R)", where L and R are the operands' own strings.
        return "(" + leftElement.toString() + " " + getOperator() + " " + rightElement.toString() + ")";
    }
}
