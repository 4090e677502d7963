/*
 * A protocol handler handed out by CmdHandlerFactory: it builds copy and delete processes and
 * lists the files a protocol reaches. The processes it returns are not started.
 */
package ch.dunes.rcp;

import ch.dunes.io.remote.RemoteFile;

public interface CmdHandler {

	public RemoteFileProcess createCopyProcess(CmdProtocol protocol, RemoteFile source, RemoteFile destination)
			throws RCPException;

	public RemoteFileProcess deleteFiles(CmdProtocol protocol, RemoteFile[] filesToDelete) throws RCPException;

	public RemoteFile[] getRemoteFiles(CmdProtocol protocol, RemoteFile parent) throws RCPException;

	public RemoteFile getRemoteFile(CmdProtocol protocol, String fullPath) throws RCPException;
}
