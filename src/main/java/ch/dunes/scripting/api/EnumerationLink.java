/*
 * A description whose values come from a named enumeration of the API.
 */
package ch.dunes.scripting.api;

public interface EnumerationLink {

	public String getEnumerationName();

	public void setEnumerationName(String enumerationName);
}
