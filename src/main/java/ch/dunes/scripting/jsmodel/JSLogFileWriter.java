/*
 * The LogFileWriter object of scripts: a FileWriter whose lines carry a timestamp and a level.
 */
package ch.dunes.scripting.jsmodel;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class JSLogFileWriter extends JSFileWriter {

	private static final long serialVersionUID = 1L;

	public static final String JS_NAME = "LogFileWriter";

	public String getClassName() {
		return JS_NAME;
	}

	private void writeEntry(String level, String text) throws IOException {
		String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
		jsFunction_writeLine(stamp + " [" + level + "] " + text);
		getWriter().flush();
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
}
