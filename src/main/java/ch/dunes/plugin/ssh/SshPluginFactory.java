/*
 * Serves the plugin's objects from an XML list of SSH connections, using ids made of a connection
 * id, a slash and a remote path. findRelation goes from connections to root folders taken from the
 * configuration, then to subfolders and files listed over SSH sessions that are opened on first
 * use and pooled in ssh2Sessions. The configuration is read in the constructor and again on
 * invalidation, and uninstall disconnects the pooled sessions.
 */
package ch.dunes.plugin.ssh;

import ch.dunes.plugin.ssh.config.xml.Connection;
import ch.dunes.plugin.ssh.config.xml.ConnectionHelper;
import ch.dunes.plugin.ssh.config.xml.Connections;
import ch.dunes.plugin.ssh.config.xml.ConnectionsHelper;
import ch.dunes.plugin.ssh.config.xml.Folder;
import ch.dunes.plugin.ssh.config.xml.Identity;
import ch.dunes.reflection.Reflector;
import ch.dunes.ssh2.SSH2Session;
import ch.dunes.vso.sdk.api.ErrorLevel;
import ch.dunes.vso.sdk.api.HasChildrenResult;
import ch.dunes.vso.sdk.api.IPluginFactory;
import ch.dunes.vso.sdk.api.IPluginNotificationHandler;
import ch.dunes.vso.sdk.api.PluginExecutionException;
import ch.dunes.vso.sdk.api.QueryResult;
import ch.dunes.vso.sdk.helper.SDKHelper;

import com.jcraft.jsch.JSchException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;

public class SshPluginFactory implements IPluginFactory {
	protected static Logger log = Logger.getLogger(SshPluginFactory.class);

	protected String username;
	protected String password;
	protected IPluginNotificationHandler notificationHandler;
	protected Connections connections;
	/**
	 * Keyed by the full parent id given to findRelation, not by connection, so each distinct
	 * folder id gets its own session.
	 */
	protected Hashtable<String, SSH2Session> ssh2Sessions = new Hashtable<String, SSH2Session>();
	protected String pluginName;

	public SshPluginFactory(String username, String password, IPluginNotificationHandler notificationHandler, String pluginName) {
		this.username = username;
		this.password = password;
		this.notificationHandler = notificationHandler;
		this.pluginName = pluginName;
		loadFromConfigFile();
	}

	/**
	 * Disconnects each pooled session but leaves the entries in ssh2Sessions.
	 */
	public void uninstall() { 
		for (SSH2Session ssh2session : ssh2Sessions.values()) {
			ssh2session.disconnect();
		}
	}

	/**
	 * Replaces connections with the unmarshalled file, or with an empty Connections when the file
	 * is missing or cannot be parsed. The missing-file case logs only at debug level.
	 */
	protected void loadFromConfigFile() {
		String path = SDKHelper.getConfigurationPathForPluginName(pluginName);
		try {
			JAXBContext jc = JAXBContext.newInstance("ch.dunes.plugin.ssh.config.xml", this.getClass().getClassLoader());
			Unmarshaller unmarshaller = jc.createUnmarshaller();
			// parse without DTDs or external entities
			XMLInputFactory xif = XMLInputFactory.newInstance();
			xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			// The stream is closed in the outer finally after the reader, because closing an
			// XMLStreamReader does not close the underlying input stream.
			FileInputStream in = new FileInputStream(path);
			try {
				XMLStreamReader reader = xif.createXMLStreamReader(in);
				try {
					connections = (Connections) unmarshaller.unmarshal(reader);
				} finally {
					reader.close();
				}
			} finally {
				try {
					in.close();
				} catch (IOException e) {
					log.debug("loadConfiguration() --> Unable to close xml configuration file '" + path + "'");
				}
			}
		} catch (FileNotFoundException e) {
			log.debug("loadConfiguration() --> Unable to find xml configuration file '" + path + "'");
			connections = new Connections();
		} catch (JAXBException e) {
			log.error("loadConfiguration() --> Unable to parse xml configuration file '" + path + "', error '" + e.getMessage() + "'");
			connections = new Connections();
		} catch (XMLStreamException e) {
			log.error("loadConfiguration() --> Unable to parse xml configuration file '" + path + "', error '" + e.getMessage() + "'");
			connections = new Connections();
		} 
	}

	/** concat ConnectionID to raw internal id to make it unique */
	protected String encodeId(Connection connection, String path) {
		// For a connection id c1 and path /etc this gives c1//etc, which decodeId and
		// getConnectionForId split at the first slash.
		return ConnectionHelper.getId(connection) + "/" + path;
	}

	/** strip ConnectionID from the external id to get the raw internal id */
	protected String decodeId(String id) {
		// Splitting at the first slash keeps any slashes in the path, so c1//etc yields /etc. An
		// id with no slash is returned unchanged.
		int separator = id.indexOf("/");
		if (separator != -1) {
			// remove connection id prefix
			id = id.substring(separator+1);
		}
		return id;
	}

	protected Connection getConnectionForId(String id) {
		// retrieve the connection id corresponding to the external id
		int separator = id.indexOf("/");
		// The part before the first slash names the connection. An id without a slash is taken as
		// a bare connection id, so c1 and c1//etc both resolve to connection c1.
		if (separator != -1) {
			id = id.substring(0, separator);
		}
		return ConnectionsHelper.getConnection(connections, id);
	}
	
	// Implementation of the IPluginFactory API
	@Override
	public Object find(String type, String id) {
		try {
			// Connection ids are looked up directly. Every other type is split into connection and
			// path, and a new entry object is built for it.
			if (type.equals("SshConnection")) {
				return ConnectionsHelper.getConnection(connections, id);
			} else {
				Connection connection = getConnectionForId(id);
				String path = decodeId(id);
				if (type.equals("File")) {
					return new SshFile(connection, encodeId(connection, path), path);
				} else if (type.equals("RootFolder")) {
					return new SshFolder(connection, encodeId(connection, path), path);
				} else if (type.equals("Folder")) {
					return new SshFolder(connection, encodeId(connection, path), path);
				} else {
					// Unknown types reach the null return after this warning; exceptions from the
					// lookup or construction are logged below and also yield null.
					log.warn("find() --> Unknow type '" + type + "'");
				}
			}
		} catch (Exception e) {
			log.error("find() --> ",e);
		}
		return null;

	}

	protected SSH2Session getSSH2Session(String id, Connection connection) throws FileNotFoundException, JSchException {
		if (ssh2Sessions.containsKey(id)) {
			return ssh2Sessions.get(id);
		} else {
			// not in the session pool, create new session
			SSH2Session ssh2Session;
			// Without an identity element, the session logs in with the credentials this factory
			// was created with. Otherwise it uses the standard identity's user and password, or
			// the certificate identity's key path and passphrase.
			if (connection.getIdentity() == null) {
				// Password
				ssh2Session = new SSH2Session(connection.getHostName(), username, connection.getPort());
				ssh2Session.connectWithPassword(password);
			} else {
				Identity identity = connection.getIdentity();
				if (identity.getStandard() != null) {
					//Standard
					ssh2Session = new SSH2Session(connection.getHostName(), identity.getStandard().getUserName(), connection.getPort());
					ssh2Session.connectWithPassword(identity.getStandard().getPassword());
				} else if (identity.getCertificate() != null) {
					// Certificate
					ssh2Session = new SSH2Session(connection.getHostName(), identity.getCertificate().getUserName(), connection.getPort());
					ssh2Session.connectWithIdentity(identity.getCertificate().getCertificatePath(), identity.getCertificate().getPassphrase());
				} else {
					// no valide identity found
					throw new FileNotFoundException("No valide identity found in config file");
				}
			}
			// An exception from the connect call skips this put, so nothing is pooled for that id.
			ssh2Sessions.put(id, ssh2Session);
			return ssh2Session;
		}
	}

	@Override
	public List findRelation(String parentType, String parentId, String relationName) {
		// A null parentId means the inventory root, which is answered with the configured
		// connections and no SSH traffic.
		if (parentId == null) {
			// get the list of configured connections
			return connections.getConnection();
		} else {
			// open a connection to the ssh server
			// get all possible entries from a file system
			try {
				// retrieve the connection based on the parentId
				Connection connection = getConnectionForId(parentId);
				// Root folders come from the configuration alone. Only folders and files need a
				// session, which is looked up or opened under parentId.
				if (relationName.equals("rootFolders")) {
					// list all root folders configuration in the configuration
					Vector<SshFileSystemEntry> files = new Vector<SshFileSystemEntry>();
					List<Folder> folders = connection.getRootFolders().getRootFolder(); 
					for (Folder folder: folders) {
						SshFolder sshFolder = new SshFolder(connection, encodeId(connection, folder.getPath()), folder.getPath());
						files.add(sshFolder);
					}
					return files;
				} else if (relationName.equals("folders")) {
					SSH2Session ssh2Session = getSSH2Session(parentId, connection);
					Vector<SshFileSystemEntry> files = new Vector<SshFileSystemEntry>();
					// decodeId turns the parent id into the remote directory path. Each returned
					// path is wrapped with the same connection, so its id keeps the connection
					// prefix for the next lookup.
					String[] paths = ssh2Session.listDir(decodeId(parentId));
					for (String path : paths) {
						SshFolder folder = new SshFolder(connection, encodeId(connection, path), path);
						files.add(folder);
					}
					return files;
				} else if (relationName.equals("files")) {
					SSH2Session ssh2Session = getSSH2Session(parentId, connection);
					Vector<SshFileSystemEntry> files = new Vector<SshFileSystemEntry>();
					String[] paths = ssh2Session.listFile(decodeId(parentId));
					for (String path : paths) {
						SshFile file = new SshFile(connection, encodeId(connection, path), path);
						files.add(file);
					}
					return files;
				} else {
					return null;
				}
			} catch (FileNotFoundException e) {
				// Reported to the notification handler against the parent object. This includes
				// getSSH2Session's case of an identity with neither a standard nor a certificate
				// part.
				try {
					// user can't be identified
					notificationHandler.notifyMessage(ErrorLevel.Error, parentType, parentId, e.getMessage());
					return null;
				} catch (Exception subE) {
					log.error("findRelation() --> ", subE);
					return null;
				}
			} catch (JSchException e) {
				try {
					// couldn't connect
					notificationHandler.notifyMessage(ErrorLevel.Error, parentType, parentId, e.getMessage());
					return null;
				} catch (Exception subE) {
					log.error("findRelation() --> ", subE);
					return null;
				}
			} catch (Exception e) {
				log.error("findRelation() --> ", e);
				return null;
			}
		}
	}

	@Override
	public HasChildrenResult hasChildrenInRelation(String parentType, String parentId, String relationName) {
		return HasChildrenResult.Unknown;
	}

	@Override
	public QueryResult findAll(String type, String query) {
		return null;
	}

	@Override
	public void executePluginCommand(String cmd) throws PluginExecutionException {
		try {
			// Hands the command text to Reflector with this factory as target. The result is only
			// logged, and any exception is logged instead of being thrown as
			// PluginExecutionException.
			Object result = Reflector.invokeExpressionOnTarget(cmd, this);
			log.debug("executePluginCommand() : " + cmd + ", result=" + result);
		} catch (Exception e) {
			log.error("executePluginCommand() : " + cmd + ", exception=" + e);
		}
	}


	@Override
	public void invalidateAll() {
		// Rereads the configuration but keeps ssh2Sessions, so pooled sessions stay in use for ids
		// that were already opened.
		loadFromConfigFile();
	}

	@Override
	public void invalidate(String type, String id) {
		// Only connection changes trigger a reload. Files and folders are rebuilt on every find,
		// so invalidating them does nothing.
		if (type.equals("SshConnection")) {
			loadFromConfigFile();
		}
	}

}
