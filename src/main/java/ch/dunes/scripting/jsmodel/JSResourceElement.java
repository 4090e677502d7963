/*
 * Exposes a stored ResourceElement to scripts as ResourceElement. It provides metadata getters,
 * setters that persist each change, and functions that move content between files, MimeAttachment
 * objects and the store. Metadata setters change the model and then call
 * updateResourceElementOnly. Content setters fill the element's ResourceElementContent, set the
 * content size and save both with updateResourceElementWithContent. Every method that reads or
 * replaces content calls loadContent first, and file access needs rights from the default
 * FileHandlerAccessRights.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.io.FileHelper;
import ch.dunes.model.dunes.VersionHistoryItem;
import ch.dunes.model.fileattachment.MimeAttachment;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.util.security.FileHandlerAccessRights;
import ch.dunes.util.security.FileHandlerAccessRightsFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collection;
import java.util.Iterator;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

public class JSResourceElement extends JSObject {

	private static final long serialVersionUID = 1L;
	public static final String JS_NAME = "ResourceElement";
	
	public static JSObject createInstance(Scriptable scope, Object dbElemObject)
	throws EvaluatorException {
		if (dbElemObject==null)
			return null;
		Context cx = Context.getCurrentContext();
		JSObject js = null;
		try {
			js = (JSObject)cx.newObject(scope, JSResourceElement.JS_NAME, new Object[]{dbElemObject});
			js.setModelObject(dbElemObject);
		} catch(Exception e) {
			throw new EvaluatorException("Cannot create ResourceElement object : " + e);
		}
		return js;
	}

	/* (non-Javadoc)
	 * @see org.mozilla.javascript.Scriptable#getClassName()
	 */
	public String getClassName() {
		return JS_NAME;
	}
	
	private ResourceElement getResourceElement() {
		return (ResourceElement)m_dbObject;
	}
	
	public String jsGet_name() {
		return getResourceElement().getName();
	}

	/**
	 * The model changes before the factory call, so if the update throws, the in-memory name
	 * already holds the new value. Description and MIME type follow the same order.
	 */
	public void jsSet_name(String name) {
		try {
			getResourceElement().setName(name);
			getFactory().updateResourceElementOnly(getResourceElement());
		} catch (Exception e) {
			throw new EvaluatorException("Unable to set name : " + e.getMessage());
		}
	}

	public String jsGet_description() {
		return getResourceElement().getDescription();
	}

	public void jsSet_description(String description) {
		try {
			getResourceElement().setDescription(description);
			getFactory().updateResourceElementOnly(getResourceElement());
		} catch (Exception e) {
			throw new EvaluatorException("Unable to set description : " + e.getMessage());
		}
	}

	public String jsGet_version() {
		return getResourceElement().getVersion();
	}

	public String jsGet_mimeType() {
		return getResourceElement().getMimeType();
	}

	public void jsSet_mimeType(String mimeType) {
		try {
			getResourceElement().setMimeType(mimeType);
			getFactory().updateResourceElementOnly(getResourceElement());
		} catch (Exception e) {
			throw new EvaluatorException("Unable to set mimeType : " + e.getMessage());
		}
	}

	public long jsGet_contentSize() {
		return getResourceElement().getContentSize();
	}
	
	/**
	 * Gets the version history items of this resource element as
	 * an array of VersionHistoryItem objects
	 * 
	 * @return		Array of VersionHistoryItem objects
	 */
	public Object jsGet_versionHistoryItems() {
		// Version history is read only after loadContent has run on the element.
		getResourceElement().loadContent();
		Collection col = getResourceElement().getVersionHistory().getVersionHistoryItems();
		JSVersionHistoryItem[] items = new JSVersionHistoryItem[col.size()];
		Iterator it = col.iterator();
		int i = 0;
		while(it.hasNext()) {
			items[i] = (JSVersionHistoryItem)Definitions.newScriptableObject(this, ((VersionHistoryItem)it.next()));
			i++;
		}
		return Definitions.newScriptableObject(this, items);
	}
	
	/**
	 * Writes the content of this resource element to the given file
	 * 
	 * @param fileName
	 */
	public void jsFunction_writeContentToFile(String fileName) {
		// A null file name does nothing. Missing parent directories are created before the write
		// right is checked on that directory. A denied right is thrown inside the try, so its
		// message gains the "Cannot write content to file" prefix.
		if (fileName!=null) {
			getResourceElement().loadContent();
			try {
				String dir = FileHelper.getDirectory(fileName);
				if (!(new File(dir)).exists())
					FileHelper.createDirectoryStructure(dir);
				if(FileHandlerAccessRightsFactory.getDefaultFileHandlerAccessRights().hasRights(new File(dir), FileHandlerAccessRights.Rights.write)==false)
					throw new EvaluatorException("Permission denied on file '" + fileName + "' , write not allowed");
				// The whole content array is written in one call, and an existing file at that
				// path is overwritten.
				FileOutputStream fos = new FileOutputStream(fileName);
				try {
					fos.write(getResourceElement().getResourceElementContent().getContent());
					fos.flush();
				} finally {
					fos.close();
				}
			} catch(Exception e) {
				throw new EvaluatorException("Cannot write content to file '" + fileName + "' : " + e);
			}
		}
	}

	/**
	 * Gets the content of the resource as a MimeAttachment object
	 * 
	 * @return		MimeAttachment object of this resource
	 */
	public Object jsFunction_getContentAsMimeAttachment() {
		// Builds a new MimeAttachment from the element's name, MIME type and content bytes.
		// Renaming or retyping the returned object leaves the resource unchanged unless it is
		// passed to setContentFromMimeAttachment.
		getResourceElement().loadContent();
		MimeAttachment mimeAttachment = new MimeAttachment();
		mimeAttachment.setName(getResourceElement().getName());
		mimeAttachment.setMimeType(getResourceElement().getMimeType());
		mimeAttachment.setContent(getResourceElement().getResourceElementContent().getContent());		
		return (JSMimeAttachment)Definitions.newScriptableObject(this, mimeAttachment);
	}	
	
	/**
	 * Gets the category this resource element belongs to
	 * 
	 * @return		ResourceElementCategory object of this resource
	 */
	public Object jsFunction_getResourceElementCategory() {
		// loadContent runs before the category is read, as in the content methods.
		getResourceElement().loadContent();
		return (JSResourceElementCategory)Definitions.newScriptableObject(this, getResourceElement().getResourceElementCategory());
	}	
	
	/**
	 * Sets the content of this resource element with the content stored
	 * in a file on the file system
	 * 
	 * @param fileName
	 */
	public void jsFunction_setContentFromFile(String fileName, Object jsMimeType) {
		// A null file name does nothing; read rights are checked on the file itself before it is
		// loaded.
		if (fileName!=null) {
			getResourceElement().loadContent();
			try {
				File f = new File(fileName);
				if(FileHandlerAccessRightsFactory.getDefaultFileHandlerAccessRights().hasRights(f, FileHandlerAccessRights.Rights.read)==false)
					throw new EvaluatorException("Permission denied on file '" + fileName + "' , read not allowed");
				MimeAttachment ma = MimeAttachment.loadFromFile(f);
				// An explicit jsMimeType replaces the type found when loading the file; null or
				// undefined keeps the found type. A non-string value fails the cast and is
				// reported through the catch below.
				if (jsMimeType!=null && !(jsMimeType instanceof Undefined)) {
					ma.setMimeType((String) jsMimeType);
				}
				getResourceElement().setMimeType(ma.getMimeType());
				getResourceElement().getResourceElementContent().setContent(ma.getContent());
				// The size comes from the file's length on disk at this moment, not from the
				// loaded byte array.
				getResourceElement().setContentSize(f.length());
				// Element and content are saved together, after the in-memory type, content and
				// size are all set.
				getFactory().updateResourceElementWithContent(getResourceElement(), getResourceElement().getResourceElementContent());
			} catch(Exception e) {
				throw new EvaluatorException("Cannot set content from file '" + fileName + "' : " + e);
			}
		}
	}

	/**
	 * Sets the content of this resource element with the content stored
	 * in a MimeAttachment object
	 * 
	 * @param mimeAttachmentObj		MimeAttachment object
	 */
	public void jsFunction_setContentFromMimeAttachment(Object mimeAttachmentObj) {
		// Null or undefined arguments are ignored. Definitions.toJavaObject turns the script value
		// into its Java object, which must be a MimeAttachment.
		if (mimeAttachmentObj!=null && !(mimeAttachmentObj instanceof Undefined)) {
			try {
				Object obj = Definitions.toJavaObject(mimeAttachmentObj);
				if (!(obj instanceof MimeAttachment))
					throw new EvaluatorException("Parameter 'mimeAttachment' is not a MimeAttachment");
				getResourceElement().loadContent();
				getResourceElement().setMimeType(((MimeAttachment)obj).getMimeType());
				byte[] content = ((MimeAttachment)obj).getContent();
				getResourceElement().getResourceElementContent().setContent(content);
				// The size follows the array length, or zero when the attachment has no content;
				// 2048 bytes give 2048.
				getResourceElement().setContentSize(content!=null? content.length : 0L);
				getFactory().updateResourceElementWithContent(getResourceElement(), getResourceElement().getResourceElementContent());
			} catch (EvaluatorException e) {
				// EvaluatorExceptions, such as the type check above, are rethrown unchanged so
				// their message is not wrapped again. Other failures get the "Cannot set content
				// from mime attachment" prefix.
				throw e;
			} catch (Exception e) {
				throw new EvaluatorException("Cannot set content from mime attachment : " + e);
			}
		}
	}
}
