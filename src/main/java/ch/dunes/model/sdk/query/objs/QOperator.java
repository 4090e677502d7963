package ch.dunes.model.sdk.query.objs;

/**
 * A node joining other query nodes, e.g. &amp;&amp;, ||, NOT.
 */
public abstract class QOperator extends QElement {

	public abstract String getOperator();
}
