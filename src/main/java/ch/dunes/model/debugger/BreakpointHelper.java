package ch.dunes.model.debugger;

import java.util.List;
import java.util.Vector;

/**
 * Picks out the breakpoints that belong to one script.
 */
public class BreakpointHelper {

	/**
	 * Returns the breakpoints of the object whose element name equals elementName (both null for
	 * an action's script). A null list gives an empty one.
	 */
	public static List<Breakpoint> getReleventBreakpoints(List<Breakpoint> breakpoints, String dunesObjectId, String elementName) {
		List<Breakpoint> result = new Vector<Breakpoint>();
		if (breakpoints != null) {
			for (Breakpoint bp : breakpoints) {
				if (bp.getDunesObjectId() != null && bp.getDunesObjectId().equals(dunesObjectId)
						&& (elementName == null ? bp.getElementName() == null : elementName.equals(bp.getElementName()))) {
					result.add(bp);
				}
			}
		}
		return result;
	}
}
