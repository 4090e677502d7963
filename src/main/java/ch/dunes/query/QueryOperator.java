package ch.dunes.query;

/**
 * A node joining other query nodes, e.g. AND, OR, NOT.
 */
public abstract class QueryOperator extends QueryElement {

	private static final long serialVersionUID = 1L;

	public abstract String getOperator();
}
