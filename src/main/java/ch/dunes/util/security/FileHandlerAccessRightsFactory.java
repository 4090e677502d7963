package ch.dunes.util.security;

import ch.dunes.util.VSOPathConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Gives the file access rights of the server. The rules are read, one a line, from the file
 * named by the system property ch.dunes.file-access-rights, else from
 * conf/file-access-rights.conf under the install path. Without a rules file, reading and
 * writing are allowed in the temporary directory only.
 */
public class FileHandlerAccessRightsFactory {

	public static final String RULES_FILE_PROPERTY = "ch.dunes.file-access-rights";

	private static final Logger log = Logger.getLogger(FileHandlerAccessRightsFactory.class);

	private static FileHandlerAccessRights _default;

	private FileHandlerAccessRightsFactory() {
	}

	public static synchronized FileHandlerAccessRights getDefaultFileHandlerAccessRights() {
		if (_default == null) {
			_default = load();
		}
		return _default;
	}

	private static FileHandlerAccessRights load() {
		FileHandlerAccessRights rights = new FileHandlerAccessRights();
		String path = System.getProperty(RULES_FILE_PROPERTY);
		if (path == null) {
			path = VSOPathConstants.getInstallPath() + "/conf/file-access-rights.conf";
		}
		File file = new File(path);
		if (!file.isFile()) {
			rights.addRule(System.getProperty("java.io.tmpdir"), true, FileHandlerAccessRights.Rights.read,
					FileHandlerAccessRights.Rights.write);
			return rights;
		}
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String line;
			while ((line = reader.readLine()) != null) {
				try {
					rights.addRule(line);
				} catch (IllegalArgumentException e) {
					log.warn(e.getMessage());
				}
			}
		} catch (IOException e) {
			log.error("Unable to read file access rules '" + path + "' : " + e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					// ignored
				}
			}
		}
		return rights;
	}
}
