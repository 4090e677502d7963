/*
 * Declares no methods, so it serves only to tag the figure types that implement it.
 */
package ch.dunes.gui.workflow;

public interface ISingleOutputFigure {
}
