package ch.dunes.scripting.server.script;

import java.io.Serializable;

/**
 * A variable the runner binds into a script's scope (an input, output, exception binding or the
 * workflow token), shown by the debugger among the root variables with its origin.
 */
public class DebugVariable implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	private int origin;

	public DebugVariable(String name, int origin) {
		this.name = name;
		this.origin = origin;
	}

	public String getName() {
		return name;
	}

	public int getOrigin() {
		return origin;
	}
}
