/*
 * A piece of sample script shown under a method or attribute in the API help.
 */
package ch.dunes.scripting.api;

public class CodeExample {
	private String code;

	public CodeExample(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
