/*
 * Declares snapTo, which takes a single x coordinate, for figures that can be snapped.
 */
package ch.dunes.gui.workflow;

public interface SnapableFigure
{

    void snapTo(double x);

}
