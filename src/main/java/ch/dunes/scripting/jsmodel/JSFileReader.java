/*
 * The FileReader object of scripts: opens a text file and reads it line by line or whole.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.util.security.FileHandlerAccessRights;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

public class JSFileReader extends JSObject {

	private static final long serialVersionUID = 1L;

	public static final String JS_NAME = "FileReader";

	/**
	 * Set from a path or File; null when the object wraps a Java FileReader, in which case exists
	 * is false and open throws.
	 */
	private File file;

	/**
	 * Null means the platform's default charset.
	 */
	private String encoding;

	/**
	 * Null until open, or until createInstance receives a Java FileReader; close sets it back to
	 * null.
	 */
	private BufferedReader reader;

	/**
	 * A Java FileReader is read as it is; a path or File is opened by open().
	 */
	public static JSFileReader createInstance(Scriptable scope, Object source) throws EvaluatorException {
		if (source == null)
			return null;
		Context cx = Context.getCurrentContext();
		try {
			JSFileReader js = (JSFileReader) cx.newObject(scope, JS_NAME, null);
			// A Java FileReader is already open, so it is wrapped directly and reads work without
			// calling open.
			if (source instanceof FileReader) {
				js.reader = new BufferedReader((FileReader) source);
			} else {
				js.file = source instanceof File ? (File) source : new File(source.toString());
			}
			// The model object is the source as it was given, not the derived File.
			js.setModelObject(source);
			return js;
		} catch (Exception e) {
			throw new EvaluatorException("Cannot create FileReader object : " + e);
		}
	}

	public void jsConstructor(Object path, Object encoding) {
		Object p = Definitions.toJavaObject(path);
		if (p != null) {
			file = p instanceof File ? (File) p : new File(p.toString());
			setModelObject(file);
		}
		// Set on every construction; a null or undefined argument means the platform default.
		Object enc = Definitions.toJavaObject(encoding);
		this.encoding = enc == null ? null : enc.toString();
	}

	public String getClassName() {
		return JS_NAME;
	}

	public boolean jsGet_exists() {
		return file != null && file.exists();
	}

	public void jsFunction_open() throws IOException {
		if (file == null)
			throw new EvaluatorException("FileReader has no file");
		// Rights are checked before the old reader is closed, so a denied open leaves the previous
		// reader usable.
		JSFile.checkRights(file, FileHandlerAccessRights.Rights.read);
		// Closes any reader already open, so reopening starts again at the top without leaving the
		// old stream open.
		jsFunction_close();
		FileInputStream in = new FileInputStream(file);
		try {
			// An unknown encoding name throws an IOException here; the catch closes the stream so
			// the file is not left open.
			reader = new BufferedReader(encoding == null ? new InputStreamReader(in) : new InputStreamReader(in, encoding));
		} catch (IOException e) {
			in.close();
			throw e;
		}
	}

	/**
	 * The next line, or null at the end of the file.
	 */
	public String jsFunction_readLine() throws IOException {
		return getReader().readLine();
	}

	/**
	 * The rest of the file, lines joined by "\n".
	 */
	public String jsFunction_readAll() throws IOException {
		// Reads from the current position, after any earlier readLine calls. Lines "a" and "b"
		// with a final line break give "a\nb": the last break is dropped and "\r\n" endings become
		// "\n".
		StringBuffer buffer = new StringBuffer();
		BufferedReader r = getReader();
		String line;
		boolean first = true;
		while ((line = r.readLine()) != null) {
			if (!first)
				buffer.append('\n');
			buffer.append(line);
			first = false;
		}
		return buffer.toString();
	}

	public void jsFunction_close() throws IOException {
		if (reader != null) {
			reader.close();
			reader = null;
		}
	}

	/**
	 * A read before open or after close throws an EvaluatorException with a message instead of a
	 * NullPointerException.
	 */
	private BufferedReader getReader() {
		if (reader == null)
			throw new EvaluatorException("FileReader is not open");
		return reader;
	}

	public String toString() {
		// Empty when the object wraps a Java FileReader, since no file is set then.
		return file == null ? "" : file.getPath();
	}
}
