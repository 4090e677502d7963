package ch.dunes.vso.configuration.web.commons;

import java.io.Serializable;

/**
 * A message shown to the user on the next configuration page, with its type (notice, warning or
 * error).
 */
public class Message implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String NOTICE = "notice";
	public static final String WARNING = "warning";
	public static final String ERROR = "error";

	private String type;
	private String message;

	public Message(String type, String message) {
		this.type = type;
		this.message = message;
	}

	public String getType() {
		return type;
	}

	public String getMessage() {
		return message;
	}

	public boolean isError() {
		return ERROR.equals(type);
	}

	public boolean isWarning() {
		return WARNING.equals(type);
	}

	public String toString() {
		return type + ": " + message;
	}
}
