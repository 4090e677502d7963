/*
 * Holds the external id and path of one remote file or folder, and copies the host name and port
 * out of the Connection at construction, so later reads need no Connection. getPath and
 * getFullPath return the same path.
 */
package ch.dunes.plugin.ssh;

import ch.dunes.plugin.ssh.config.xml.Connection;
import ch.dunes.vso.sdk.api.ScriptingAttribute;

/**
 * SshFileSystemEntry represent a file or folder on a file system from a SSH connection
 * 
 * 
 */
public class SshFileSystemEntry {

	private String externalId;

	private String fullPath;

	private String hostname;

	/**
	 * Stays 22 when the constructor gets a null Connection; hostname then stays null.
	 */
	private int port = 22;

	public SshFileSystemEntry(Connection con, String externalId, String fullPath) {
		this.externalId = externalId;
		this.fullPath = fullPath;
		if (con != null) {
			hostname = con.getHostName();
			port = con.getPort();
		}
	}

	public String getExternalId() {
		return externalId;
	}

	public String getFullPath() {
		return fullPath;
	}

	@ScriptingAttribute("File full path")
	public String getPath() {
		return fullPath;
	}

	@ScriptingAttribute("SSH Hostname to access this file or folder")
	public String getHostname() {
		return hostname;
	}

	@ScriptingAttribute("SSH port to access this file or folder")
	public Integer getPort() {
		return port;
	}

}
