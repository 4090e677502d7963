package ch.dunes.gui.debugger;

import ch.dunes.model.debugger.DebugLocation;
import ch.dunes.model.debugger.ScriptSlotEntry;

import java.util.List;

import javax.swing.Icon;

/**
 * Gives a debug entries panel the state icon of a location and the child entries (variables) of a
 * script slot entry.
 */
public interface DebugEntryPanelAdaptor {
	public Icon getIconState(DebugLocation location);

	/**
	 * @param fatherEntry the entry to open, or null for the top-level entries
	 */
	public List<ScriptSlotEntry> getChildrenEntries(ScriptSlotEntry fatherEntry);
}
