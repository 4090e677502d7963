/*
 * Base for one-operand operators: it keeps the operand given at construction and prints as "(" +
 * getOperator() + " " + operand + ")", e.g. "(NOT x)", with the operand rendered through its own
 * toString.
 */
package ch.dunes.model.sdk.query.objs;

public abstract class QUnaryOperator extends QOperator
{
	private QElement	_qel;
	
	public QUnaryOperator(QElement pQElement)
	{
		this._qel = pQElement;
	}
	
	public QElement getQElement()
	{
		return this._qel;
	}
	
	public String toString()
	{
		StringBuffer strBuff = new StringBuffer();
		strBuff.append("(")
		       .append(this.getOperator())
		       .append(" ")
		       .append(this._qel)
		       .append(")");
		return strBuff.toString();
	}
}
