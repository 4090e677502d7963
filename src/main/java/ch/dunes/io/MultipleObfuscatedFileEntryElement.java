package ch.dunes.io;

/**
 * An entry holding an element (workflow, action, ...) of a MultipleObfuscatedFileManager file.
 */
public class MultipleObfuscatedFileEntryElement extends MultipleObfuscatedFileEntry {

	public MultipleObfuscatedFileEntryElement(String type, String id) {
		super(type, id);
	}

	protected String getEntryPrefix() {
		return "DUNES-ENTRY";
	}
}
