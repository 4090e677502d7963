/*
 * Base for name/value comparison elements: it holds both operand elements and prints them quoted
 * around the subclass's getOperand() symbol, e.g. 'a' == 'b'.
 */
package ch.dunes.model.sdk.query.objs;

public abstract class QExpression extends QElement
{
	/**
	 * Package-private, so other classes in this package can read these fields directly.
	 */
	QElement	name;
	QElement	value;
	
	public QExpression (QElement pName, QElement pValue)
	{
		super ();
		name = pName;
		value = pValue;
	}

	public QElement getName () { return name; }
	public QElement getValue () { return value; }

	public abstract String getOperand ();

	public String toString ()
	{
		StringBuffer strBuff = new StringBuffer ();
		strBuff
		.append ( "'" )
		.append ( name )
		.append ( "' " )
		.append ( getOperand () )
		.append ( " '" )
		.append ( value )
		.append ( "'" )
		;
		return strBuff.toString ();
	}
}
