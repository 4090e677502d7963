/*
 * A file copied over SFTP on its own thread (see LocalFileProcess): up to the protocol's destination
 * host for a PUT protocol, down from it for a GET protocol.
 */
package ch.dunes.rcp.ssh;

import ch.dunes.rcp.CmdProtocol;
import ch.dunes.rcp.RCPException;
import ch.dunes.rcp.local.LocalFileProcess;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpException;

public class SSHFileCopy extends LocalFileProcess {

	private final CmdProtocol protocol;
	private final String source;
	private final String destination;
	private ChannelSftp sftp;
	private InputStream in;
	private OutputStream out;

	public SSHFileCopy(CmdProtocol protocol, String source, String destination) {
		this.protocol = protocol;
		this.source = source;
		this.destination = destination;
	}

	private boolean isPut() {
		return protocol.getDirection() == CmdProtocol.DIRECTION_PUT;
	}

	/**
	 * Opens the two streams and the size. For PUT, the size is the local file length and out is
	 * the channel's upload stream. For GET, the size is the remote file's stat size and in is the
	 * channel's download stream.
	 */
	public void initialize() throws RCPException {
		sftp = SSHHandler.openSftp(protocol);
		try {
			if (isPut()) {
				File f = new File(source);
				if (!f.canRead()) {
					throw new RCPException(protocol, source, RCPException.ERROR_FILE_NOT_FOUND);
				}
				setSize(f.length());
				in = new FileInputStream(f);
				out = sftp.put(destination);
			} else {
				setSize(sftp.stat(source).getSize());
				in = sftp.get(source);
				out = new FileOutputStream(destination);
			}
		} catch (SftpException e) {
			// An SFTP failure is reported as ERROR_FILE_NOT_FOUND against the remote path: the
			// destination for PUT, the source for GET.
			throw new RCPException(protocol, isPut() ? destination : source, RCPException.ERROR_FILE_NOT_FOUND);
		} catch (IOException e) {
			// An IOException, such as a local destination that cannot be created, is reported as
			// ERROR_UNABLE_TO_CREATE_FILE.
			throw new RCPException(protocol, destination, RCPException.ERROR_UNABLE_TO_CREATE_FILE);
		}
	}

	public void executeCommand() throws RCPException {
		byte[] buffer = new byte[10240];
		int len;
		try {
			// The loop stops at end of input or as soon as threadContinue turns false between
			// chunks.
			while (threadContinue && (len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				increaseCurrent(len);
			}
			// Only out is closed here; in is closed only by endProcess.
			out.close();
		} catch (IOException e) {
			// On a failed read or write, the streams and channel are released before the error is
			// thrown.
			endProcess();
			throw new RCPException(protocol, source, RCPException.ERROR_UNABLE_TO_COPY_FILE);
		}
	}

	public void endProcess() {
		// Each stream is closed in its own try, so a failure on in still lets out and the channel
		// close.
		try {
			in.close();
		} catch (Exception e) {
		}
		try {
			out.close();
		} catch (Exception e) {
		}
		SSHHandler.close(sftp);
	}

	protected void deleteOnAbort() {
		if (isPut()) {
			ChannelSftp channel = null;
			try {
				// A new channel is opened for the removal.
				channel = SSHHandler.openSftp(protocol);
				channel.rm(destination);
			} catch (Exception e) {
				System.err.println("Cannot delete file (SSH Copy) '" + destination + "' on abort !");
			} finally {
				if (channel != null)
					SSHHandler.close(channel);
			}
		} else if (!new File(destination).delete()) {
			// For GET, the partial local file is deleted, and a failed delete is only printed.
			System.err.println("Cannot delete file (SSH Copy) '" + destination + "' on abort !");
		}
	}
}
