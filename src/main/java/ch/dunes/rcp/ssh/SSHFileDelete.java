/*
 * Files of the protocol's destination host deleted over SFTP on their own thread (see
 * LocalFileProcess); the size is the number of files.
 */
package ch.dunes.rcp.ssh;

import ch.dunes.rcp.CmdProtocol;
import ch.dunes.rcp.RCPException;
import ch.dunes.rcp.local.LocalFileProcess;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpException;

public class SSHFileDelete extends LocalFileProcess {

	private final CmdProtocol protocol;
	private final String[] paths;
	private ChannelSftp sftp;

	public SSHFileDelete(CmdProtocol protocol, String[] paths) {
		this.protocol = protocol;
		this.paths = paths;
	}

	public void initialize() throws RCPException {
		setSize(paths.length);
		sftp = SSHHandler.openSftp(protocol);
	}

	public void executeCommand() throws RCPException {
		for (int i = 0; i < paths.length && threadContinue; i++) {
			try {
				if (sftp.stat(paths[i]).isDir())
					sftp.rmdir(paths[i]);
				else
					sftp.rm(paths[i]);
			} catch (SftpException e) {
				throw new RCPException(protocol, paths[i], RCPException.ERROR_CANNOT_DELETE_FILE);
			}
			increaseCurrent(1);
		}
	}

	public void endProcess() {
		SSHHandler.close(sftp);
	}

	protected void deleteOnAbort() {
	}
}
