package ch.dunes.query;

import java.io.Serializable;

/**
 * A node of a DunesQuery: an expression, an operator joining other nodes, or a raw query.
 */
public abstract class QueryElement implements Serializable {

	private static final long serialVersionUID = 1L;
}
