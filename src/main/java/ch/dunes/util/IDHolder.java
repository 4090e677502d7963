package ch.dunes.util;

/**
 * An object identified by a string id.
 */
public interface IDHolder {

	public String getId();
}
