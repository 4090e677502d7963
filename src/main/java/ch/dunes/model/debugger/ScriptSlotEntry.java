package ch.dunes.model.debugger;

import java.io.Serializable;

/**
 * One variable shown by the debugger: its path id ("a/b/[3]"), key, type and display text, and
 * the parent entry it was expanded from. Origin tells where a root variable comes from (0 a local
 * variable, or the binding kind given by the runner).
 */
public class ScriptSlotEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private String debugLocationId;

	private String parentSlotEntryId;

	private String key;

	private String type;

	private String displayValue;

	private boolean leaf = true;

	private int origin;

	public ScriptSlotEntry(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public String getDebugLocationId() {
		return debugLocationId;
	}

	public void setDebugLocationId(String debugLocationId) {
		this.debugLocationId = debugLocationId;
	}

	public String getParentSlotEntryId() {
		return parentSlotEntryId;
	}

	public void setParentSlotEntryId(String parentSlotEntryId) {
		this.parentSlotEntryId = parentSlotEntryId;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDisplayValue() {
		return displayValue;
	}

	public void setDisplayValue(String displayValue) {
		this.displayValue = displayValue;
	}

	public boolean isLeaf() {
		return leaf;
	}

	public void setLeaf(boolean leaf) {
		this.leaf = leaf;
	}

	public int getOrigin() {
		return origin;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	public String toString() {
		return key + "=" + displayValue;
	}
}
