package ch.dunes.vso.webservice.server;

import java.io.Serializable;

/**
 * The result of a query of the web service: the total count of the objects found and the objects returned.
 */
public class QueryResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private long totalCount;
	private FinderResult[] elements;

	public QueryResult() {
	}

	public QueryResult(long totalCount, FinderResult[] elements) {
		this.totalCount = totalCount;
		this.elements = elements;
	}

	public long getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(long totalCount) {
		this.totalCount = totalCount;
	}

	public FinderResult[] getElements() {
		return elements;
	}

	public void setElements(FinderResult[] elements) {
		this.elements = elements;
	}
}
