/*
 * Exposes a MimeAttachment (a name, a MIME type and byte content) to Rhino scripts as the
 * MimeAttachment host object. createInstance asks the current Context to build an object under
 * JS_NAME, so jsConstructor runs with the given argument, and then sets the model object again.
 * The jsGet_/jsSet_ accessors read and change the wrapped attachment directly. jsFunction_write
 * saves the attachment to disk only after write rights are confirmed on every directory it could
 * land in.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.io.FileHelper;
import ch.dunes.model.fileattachment.MimeAttachment;
import ch.dunes.model.fileattachment.MimeTypeHelper;
import ch.dunes.util.security.FileHandlerAccessRights;
import ch.dunes.util.security.FileHandlerAccessRightsFactory;

import java.io.File;
import java.io.IOException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

public class JSMimeAttachment extends JSObject {
	
	/**
	 * Name passed to newObject by createInstance and returned by getClassName; both uses must
	 * match the name the class is known by in the scope.
	 */
	public static final String JS_NAME = "MimeAttachment";

	/**
	 * Returns null for a null model object without touching the Context; any failure from
	 * newObject or the cast comes back as an EvaluatorException carrying the original exception
	 * text.
	 */
	public static JSMimeAttachment createInstance(Scriptable scope, Object modelObject) throws EvaluatorException {
		if (modelObject==null)
			return null;
		Context cx = Context.getCurrentContext();
		JSMimeAttachment js = null;
		try {
			// newObject runs jsConstructor with modelObject as its only argument. A MimeAttachment
			// passed here is adopted there, and any other value goes through the path-or-file
			// branches.
			js = (JSMimeAttachment)cx.newObject(scope, JSMimeAttachment.JS_NAME, new Object[]{modelObject});
			js.setModelObject(modelObject);
		} catch(Exception e) {
			throw new EvaluatorException("Cannot create MimeAttachment object : " + e);
		}
		return js;
	}	

	/* (non-Javadoc)
	 * @see org.mozilla.javascript.Scriptable#getClassName()
	 */
	public String getClassName() {
		return JSMimeAttachment.JS_NAME;
	}
	
	public MimeAttachment getMimeAttachment() {
		return (MimeAttachment) getDatabaseObject();
	}
	
	public String jsGet_name() {
		return getMimeAttachment().getName();
	}

	public void jsSet_name(String value) {
		getMimeAttachment().setName(value);
	}

	public String jsGet_mimeType() {
		return getMimeAttachment().getMimeType();
	}

	public void jsSet_mimeType(String value) {
		getMimeAttachment().setMimeType(value);
	}

	/**
	 * Bytes are decoded with the platform default charset; an attachment with no content gives an
	 * empty string rather than null.
	 */
	public String jsGet_content() {
		byte[] content = getMimeAttachment().getContent();
		if (content!=null)
			return new String(content);
		return "";
	}
	
	public void jsSet_content(String content) {
		// Encodes with the platform default charset, so text read through jsGet_content and
		// written back round-trips only if that charset can represent it.
		getMimeAttachment().setContent(content.getBytes());
	}
	
	/**
	 * Arguments that are not Java strings are treated as absent; with no file name, the permission
	 * check uses the attachment's own name.
	 */
	public void jsFunction_write(Object directoryNameObj, Object optFileNameObj)
	throws EvaluatorException
	{
		try {
			String fileName = null;
			String directoryName = null;
			if (optFileNameObj instanceof String) 
				fileName = (String)optFileNameObj;
			if (directoryNameObj instanceof String)
				directoryName = (String)directoryNameObj;
			File f = new File(directoryName);
			if (FileHandlerAccessRightsFactory.getDefaultFileHandlerAccessRights().hasRights(f, FileHandlerAccessRights.Rights.write)==false)
				throw new EvaluatorException("Permission denied on directory '" + f.getAbsolutePath() + "' , write not allowed");
			// The second check resolves the name actually used against the directory and
			// canonicalizes it, so a name with path parts is checked where it lands. For example,
			// directory /tmp/out with name sub/a.txt checks /tmp/out/sub, and with ../a.txt it
			// checks /tmp.
			String targetName = (fileName!=null) ? fileName : getMimeAttachment().getName();
			if (targetName!=null) {
				File targetDir = new File(f, targetName).getCanonicalFile().getParentFile();
				if (targetDir==null || FileHandlerAccessRightsFactory.getDefaultFileHandlerAccessRights().hasRights(targetDir, FileHandlerAccessRights.Rights.write)==false)
					throw new EvaluatorException("Permission denied on directory '" + (targetDir!=null ? targetDir.getAbsolutePath() : f.getAbsolutePath()) + "' , write not allowed");
			}
			// Passes fileName as given, which may be null, not the resolved targetName.
			getMimeAttachment().writeToFile(directoryName, fileName);
		} catch(IOException e) {
			// Permission failures are EvaluatorExceptions and pass through this catch unchanged.
			// Only an IOException, including one from getCanonicalFile, is reported, naming the
			// file that was meant to be written.
			String name = null;
			if (optFileNameObj instanceof String)
				name = (String) optFileNameObj;
			else
				name = getMimeAttachment().getName();
			throw new EvaluatorException("Unable to write MimeAttachment '" + name + "' to dir " + directoryNameObj);
		}
	}

	/**
	 * Accepts nothing, an existing MimeAttachment, a path string or a JSFile; any other argument
	 * is rejected.
	 */
	public void jsConstructor(Object nameOrFileObject) throws EvaluatorException {
		// A null or undefined argument, as from a script calling new MimeAttachment(), gives an
		// empty attachment.
		if (nameOrFileObject==null || (nameOrFileObject instanceof Undefined)) {
			setModelObject(new MimeAttachment());
			return;
		}
		try {
			JSFile jsFile = null;
			String path = null;
			if (nameOrFileObject instanceof MimeAttachment) {
				setModelObject(nameOrFileObject);
				return;
			} else if (nameOrFileObject instanceof String)
				path = (String)nameOrFileObject;
			else if (nameOrFileObject instanceof JSFile) {
				jsFile = (JSFile)nameOrFileObject;
				path = jsFile.jsGet_path();
			} else throw new EvaluatorException("Constructor arg must be a string path or a File");
			
			File f = new File(path);
			// A path that does not exist yet yields an attachment with no content, named by the
			// full path and typed from its extension. For example, report.pdf gets whatever type
			// the shared helper maps pdf to.
			if (!f.exists()) {
				String ext = FileHelper.getExtension(path);
				String mt = MimeTypeHelper.getSharedHelper().getMimeTypeForFileExtension(ext);
				MimeAttachment ma = new MimeAttachment();
				ma.setName(path);
				ma.setMimeType(mt);
				setModelObject(ma);
			} else if (f.isDirectory()) {
				throw new EvaluatorException(path + " is a directory");
			} else {
				// The file is loaded only after the read right is confirmed on the file itself.
				if (FileHandlerAccessRightsFactory.getDefaultFileHandlerAccessRights().hasRights(f, FileHandlerAccessRights.Rights.read)==false)
					throw new EvaluatorException("Permission denied on file '" + path + "' , read not allowed");
				MimeAttachment ma = MimeAttachment.loadFromFile(f);
				setModelObject(ma);
			}	
		} catch (Exception e) {
			// Every failure, including the EvaluatorExceptions thrown above for bad arguments,
			// directories and denied reads, is rewrapped so its message starts with "Cannot create
			// MimeAttachment :".
			throw new EvaluatorException("Cannot create MimeAttachment : " + e.getMessage());
		}
	}
}
