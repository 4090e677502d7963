package ch.dunes.query;

/**
 * A query given as it is ("tel quel"): its text is used unchanged as the condition.
 */
public class QueryTelkel extends QueryElement {

	private static final long serialVersionUID = 1L;

	private String query;

	public QueryTelkel(String query) {
		this.query = query;
	}

	public String toString() {
		return query;
	}
}
