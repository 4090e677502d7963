/*
 * Serves webview items from a folder on disk, where each webview's files sit in a subfolder named
 * by its URL folder under the root folder given to the constructor. Each public lookup resolves
 * the item through getItemFile, which accepts a path only if its canonical form stays inside that
 * subfolder. When the file is absent or the path is rejected, the lookup is delegated to a
 * VsoResourcesConnector. Templates are read as text, and .html templates are passed through
 * WebviewTemplateParser; other content is read as raw bytes, with a MIME type taken from the file
 * extension.
 */
package ch.dunes.web.webview.engine;

import ch.dunes.io.FileHelper;
import ch.dunes.model.fileattachment.MimeTypeHelper;
import ch.dunes.model.webview.WebView;
import ch.dunes.web.webview.WebviewConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

import org.apache.hivemind.ApplicationRuntimeException;
import org.jboss.logging.Logger;

/**
 * This class manages web resources on the file system.
 */
public class FileSystemResourcesConnector implements IResourcesConnector {

	/**
	 * Root folder holding one subfolder per webview; the constructor checks that it exists and is
	 * a directory.
	 */
	private String webviewsFolderPath;

	/**
	 * Fallback connector, used whenever an item is not found on disk.
	 */
	private VsoResourcesConnector vsoResourcesConnector;

	public static final Logger log = Logger.getLogger(FileSystemResourcesConnector.class);

	public FileSystemResourcesConnector(String webViewFolderPath) {
		if(log.isTraceEnabled()){
			log.trace("Constructor call: FileSystemResourcesManager('" + webViewFolderPath + "')");
		}
		this.webviewsFolderPath = webViewFolderPath;
		// Fails at construction with ApplicationRuntimeException, so a bad root path is reported
		// at once rather than as missing items later.
		File folder = new File(this.webviewsFolderPath);
		if(!folder.exists()){
			throw new ApplicationRuntimeException("The folder '"
												  + webviewsFolderPath + "' does not exist.");
		} else if(!folder.isDirectory()){
			throw new ApplicationRuntimeException("The path '"
												  + webviewsFolderPath + "' is not a folder.");
		}
		
		this.vsoResourcesConnector = new VsoResourcesConnector();
	}
	
	@Override
	public boolean isItemExist(String itemPath, WebView webview){
		// Returns early without asking the fallback, because getItemFile dereferences the webview.
		if(webview == null) return false;
		File file = getItemFile(itemPath, webview);
		// A null file means the path left the webview folder or could not be resolved; directories
		// count as missing.
		boolean found = file != null && file.exists() && file.isFile();
		if(log.isTraceEnabled()){
			log.trace("The item '" + itemPath + "' "
					  + (found ? "exists." : "doesn't exist."));
		}
		if(found){
			return true;
		} else {
			return this.vsoResourcesConnector.isItemExist(itemPath, webview);
		}
	}
	
	@Override
	public String getTapestryFileContent(String componentName, WebView webview){
		File templateFile = getItemFile(componentName, webview);
		if(templateFile != null && templateFile.exists() && templateFile.isFile()){
			// Only .html templates go through WebviewTemplateParser; .page and .jwc files are
			// returned verbatim.
			if(componentName.endsWith(".html")){
				return WebviewTemplateParser.parse(getContents(templateFile), webview);
			} else {
				return getContents(templateFile);
			}
		} else {
			if(log.isDebugEnabled()){
				log.debug("The file '" + (templateFile != null ? templateFile.getAbsolutePath() : componentName) + "' doesn't not exist.");
			}
			return this.vsoResourcesConnector.getTapestryFileContent(componentName, webview);
		}
	}
	
	private File getItemFile(String itemPath, WebView webview) {
		// Example: root "/wv", URL folder "shop", item "../other/a.html" resolves canonically to
		// "/wv/other/a.html", which lacks the "/wv/shop/" prefix, so null is returned.
		String folderName = this.webviewsFolderPath + File.separator + webview.getUrlFolder();
		File file = new File(folderName + File.separator + itemPath);
		try {
			String folderPath = new File(folderName).getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// The trailing separator stops a sibling folder such as "/wv/shop2" from matching
			// "/wv/shop".
			String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
			if(filePath.equals(folderPath) || filePath.startsWith(prefix)){
				return file;
			}
		} catch (IOException e) {
			// A failed canonical resolution is logged and treated like a rejected path (null).
			log.error(e);
		}
		return null;
	}

	/**
	 * Read errors only print a stack trace, so the caller gets whatever was read, possibly an
	 * empty string.
	 */
	private String getContents(File file) {
		StringBuffer contents = new StringBuffer();
	    
	    //declared here only to make visible to finally clause
		BufferedReader input = null;
		try {
			//use buffering, reading one line at a time
			//FileReader always assumes default encoding is OK!
			input = new BufferedReader( new FileReader(file) );
			String line = null; //not declared within while loop
			/*
			 * readLine is a bit quirky :
			 * it returns the content of a line MINUS the newline.
			 * it returns null only for the END of the stream.
			 * it returns an empty String if two newlines appear in a row.
			 */
			while (( line = input.readLine()) != null){
				contents.append(line);
				// Every line, the last one included, ends with the platform separator, so "a\r\nb"
				// becomes "a" + sep + "b" + sep.
				contents.append(System.getProperty("line.separator"));
			}
		}
		catch (FileNotFoundException ex) {
			ex.printStackTrace();
		}
		catch (IOException ex){
			ex.printStackTrace();
		}
		finally {
			try {
				if (input!= null) {
					//close both "input" and its underlying FileReader
					input.close();
				}
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return contents.toString();
	}
	
	/**
	 * Returns null if opening, reading or closing fails, or if the file yields fewer bytes than
	 * its reported length.
	 */
	private byte[] getBytesFromFile(File file) {
        InputStream is = null;
		try {
			is = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			log.error("Unable to find file: "+file.getAbsolutePath(), e);
			return null;
		}
	
        // Get the size of the file
        long length = file.length();
	
        // Create the byte array to hold the data
        byte[] bytes = new byte[(int)length];
	
        // Read in the bytes
        int offset = 0;
        int numRead = 0;
        
        // Reads until the array is full or read returns -1; a short read is caught by the offset
        // check below.
        try {
			while (offset < bytes.length
			       && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
			    offset += numRead;
			}
		} catch (IOException e) {
			log.error(e);
			return null;
		}finally{
			try {
				if (is != null) is.close();
			} catch (IOException e) {
				log.error(e);
				return null;
			}
		}
	
        if (offset < bytes.length) {
            log.error("Could not completely read file: "+file.getAbsolutePath());
            return null;
        }
	
        return bytes;
    }

	@Override
	public String getDefaultPagename(WebView webview) {
		// Returns the first DEFAULT_PAGES entry that exists, in array order, or null if none does;
		// the fallback connector counts as well.
		for (int i = 0; i < WebviewConstants.DEFAULT_PAGES.length; i++) {
			if(isItemExist(WebviewConstants.DEFAULT_PAGES[i], webview)){
				return WebviewConstants.DEFAULT_PAGES[i];
			}
		}
		return null;
	}

	@Override
	public String getDefaultPagename(WebView webview, String folderPath) {
		for (int i = 0; i < WebviewConstants.DEFAULT_PAGES.length; i++) {
			// The folder and the page name are joined with "/": "docs" and an entry E give
			// "docs/E".
			if(isItemExist( folderPath + "/" + WebviewConstants.DEFAULT_PAGES[i], webview)){
				return WebviewConstants.DEFAULT_PAGES[i];
			}
		}
		return null;
	}

	/* The itemPath doesn't contain the webview folder name */
	@Override
	public WebviewItemForCache getWebviewContent(String itemPath, WebView webview) {
		File file = getItemFile(itemPath, webview);
		// The content may be null if reading fails; the cache item is still built with that null.
		if(file != null && file.exists() && file.isFile()){
			String mimeType = MimeTypeHelper.getSharedHelper().getMimeTypeForFileExtension(FileHelper.getExtension(itemPath));
			byte[] content = getBytesFromFile(file);
			return new WebviewItemForCache(content, mimeType, itemPath);
		} else {
			return this.vsoResourcesConnector.getWebviewContent(itemPath, webview);
		}
	}
	
	@Override
	public String getContentVersion(String itemPath, WebView webview){
		// A null webview gets the fixed version "0.0" instead of reaching getItemFile.
		if(webview == null) return "0.0";
		File file = getItemFile(itemPath, webview);
		// Only exists() is checked here, so a directory's modification time also serves; the
		// version is its millisecond timestamp as a string.
		if(file != null && file.exists()){
			return String.valueOf(file.lastModified());
		} else {
			return this.vsoResourcesConnector.getContentVersion(itemPath,webview);
		}
	}
}
