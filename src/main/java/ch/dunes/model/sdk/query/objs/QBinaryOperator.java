/*
 * Base for two-operand operators: it keeps the left and right elements given at construction and
 * prints them as a parenthesized infix string around the subclass's getOperator() symbol.
 */
package ch.dunes.model.sdk.query.objs;

public abstract class QBinaryOperator extends QOperator
{
	private QElement	_leftQElement;
	private QElement	_rightQElement;

	public QBinaryOperator(QElement pLeftQElement, QElement pRightQElement)
	{
		this._leftQElement = pLeftQElement;
		this._rightQElement = pRightQElement;
	}

	public QElement getLeftElement()
	{
		return this._leftQElement;
	}

	public QElement getRightElement()
	{
		return this._rightQElement;
	}

	/**
	 * Operands print through their own toString, so nested trees come out fully bracketed, e.g.
	 * "(a && (b || c))"; a null operand prints as "null".
	 */
	public String toString()
	{
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("(")
		            .append(this._leftQElement)
		            .append(" ")
		            .append(this.getOperator())
		            .append(" ")
		            .append(this._rightQElement)
		            .append(")");

		return stringBuffer.toString();
	}
}
