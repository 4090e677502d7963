/*
 * Files and empty folders of the protocol's destination host deleted over FTP on their own thread
 * (see LocalFileProcess); the size is the number of entries.
 */
package ch.dunes.rcp.ftp;

import ch.dunes.io.remote.RemoteFile;
import ch.dunes.rcp.CmdProtocol;
import ch.dunes.rcp.RCPException;
import ch.dunes.rcp.local.LocalFileProcess;

import java.io.IOException;

import org.apache.commons.net.ftp.FTPClient;

public class FTPFileDelete extends LocalFileProcess {

	private final CmdProtocol protocol;
	private final RemoteFile[] files;
	private FTPClient client;

	public FTPFileDelete(CmdProtocol protocol, RemoteFile[] files) {
		this.protocol = protocol;
		this.files = files;
	}

	public void initialize() throws RCPException {
		// The size is the entry count, so each removed entry adds one to the progress: 4 entries
		// take current from 0 to 4.
		setSize(files.length);
		client = FTPHandler.connect(protocol);
	}

	public void executeCommand() throws RCPException {
		for (int i = 0; i < files.length && threadContinue; i++) {
			String path = files[i].getFullPath();
			try {
				// Folders go through removeDirectory and files through deleteFile. A false reply
				// or an IOException stops the loop at that entry, so later entries are left in
				// place.
				if (!(files[i].isDirectory() ? client.removeDirectory(path) : client.deleteFile(path))) {
					throw new RCPException(protocol, path, RCPException.ERROR_CANNOT_DELETE_FILE);
				}
			} catch (IOException e) {
				throw new RCPException(protocol, path, RCPException.ERROR_CANNOT_DELETE_FILE);
			}
			increaseCurrent(1);
		}
	}

	public void endProcess() {
		FTPHandler.close(client);
	}

	/**
	 * Deleted entries cannot be restored, so an abort has nothing to undo.
	 */
	protected void deleteOnAbort() {
	}
}
