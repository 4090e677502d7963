/*
 * Holds the deployment state of one WebView and builds the EAR archive that deploys its WAR items.
 * createStatusToken is the only way to get a token. It checks and clears a path
 * `<jboss.server.temp.dir>/webview/<name>.ear`, then writes a manifest, an application.xml and
 * each WAR into it. The deployer reads the file back as a file URL through getOriginalUrl and
 * deletes it with removeOriginalEar once it has undeployed it. A WebView without WAR items gets a
 * token with no path and therefore a null URL.
 */
package ch.dunes.model.mbean.webview;

import ch.dunes.io.FileHelper;
import ch.dunes.model.webview.WebView;
import ch.dunes.model.webview.WebViewHelper;
import ch.dunes.model.webview.WebViewItemWar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.management.MBeanServer;

import org.jboss.deployment.DeploymentException;

public class StatusToken implements Serializable {
	
	private static final long serialVersionUID = 8L;
	/**
	 * Status codes 0 to 3, in lifecycle order; WebViewDeployer sets them and reports 0 for ids it
	 * has no token for.
	 */
	public static final int STATUS_NOT_DEPLOYED = 0;
	public static final int STATUS_DEPLOYING = 1;
	public static final int STATUS_DEPLOYED = 2;
	public static final int STATUS_REMOVING = 3;
	
	private String webViewId;
	private int status = STATUS_NOT_DEPLOYED;
	/**
	 * Absolute path of the generated EAR; stays null when the WebView has no WAR items, which is
	 * how callers tell that nothing was written.
	 */
	private String originalPath;
	
	private StatusToken() {
		super();
	}
	
	public int getStatus () {
		return status;
	}

	public String getWebViewId () {
		return webViewId;
	}
	
	public void setWebViewId (String webviewId) {
		webViewId = webviewId;
	}
	
	public void setStatus (int s) {
		status = s;
	}
	
	public URL getOriginalUrl () {
		if (originalPath != null) {
			try {
				return new URL ("file://"+originalPath);
			} catch (MalformedURLException e) {
				return null;
			}
		} else {
			return null;
		}
	}
	
	public static StatusToken createStatusToken (MBeanServer server, WebView webView) throws IOException, DeploymentException {
		
		StatusToken token = new StatusToken();
		token.setWebViewId(webView.getId());
		
		Collection<WebViewItemWar> wars = WebViewHelper.getWebApplicationItems(webView);
		// Leaving originalPath null here makes getOriginalUrl return null, and the deployer then
		// skips every deployer call for this id.
		if (!wars.isEmpty()) { // Do not create EAR if no wars !
			token.originalPath = createWebWorkingViewPath(webView.getName());
			token.createEarFile(webView, wars);
		}
		
		return token;	
	}
	
	private void createEarFile (WebView webView, Collection<WebViewItemWar> wars) throws IOException {
		
		// The stream is opened before the try, so a failure to create the file throws without
		// reaching the delete in finally.
		FileOutputStream out = new FileOutputStream(originalPath);
        ZipOutputStream zout = new ZipOutputStream(out);
        boolean written = false;
        try {
        
        // Manifest
        zout.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
        zout.write("Manifest-Version: 1.0\r\n".getBytes());
       
        // Application.xml
        zout.putNextEntry(new ZipEntry ("META-INF/application.xml"));
        String appXml = createApplicationXml (webView, wars);
        zout.write(appXml.getBytes());
        
      	// WARs
        for (WebViewItemWar war : wars) {
        	// Each WAR is stored under its own path, which must match the web-uri written into
        	// application.xml for the same item.
        	zout.putNextEntry(new ZipEntry(war.getPath()));
			zout.write(war.getDatas());
		}
        
        zout.flush();
        zout.close();
        written = true;
        } finally {
        out.close();
        // Any exception while writing leaves written false, so the partial archive is removed and
        // no half-written EAR stays under the deploy path.
        if (!written) {
        	new File(originalPath).delete();
        }
        }
	}
	
	private String createApplicationXml (WebView webView, Collection<WebViewItemWar> wars) {
		
		StringBuffer buffer = new StringBuffer("<application>\n");
		buffer.append("<display-name>VS-O WebView : "+webView.getName()+"</display-name>\n");
		buffer.append("<id>"+webView.getId()+"</id>");
		
		for (WebViewItemWar war : wars) {
			appendWarModule (buffer, webView, war);
		}
		
		buffer.append("</application>");
		
		return buffer.toString();
	}
	
	private void appendWarModule (StringBuffer buffer, WebView webView, WebViewItemWar war) {
		
		buffer.append("<module>\n");
			buffer.append("<web>\n");
				buffer.append("<web-uri>"+war.path+"</web-uri>\n");
				// Every module gets the same context root; a WebView named Shop with a.war and
				// b.war maps both modules to /Shop.
				buffer.append("<context-root>/"+webView.getName()+"</context-root>\n");
			buffer.append("</web>\n");
		buffer.append("</module>\n");
	}
	
	/**
	 * Computes the same path as createWebWorkingViewPath but without the containment check or
	 * deletion; it only builds a URL that redeploy compares against the stored one.
	 */
	public static URL computeUrlForWebView (String webViewName) {
		try {
			String base = System.getProperty ("jboss.server.temp.dir");
			String baseUrl = FileHelper.appendToPath(base,"webview");
			if (!new File (baseUrl).exists()) {
				new File (baseUrl).mkdir();
			}
			String earFile = FileHelper.appendToPath(baseUrl,webViewName+".ear");
			
			return new URL ("file://"+earFile);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	private static String createWebWorkingViewPath (String webViewName) throws IOException {
		
		String base = System.getProperty ("jboss.server.temp.dir");
		String baseUrl = FileHelper.appendToPath(base,"webview");
		if (!new File (baseUrl).exists()) {
			new File (baseUrl).mkdir();
		}
		String earFile = FileHelper.appendToPath(baseUrl,webViewName+".ear");
		// Comparing canonical files rejects any name that resolves outside the folder: "../x" or
		// "a/b" give a parent other than webview, so an IOException is thrown before anything is
		// deleted.
		checkFileInFolder(baseUrl, earFile);
		
		if (new File(earFile).exists()) {
			new File (earFile).delete();
		}
		// delete() only returns false on failure, so existence is checked again to stop a stale
		// EAR being reused.
		if (new File(earFile).exists()) {
			throw new IOException ("Unable to delete existing EAR file");
		}
		
		return earFile;
	}
	
	private static void checkFileInFolder (String folder, String file) throws IOException {
		File base = new File(folder).getCanonicalFile();
		File target = new File(file).getCanonicalFile();
		if (!base.equals(target.getParentFile())) {
			throw new IOException ("WebView name does not denote a file in the webview folder");
		}
	}
	
	public void removeOriginalEar () {
		if (originalPath != null) {
			new File(originalPath).delete();
		}
	}
}
