/*
 * Tests JSCommand running shell scripts from a temporary folder with local processes allowed by a
 * system property. One test checks that a waited command ends even when it writes heavily to its
 * error stream. The other checks that non-ASCII output survives in the output, in the log file
 * that executeAndLog writes, and on a second run.
 */
package ch.dunes.scripting.jsmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The script Command object running a local process and waiting for it.
 */
class JSCommandTest {

	@Test
	void aWaitedCommandThatWritesMuchToItsErrorStreamEnds(@TempDir Path dir) throws Exception {
		Path script = dir.resolve("noisy.sh");
		// The script writes 200000 bytes to its error stream before its one output line, so
		// waiting must not stall on a full error stream.
		Files.writeString(script, "#!/bin/sh\nhead -c 200000 /dev/zero >&2\necho done\n");
		script.toFile().setExecutable(true);
		// Local processes run only with this property set; it is cleared in finally so that other
		// tests do not inherit it.
		System.setProperty("com.vmware.js.allow-local-process", "true");
		try {
			JSCommand command = new JSCommand();
			command.jsConstructor(script.toString());
			// Executing with TRUE waits for the process and returns its exit code; the 20 second
			// limit turns a hang into a failure.
			assertEquals(0, assertTimeoutPreemptively(Duration.ofSeconds(20), () -> command.jsFunction_execute(Boolean.TRUE)));
			assertEquals("done\n", command.jsGet_output());
		} finally {
			System.clearProperty("com.vmware.js.allow-local-process");
		}
	}

	@Test
	void nonAsciiOutputIsKeptInTheOutputAndTheLog(@TempDir Path dir) throws Exception {
		// The text is passed through the default charset so that the expected value is exactly
		// what that charset can hold.
		String text = new String("Gr\u00fc\u00dfe".getBytes(Charset.defaultCharset()), Charset.defaultCharset());
		Files.writeString(dir.resolve("greet.txt"), text, Charset.defaultCharset());
		Path script = dir.resolve("greet.sh");
		Files.writeString(script, "#!/bin/sh\ncat " + dir.resolve("greet.txt") + "\n");
		script.toFile().setExecutable(true);
		Path log = dir.resolve("greet.log");
		System.setProperty("com.vmware.js.allow-local-process", "true");
		try {
			JSCommand command = new JSCommand();
			command.jsConstructor(script.toString());
			// executeAndLog must both fill the output and write the same text to the named log
			// file.
			assertEquals(0, command.jsFunction_executeAndLog(log.toString()));
			assertEquals(text, command.jsGet_output());
			assertEquals(text, Files.readString(log, Charset.defaultCharset()));
			// Running the same command again must produce the same output rather than empty or
			// doubled text.
			assertEquals(0, command.jsFunction_execute(Boolean.TRUE));
			assertEquals(text, command.jsGet_output());
		} finally {
			System.clearProperty("com.vmware.js.allow-local-process");
		}
	}
}
