/*
 * Gets a CmdHandler from CmdHandlerFactory for a CmdProtocol and runs copies, listings and
 * deletions through it. This is done for the local protocol, for SSH to this machine and for an
 * in-memory FTP server. Copies and deletions come back as RemoteFileProcess objects that end only
 * after start and report through a RemoteFileProcessDelegate. Each test therefore waits on a
 * CountDownLatch counted down by the delegate. A put or get protocol drives a copy, while a
 * command protocol drives lookup, listing and deletion. Failures surface as RCPException with an
 * error code.
 */
package ch.dunes.rcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dunes.io.remote.RemoteFile;
import ch.dunes.plugin.ssh.SshPluginTest;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.mockftpserver.stub.command.StorCommandHandler;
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

		// The local protocol takes null for both the authenticator and the address.
		CmdHandler handler = CmdHandlerFactory.getHandler(CmdProtocol.createCommandProtocol("local", null, null));
		// A null protocol is passed to the copy. The folder sub does not exist yet, and reading
		// the destination afterwards shows the copy created it.
		RemoteFileProcess copy = handler.createCopyProcess(null, new RemoteFile(source.toFile()),
				new RemoteFile(destination.toFile()));

		// The copy ends on another thread, so the test waits up to ten seconds for didFinish
		// before reading the file.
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
		// getCurrent counts the bytes copied: the twelve characters of twelve bytes give 12.
		assertEquals(12L, copy.getCurrent());
		assertEquals(2, copy.getStatus());
	}

	@Test
	public void theLocalHandlerListsAFileWhoseNameEndsWithADot() throws Exception {
		// A name ending with a dot is listed with its full path unchanged, dot included.
		Files.writeString(dir.resolve("notes."), "dot");
		CmdProtocol command = CmdProtocol.createCommandProtocol("local", null, null);
		RemoteFile[] listed = CmdHandlerFactory.getHandler(command).getRemoteFiles(command, new RemoteFile(dir.toFile()));
		assertEquals(1, listed.length);
		assertEquals(dir.resolve("notes.").toString(), listed[0].getFullPath());
	}

	@Test
	public void aFileListedTwiceIsOneEntryOfASet() throws Exception {
		Files.writeString(dir.resolve("a.txt"), "a");
		CmdProtocol command = CmdProtocol.createCommandProtocol("local", null, null);
		Set<RemoteFile> seen = new HashSet<RemoteFile>();
		for (int i = 0; i < 2; i++)
			seen.addAll(List.of(CmdHandlerFactory.getHandler(command).getRemoteFiles(command, new RemoteFile(dir.toFile()))));
		assertEquals(1, seen.size());
	}

	@Test
	public void aListingLineGivesTheFilePathInsideItsDirectory() {
		// The path joins the directory with the last field of the Unix listing line: /srv/data and
		// a give /srv/data/a.
		RemoteFile file = new RemoteFile("host", "/srv/data", "-rw-r--r-- 1 user group 120 Jan 5 10:00 a");
		assertEquals("/srv/data/a", file.getFullPath());
	}

	@Test
	public void anUnknownProtocolIsRefused() {
		// The factory refuses a protocol name it has no handler for, at getHandler.
		assertThrows(NoSuchProtocolException.class,
				() -> CmdHandlerFactory.getHandler(CmdProtocol.createCommandProtocol("gopher", null, null)));
	}

	/** Runs the process to its end; the error it stopped on, if any, is thrown. */
	private static void runToEnd(RemoteFileProcess process) throws Exception {
		// The one-element array lets the anonymous delegate hand the exception out. didFinish,
		// didAbort and didStop each count down, so an abort returns without error.
		final CountDownLatch ended = new CountDownLatch(1);
		final Exception[] error = new Exception[1];
		process.start("p", new RemoteFileProcessDelegate() {
			public void willStart(RemoteFileProcess p) {
			}

			public void didStart(RemoteFileProcess p) {
			}

			public void didFinish(RemoteFileProcess p) {
				ended.countDown();
			}

			public void didAbort(RemoteFileProcess p, String abortCode) {
				ended.countDown();
			}

			public void didStop(RemoteFileProcess p, Exception e) {
				error[0] = e;
				ended.countDown();
			}
		});
		// A process that reports no end within twenty seconds fails here.
		assertTrue(ended.await(20, TimeUnit.SECONDS));
		if (error[0] != null)
			throw error[0];
	}

	/** Over SSH to this machine (the settings of SshPluginTest). */
	@Test
	public void theSshHandlerPutsGetsListsAndDeletesAFile() throws Exception {
		SshPluginTest.assumeSshServer();
		String host = SshPluginTest.ssh("host", "localhost");
		CmdAuthenticator auth = new CmdAuthenticator(SshPluginTest.ssh("user", "vsotest"), SshPluginTest.ssh("password", "vsotest"));
		InetSocketAddress remote = new InetSocketAddress(host, Integer.parseInt(SshPluginTest.ssh("port", "22")));
		Path source = dir.resolve("in.txt");
		Files.writeString(source, "over ssh");
		// the SSH user's side: a folder of this machine that it may write
		Path remoteDir = Files.createTempDirectory("rcp");
		// Write, execute and read for everyone let the SSH user create, list and delete files in a
		// folder owned by the account running the test.
		remoteDir.toFile().setWritable(true, false);
		remoteDir.toFile().setExecutable(true, false);
		remoteDir.toFile().setReadable(true, false);
		String remotePath = remoteDir + "/copied.txt";

		CmdProtocol put = CmdProtocol.createPutProtocol("ssh", auth, null, remote);
		CmdHandler handler = CmdHandlerFactory.getHandler(put);
		// The handler obtained for put serves the later command, get and delete calls too.
		runToEnd(handler.createCopyProcess(put, new RemoteFile(source.toFile()), new RemoteFile(host, remotePath)));

		CmdProtocol command = CmdProtocol.createCommandProtocol("ssh", auth, remote);
		RemoteFile copied = handler.getRemoteFile(command, remotePath);
		// The eight characters of over ssh give a length of 8.
		assertEquals(8L, copied.length());
		boolean listed = false;
		// The directory is passed as a RemoteFile whose directory flag is true. listed only needs
		// one entry with the copied path.
		for (RemoteFile f : handler.getRemoteFiles(command, new RemoteFile(host, true, remoteDir.toString(), 0, 0, 0)))
			listed |= f.getFullPath().equals(remotePath);
		assertTrue(listed);

		CmdProtocol get = CmdProtocol.createGetProtocol("ssh", auth, remote, null);
		Path back = dir.resolve("back.txt");
		runToEnd(handler.createCopyProcess(get, new RemoteFile(host, remotePath), new RemoteFile(back.toFile())));
		assertEquals("over ssh", Files.readString(back));

		runToEnd(handler.deleteFiles(command, new RemoteFile[] { copied }));
		// Once the file is deleted, looking it up throws RCPException with ERROR_FILE_NOT_FOUND
		// instead of returning a value.
		RCPException gone = assertThrows(RCPException.class, () -> handler.getRemoteFile(command, remotePath));
		assertEquals(RCPException.ERROR_FILE_NOT_FOUND, gone.getErrorCode());
		// Files.delete only removes an empty folder, so this also shows the deletion left nothing
		// behind.
		Files.delete(remoteDir);
	}

	/** Against a local FTP peer (MockFtpServer's in-memory server). */
	@Test
	public void theFtpHandlerPutsGetsListsAndDeletesAFile() throws Exception {
		FakeFtpServer ftp = new FakeFtpServer();
		// Port 0 lets the server choose a free port, which is read back after start through
		// getServerControlPort.
		ftp.setServerControlPort(0);
		ftp.setSystemName("UNIX");
		// The user tester with password secret has /data as home, and /data is added to the fake
		// file system before start.
		ftp.addUserAccount(new UserAccount("tester", "secret", "/data"));
		UnixFakeFileSystem fileSystem = new UnixFakeFileSystem();
		fileSystem.add(new DirectoryEntry("/data"));
		ftp.setFileSystem(fileSystem);
		ftp.start();
		try {
			CmdAuthenticator auth = new CmdAuthenticator("tester", "secret");
			InetSocketAddress remote = new InetSocketAddress("127.0.0.1", ftp.getServerControlPort());
			Path source = dir.resolve("in.txt");
			Files.writeString(source, "over ftp");

			CmdProtocol put = CmdProtocol.createPutProtocol("ftp", auth, null, remote);
			CmdHandler handler = CmdHandlerFactory.getHandler(put);
			runToEnd(handler.createCopyProcess(put, new RemoteFile(source.toFile()), new RemoteFile("127.0.0.1", "/data/copied.txt")));

			CmdProtocol command = CmdProtocol.createCommandProtocol("ftp", auth, remote);
			// Looking up /data gives the directory RemoteFile that the listing takes; it then
			// holds only the uploaded file.
			RemoteFile[] listed = handler.getRemoteFiles(command, handler.getRemoteFile(command, "/data"));
			assertEquals(1, listed.length);
			assertEquals("/data/copied.txt", listed[0].getFullPath());
			assertEquals(8L, listed[0].length());

			CmdProtocol get = CmdProtocol.createGetProtocol("ftp", auth, remote, null);
			Path back = dir.resolve("back.txt");
			runToEnd(handler.createCopyProcess(get, new RemoteFile("127.0.0.1", "/data/copied.txt"), new RemoteFile(back.toFile())));
			assertEquals("over ftp", Files.readString(back));

			runToEnd(handler.deleteFiles(command, listed));
			// After deletion, /data lists no entries.
			assertEquals(0, handler.getRemoteFiles(command, new RemoteFile("127.0.0.1", true, "/data", 0, 0, 0)).length);
			// A listing through a command protocol with the wrong password fails at login,
			// reported as ERROR_CANNOT_CONNECT.
			RCPException refused = assertThrows(RCPException.class, () -> CmdHandlerFactory.getHandler(put)
					.getRemoteFiles(CmdProtocol.createCommandProtocol("ftp", new CmdAuthenticator("tester", "wrong"), remote),
							new RemoteFile("127.0.0.1", true, "/data", 0, 0, 0)));
			assertEquals(RCPException.ERROR_CANNOT_CONNECT, refused.getErrorCode());
		} finally {
			// Stopped in finally, so a failed assertion does not leave the server running.
			ftp.stop();
		}
	}

	/** An upload whose end the FTP server reports failed stops the copy instead of finishing it. */
	@Test
	public void anFtpUploadThatTheServerFailsStopsTheCopy() throws Exception {
		FakeFtpServer ftp = new FakeFtpServer();
		ftp.setServerControlPort(0);
		ftp.addUserAccount(new UserAccount("tester", "secret", "/data"));
		UnixFakeFileSystem fileSystem = new UnixFakeFileSystem();
		fileSystem.add(new DirectoryEntry("/data"));
		ftp.setFileSystem(fileSystem);
		// This STOR handler replaces the server's own and ends every upload with reply 451.
		StorCommandHandler failing = new StorCommandHandler();
		failing.setFinalReplyCode(451);
		ftp.setCommandHandler("STOR", failing);
		ftp.start();
		try {
			Path source = dir.resolve("in.txt");
			Files.writeString(source, "over ftp");
			CmdProtocol put = CmdProtocol.createPutProtocol("ftp", new CmdAuthenticator("tester", "secret"), null,
					new InetSocketAddress("127.0.0.1", ftp.getServerControlPort()));
			// runToEnd rethrows the exception passed to didStop, so the failed upload reaches
			// assertThrows; a finished copy would throw nothing.
			RCPException stopped = assertThrows(RCPException.class, () -> runToEnd(CmdHandlerFactory.getHandler(put)
					.createCopyProcess(put, new RemoteFile(source.toFile()), new RemoteFile("127.0.0.1", "/data/copied.txt"))));
			assertEquals(RCPException.ERROR_UNABLE_TO_COPY_FILE, stopped.getErrorCode());
		} finally {
			ftp.stop();
		}
	}
}
