package ch.dunes.ssh2;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Properties;
import java.util.Vector;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

/**
 * An SSH2 session to one host as one user, opened with a password or a private key file, that
 * lists the folders and files of a remote directory over SFTP.
 */
public class SSH2Session {

	private final String hostName;

	private final String userName;

	private final int port;

	private final JSch jsch = new JSch();

	private Session session;

	private ChannelSftp sftp;

	public SSH2Session(String hostName, String userName, int port) {
		this.hostName = hostName;
		this.userName = userName;
		this.port = port;
	}

	public synchronized void connectWithPassword(String password) throws JSchException {
		Session newSession = createSession();
		newSession.setPassword(password);
		open(newSession);
	}

	/**
	 * @param identityPath the private key file
	 * @param passphrase the key's passphrase, null when it has none
	 */
	public synchronized void connectWithIdentity(String identityPath, String passphrase) throws JSchException,
			FileNotFoundException {
		if (identityPath == null || !new File(identityPath).isFile()) {
			throw new FileNotFoundException("Private key file '" + identityPath + "' not found");
		}
		if (passphrase != null && passphrase.length() > 0) {
			jsch.addIdentity(identityPath, passphrase);
		} else {
			jsch.addIdentity(identityPath);
		}
		open(createSession());
	}

	public synchronized void disconnect() {
		if (sftp != null) {
			sftp.disconnect();
			sftp = null;
		}
		if (session != null) {
			session.disconnect();
			session = null;
		}
	}

	/**
	 * @return the paths of the folders in path ("." and ".." left out)
	 */
	public String[] listDir(String path) throws JSchException {
		return list(path, true);
	}

	/**
	 * @return the paths of the files (not folders) in path
	 */
	public String[] listFile(String path) throws JSchException {
		return list(path, false);
	}

	private synchronized String[] list(String path, boolean folders) throws JSchException {
		if (sftp == null || !sftp.isConnected()) {
			throw new JSchException("Not connected to '" + hostName + "'");
		}
		Vector<?> entries;
		try {
			entries = sftp.ls(path);
		} catch (SftpException ex) {
			throw new JSchException("Unable to list '" + path + "' on '" + hostName + "': " + ex.getMessage());
		}
		String base = path.endsWith("/") ? path : path + "/";
		Vector<String> result = new Vector<String>();
		for (Object element : entries) {
			ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) element;
			String name = entry.getFilename();
			if (".".equals(name) || "..".equals(name)) {
				continue;
			}
			if (entry.getAttrs().isDir() == folders) {
				result.add(base + name);
			}
		}
		return result.toArray(new String[result.size()]);
	}

	private Session createSession() throws JSchException {
		Session newSession = jsch.getSession(userName, hostName, port);
		Properties config = new Properties();
		config.put("StrictHostKeyChecking", "no");
		newSession.setConfig(config);
		return newSession;
	}

	private void open(Session newSession) throws JSchException {
		disconnect();
		newSession.connect();
		session = newSession;
		sftp = (ChannelSftp) session.openChannel("sftp");
		sftp.connect();
	}
}
