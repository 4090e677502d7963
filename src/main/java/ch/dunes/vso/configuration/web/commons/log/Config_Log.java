/*
 * Keeps the log level edited on the configuration page and writes it back into the server's log
 * XML file through a FichierConfigurationLog helper. The level is cached in logLevel: load fills
 * it from the file, setLogLevel changes only the cache, and saveState merges the cache into a
 * freshly loaded document. saveToStream and loadFromStream copy the raw file out and in, and
 * createZipFile packs the log directory into memory.
 */
package ch.dunes.vso.configuration.web.commons.log;

import ch.dunes.vso.configuration.web.commons.ConfigurationElement;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.ConfigurationUtils;
import ch.dunes.vso.configuration.web.commons.ValidationElement;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * The log settings of the server: the level of the "ch.dunes" category and of the CONSOLE and
 * FILE appenders in the server's log4j.xml, and the archive of the log directory for download.
 */
public class Config_Log implements ConfigurationElement {

	private static Logger log = Logger.getLogger(Config_Log.class);

	private FichierConfigurationLog fichier = new FichierConfigurationLog();
	private String logLevel;

	public void initialize(ConfigurationEntry entry) {
		load();
	}

	private Document load() {
		Document doc = fichier.chargementXML(ConfigurationUtils.getFichierLogXML());
		String level = fichier.lectureXML(doc);
		// A null level from the file leaves the cached value in place, so a level set by
		// setLogLevel survives a reload that finds none.
		if (level != null)
			logLevel = level;
		return doc;
	}

	public String getLogLevel() {
		// The file is read lazily, only while nothing is cached.
		if (logLevel == null)
			load();
		return logLevel;
	}

	public void setLogLevel(String logLevel) {
		this.logLevel = logLevel;
	}

	public String getConsoleLogLevel() {
		return fichier.getConsoleLogLevel();
	}

	public String getServerBootLog() {
		return fichier.getServerBootLog(ConfigurationUtils.getFichierBootLog());
	}

	public boolean saveState() {
		// The pending level is kept here first because load below overwrites logLevel with the
		// level still in the file.
		String level = logLevel;
		Document doc = load();
		// Nothing is written when no document was loaded or no level was ever loaded or set.
		if (doc == null || level == null)
			return false;
		fichier.modificationXML(level, doc);
		if (!fichier.enregistrementXML(ConfigurationUtils.getFichierLogXML(), doc))
			return false;
		// Puts back the pending level, which load replaced with the file's old one.
		logLevel = level;
		return true;
	}

	public void saveToStream(OutputStream os) {
		File f = new File(ConfigurationUtils.getFichierLogXML());
		try {
			InputStream in = new FileInputStream(f);
			try {
				copy(in, os);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			log.error("Unable to export " + f, e);
		}
	}

	public void loadFromStream(InputStream is) {
		File f = new File(ConfigurationUtils.getFichierLogXML());
		try {
			OutputStream out = new java.io.FileOutputStream(f);
			try {
				copy(is, out);
			} finally {
				out.close();
			}
			// Clearing the cache makes the next getLogLevel read the imported file.
			logLevel = null;
		} catch (IOException e) {
			log.error("Unable to import " + f, e);
		}
	}

	public List<ValidationElement> validateConfiguration(ConfigurationEntry entry) {
		List<ValidationElement> errors = new Vector<ValidationElement>();
		if (!new File(ConfigurationUtils.getFichierLogXML()).exists())
			entry.createErrorValidationElement(errors, "Log configuration",
					"File not found: " + ConfigurationUtils.getFichierLogXML());
		return errors;
	}

	public void willStartValidation() {
	}

	/**
	 * Zips the files of the server's log directory.
	 */
	public OutputStream createZipFile() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(bos);
		// listFiles gives null when the directory is missing, which yields an empty archive;
		// subdirectories are skipped, so only top-level files are packed.
		File[] files = new File(ConfigurationUtils.getLogDirectory()).listFiles();
		if (files != null) {
			for (File f : files) {
				if (!f.isFile())
					continue;
				zos.putNextEntry(new ZipEntry(f.getName()));
				InputStream in = new FileInputStream(f);
				try {
					copy(in, zos);
				} finally {
					in.close();
				}
				zos.closeEntry();
			}
		}
		// Closing writes the end of the archive, which is held entirely in memory in bos.
		zos.close();
		return bos;
	}

	/**
	 * Leaves both streams open, since each caller closes the streams it opened.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int len;
		while ((len = in.read(buf)) != -1)
			out.write(buf, 0, len);
	}
}
