/*
 * The handler of the "SSH" protocol of CmdHandlerFactory: copies, deletes and lists files of the
 * protocol's destination host over SFTP (JSch), logged in with the protocol's authenticator. The
 * destination's port 0 (CmdProtocol.DEFUALT_PORT) stands for 22.
 */
package ch.dunes.rcp.ssh;

import ch.dunes.io.remote.RemoteFile;
import ch.dunes.rcp.CmdHandler;
import ch.dunes.rcp.CmdProtocol;
import ch.dunes.rcp.RCPException;
import ch.dunes.rcp.RemoteFileProcess;

import java.util.Properties;
import java.util.Vector;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

public class SSHHandler implements CmdHandler {

	/** Opens an SFTP channel to the protocol's destination; the caller disconnects its session. */
	static ChannelSftp openSftp(CmdProtocol protocol) throws RCPException {
		String host = protocol.getDestination().getHostName();
		int port = protocol.getDestination().getPort() == CmdProtocol.DEFUALT_PORT ? 22 : protocol.getDestination().getPort();
		Session session = null;
		try {
			session = new JSch().getSession(protocol.getAuth().getUserName(), host, port);
			Properties config = new Properties();
			config.put("StrictHostKeyChecking", "no");
			session.setConfig(config);
			session.setPassword(protocol.getAuth().getStringPassword());
			session.connect();
			ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
			sftp.connect();
			return sftp;
		} catch (JSchException e) {
			if (session != null) {
				session.disconnect();
			}
			throw new RCPException(protocol, host, RCPException.ERROR_CANNOT_CONNECT);
		}
	}

	static void close(ChannelSftp sftp) {
		try {
			sftp.disconnect();
			sftp.getSession().disconnect();
		} catch (JSchException e) {
		}
	}

	/** PUT copies the local source to the remote destination, GET the remote source to the local destination. */
	public RemoteFileProcess createCopyProcess(CmdProtocol protocol, RemoteFile source, RemoteFile destination)
			throws RCPException {
		return new SSHFileCopy(protocol, source.getFullPath(), destination.getFullPath());
	}

	public RemoteFileProcess deleteFiles(CmdProtocol protocol, RemoteFile[] filesToDelete) throws RCPException {
		if (protocol.getDirection() != CmdProtocol.DIRECTION_CMD) {
			throw new IllegalArgumentException("Bad direction for SSH command (delete), must be CmdProtocol.DIRECTION_CMD");
		}
		String[] paths = new String[filesToDelete.length];
		for (int i = 0; i < filesToDelete.length; i++) {
			paths[i] = filesToDelete[i].getFullPath();
		}
		return new SSHFileDelete(protocol, paths);
	}

	public RemoteFile[] getRemoteFiles(CmdProtocol protocol, RemoteFile parent) throws RCPException {
		ChannelSftp sftp = openSftp(protocol);
		try {
			String base = parent.getFullPath().endsWith("/") ? parent.getFullPath() : parent.getFullPath() + "/";
			Vector<RemoteFile> files = new Vector<RemoteFile>();
			for (Object element : sftp.ls(parent.getFullPath())) {
				ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) element;
				if (!entry.getFilename().equals(".") && !entry.getFilename().equals("..")) {
					files.add(toRemoteFile(protocol, base + entry.getFilename(), entry.getAttrs()));
				}
			}
			return files.toArray(new RemoteFile[files.size()]);
		} catch (SftpException e) {
			throw new RCPException(protocol, parent.getFullPath(), RCPException.ERROR_FILE_NOT_FOUND);
		} finally {
			close(sftp);
		}
	}

	public RemoteFile getRemoteFile(CmdProtocol protocol, String fullPath) throws RCPException {
		ChannelSftp sftp = openSftp(protocol);
		try {
			String path = fullPath == null ? "/" : fullPath;
			return toRemoteFile(protocol, path, sftp.stat(path));
		} catch (SftpException e) {
			throw new RCPException(protocol, fullPath, RCPException.ERROR_FILE_NOT_FOUND);
		} finally {
			close(sftp);
		}
	}

	/** The owner's rights of the SFTP attributes in RemoteFile's bits, as for a local file: 0xf00f, readable 0x0f00, writable 0x00f0. */
	private static RemoteFile toRemoteFile(CmdProtocol protocol, String path, SftpATTRS attrs) {
		int rights = 0xf00f | ((attrs.getPermissions() & 0400) != 0 ? 0x0f00 : 0) | ((attrs.getPermissions() & 0200) != 0 ? 0x00f0 : 0);
		return new RemoteFile(protocol.getDestination().getHostName(), attrs.isDir(), path, attrs.getSize(), rights, 0);
	}
}
