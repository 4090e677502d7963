package ch.dunes.query;

/**
 * A comparison of a named column with a value, e.g. name = 'x'.
 */
public abstract class QueryExpression extends QueryElement {

	private static final long serialVersionUID = 1L;

	private String name;
	private Object value;

	public QueryExpression(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	public abstract String getOperand();

	public String toString() {
		return name + " " + getOperand() + " '" + value + "'";
	}
}
