/*
 * Runs as a JBoss service MBean that turns WebViews into deployed EARs by calling the MainDeployer
 * MBean over JMX. startService clears the state map, retains the shared factory, deploys the
 * component library JARs listed by the ScriptingSDK MBean, then deploys every active WebView.
 * webViewStatus maps WebView ids to StatusTokens and is the only record of what this service has
 * deployed. deployWebView, undeployWebView and redeployWebView synchronize on the instance and
 * call each other, relying on Java monitors being reentrant. stopService undeploys every recorded
 * id before releasing the factory.
 */
package ch.dunes.model.mbean.webview;

import ch.dunes.mbean.util.DunesMBeanException;
import ch.dunes.mbean.util.WebViewDeployerHelper;
import ch.dunes.model.Attribute;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.configuration.IConfigurationElementFactory;
import ch.dunes.model.connection.SharedFactoryFinderHelper;
import ch.dunes.model.connection.SharedVSOFactoryClient;
import ch.dunes.model.webview.WebView;
import ch.dunes.model.webview.WebViewLink;
import ch.dunes.model.webview.WebviewComponentsLibrary;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.InternalUserToken;
import ch.dunes.util.TypedString;

import java.net.URL;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.naming.NamingException;

import org.jboss.mx.util.MBeanServerLocator;
import org.jboss.system.ServiceMBeanSupport;

public class WebViewDeployer extends ServiceMBeanSupport implements WebViewDeployerMBean {

	/**
	 * A token present means deploying, deployed or removing; an absent id counts as not deployed.
	 */
	private Hashtable<String, StatusToken> webViewStatus = new Hashtable<String, StatusToken>();
	/**
	 * Set only between connectFactory and disconnectFactory; every WebView lookup needs
	 * startService to have run first.
	 */
	private SharedVSOFactoryClient rootFactory;
	
	protected void startService() throws Exception {
		super.startService();
		
		// Clearing first stops tokens left from an earlier start from sending deployWebView down
		// the redeploy or "still deploying" branches.
		webViewStatus.clear();
		// Must run before findAndDeployActiveWebViews, which reads WebViews through rootFactory.
		connectFactory();
		deployWebViewComponentsLibraries();
		findAndDeployActiveWebViews ();
	}
	
	protected void stopService() throws Exception {
		
		// Keys are copied because undeployWebView removes entries, and iterating the live
		// Hashtable key set while removing would throw ConcurrentModificationException.
		Vector<String> keys = new Vector<String>(webViewStatus.keySet());
		for (String k : keys) {
			try {
				undeployWebView(k);
			} catch (Exception ex) {
				log.error("Unable to undeploy WebView : "+k, ex);
			}
		}
		
		disconnectFactory();
		super.stopService();
	}

	public int getWebViewDeployStatus(String webviewId) {
		StatusToken token = webViewStatus.get(webviewId);
		if (token != null) {
			return token.getStatus();
		} else { 
			return StatusToken.STATUS_NOT_DEPLOYED;
		}
	}
	
	/**
	 * A deployed id is redeployed instead; any other existing status throws. Calls are serialised,
	 * so a second call waits for the first to store or remove its token. On failure the
	 * token is removed so a later call can start over.
	 */
	public synchronized void deployWebView(String webviewId) throws DunesServerException {
		
		StatusToken token = webViewStatus.get(webviewId);
		if (token != null) {
			if (token.getStatus() == StatusToken.STATUS_DEPLOYED) {
				// We let the redeploy to check for an update
				redeployWebView(webviewId);
				return;
			} else {
				throw new DunesServerException ("Web View still deploying, cannot remove it");
			}
		}
		
		WebView webView = findWebView(webviewId);
		if (webView != null) {
			
			DunesServerException error = null;
			try {
				// IOExceptions from building the EAR, such as a name that escapes the webview
				// folder, land in the outer catch and are wrapped with their message.
				token = StatusToken.createStatusToken(getServer(),webView);
				token.setStatus(StatusToken.STATUS_DEPLOYING);
				// Stored before the deployer call, so a status query made meanwhile returns
				// STATUS_DEPLOYING (1).
				webViewStatus.put(webviewId,token); 
				
				try {
					if (token != null) {
						// With no WAR items the URL is null, nothing is sent to the deployer, and
						// the id is still recorded as STATUS_DEPLOYED (2).
						if (token.getOriginalUrl() != null) {
							String operation = "deploy";
							String[] signature = { java.net.URL.class.getName() };
							Object[] params = { token.getOriginalUrl() };
							invokeEARDeployerOperation (operation,signature,params);
							populateDeploymentWithAttributes (webView);
						}
					} else {
						error = new DunesServerException ("Unable to deploy WebView : "+webView.getName());
					}
				} catch (DunesServerException ex) {
					error = ex;
				}
				
			} catch (Exception ex) {
				log.info("Unable to deploy WebView : "+webView.getName(),ex);				
				error = new DunesServerException ("Unable to deploy WebView : "+webView.getName()+", reason : "+ex.getMessage());
			}
			
			if (error != null) {
				webViewStatus.remove(webviewId);
				throw error;
			} else {
				token.setStatus(StatusToken.STATUS_DEPLOYED);
			}
			
		} else {
			throw new DunesServerException ("Unable to find webView with ID : "+webviewId);
		}
	}

	public synchronized void undeployWebView(String webviewId) throws DunesServerException {
		
		StatusToken statusToken = webViewStatus.get(webviewId);
		if (statusToken == null) {
			throw new DunesServerException ("Try to undeploy a non existing WebView !");
		} 
		 
		// The token stays in the map while the deployer call runs, so deployWebView for this id
		// throws instead of starting a second deployment.
		statusToken.setStatus(StatusToken.STATUS_REMOVING);
		
		// Undeploy
		if (statusToken.getOriginalUrl() != null) {			
			String operation = "undeploy";
			String[] signature = { java.net.URL.class.getName() };
			Object[] params = { (Object)statusToken.getOriginalUrl() };
			
			invokeEARDeployerOperation (operation,signature,params);
		}
		
		// The EAR file is deleted only after the token is dropped and the deployer has undeployed
		// its URL.
		webViewStatus.remove(webviewId);
		statusToken.removeOriginalEar();
	}
	
	public synchronized void redeployWebView(String webviewId) throws DunesServerException {
		
		StatusToken statusToken = webViewStatus.get(webviewId);
		if (statusToken == null) {
			throw new DunesServerException ("Try to redeploy a non existing WebView !");
		} 
		 
		// Tokens with no EAR, from WebViews without WAR items, are left unchanged.
		if (statusToken.getOriginalUrl() != null) {
			
			WebView webView;
			try {
				// Unlike findWebView, a lookup failure here is thrown to the caller instead of
				// being treated as a missing WebView.
				webView = rootFactory.getWebViewForId(webviewId);
			} catch (Exception e) {
				throw new DunesServerException ("Unable to look up WebView : "+webviewId+", reason : "+e.getMessage());
			}
			if (webView != null) {
				// Compute the EAR URL for the current name
				URL newUrl = StatusToken.computeUrlForWebView(webView.getName());
				// A WebView renamed from A to B gives webview/B.ear against the stored
				// webview/A.ear; they differ, so A.ear is undeployed and deleted and a fresh B.ear
				// is built and deployed.
				if (!newUrl.sameFile(statusToken.getOriginalUrl())) {
					// Case of the Web View name changed
					undeployWebView(webviewId);
					deployWebView(webviewId);
				} else {
					// The EAR is not rebuilt on this branch; the deployer redeploys the existing
					// file and the link attributes are pushed again.
					statusToken.setStatus(StatusToken.STATUS_DEPLOYING);
					
					try {
						String operation = "redeploy";
						String[] signature = { java.net.URL.class.getName() };
						Object[] params = { statusToken.getOriginalUrl() };
						invokeEARDeployerOperation (operation,signature,params);
						populateDeploymentWithAttributes (webView);
					} finally {
						// Status returns to deployed even when the deployer throws, and the
						// exception still reaches the caller.
						statusToken.setStatus(StatusToken.STATUS_DEPLOYED);
					}
				}
				
			} else { 
				log.info ("Trying to redeploy a deleted WebView, removing deployment...");
				undeployWebView(webviewId);
			}
		}
	}
	
	/**
	 * Any failure reaches callers as a DunesServerException; one thrown inside the MBean and
	 * wrapped by JMX is unwrapped and rethrown as it is, and other causes are only logged at debug
	 * level.
	 */
	private void invokeEARDeployerOperation(String operation, String[] signature, Object[] params)
	throws DunesServerException {
		try {
			ObjectName oName = new ObjectName ("jboss.system:service=MainDeployer"); 
			getServer().invoke(oName,operation,params,signature);
			
		} catch (InstanceNotFoundException e) {
			throw new DunesServerException ("EAR Deployer not available on this server");
		} catch (MBeanException e) {
			if ( e.getTargetException() instanceof DunesServerException) {
				throw (((DunesServerException)e.getTargetException()));
			} else {				
				log.debug ("MBean Invocation error : "+operation+" on : 'jboss.j2ee:service=EARDeployer' (MBeanException) " ,e);
				throw new DunesServerException ("Exeception when invoking operation '"+operation+"' on MBean : 'jboss.system:service=MainDeployer'");
			}
		} catch (ReflectionException e) {
			if ( e.getTargetException() instanceof DunesServerException) {
				throw (((DunesServerException)e.getTargetException()));
			} else {
				log.debug ("MBean Invocation error : "+operation+" on : 'jboss.j2ee:service=EARDeployer' (ReflectionException) " ,e);
				throw new DunesServerException ("Exeception when invoking operation '"+operation+"' on MBean : 'jboss.system:service=MainDeployer'");
			}
		} catch (Exception e) {
			log.debug ("MBean Invocation error : "+operation+" on : 'jboss.j2ee:service=EARDeployer'" ,e);
			throw new DunesServerException ("Exeception when invoking operation '"+operation+"' on MBean : 'jboss.system:service=MainDeployer'");
		}
	}
	
	private void connectFactory() throws NamingException, DunesMBeanException {
		// The retain here is paired with the release in disconnectFactory.
		rootFactory = SharedFactoryFinderHelper.findFactory(getServer(),new InternalUserToken());
		rootFactory.retain();
	}
	
	private void disconnectFactory() throws NamingException, DunesMBeanException {
		rootFactory.release();
		rootFactory = null;
	}	

	private WebView findWebView(String id) {
		
		try {
			// Any lookup exception is printed and turned into null, which deployWebView reports as
			// "Unable to find webView".
			return rootFactory.getWebViewForId(id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private void findAndDeployActiveWebViews () {
		
		try {
			log.info("Deploying active Web Views");
			Collection<WebView> webViews = rootFactory.getAllWebViews();
			// The loop sits inside one try, so the first failing deployment stops the remaining
			// active WebViews from being deployed at startup, while the service still starts.
			for (WebView view : webViews) {
				if (view.getState() == WebView.STATE_ACTIVE) {
					deployWebView(view.getId());
				}
			}
		} catch (Exception ex) {
			log.debug("Deployment of active WebViewa failed",ex);
			log.error ("Deployment of active WebViewa failed, reason : "+ex.getMessage());
		}
	}
	
	/**
	 * Pushes each link of the WebView to WebViewDeployerHelper as a TypedString keyed by link name
	 * under the WebView name. Linked configuration values are fetched from the WebView's factory.
	 * A missing element, missing key or remote error is only logged, and the link is still pushed
	 * with a null value.
	 */
	private void populateDeploymentWithAttributes (WebView webView) {
		Collection<WebViewLink> links = webView.getWebViewLinks();
		for (WebViewLink link : links) {
			TypedString ts = null;
			
			if (link.isUsingConfigurationElement()) {
				// Get a typed string from the remote attribute
				String type = link.getType();
				String value = null;
			
				try {
					// The WebView's factory must implement IConfigurationElementFactory; otherwise
					// a ClassCastException escapes, and in deployWebView that drops the token and
					// fails the deployment.
					ConfigurationElement elm = ((IConfigurationElementFactory)webView.getFactory()).getConfigurationElementForId(link.getConfigurationElementId());
					if (elm != null) {
						Attribute linkedAtt = elm.getAttributeWithKey(link.getConfigurationElementKey());
						if (linkedAtt != null) {
							value = linkedAtt.getStringValue();
						} else {
							log.warn ("Cannot find configuraiton key : "+link.getConfigurationElementKey());
						}
					} else {
						log.warn ("Cannot find configuraiton element with ID : "+link.getConfigurationElementId());
					}
				} catch (RemoteException e) {
					log.warn ("Linked attribute cannot be fetched");
				} catch (DunesServerException e) {
					log.warn ("Linked attribute cannot be fetched");
				}
				
				ts = new TypedString (type,value);
			} else {				
				ts = new TypedString (link.getType(), link.getStringValue());
			}
			
			if (ts != null) {
				String key = link.getName();
				WebViewDeployerHelper.setWebViewAttribute (getServer(),webView.getName(),key,ts);		
			}
		}
	}
	
	private void deployWebviewComponentsLibrary (WebviewComponentsLibrary library)
	throws DunesServerException {
		String operation = "deploy";
		String[] signature = { java.net.URL.class.getName() };
		// Library JARs go through the same MainDeployer deploy operation as the WebView EARs,
		// keyed by their JAR URL.
		Object[] params = { library.getJarUrl() };
		invokeEARDeployerOperation (operation,signature,params);
	}
	
	private WebviewComponentsLibrary[] getWebviewComponentsLibraries () {
		// The server is found through MBeanServerLocator rather than getServer(); any failure
		// reading the attribute, including a wrong type, is logged and yields null.
		MBeanServer server = MBeanServerLocator.locate();
		try {
			ObjectName oName = new ObjectName ("dunes:name=ScriptingSDK");
			Object response = server.getAttribute(oName, "WebviewComponentsLibraries");
			return (WebviewComponentsLibrary[]) response;
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e.getMessage(),e);
		}
		return null;
	}
	
	private void deployWebViewComponentsLibraries () {
		WebviewComponentsLibrary[] libraries = getWebviewComponentsLibraries ();
		if (libraries == null) {
			return;
		}
		// Each library is deployed on its own, so one failure is logged and the rest are still
		// tried.
		for (WebviewComponentsLibrary library : libraries) {
			try {
				deployWebviewComponentsLibrary(library);
			} catch (DunesServerException e) {
				e.printStackTrace();
				log.error(e.getMessage(),e);
			}
		}
	}
}
