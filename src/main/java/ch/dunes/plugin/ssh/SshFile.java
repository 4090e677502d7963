package ch.dunes.plugin.ssh;

import ch.dunes.io.FileHelper;
import ch.dunes.plugin.ssh.config.xml.Connection;
import ch.dunes.vso.sdk.api.ScriptingAttribute;

/**
 * SshFile represent a file on a file system from a SSH connection
 * 
 * 
 */
public class SshFile extends SshFileSystemEntry {

	/**
	 * Entries built here take hostname and port from con, or keep the defaults when con is null.
	 */
	public SshFile(Connection con, String externalId, String fullPath) {
		super(con, externalId, fullPath);
	}

	@ScriptingAttribute("File name")
	public String getFileName() {
		return FileHelper.getFileName(getFullPath());
	}
	
	/**
	 * Returns the same value as getFileName(), under the name attribute also found on SshFolder.
	 */
	@ScriptingAttribute("File name")
	public String getName() {
		return FileHelper.getFileName(getFullPath());
	}
}
