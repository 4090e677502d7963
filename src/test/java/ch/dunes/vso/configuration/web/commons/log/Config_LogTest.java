/*
 * Exercises Config_Log against a throwaway install directory. The ch.dunes.install-path property
 * points ConfigurationUtils at a temporary folder, where a minimal log4j.xml and a one-line server
 * log are written before each test. Saving a level and then building a fresh Config_Log shows the
 * value reached the file and not just the object. The zip test reads back the name and content of
 * the log file.
 */
package ch.dunes.vso.configuration.web.commons.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dunes.vso.configuration.web.commons.ConfigurationUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The log settings page: the level saved is written to the server's log4j.xml and read back, and
 * the log files are handed out as a zip.
 */
class Config_LogTest {

	@TempDir
	Path install;

	@BeforeEach
	void createServerFiles() throws Exception {
		// This must be set before the ConfigurationUtils path calls below, which resolve the file
		// locations from it. It is cleared after each test so that later tests see no install
		// path.
		System.setProperty("ch.dunes.install-path", install.toString());
		File xml = new File(ConfigurationUtils.getFichierLogXML());
		xml.getParentFile().mkdirs();
		FileWriter w = new FileWriter(xml);
		w.write("<?xml version=\"1.0\"?>\n<log4j:configuration xmlns:log4j=\"http://jakarta.apache.org/log4j/\">\n"
				+ "<appender name=\"CONSOLE\"><param name=\"Threshold\" value=\"INFO\"/>"
				+ "<param name=\"ConversionPattern\" value=\"%d{HH:mm:ss} %m\"/></appender>\n"
				+ "<appender name=\"FILE\"><param name=\"Threshold\" value=\"INFO\"/></appender>\n"
				+ "<category name=\"ch.dunes\"><priority value=\"INFO\"/></category>\n</log4j:configuration>\n");
		w.close();
		File log = new File(ConfigurationUtils.getFichierServerLog());
		log.getParentFile().mkdirs();
		w = new FileWriter(log);
		w.write("started\n");
		w.close();
	}

	@AfterEach
	void clear() {
		System.clearProperty("ch.dunes.install-path");
	}

	@Test
	void theSavedLevelIsReadBack() {
		Config_Log page = new Config_Log();
		assertEquals("INFO", page.getLogLevel());
		page.setLogLevel("DEBUG");
		assertTrue(page.saveState());

		// A second instance rereads the file, and both the category level and the console level
		// now read DEBUG.
		Config_Log again = new Config_Log();
		assertEquals("DEBUG", again.getLogLevel());
		assertEquals("DEBUG", again.getConsoleLogLevel());
	}

	/** A console pattern without a date: the level is read all the same. */
	@Test
	void aPatternWithoutADateIsRead() throws Exception {
		// Overwrites the setup file with a console appender that has no Threshold param and whose
		// ConversionPattern has no %d date.
		FileWriter w = new FileWriter(ConfigurationUtils.getFichierLogXML());
		w.write("<?xml version=\"1.0\"?>\n<log4j:configuration xmlns:log4j=\"http://jakarta.apache.org/log4j/\">\n"
				+ "<appender name=\"CONSOLE\"><param name=\"ConversionPattern\" value=\"%-5p %m%n\"/></appender>\n"
				+ "<category name=\"ch.dunes\"><priority value=\"WARN\"/></category>\n</log4j:configuration>\n");
		w.close();
		assertEquals("WARN", new Config_Log().getLogLevel());
	}

	@Test
	void theLogFilesAreZipped() throws Exception {
		// The result is cast to ByteArrayOutputStream, so the test relies on createZipFile
		// returning one. Its first entry must be server.log, holding the text written in setup.
		ByteArrayOutputStream zip = (ByteArrayOutputStream) new Config_Log().createZipFile();
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()));
		ZipEntry e = in.getNextEntry();
		assertEquals("server.log", e.getName());
		assertEquals("started\n", new String(in.readAllBytes(), "UTF-8"));
	}
}
