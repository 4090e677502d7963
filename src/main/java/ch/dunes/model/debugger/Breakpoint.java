package ch.dunes.model.debugger;

import java.io.Serializable;

/**
 * A breakpoint on a line of a script: the script of a workflow element (object type "Workflow"
 * and the element's name) or of an action (object type "ScriptModule", no element name). The
 * Debugger MBean keeps them, and the ScriptingDebugger stops where an active one matches.
 */
public class Breakpoint implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private String dunesObjectId;

	private String dunesObjectType;

	public String elementName;

	public int lineNumber = -1;

	private boolean active = true;

	public Breakpoint(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public String getDunesObjectId() {
		return dunesObjectId;
	}

	public void setDunesObjectId(String dunesObjectId) {
		this.dunesObjectId = dunesObjectId;
	}

	public String getDunesObjectType() {
		return dunesObjectType;
	}

	public void setDunesObjectType(String dunesObjectType) {
		this.dunesObjectType = dunesObjectType;
	}

	public String getElementName() {
		return elementName;
	}

	public void setElementName(String elementName) {
		this.elementName = elementName;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	public void setLineNumber(int lineNumber) {
		this.lineNumber = lineNumber;
	}

	public boolean isActive() {
		return active;
	}

	public void setIsActive(boolean active) {
		this.active = active;
	}

	public void enableBreakpoint() {
		active = true;
	}

	public void disableBreakpoint() {
		active = false;
	}

	public String toString() {
		return dunesObjectType + ":" + dunesObjectId + (elementName != null ? "/" + elementName : "") + ":" + lineNumber;
	}
}
