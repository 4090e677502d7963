/*
 * Unary operator node whose toString prints as "(NOT operand)".
 */
package ch.dunes.model.sdk.query.objs;

public class QOperatorNot extends QUnaryOperator
{
	public QOperatorNot(QElement pQElement)
	{
		super(pQElement);
	}

	public String getOperator ( )
	{
		return "NOT";
	}
}
