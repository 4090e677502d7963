/*
 * The File object of scripts: a path on the server's file system with its name, directory and
 * extension, and operations that read, write, list, create, rename and delete the real file.
 * Reads and writes go through the file access rights of the server.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.util.security.FileHandlerAccessRights;
import ch.dunes.util.security.FileHandlerAccessRightsFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class JSFile extends JSObject {

	private static final long serialVersionUID = 1L;

	public static final String JS_NAME = "File";

	public static JSFile createInstance(Scriptable scope, Object file) throws EvaluatorException {
		if (file == null)
			return null;
		Context cx = Context.getCurrentContext();
		try {
			JSFile js = (JSFile) cx.newObject(scope, JS_NAME, null);
			js.setModelObject(file instanceof File ? file : new File(file.toString()));
			return js;
		} catch (Exception e) {
			throw new EvaluatorException("Cannot create File object : " + e);
		}
	}

	public void jsConstructor(Object path) {
		Object p = Definitions.toJavaObject(path);
		if (p != null)
			setModelObject(p instanceof File ? p : new File(p.toString()));
	}

	public String getClassName() {
		return JS_NAME;
	}

	protected File getFile() {
		if (m_dbObject == null)
			throw new EvaluatorException("File has no path");
		return (File) m_dbObject;
	}

	static void checkRights(File file, FileHandlerAccessRights.Rights right) {
		if (!FileHandlerAccessRightsFactory.getDefaultFileHandlerAccessRights().hasRights(file, right)) {
			throw new EvaluatorException("Permission denied on file '" + file.getAbsolutePath() + "' , " + right + " not allowed");
		}
	}

	protected String getID() {
		return jsGet_path();
	}

	public String jsGet_path() {
		return getFile().getPath();
	}

	public String jsGet_name() {
		return getFile().getName();
	}

	public String jsGet_directory() {
		return getFile().getAbsoluteFile().getParent();
	}

	/**
	 * The part of the name after its last dot, or "" when the name has none.
	 */
	public String jsGet_extension() {
		String name = getFile().getName();
		int i = name.lastIndexOf('.');
		return i < 0 ? "" : name.substring(i + 1);
	}

	public boolean jsGet_exists() {
		return getFile().exists();
	}

	public boolean jsGet_isDir() {
		return getFile().isDirectory();
	}

	public double jsGet_length() {
		return getFile().length();
	}

	public Date jsGet_lastModified() {
		return new Date(getFile().lastModified());
	}

	/**
	 * The names of a directory's entries; empty for a plain file.
	 */
	public Object jsFunction_list() {
		checkRights(getFile(), FileHandlerAccessRights.Rights.read);
		String[] names = getFile().list();
		Object[] elements = new Object[names == null ? 0 : names.length];
		if (names != null)
			System.arraycopy(names, 0, elements, 0, names.length);
		return Context.getCurrentContext().newArray(ScriptableObject.getTopLevelScope(this), elements);
	}

	/**
	 * Reads the whole file as text, in the given encoding or the platform's.
	 */
	public String jsFunction_readAsString(Object encoding) throws IOException {
		File file = getFile();
		checkRights(file, FileHandlerAccessRights.Rights.read);
		InputStream in = new FileInputStream(file);
		try {
			byte[] data = in.readAllBytes();
			String enc = Definitions.toJavaObject(encoding) == null ? null : encoding.toString();
			return enc == null ? new String(data) : new String(data, enc);
		} finally {
			in.close();
		}
	}

	/**
	 * Replaces the file's content with the text, in the given encoding or the platform's.
	 */
	public void jsFunction_write(String content, Object encoding) throws IOException {
		writeText(content, encoding, false);
	}

	public void jsFunction_append(String content, Object encoding) throws IOException {
		writeText(content, encoding, true);
	}

	private void writeText(String content, Object encoding, boolean append) throws IOException {
		File file = getFile();
		checkRights(file, FileHandlerAccessRights.Rights.write);
		String enc = Definitions.toJavaObject(encoding) == null ? null : encoding.toString();
		byte[] data = content == null ? new byte[0] : enc == null ? content.getBytes() : content.getBytes(enc);
		OutputStream out = new FileOutputStream(file, append);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	/**
	 * Creates an empty file; returns false when it already exists.
	 */
	public boolean jsFunction_createFile() throws IOException {
		checkRights(getFile(), FileHandlerAccessRights.Rights.write);
		return getFile().createNewFile();
	}

	public boolean jsFunction_createDirectory() {
		checkRights(getFile(), FileHandlerAccessRights.Rights.write);
		return getFile().mkdirs();
	}

	public boolean jsFunction_deleteFile() {
		checkRights(getFile(), FileHandlerAccessRights.Rights.write);
		return getFile().delete();
	}

	/**
	 * Renames the file to a name in the same directory; this object then points at the new path.
	 */
	public boolean jsFunction_rename(String newName) {
		File file = getFile();
		checkRights(file, FileHandlerAccessRights.Rights.write);
		File target = new File(file.getAbsoluteFile().getParentFile(), newName);
		checkRights(target, FileHandlerAccessRights.Rights.write);
		boolean done = file.renameTo(target);
		if (done)
			setModelObject(target);
		return done;
	}

	public String toString() {
		return m_dbObject == null ? "" : jsGet_path();
	}
}
