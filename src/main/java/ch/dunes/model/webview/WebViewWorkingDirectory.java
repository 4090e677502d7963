/*
 * Mirrors a web view's items as files under a base directory and reads files back as items.
 * createWorkingDirectory writes a VSO-WEBVIEW-INF/.webview.xml marker that records the web-view id
 * and name. It refuses a directory already marked with another id, then stores each item as a file
 * at its path. reloadWorkingDirectory and importWorkingDirectory walk the tree, skip the meta
 * directory, and turn each file the factory recognizes into an item. Entries in the listeners list
 * are told of each stored or loaded item and of each load error, last entry first.
 */
package ch.dunes.model.webview;

import ch.dunes.io.FileHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.jboss.logging.Logger;

public class WebViewWorkingDirectory
{
	protected final Logger log = Logger.getLogger(WebViewWorkingDirectory.class);

	private String basePath;
	/**
	 * Loaded from and written to the marker file and kept across calls. Keys read from an existing
	 * marker are therefore written back when the marker is saved.
	 */
	private Properties workingDirectoryProperties = new Properties();
	private WebView webView;
	private Vector<WebViewWorkingDirectoryListener> listeners = new Vector<WebViewWorkingDirectoryListener>();

	public WebViewWorkingDirectory(WebView webView, String basePath) throws IOException {
		this(webView, new File(basePath));

	}

	/**
	 * The base directory must already exist and be a directory. Its absolute path is fixed here,
	 * so later relative resolution does not move it.
	 */
	public WebViewWorkingDirectory(WebView webView, File baseDir) throws IOException {
		if(!baseDir.exists()) {
			throw new FileNotFoundException(baseDir.getAbsolutePath());
		}
		if(!baseDir.isDirectory()) {
			throw new IOException(baseDir.getAbsolutePath() + " not a directory");
		}
		this.basePath = baseDir.getAbsolutePath();
		this.webView = webView;
	}

	public void createWorkingDirectory(boolean overwrite) throws IOException {
		File baseDirectory = new File(this.basePath);
		// The marker path is base/VSO-WEBVIEW-INF/.webview.xml. The same path is rebuilt in
		// reloadWorkingDirectory.
		String metaFilePath = FileHelper.appendToPath(FileHelper.appendToPath(this.basePath, "VSO-WEBVIEW-INF"), ".webview.xml");
		File metaFile = new File(metaFilePath);
		if(metaFile.exists()) {
			// webview directory structure already exists, so compare web view ids
			FileInputStream inputStream = new FileInputStream(metaFilePath);
			try {
				this.workingDirectoryProperties.loadFromXML(inputStream);
			} finally {
				inputStream.close();
			}
			String savedId = this.workingDirectoryProperties.getProperty("web-view-id");
			// A marker without web-view-id is accepted and claimed by this web view.
			if(savedId != null) {
				if(!savedId.equals(this.webView.getId())) {
					throw new IOException("This working directory is already used by another web-view");
				}
			}
		} else {
			// create directory structure
			FileHelper.createDirectoryStructure(FileHelper.getDirectory(metaFilePath));
		}

		// add meta information about web view to save
		this.workingDirectoryProperties.setProperty("web-view-id", this.webView.getId());
		// The marker is rewritten on every call, so the stored name follows the web view's current
		// name.
		this.workingDirectoryProperties.setProperty("web-view-name", this.webView.getName());

		// save web view meta information
		FileOutputStream metaOutputStream = new FileOutputStream(metaFilePath);
		try {
			this.workingDirectoryProperties.storeToXML(metaOutputStream, "Don't modify");
		} finally {
			metaOutputStream.close();
		}

		// Items are written only after the marker. A failure on one item leaves the marker and any
		// files already written in place.
		Collection webViewItems = webView.getWebViewItems();
		if(webViewItems != null) {
			Iterator i = webViewItems.iterator();
			while(i.hasNext()) {
				WebViewItem item = (WebViewItem)i.next();
				createFileForItem(baseDirectory, item, overwrite);
			}
		}
	}

	/**
	 * Loads the content of this working directory into the attached web-view, replacing its current items.
	 */
	public void reloadWorkingDirectory() throws IOException {

		String metaFilePath = FileHelper.appendToPath(FileHelper.appendToPath(this.basePath, "VSO-WEBVIEW-INF"), ".webview.xml");
		File metaFile = new File(metaFilePath);
		// A missing marker is not an error here, so any directory can be reloaded.
		if(metaFile.exists()) {
			// webview directory structure already exists, so compare web view ids
			FileInputStream inputStream = new FileInputStream(metaFilePath);
			try {
				this.workingDirectoryProperties.loadFromXML(inputStream);
			} finally {
				inputStream.close();
			}
			String savedId = this.workingDirectoryProperties.getProperty("web-view-id");
			if(savedId != null) {
				if(!savedId.equals(this.webView.getId())) {
					throw new IOException("This working directory is used by another web-view");
				}
			}
		}

		// replace all items in web-view
		Collection collection = createItemForDirectory(this.basePath);
		// The items are replaced even when the directory yields none, which empties the web view.
		// importWorkingDirectory differs on this point.
		webView.setWebViewItems(collection);
	}

	/**
	 * Does not read the marker. It sets the items only when at least one file was read, so an
	 * empty tree leaves the web view unchanged, and it returns the number read.
	 */
	public int importWorkingDirectory() throws IOException {
		Collection col = createItemForDirectory(this.basePath);
		if(col.size() > 0) {
			webView.setWebViewItems(col);
		}
		return col.size();
	}

	private void createFileForItem(File baseDirectory, WebViewItem item, boolean overwrite) throws IOException {
		String filePath = FileHelper.appendToPath(baseDirectory.getAbsolutePath(), item.getPath());
		File file = new File(filePath);
		// The canonical form resolves ".." and links. An item path such as "../x.txt" that lands
		// outside the base is therefore rejected before any file is written.
		if(!isInsideDirectory(baseDirectory, file)) {
			throw new IOException("Item path '" + item.getPath() + "' is outside of the working directory");
		}
		boolean fileExists = file.exists();

		// The file is written when it is absent or when overwrite is true. fileExists tells
		// listeners whether an existing file was replaced.
		if((fileExists == false) || overwrite) {
			// create file (directory included)
			String dir = FileHelper.getDirectory(filePath);
			FileHelper.createDirectoryStructure(dir);
			FileOutputStream output = new FileOutputStream(filePath);
			try {
				item.store(output);
				output.flush();
			} finally {
				output.close();
			}
			fireWebViewItemStored(item, new File(filePath), fileExists);
			log.debug("File created : " + filePath);
		} else {
			log.debug("File already exists : " + filePath);
		}
	}

	private static boolean isInsideDirectory(File baseDirectory, File file) throws IOException {
		String canonicalBase = baseDirectory.getCanonicalPath();
		// The trailing separator stops a sibling such as /base2/a from matching base /base.
		if(!canonicalBase.endsWith(File.separator)) {
			canonicalBase = canonicalBase + File.separator;
		}
		return file.getCanonicalPath().startsWith(canonicalBase);
	}

	/**
	 * Fails with IOException when the path is not a directory. appendItem relies on this check.
	 */
	private Collection<WebViewItem> createItemForDirectory(String path) throws IOException {
		File file = new File(path);
		Vector<WebViewItem> items = new Vector<WebViewItem>();
		if(file.isDirectory()) {
			appendItem(items, file, file);
		} else {
			throw new IOException("Not a directory");
		}
		return items;
	}

	private void appendItem(Collection<WebViewItem> collection, File baseDir, File file) throws IOException {
		// Any directory named VSO-WEBVIEW-INF is skipped at any depth, ignoring case, so marker
		// files never become items.
		if(file.isDirectory()) {
			// exclude meta information directory from import
			if(file.getName().equalsIgnoreCase("VSO-WEBVIEW-INF"))
				return;

			File[] children = file.listFiles();
			if(children == null) {
				throw new IOException("Unable to list directory " + file.getAbsolutePath());
			}
			for(int i = 0; i < children.length; i++) {
				appendItem(collection, baseDir, children[i]);
			}
		} else {
			// path relative to the base directory
			String absoluteFilePath = file.getAbsolutePath();
			// The path is made relative by dropping the base path and one separator. For example,
			// base /w and file /w/css/a.css give css/a.css, which is then converted by FileHelper.
			String filePath = FileHelper.convertPathToDunesFileSystem(absoluteFilePath.substring(baseDir.getAbsolutePath().length() + 1));
			WebViewItem item = WebViewItemFactory.getDefaultFactory().createItemWithName(filePath);
			// The factory returns null for names it does not map, and those files are skipped
			// silently.
			if(item != null) {
				try {
					log.debug("Adding web item : " + item.getPath() + " --> " + item.getType());
					FileInputStream fin = new FileInputStream(file);
					try {
						item.load(fin);
					} finally {
						fin.close();
					}
					collection.add(item);
					fireWebViewItemLoaded(item, file);
				} catch(IOException e) {
					// An I/O failure aborts the whole walk. Other exceptions from load are
					// reported to listeners and logged, and only that file is left out.
					throw e;
				} catch(Exception e) {
					fireImportError(item, file, e);
					log.debug("Unable to import file '" + absoluteFilePath + "' , reason : " + e.getMessage());
				}
			}
		}
	}

	public static WebViewItem createWebViewItem(File file) throws IOException {
		// Unlike appendItem, only the bare file name is used, so the item carries no directory
		// part.
		String filePath = FileHelper.getFileName(file.getAbsolutePath());
		WebViewItem item = WebViewItemFactory.getDefaultFactory().createItemWithName(filePath);
		if(item != null) {
			FileInputStream fin = new FileInputStream(file);
			try {
				item.load(fin);
			} finally {
				fin.close();
			}
		}
		return item;
	}

	/*
	 * NOTIFICATION HANDLING
	 */
	private void fireImportError(WebViewItem item, File currentFile, Exception e) {
		// Listeners are called from last to first. All three notifiers use the same order.
		for(int i = listeners.size() - 1; i >= 0; i--) {
			listeners.get(i).webViewItemLoadingError(this, item, currentFile, e);
		}
	}

	protected void fireWebViewItemLoaded(WebViewItem item, File currentFile) {
		for(int i = listeners.size() - 1; i >= 0; i--) {
			listeners.get(i).webViewItemLoaded(this, item, currentFile);
		}
	}

	protected void fireWebViewItemStored(WebViewItem item, File storedAsFile, boolean existedBeforeStorage) {
		for(int i = listeners.size() - 1; i >= 0; i--) {
			listeners.get(i).webViewItemStored(this, item, storedAsFile, existedBeforeStorage);
		}
	}

	/*
	 * HELPERS
	 */
	public static Vector<File> getFileToImport(String workingFolderPath) {
		// A missing folder gives an empty vector rather than an error.
		Vector<File> v = new Vector<File>();
		File workingFolder = new File(workingFolderPath);
		if(workingFolder.exists())
			appendFileToImport(v, workingFolder);
		return v;
	}

	public static void appendFileToImport(Vector<File> v, File f) {
		if(f != null) {
			// Unlike appendItem, this does not skip VSO-WEBVIEW-INF, and it selects files with
			// isWebViewFile instead of createItemWithName.
			if(f.isFile() && WebViewItemFactory.getDefaultFactory().isWebViewFile(f.getAbsolutePath())) {
				v.add(f);
			} else if(f.isDirectory()) {
				File[] files = f.listFiles();
				if(files != null) {
					for(int i = 0; i < files.length; i++) {
						appendFileToImport(v, files[i]);
					}
				}
			}
		}
	}

}
