/*
 * Collects named entries in memory and writes them into one zip archive at the path set by the
 * script constructor. Scripts call addContent or addMimeAttachment any number of times, then
 * writeZip; clean empties the pending list. Each entry's content is turned into text with toString
 * and encoded with the given charset or the platform default. Pending entries are kept after
 * writeZip, so a second write repeats them unless clean is called in between.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.util.security.FileHandlerAccessRights;
import ch.dunes.util.security.FileHandlerAccessRightsFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

/** Zip writer   */
public class JSZipWriter extends JSObject {
  
    /** File to write to */
    public String filename;
    
    /**
     * Holds raw script values, and their conversion to a name and bytes happens only in writeZip.
     */
    class ContentItem {
        public Object entryName;
        public Object content;
        public Object encoding;
        
        public ContentItem(Object entryName, Object content, Object encoding) {
            this.entryName = entryName;
            this.content = content;
            this.encoding = encoding;
        }
    }
    
    /**
     * Entries are written to the archive in the order they were added, and duplicate names are not
     * checked here.
     */
    Vector<ContentItem> contentItems = new Vector<ContentItem>();

    /**
     * Factory-like function
     */
    static public JSZipWriter createInstance(Scriptable scope, Object fReader)
            throws EvaluatorException {
        Context ctx = Context.getCurrentContext();

        try 
        {
            // Creates the object without constructor arguments, so filename stays null until
            // jsConstructor or initialize sets it.
            return (JSZipWriter) ctx.newObject(scope, "ZipWriter", null);
        } catch (Exception e) {
            throw new EvaluatorException("Cannot create ZipWriter object : " + e);
        }
    }


    // js constructor
    public void jsConstructor(String filename)
    {
        initialize(filename);
    }

    // initialization : called by js constructor or by java factory method
    public void initialize(String filename)
    {
        this.filename = filename;
    }

    //
    // Methods
    //

    /** addContent to zip  */
    public void jsFunction_addContent(Object entryName, Object content, Object encoding) throws EvaluatorException
    {
        // Only Java null is rejected here, and encoding may be left out.
        if (content==null)
            throw new EvaluatorException("'content' cannot be undefined");
        if (entryName==null)
            throw new EvaluatorException("'entryName' cannot be undefined");
        this.contentItems.add(new ContentItem(entryName, content, encoding));
    }
    

    /** writeZip  */
    public void jsFunction_writeZip()
    {
        try {
            File file = new File(this.filename);
            // Write rights are checked before the file is created or opened, so a denied path is
            // never touched.
            if (!FileHandlerAccessRightsFactory.getDefaultFileHandlerAccessRights().hasRights(file,
                    FileHandlerAccessRights.Rights.write)) {
                 throw new EvaluatorException("Permission denied on file '"
                         + file.getAbsolutePath() + "' , write not allowed");
             }
           
            if(!file.exists())
                file.createNewFile();
            
            // Opening the stream truncates any existing archive at this path.
            FileOutputStream fos = new FileOutputStream(this.filename);
            ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos));
            try {
            
            for (ContentItem c : contentItems) {
                ZipEntry entry = new ZipEntry(c.entryName.toString());
                try
                {
                    zos.putNextEntry(entry);
                    byte[] data=null;
                    // A null, Undefined or empty encoding falls back to the platform default
                    // charset.
                    if(c.encoding==null || (c.encoding instanceof Undefined) || c.encoding.toString().length()==0)
                        data = c.content.toString().getBytes();
                    else
                        data = c.content.toString().getBytes(c.encoding.toString());
                    zos.write(data);
                } 
                catch (UnsupportedEncodingException e)
                {
                    // An unknown charset aborts the whole write. The finally blocks still close
                    // the entry and the stream, so the entries written before it remain in the
                    // file.
                    log.warn("Encoding not supported '"+c.encoding.toString()+"' for ZipWriter");
                    throw new EvaluatorException("Encoding not valid");
                }
                finally
                {
                    // Closing the entry in finally keeps the stream consistent before the outer
                    // close runs.
                    zos.closeEntry();
                }
            }
            } finally {
                // Closing the zip stream writes the archive's central directory and closes the
                // file stream beneath it.
                zos.close();
            }
        } catch (FileNotFoundException e)
        {
            // Reached when the path cannot be opened for writing, for example when it names a
            // directory.
            log.warn("Could not create file '"+this.filename+"' for ZipWriter");
            throw new EvaluatorException("Filename not valid");
        }
        catch (IOException e)
        {
            log.warn("Unknown exception: '"+e.getLocalizedMessage()+"'");
            throw new EvaluatorException("Unknown exception: '"+e.getLocalizedMessage()+"'");
        }
    }
    
    /** addMimeAttachment to zip  */
    public void jsFunction_addMimeAttachment(Object mimeAttachment) throws EvaluatorException
    {
        // Any argument that is not a JSMimeAttachment fails this cast. The attachment's name and
        // content are added with the default charset.
        JSMimeAttachment mime = (JSMimeAttachment) mimeAttachment;
        jsFunction_addContent(mime.jsGet_name(), mime.jsGet_content(), null);
    }
    

    /** clean  */
    public void jsFunction_clean() throws EvaluatorException
    {
        // Only the pending entries are removed; the target filename is kept.
        contentItems.clear();
    }
    
    /** Returns the class name */
    public String getClassName() {
        return "ZipWriter";
    }
    
}
