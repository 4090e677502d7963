/*
 * Management interface of the WebView deployer service, through which WebViews are deployed,
 * undeployed or redeployed by id and their deployment status is read.
 */
package ch.dunes.model.mbean.webview;

import ch.dunes.util.DunesServerException;

import javax.management.ObjectName;

import org.jboss.mx.util.ObjectNameFactory;
import org.jboss.system.ServiceMBean;

public interface WebViewDeployerMBean extends ServiceMBean {
	
	/**
	 * Object name for this mbean.
	 */
	public static final ObjectName OBJECT_NAME = ObjectNameFactory.create("dunes:name=WebViewDeployer");
	
	/**
	 * Returns one of the StatusToken status codes, 0 for any id with no deployment record.
	 */
	public int getWebViewDeployStatus (String webViewId);
	public void deployWebView (String webViewId) throws DunesServerException;
	public void undeployWebView (String webViewId) throws DunesServerException;
	public void redeployWebView (String webViewId) throws DunesServerException;
}
