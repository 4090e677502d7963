package ch.dunes.io;

/**
 * An entry holding information about an element (its category, its version history, ...) of a
 * MultipleObfuscatedFileManager file.
 */
public class MultipleObfuscatedFileEntryInfo extends MultipleObfuscatedFileEntry {

	public MultipleObfuscatedFileEntryInfo(String type, String id) {
		super(type, id);
	}

	protected String getEntryPrefix() {
		return "DUNES-INFO";
	}
}
