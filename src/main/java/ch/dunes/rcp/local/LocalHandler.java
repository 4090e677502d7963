/*
 * Serves local file commands by building process objects and RemoteFile listings from the local
 * file system. createCopyProcess makes sure the destination's directory exists before returning a
 * LocalFileCopy, and deleteFiles turns RemoteFiles into paths for a LocalFileDelete. Listing and
 * lookup wrap java.io.File in RemoteFile. Delete, list and lookup accept only protocol direction 0
 * and throw the unchecked IllegalArgumentException otherwise; a copy does not check the direction.
 * The returned processes are not started here.
 */
package ch.dunes.rcp.local;

import ch.dunes.io.FileHelper;
import ch.dunes.io.remote.RemoteFile;
import ch.dunes.rcp.CmdHandler;
import ch.dunes.rcp.CmdProtocol;
import ch.dunes.rcp.RCPException;
import ch.dunes.rcp.RemoteFileProcess;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

public class LocalHandler implements CmdHandler {
	/**
	 * Constructor for LocalHandler
	 */
	public LocalHandler() {
		super();
	}

	public static void main(String argv[]) {
	}

	public RemoteFileProcess createCopyProcess(CmdProtocol protocol,
			RemoteFile source, RemoteFile destination) throws RCPException {

		// Verify that the destination exists !
		try {
			// Builds the parent directories of the destination path; the file itself is created
			// later by LocalFileCopy.initialize.
			this.assureLocalDirExists(destination.getFullPath());
		} catch (IOException e) {
			// 901: destination not writable
			throw new RCPException("Local", destination.getFullPath(), RCPException.ERROR_UNABLE_TO_CREATE_FILE);
		}

		// Create the file
		return new LocalFileCopy(source.getFullPath(), destination
				.getFullPath());
	}

	/**
	 * Method assureLocalDirExists.
	 * 
	 * @param localFilePath
	 * @throws IOException
	 */
	private void assureLocalDirExists(String localFilePath) throws IOException {

		// Create the directory structurre for the given path
		FileHelper.createDirectoryStructure(FileHelper
				.getDirectory(localFilePath));
	}

	public RemoteFileProcess deleteFiles(CmdProtocol protocol,
			RemoteFile[] filesToDelete) throws RCPException {
		// Direction 0 is the command direction
		if (protocol.getDirection() != CmdProtocol.DIRECTION_CMD) {
			// Unchecked, so it is not declared alongside RCPException and callers see it only at
			// run time.
			throw new IllegalArgumentException(
					"Bad direction for Local command (delete), must be CmdProtocol.DIRECTION_CMD");
		}
		String[] toDelete = new String[filesToDelete.length];
		for (int i = 0; i < filesToDelete.length; i++) {

			// Only full paths are kept, so the delete process works on plain strings.
			toDelete[i] = filesToDelete[i].getFullPath();
		}

		// Create the file
		return new LocalFileDelete(toDelete);
	}

	/**
	 * @see ch.dunes.rcp.CmdHandler#getRemoteFiles(CmdProtocol, RemoteFile)
	 */
	public RemoteFile[] getRemoteFiles(CmdProtocol protocol, RemoteFile parent)
			throws RCPException {
		File parentFile = new File(parent.getFullPath());
		RemoteFile[] remotesFromDest = null;
		if (parentFile == null) {
			// 902: file does not exist
			throw new RCPException("Local", parent.getFullPath(), RCPException.ERROR_FILE_NOT_FOUND);
		}
		// It is only able to support direction local to cmd
		if (protocol.getDirection() != CmdProtocol.DIRECTION_CMD) {
			throw new IllegalArgumentException(
					"Bad direction for Local command (list), must be CmdProtocol.DIRECTION_CMD");
		}
		// Get the Files inside that one !
		File[] files = parentFile.listFiles();
		// listFiles returns null when the path is not a directory (or cannot be listed), so the
		// parent itself becomes the single result.
		if (files == null) {
			// If the file is not a dir but a file
			remotesFromDest = new RemoteFile[1];
			// The destination directory is the file itself
			remotesFromDest[0] = parent;
		} else {
			String destString;
			Vector remotesFromDestVect = new Vector();
			// Convert the Java Files in
			for (int i = 0; i < files.length; i++) {
				destString = files[i].getAbsolutePath();
				// it seems that it's a bug from somewhere else
				// some stuff add a '.' to the entry of the tree
				// and noiw the only solution I have found to avoid
				// this hacky bug is not to add the '.' entry !
				if (!files[i].getName().equals(".") && !files[i].getName().equals("..")) {

					remotesFromDestVect.add(new RemoteFile(files[i]));
				}
			}
			remotesFromDest = new RemoteFile[remotesFromDestVect.size()];
			remotesFromDestVect.toArray(remotesFromDest);
		}
		return remotesFromDest;
	}

	/**
	 * @see ch.dunes.rcp.CmdHandler#getRemoteFile(CmdProtocol, String)
	 */
	public RemoteFile getRemoteFile(CmdProtocol protocol, String fullPath)
			throws RCPException {
		File parentFile = null;
		if (fullPath == null) {
			// A null path is looked up as the root "/".
			parentFile = new File("/");
		} else {
			parentFile = new File(fullPath);
		}
		if (parentFile == null) {
			throw new RCPException("Local", fullPath, RCPException.ERROR_FILE_NOT_FOUND);
		}
		// It is only able to support direction local to cmd
		if (protocol.getDirection() != CmdProtocol.DIRECTION_CMD) {
			throw new IllegalArgumentException(
					"Bad direction for Local command (list), must be CmdProtocol.DIRECTION_CMD");
		}
		// No existence check happens here; a RemoteFile is built for any path given.
		return new RemoteFile(parentFile);
	}

	/**
	 * Return the file system that is used !
	 * 
	 * @return an int representing the file system type
	 */
	private static int getFileSystemType() {
		// fs = 1 => windows
		// fs = 0 => linux & unix
		int fs = 1;
		String os = System.getProperty("os.name").toLowerCase();
		if ((os != null) && (os.startsWith("win"))) {
			fs = 1;
		} else {
			fs = 0;
		}
		return fs;
	}
}
