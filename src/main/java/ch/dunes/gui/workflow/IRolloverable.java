/*
 * Contract for figures told of a pointer rollover at a model point and when it ends.
 */
package ch.dunes.gui.workflow;

import java.awt.event.InputEvent;
import java.awt.geom.Point2D;

public interface IRolloverable {
	public void rollover(Point2D modelPoint, InputEvent evt, WorkflowView view);
	public void endRollover();
}
