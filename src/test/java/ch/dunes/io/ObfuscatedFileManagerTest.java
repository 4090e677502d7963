/*
 * Writes a workflow file with content, owner and version history, reads it back through a new
 * manager, and checks that a plain text file is refused.
 */
package ch.dunes.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileWriter;

import org.junit.jupiter.api.Test;

/** A workflow file: content and version history written, then read back. */
public class ObfuscatedFileManagerTest {

	@Test
	public void contentRoundTrip() throws Exception {
		File file = File.createTempFile("wfile", ".workflow");
		file.deleteOnExit();
		new ObfuscatedFileManager(file).writeContent("<workflow name='é'/>", "owner", "<history/>");
		ObfuscatedFileManager reader = new ObfuscatedFileManager(file);
		// readContent is called before the getters, which return what it loaded.
		reader.readContent();
		assertEquals("<workflow name='é'/>", reader.getContentAsString());
		assertEquals("<history/>", reader.getVersionHistoryContent());
	}

	@Test
	public void aFileThatIsNoArchiveIsRefused() throws Exception {
		File file = File.createTempFile("wfile", ".workflow");
		file.deleteOnExit();
		// Plain text has no archive structure, so reading it must throw the invalid-file
		// exception.
		FileWriter w = new FileWriter(file);
		w.write("plain text");
		w.close();
		assertThrows(InvalidObfuscatedFileException.class, () -> new ObfuscatedFileManager(file).readContent());
	}
}
