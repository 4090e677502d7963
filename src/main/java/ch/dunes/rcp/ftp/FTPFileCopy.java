/*
 * A file copied over FTP on its own thread (see LocalFileProcess): up to the protocol's destination
 * host for a PUT protocol, down from it for a GET protocol.
 */
package ch.dunes.rcp.ftp;

import ch.dunes.rcp.CmdProtocol;
import ch.dunes.rcp.RCPException;
import ch.dunes.rcp.local.LocalFileProcess;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTPClient;

public class FTPFileCopy extends LocalFileProcess {

	/**
	 * The protocol decides both the direction and the host: isPut reads its direction, and
	 * FTPHandler.connect logs in at its destination.
	 */
	private final CmdProtocol protocol;
	private final String source;
	private final String destination;
	private FTPClient client;
	private InputStream in;
	private OutputStream out;

	public FTPFileCopy(CmdProtocol protocol, String source, String destination) {
		this.protocol = protocol;
		this.source = source;
		this.destination = destination;
	}

	private boolean isPut() {
		return protocol.getDirection() == CmdProtocol.DIRECTION_PUT;
	}

	/**
	 * Opens the two streams and the size the progress runs up to. For PUT, in reads the local file
	 * and out is the server's upload stream. For GET, in is the server's download stream and out
	 * writes the local file.
	 */
	public void initialize() throws RCPException {
		client = FTPHandler.connect(protocol);
		try {
			if (isPut()) {
				File f = new File(source);
				if (!f.canRead()) {
					throw new RCPException(protocol, source, RCPException.ERROR_FILE_NOT_FOUND);
				}
				setSize(f.length());
				in = new FileInputStream(f);
				out = client.storeFileStream(destination);
				// storeFileStream gives null when the server refuses the upload.
				if (out == null) {
					throw new RCPException(protocol, destination, RCPException.ERROR_UNABLE_TO_CREATE_FILE);
				}
			} else {
				// The size comes from FTPHandler.getRemoteFile, which opens and closes a second
				// connection to list the parent folder. It throws ERROR_FILE_NOT_FOUND when the
				// entry is not listed.
				setSize(new FTPHandler().getRemoteFile(protocol, source).length());
				in = client.retrieveFileStream(source);
				if (in == null) {
					throw new RCPException(protocol, source, RCPException.ERROR_FILE_NOT_FOUND);
				}
				out = new FileOutputStream(destination);
			}
		} catch (IOException e) {
			// Any IOException here, from either side, is reported against the destination as
			// ERROR_UNABLE_TO_CREATE_FILE.
			throw new RCPException(protocol, destination, RCPException.ERROR_UNABLE_TO_CREATE_FILE);
		}
	}

	public void executeCommand() throws RCPException {
		byte[] buffer = new byte[10240];
		int len;
		try {
			// threadContinue is checked before each read, so an abort stops between chunks. A
			// 25000-byte file takes reads of 10240, 10240 and 4520 bytes, then -1.
			while (threadContinue && (len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				increaseCurrent(len);
			}
			// The data connection is closed before the server's transfer reply is read; an
			// aborted copy does not wait for that reply.
			in.close();
			out.close();
			// completePendingCommand reads the server's final reply. When it is false, the reply
			// text becomes the IOException message.
			if (threadContinue && !client.completePendingCommand()) {
				throw new IOException(client.getReplyString());
			}
		} catch (IOException e) {
			// Streams and client are closed here before the error is thrown.
			endProcess();
			throw new RCPException(protocol, source, RCPException.ERROR_UNABLE_TO_COPY_FILE);
		}
	}

	public void endProcess() {
		try {
			in.close();
			out.close();
		} catch (Exception e) {
		}
		FTPHandler.close(client);
	}

	/**
	 * For PUT, the partial remote file is removed over a new connection, and failures are only
	 * printed.
	 */
	protected void deleteOnAbort() {
		if (isPut()) {
			FTPClient other = null;
			try {
				other = FTPHandler.connect(protocol);
				other.deleteFile(destination);
			} catch (Exception e) {
				System.err.println("Cannot delete file (FTP Copy) '" + destination + "' on abort !");
			} finally {
				if (other != null)
					FTPHandler.close(other);
			}
		} else if (!new File(destination).delete()) {
			System.err.println("Cannot delete file (FTP Copy) '" + destination + "' on abort !");
		}
	}
}
