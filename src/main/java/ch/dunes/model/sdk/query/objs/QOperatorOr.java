/*
 * Binary operator node whose toString joins its two operands with "||".
 */
package ch.dunes.model.sdk.query.objs;

public class QOperatorOr extends QBinaryOperator
{
	public QOperatorOr (QElement pLeftQElement, QElement pRightQElement)
	{
		super ( pLeftQElement, pRightQElement);
	}
	
	public String getOperator ( )
	{
		return "||";
	}
}
