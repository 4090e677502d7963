/*
 * The LogFileWriter object of scripts: appends lines carrying a timestamp and a level to a file,
 * through a FileWriter.
 */
package ch.dunes.scripting.jsmodel;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class JSLogFileWriter extends JSObject {

	private static final long serialVersionUID = 1L;

	public static final String JS_NAME = "LogFileWriter";

	/**
	 * Each LogFileWriter owns a private FileWriter built directly rather than through the script
	 * context; open and close are forwarded to it.
	 */
	private JSFileWriter writer = new JSFileWriter();

	public void jsConstructor(Object path, Object encoding) {
		writer.jsConstructor(path, encoding);
		// The model object is the inner writer's file, which stays null when no path was given.
		setModelObject(writer.file);
	}

	public String getClassName() {
		return JS_NAME;
	}

	public void jsFunction_open() throws IOException {
		writer.jsFunction_open();
	}

	public void jsFunction_close() throws IOException {
		writer.jsFunction_close();
	}

	private void writeEntry(String level, String text) throws IOException {
		String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
		// Each entry has the form "<timestamp> [LEVEL] text", with the timestamp in local time
		// down to milliseconds.
		writer.jsFunction_writeLine(stamp + " [" + level + "] " + text);
		// Flushing after every entry puts each line in the file at once instead of waiting for
		// close.
		writer.getWriter().flush();
	}

	public void jsFunction_log(String text) throws IOException {
		writeEntry("INFO", text);
	}

	public void jsFunction_warn(String text) throws IOException {
		writeEntry("WARN", text);
	}

	public void jsFunction_error(String text) throws IOException {
		writeEntry("ERROR", text);
	}

	public void jsFunction_debug(String text) throws IOException {
		writeEntry("DEBUG", text);
	}

	public String toString() {
		return writer.toString();
	}
}
