/*
 * Round-trips a package archive in memory. One manager writes an element entry and an info entry
 * that share one id, plus a package-name property. A new manager reads them back and must restore
 * each entry's subclass, type, id and text, including non-ASCII characters, and expose the
 * property. A zip that lacks the manager's own information is refused with the invalid-file
 * exception.
 */
package ch.dunes.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/** The archive a package is exported to: element and info entries, and the file's properties. */
public class MultipleObfuscatedFileManagerTest {

	@Test
	public void entriesRoundTrip() throws Exception {
		List<MultipleObfuscatedFileEntry> entries = new ArrayList<MultipleObfuscatedFileEntry>();
		MultipleObfuscatedFileEntry workflow = new MultipleObfuscatedFileEntryElement("Workflow", "wf-1");
		// The accented characters check that the text survives the write and read encoding
		// unchanged.
		workflow.setContentAsString("<workflow name='\u00e9t\u00e9'/>");
		entries.add(workflow);
		MultipleObfuscatedFileEntry category = new MultipleObfuscatedFileEntryInfo("Category", "wf-1");
		category.setContentAsString("<category-stack/>");
		entries.add(category);

		// Both writeContent and readContent below take a stream directly, so a null constructor
		// argument is all these tests pass.
		MultipleObfuscatedFileManager writer = new MultipleObfuscatedFileManager(null);
		writer.setProperty("package-name", "com.example.pkg");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writer.writeContent(out, entries);

		// A separate reader instance shows that the property comes from the archive bytes, not
		// from state held by the writer.
		MultipleObfuscatedFileManager reader = new MultipleObfuscatedFileManager(null);
		List<MultipleObfuscatedFileEntry> read = reader.readContent(new ByteArrayInputStream(out.toByteArray()));
		assertEquals("com.example.pkg", reader.getProperty("package-name"));
		assertEquals(2, read.size());
		for (MultipleObfuscatedFileEntry entry : read) {
			assertEquals("wf-1", entry.getId());
			// The loop does not rely on entry order; each entry is checked by its subclass
			// instead.
			if (entry instanceof MultipleObfuscatedFileEntryInfo) {
				assertEquals("Category", entry.getType());
				assertEquals("<category-stack/>", entry.getContentAsString());
			} else {
				assertTrue(entry instanceof MultipleObfuscatedFileEntryElement);
				assertEquals("<workflow name='\u00e9t\u00e9'/>", entry.getContentAsString());
			}
		}
	}

	@Test
	public void anArchiveWithoutItsInformationIsRefused() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		// A valid zip with one arbitrary entry: it can be read as an archive but lacks the
		// expected information.
		zip.putNextEntry(new ZipEntry("other"));
		zip.write(1);
		zip.close();
		assertThrows(InvalidObfuscatedFileException.class,
				() -> new MultipleObfuscatedFileManager(null).readContent(new ByteArrayInputStream(out.toByteArray())));
	}
}
