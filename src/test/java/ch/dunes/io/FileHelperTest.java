/*
 * Checks the path string helpers on literal inputs (joining, splitting, extensions, separators and
 * byte-size formatting) and the file tree helpers on a real temp directory, which is created
 * nested, copied from and deleted recursively.
 */
package ch.dunes.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

public class FileHelperTest {

	@Test
	public void pathParts() {
		assertEquals("C:/temp/a.jpg", FileHelper.appendToPath("C:/temp/", "a.jpg"));
		// A leading slash on the appended part does not double the separator.
		assertEquals("/srv/lib/x", FileHelper.appendToPath("/srv/lib", "/x"));
		assertEquals("C:\\temp\\sub\\", FileHelper.getDirectory("C:\\temp\\sub\\file.tar.gz"));
		assertEquals("file.tar.gz", FileHelper.getFileName("C:\\temp\\sub\\file.tar.gz"));
		assertEquals("gz", FileHelper.getExtension("css/a.tar.gz"));
		// A dot in the directory name is not taken as an extension when the file name itself has
		// none.
		assertEquals("", FileHelper.getExtension("dir.d/README"));
		assertEquals("a.tar", FileHelper.getNameWithoutExtension("css/a.tar.gz"));
		assertEquals("a/b/c.html", FileHelper.convertPathToDunesFileSystem("a\\b\\c.html"));
		// 1536 bytes is 1.5 × 1024; the decimal separator depends on the default locale, so commas
		// are turned into dots before comparing.
		assertEquals("1.5 KB", FileHelper.getReadableBinaryValue(1536).replace(',', '.'));
		assertEquals("512 B", FileHelper.getReadableBinaryValue(512));
	}

	@Test
	public void createCopyAndDeleteTrees() throws Exception {
		File root = Files.createTempDirectory("fh").toFile();
		File dir = new File(root, "a/b");
		assertTrue(FileHelper.createDirectoryStructure(dir.getPath()));
		File src = new File(dir, "src.txt");
		FileWriter w = new FileWriter(src);
		w.write("content");
		w.close();
		File copy = new File(root, "copy.txt");
		FileHelper.copyFile(src, copy);
		assertEquals("content", new String(Files.readAllBytes(copy.toPath())));
		// Deletion is recursive: root still holds a/b/src.txt and copy.txt, and root itself must
		// be gone afterwards.
		assertTrue(FileHelper.deleteDirectoryStructure(root));
		assertFalse(root.exists());
	}
}
