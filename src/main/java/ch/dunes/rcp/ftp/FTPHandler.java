/*
 * The handler of the "FTP" protocol of CmdHandlerFactory: copies, deletes and lists files of the
 * protocol's destination host over FTP (commons-net, binary, passive mode), logged in with the
 * protocol's authenticator. The destination's port 0 (CmdProtocol.DEFUALT_PORT) stands for 21.
 */
package ch.dunes.rcp.ftp;

import ch.dunes.io.remote.RemoteFile;
import ch.dunes.rcp.CmdHandler;
import ch.dunes.rcp.CmdProtocol;
import ch.dunes.rcp.RCPException;
import ch.dunes.rcp.RemoteFileProcess;

import java.io.IOException;
import java.util.Vector;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FTPHandler implements CmdHandler {

	/** A client logged in at the protocol's destination; the caller closes it. */
	static FTPClient connect(CmdProtocol protocol) throws RCPException {
		String host = protocol.getDestination().getHostName();
		int port = protocol.getDestination().getPort() == CmdProtocol.DEFUALT_PORT ? 21 : protocol.getDestination().getPort();
		FTPClient client = new FTPClient();
		try {
			client.connect(host, port);
			if (!FTPReply.isPositiveCompletion(client.getReplyCode())
					|| !client.login(protocol.getAuth().getUserName(), protocol.getAuth().getStringPassword())) {
				close(client);
				throw new RCPException(protocol, host, RCPException.ERROR_CANNOT_CONNECT);
			}
			client.enterLocalPassiveMode();
			client.setFileType(FTPClient.BINARY_FILE_TYPE);
			return client;
		} catch (IOException e) {
			close(client);
			throw new RCPException(protocol, host, RCPException.ERROR_CANNOT_CONNECT);
		}
	}

	static void close(FTPClient client) {
		try {
			if (client.isConnected()) {
				client.disconnect();
			}
		} catch (IOException e) {
		}
	}

	/** PUT copies the local source to the remote destination, GET the remote source to the local destination. */
	public RemoteFileProcess createCopyProcess(CmdProtocol protocol, RemoteFile source, RemoteFile destination)
			throws RCPException {
		return new FTPFileCopy(protocol, source.getFullPath(), destination.getFullPath());
	}

	public RemoteFileProcess deleteFiles(CmdProtocol protocol, RemoteFile[] filesToDelete) throws RCPException {
		if (protocol.getDirection() != CmdProtocol.DIRECTION_CMD) {
			throw new IllegalArgumentException("Bad direction for FTP command (delete), must be CmdProtocol.DIRECTION_CMD");
		}
		return new FTPFileDelete(protocol, filesToDelete);
	}

	public RemoteFile[] getRemoteFiles(CmdProtocol protocol, RemoteFile parent) throws RCPException {
		FTPClient client = connect(protocol);
		try {
			String base = parent.getFullPath().endsWith("/") ? parent.getFullPath() : parent.getFullPath() + "/";
			Vector<RemoteFile> files = new Vector<RemoteFile>();
			for (FTPFile f : client.listFiles(parent.getFullPath())) {
				if (f != null && !f.getName().equals(".") && !f.getName().equals("..")) {
					files.add(toRemoteFile(protocol, base + f.getName(), f));
				}
			}
			return files.toArray(new RemoteFile[files.size()]);
		} catch (IOException e) {
			throw new RCPException(protocol, parent.getFullPath(), RCPException.ERROR_FILE_NOT_FOUND);
		} finally {
			close(client);
		}
	}

	/** The entry of fullPath in its parent's listing; the root ("/" or null) is a folder. */
	public RemoteFile getRemoteFile(CmdProtocol protocol, String fullPath) throws RCPException {
		if (fullPath == null || fullPath.equals("/")) {
			return new RemoteFile(protocol.getDestination().getHostName(), true, "/", 0, 0xff0f, 0);
		}
		String parent = fullPath.lastIndexOf('/') > 0 ? fullPath.substring(0, fullPath.lastIndexOf('/')) : "/";
		String name = fullPath.substring(fullPath.lastIndexOf('/') + 1);
		FTPClient client = connect(protocol);
		try {
			for (FTPFile f : client.listFiles(parent)) {
				if (f != null && f.getName().equals(name)) {
					return toRemoteFile(protocol, fullPath, f);
				}
			}
		} catch (IOException e) {
		} finally {
			close(client);
		}
		throw new RCPException(protocol, fullPath, RCPException.ERROR_FILE_NOT_FOUND);
	}

	/** The user's rights of the listing in RemoteFile's bits, as for a local file: 0xf00f, readable 0x0f00, writable 0x00f0. */
	private static RemoteFile toRemoteFile(CmdProtocol protocol, String path, FTPFile f) {
		int rights = 0xf00f | (f.hasPermission(FTPFile.USER_ACCESS, FTPFile.READ_PERMISSION) ? 0x0f00 : 0)
				| (f.hasPermission(FTPFile.USER_ACCESS, FTPFile.WRITE_PERMISSION) ? 0x00f0 : 0);
		return new RemoteFile(protocol.getDestination().getHostName(), f.isDirectory(), path, f.getSize(), rights, 0);
	}
}
