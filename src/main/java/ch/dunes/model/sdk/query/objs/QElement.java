package ch.dunes.model.sdk.query.objs;

/**
 * A node of a parsed SDK query: an expression, an operator or a string.
 */
public abstract class QElement {
}
