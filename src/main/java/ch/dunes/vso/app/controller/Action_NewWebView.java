/*
 * Creates web views in three ways: empty under a chosen name, or from a zip template read from a
 * local file or from a server resource element. Both template paths open an InputStream and pass
 * it to createWebViewFromTemplate. That method asks for a name and inserts an empty view. It then
 * turns attributes.xml into links and every other entry with a non-zero size into items, stores
 * the URL folder, pushes the content to the server and selects the view. The URL folder comes from
 * the name: characters other than letters, digits, '_' and '-' become '_', the result is
 * lowercased, and '_' is appended until the path is unique. createWebView catches its own
 * exceptions, while the template methods propagate them.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.StringChooser;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.Application;
import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.io.ByteArrayHelper;
import ch.dunes.io.FileHelper;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.webview.WebView;
import ch.dunes.model.webview.WebViewHelper;
import ch.dunes.model.webview.WebViewItem;
import ch.dunes.model.webview.WebViewItemFactory;
import ch.dunes.model.webview.XmlWebViewLinksReader;
import ch.dunes.util.DunesServerException;
import ch.dunes.vso.chooser.GenericChooser;
import ch.dunes.vso.list.WebViewResourceFinderListPanel;

import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.filechooser.FileFilter;

import org.jboss.logging.Logger;

public class Action_NewWebView {

	
	public static void createWebView(ViewerPane viewerPane, ServerDunesObject serverObject){
		Frame f = UIUtils.getParentFrame(viewerPane);
		String choice = StringChooser.chooseString(
				f, 
				viewerPane.getResourceString("WEB_VIEW_NAME_TITLE"), 
				viewerPane.getResourceString("NAME_FIELD"), 
				viewerPane.getResourceString("NEW_WEB_VIEW")
		);					
		if (choice != null){
			ServerDunesObject root = serverObject;
			try{
				VSOFactoryClient factory = (VSOFactoryClient) root.getFactory();
				WebView webView = new WebView(root.getFactory(), null);
				webView.setName(choice);
				webView.setWebViewVersion(WebView.WEBVIEW_VERSION_3_1);
				// Example: "My View!" becomes "My_View_" and then "my_view_"; if that path is
				// taken, the loop tries "my_view__", and so on.
				String path = choice.replaceAll("[^a-zA-Z0-9_-]", "_");
				path = path.toLowerCase();
				while(!WebViewHelper.isUrlPathUnique(path, null, factory)){					
					path = path + "_";
				}				
				webView.setUrlFolder(path);				
				
				// After the insert, the content is loaded from the server, so the view is complete
				// before it is added and selected.
				webView = factory.insertWebView(webView);
				webView.loadContent(factory);
				
				root.objectInserted(webView);
				viewerPane.insertObjectInSelection(webView, true);
			}catch(Exception e){
				viewerPane.errorHandler(e);
			}
		}
	}
	
	/**
	 * Just a method to test something
	 */
	public static void main(String[] args) {		
		String choice = "This is a Simple {w'b view} with 22 as__ string.jar";
		// Uses an empty replacement, unlike the '_' used when creating views, so characters are
		// removed rather than substituted.
		String path = choice.replaceAll("[^a-zA-Z0-9_-]", "");
		
		System.out.println(path+"");
		
		
	}
	
	public static void createWebViewFromFile(ViewerPane viewerPane, ServerDunesObject serverObject) throws DunesServerException, IOException {
		JFrame frame = (JFrame) UIUtils.getParentFrame(viewerPane);
		String filePath = Application.getDefaultApplication().getPreference("LAST_WEBVIEW_IMPORT_LOCATION");
		JFileChooser chooser = new JFileChooser(filePath);
		// Shows directories, so the user can navigate, and names ending in ".zip"; the suffix test
		// is case-sensitive.
		chooser.addChoosableFileFilter(new FileFilter() {
			@Override
			public boolean accept(File f) {
				if (f.isDirectory()) {
					return true;
				}
				if (f.getName().endsWith(".zip")){
					return true;
				}
				return false;
			}
			@Override
			public String getDescription() {
				return "Zip files";
			}
		});
		chooser.setMultiSelectionEnabled(true);
		int returnVal = chooser.showOpenDialog(frame);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			// Several files may be selected, but only the first one is imported.
			File f[] = chooser.getSelectedFiles();
			if (f != null && f.length > 0) {
				File toImport = f[0];
				FileInputStream in = new FileInputStream(toImport);
				try {
				// Example: "site.zip" gives the default name "site_FromTemplate".
				String viewName = FileHelper.getNameWithoutExtension(toImport.getName()) + "_FromTemplate";
				createWebViewFromTemplate(viewerPane, serverObject, in, viewName);				
				} finally {
					// The finally block closes the file stream even when template creation throws
					// or the user cancels the name prompt.
					in.close();
				}
			}
			// Remembers the directory of the selected file as the chooser's start location for the
			// next import.
			String dir = FileHelper.getDirectory(chooser.getSelectedFile().getAbsolutePath());
			Application.getDefaultApplication().setPreference("LAST_WEBVIEW_IMPORT_LOCATION", dir);
		}
	}
	
	public static void createWebViewFromResource(ViewerPane viewerPane, ServerDunesObject serverObject) throws DunesServerException, IOException {
		String title = viewerPane.getResourceString("SELECT_RESOURCE_FOR_WEB_VIEW");

		// Create a resource finder to find the resource a user wants to use as base for imported views
		WebViewResourceFinderListPanel listPanel = new WebViewResourceFinderListPanel();
		listPanel.setVSOFactory((IVSOFactoryClient) serverObject.getFactory());
		GenericChooser chooser = new GenericChooser(listPanel, false, title);

		Window win = UIUtils.getParentWindow(viewerPane);
		Collection result=chooser.show(win);
		if(result != null && result.size() > 0){
			// Only the first selected resource is used; its whole content is already in memory as
			// a byte array.
			ResourceElement re = (ResourceElement)result.iterator().next();
			byte[] datas = re.getResourceElementContent().getContent();
			ByteArrayInputStream in = new ByteArrayInputStream(datas);
			String name = FileHelper.getNameWithoutExtension(re.getName());
			createWebViewFromTemplate(viewerPane, serverObject, in, name);
			in.close();
		}
	}
	
	public static void createWebViewFromTemplate(
		ViewerPane viewerPane, 
		ServerDunesObject serverObject, 
		InputStream inputStream,
		String defaultName) throws DunesServerException, IOException{
		
		Frame f = UIUtils.getParentFrame(viewerPane);
		String choice = StringChooser.chooseString(
				f, 
				viewerPane.getResourceString("WEB_VIEW_NAME_TITLE"), 
				viewerPane.getResourceString("NAME_FIELD"), 
				defaultName
		);					
		// A null choice means cancel; the stream is left unread, and the caller closes it.
		if (choice != null){
			ServerDunesObject root = serverObject;
			
			VSOFactoryClient factory = (VSOFactoryClient) root.getFactory();
			WebView webView = new WebView(root.getFactory(), null);
			webView.setName(choice);
			
			// initializes metadata and content
			webView.initWebViewContent();
			
			// Insert the new webview together with its content
			webView = factory.insertNewWebView(webView, webView.getWebViewContent(), new VersionHistory(null, null));
						
			webView.setWebViewVersion(WebView.WEBVIEW_VERSION_3_1);
			
			// Same path derivation as in createWebView, carried out here after the view has been
			// inserted.
			String path = choice.replaceAll("[^a-zA-Z0-9_-]", "_");
			path = path.toLowerCase();
			while(!WebViewHelper.isUrlPathUnique(path, null, factory)){					
				path = path + "_";
			}				
												
			ZipInputStream zip = new ZipInputStream(inputStream);
			ZipEntry entry = zip.getNextEntry();
			while(entry != null){
				String name = entry.getName();
				// The attributes entry is matched without regard to case and read fully into
				// memory; new String without a charset decodes it with the platform default.
				if (entry.getName().equalsIgnoreCase("META-INF/attributes.xml")){					
					ByteArrayOutputStream out = new ByteArrayOutputStream();					
					ByteArrayHelper.fillOutputStream(zip, out, 128);
					out.flush();out.close();
					String xml = new String(out.toByteArray());					
					XmlWebViewLinksReader reader = new XmlWebViewLinksReader();
					reader.parseWithContent(xml);					
					webView.setWebViewLinks(reader.getLinks());					
				}else{
					// entries with a size of zero (such as directories) are skipped
					if (entry.getSize() != 0){
						// Names for which the item factory returns null are skipped.
						WebViewItem item = WebViewItemFactory.getDefaultFactory().createItemWithName(name, false);
						if (item != null){
							Logger.getLogger(Action_NewWebView.class).debug("Item named '" + name + "' in webview template is ignored");
							// The item reads from the zip stream, which is positioned at the
							// current entry's data.
							item.load(zip);
							webView.addWebViewItem(item, true);
						}
					}
				}				
				// closeEntry skips any unread bytes of the entry, so the next getNextEntry starts
				// at a clean boundary.
				zip.closeEntry();
				entry = zip.getNextEntry();
			}			
			zip.close();
			
			webView.setUrlFolder(path);
			// saveContent prepares the in-memory content, the update sends it to the server with
			// the view, and loadContent reloads it before the view is shown.
			webView.saveContent();		
			factory.updateWebViewWithContent(webView, webView.getWebViewContent());
			webView.loadContent(factory);
			
			root.objectInserted(webView);
			viewerPane.insertObjectInSelection(webView, true);
		}
	}
}
