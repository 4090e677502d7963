/*
 * Comparison element that prints its name and value around the symbol "<>".
 */
package ch.dunes.model.sdk.query.objs;

public class QExpressionContains extends QExpression
{
	public QExpressionContains(QElement pName, QElement pValue)
	{
		super(pName, pValue);
	}
	
	public String getOperand ( ) { return "<>"; }
}
