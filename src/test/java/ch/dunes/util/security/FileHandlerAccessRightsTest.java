package ch.dunes.util.security;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import ch.dunes.util.security.FileHandlerAccessRights.Rights;

import org.junit.jupiter.api.Test;

/** The rules that decide which files scripts may read or write. */
public class FileHandlerAccessRightsTest {

	@Test
	public void theLongestMatchingRuleDecides() throws Exception {
		File root = Files.createTempDirectory("rights").toFile();
		FileHandlerAccessRights rights = new FileHandlerAccessRights();
		rights.addRule("+rw " + root.getPath());
		rights.addRule("-w " + new File(root, "ro").getPath());
		assertTrue(rights.hasRights(new File(root, "a/b.txt"), Rights.write));
		assertTrue(rights.hasRights(new File(root, "ro/c.txt"), Rights.read));
		assertFalse(rights.hasRights(new File(root, "ro/c.txt"), Rights.write));
		// a sibling whose name only starts like the granted directory is not under it
		assertFalse(rights.hasRights(new File(root.getPath() + "x/d.txt"), Rights.read));
		// ".." is resolved before the rules are applied
		assertFalse(rights.hasRights(new File(root, "a/../../e.txt"), Rights.read));
		root.delete();
	}

	@Test
	public void badRuleLinesAreRefused() {
		FileHandlerAccessRights rights = new FileHandlerAccessRights();
		assertThrows(IllegalArgumentException.class, () -> rights.addRule("rw /tmp"));
		assertThrows(IllegalArgumentException.class, () -> rights.addRule("+rx /tmp"));
		rights.addRule("# comment");
		assertFalse(rights.hasRights(new File("/tmp/x"), Rights.read));
	}
}
