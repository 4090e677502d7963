package ch.dunes.rcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dunes.io.remote.RemoteFile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A file copy run through the handler that the factory gives for a protocol. */
public class CmdHandlerFactoryTest {

	@TempDir
	Path dir;

	@Test
	public void theLocalHandlerCopiesAFileAndReportsTheEnd() throws Exception {
		Path source = dir.resolve("in.txt");
		Files.writeString(source, "twelve bytes");
		Path destination = dir.resolve("sub/out.txt");

		CmdHandler handler = CmdHandlerFactory.getHandler(CmdProtocol.createCommandProtocol("local", null, null));
		RemoteFileProcess copy = handler.createCopyProcess(null, new RemoteFile(source.toFile()),
				new RemoteFile(destination.toFile()));

		final CountDownLatch finished = new CountDownLatch(1);
		copy.start("copy-1", new RemoteFileProcessDelegate() {
			public void willStart(RemoteFileProcess process) {
			}

			public void didStart(RemoteFileProcess process) {
			}

			public void didFinish(RemoteFileProcess process) {
				finished.countDown();
			}

			public void didAbort(RemoteFileProcess process, String abortCode) {
			}

			public void didStop(RemoteFileProcess process, Exception e) {
			}
		});

		assertTrue(finished.await(10, TimeUnit.SECONDS));
		assertEquals("twelve bytes", Files.readString(destination));
		assertEquals(12L, copy.getCurrent());
		assertEquals(2, copy.getStatus());
	}

	@Test
	public void anUnknownProtocolIsRefused() {
		assertThrows(NoSuchProtocolException.class,
				() -> CmdHandlerFactory.getHandler(CmdProtocol.createCommandProtocol("gopher", null, null)));
	}
}
