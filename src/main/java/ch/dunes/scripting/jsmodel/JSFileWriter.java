/*
 * The FileWriter object of scripts: opens a text file, appends text and lines to it, and can
 * empty it.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.util.security.FileHandlerAccessRights;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

/**
 * Holds either a file path, opened later by open(), or a ready Java FileWriter from
 * createInstance. The writer field is non-null only while open, and write and writeLine throw
 * through getWriter when it is null.
 */
public class JSFileWriter extends JSObject {

	private static final long serialVersionUID = 1L;

	public static final String JS_NAME = "FileWriter";

	/**
	 * Null when the object wraps a Java FileWriter or was built without a path, so open() and
	 * clean() throw "has no file" in those cases.
	 */
	protected File file;

	/**
	 * Null means OutputStreamWriter uses the platform default charset; otherwise it is a charset
	 * name, checked only when open() builds the writer.
	 */
	protected String encoding;

	/**
	 * Non-null exactly while the file is open; close() resets it to null, which is how clean()
	 * decides whether to reopen.
	 */
	protected Writer writer;

	/**
	 * Appended by writeLine after each text; scripts can replace it, for example with "\n", to get
	 * the same line ends on every platform.
	 */
	protected String lineEnd = System.getProperty("line.separator");

	/**
	 * A Java FileWriter is written as it is; a path or File is opened by open().
	 */
	public static JSFileWriter createInstance(Scriptable scope, Object target) throws EvaluatorException {
		if (target == null)
			return null;
		Context cx = Context.getCurrentContext();
		try {
			JSFileWriter js = (JSFileWriter) cx.newObject(scope, JS_NAME, null);
			if (target instanceof FileWriter) {
				js.writer = (FileWriter) target;
			} else {
				// Any other target is read as a path through its toString value.
				js.file = target instanceof File ? (File) target : new File(target.toString());
			}
			js.setModelObject(target);
			return js;
		} catch (Exception e) {
			throw new EvaluatorException("Cannot create FileWriter object : " + e);
		}
	}

	/**
	 * Backs new FileWriter(path, encoding) in scripts; both arguments may be null, and no file is
	 * touched until open().
	 */
	public void jsConstructor(Object path, Object encoding) {
		Object p = Definitions.toJavaObject(path);
		if (p != null) {
			file = p instanceof File ? (File) p : new File(p.toString());
			setModelObject(file);
		}
		Object enc = Definitions.toJavaObject(encoding);
		this.encoding = enc == null ? null : enc.toString();
	}

	public String getClassName() {
		return JS_NAME;
	}

	public boolean jsGet_exists() {
		return file != null && file.exists();
	}

	public String jsGet_lineEnd() {
		return lineEnd;
	}

	public void jsSet_lineEnd(String lineEnd) {
		this.lineEnd = lineEnd;
	}

	/**
	 * Opens the file for appending; it is created when missing.
	 */
	public void jsFunction_open() throws IOException {
		if (file == null)
			throw new EvaluatorException(getClassName() + " has no file");
		JSFile.checkRights(file, FileHandlerAccessRights.Rights.write);
		// Closing first releases any earlier writer, so calling open() twice only restarts
		// appending instead of holding two streams.
		jsFunction_close();
		// Recorded before FileOutputStream creates the file, so a failure from an unknown encoding
		// deletes only a file that this call created.
		boolean existed = file.exists();
		FileOutputStream out = new FileOutputStream(file, true);
		try {
			writer = encoding == null ? new OutputStreamWriter(out) : new OutputStreamWriter(out, encoding);
		} catch (IOException e) {
			out.close();
			if (!existed)
				file.delete();
			throw e;
		}
	}

	public void jsFunction_write(String text) throws IOException {
		if (text != null)
			getWriter().write(text);
	}

	public void jsFunction_writeLine(String text) throws IOException {
		Writer w = getWriter();
		if (text != null)
			w.write(text);
		// The line end is written even for null text, so writeLine() without text adds an empty
		// line.
		w.write(lineEnd);
	}

	/**
	 * Empties the file; an open writer goes on writing at its start.
	 */
	public void jsFunction_clean() throws IOException {
		if (file == null)
			throw new EvaluatorException(getClassName() + " has no file");
		JSFile.checkRights(file, FileHandlerAccessRights.Rights.write);
		boolean wasOpen = writer != null;
		jsFunction_close();
		// Opening with append set to false truncates the file to zero length; the writer is closed
		// first so no buffered text lands after the truncation, and the reopened writer appends at
		// the start of the empty file.
		new FileOutputStream(file, false).close();
		if (wasOpen)
			jsFunction_open();
	}

	public void jsFunction_close() throws IOException {
		if (writer != null) {
			writer.close();
			writer = null;
		}
	}

	protected Writer getWriter() {
		if (writer == null)
			throw new EvaluatorException(getClassName() + " is not open");
		return writer;
	}

	public String toString() {
		return file == null ? "" : file.getPath();
	}
}
