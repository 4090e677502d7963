/*
 * Comparison element that prints its name and value around the symbol ">".
 */
package ch.dunes.model.sdk.query.objs;

public class QExpressionEndsWith extends QExpression
{
	public QExpressionEndsWith(QElement pName, QElement pValue)
	{
		super(pName, pValue);
	}
	
	public String getOperand ( ) { return ">"; }
}
