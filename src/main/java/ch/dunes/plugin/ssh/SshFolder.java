package ch.dunes.plugin.ssh;

import ch.dunes.io.FileHelper;
import ch.dunes.plugin.ssh.config.xml.Connection;
import ch.dunes.vso.sdk.api.ScriptingAttribute;

/**
 * SshFolder represent a folder on a file system from a SSH connection
 * 
 * 
 */
public class SshFolder extends SshFileSystemEntry {

	public SshFolder(Connection con, String externalId, String fullPath) {
		super(con, externalId, fullPath);
	}

	@ScriptingAttribute("Folder name")
	public String getFolderName() {
		return FileHelper.getFileName(getFullPath());
	}

	/**
	 * Returns the same value as getFolderName(), under the name attribute also found on SshFile.
	 */
	@ScriptingAttribute("Folder name")
	public String getName() {
		return FileHelper.getFileName(getFullPath());
	}
}
