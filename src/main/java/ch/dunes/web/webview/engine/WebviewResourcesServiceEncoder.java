/*
 * Maps incoming servlet paths onto the webview resources service. decode splits the path into a
 * webview folder and a resource path. It then rewrites the servlet path to "/app" and sets the
 * service name, folder, resource and any query parameters, which WebviewResourcesService.service
 * later reads.
 */
package ch.dunes.web.webview.engine;

import ch.dunes.vso.web.Util;
import ch.dunes.web.webview.WebviewHelper;

import org.apache.tapestry.engine.ServiceEncoder;
import org.apache.tapestry.engine.ServiceEncoding;
import org.jboss.logging.Logger;

/**
 * Encodes an URL in order to retrieve a webview's resources.
 *
 */
public class WebviewResourcesServiceEncoder implements ServiceEncoder {
		
	private static Logger log = Logger.getLogger(WebviewResourcesServiceEncoder.class);

	/**
	 * @see ServiceEncoder#encode(org.apache.tapestry.engine.ServiceEncoding)
	 */
	public void encode(ServiceEncoding encoding) {
		String service = encoding.getParameterValue("service");
				
    	// Other services' encodings are left untouched.
    	if (!service.equals(WebviewResourcesService.SERVICE_NAME)) return;

    	WebviewResourcesServiceEncoder.log.error("public void encode(ServiceEncoding encoding) method not implemented");
    }

	/**
	 * @see ServiceEncoder#decode(org.apache.tapestry.engine.ServiceEncoding)
	 */
    public void decode(ServiceEncoding encoding) {
		if (WebviewResourcesServiceEncoder.log.isTraceEnabled()) {
			WebviewResourcesServiceEncoder.log.trace("Entering the decode method.");
		}
		String path = encoding.getServletPath();
		StringBuilder parameters = WebviewHelper.getParameters(encoding);
		
		// Paths already ending in "/app" are standard Tapestry requests and pass through
		// undecoded.
		if (path.endsWith("/app")) return;

		String[] splitted=Util.splitRootFolder(path);
		String webviewName = splitted[0];
		String resourcePath = splitted[1];
		// When the split finds neither a folder nor a resource, the path does not belong to a
		// webview and the encoding is left unchanged.
		if(webviewName==null && resourcePath==null) return;
		if (WebviewResourcesServiceEncoder.log.isTraceEnabled()) {
			WebviewResourcesServiceEncoder.log.trace("Webview name: "+webviewName);
			WebviewResourcesServiceEncoder.log.trace("Resource path: "+resourcePath);
		}
				
		// Redirecting to "/app" makes Tapestry dispatch the request to the service named in the
		// following parameter.
		encoding.setServletPath("/app");
		
		encoding.setParameterValue("service", WebviewResourcesService.SERVICE_NAME);		 
 		encoding.setParameterValue(WebviewResourcesService.PARAMETER_WEBVIEW_FOLDER, webviewName);
		encoding.setParameterValue(WebviewResourcesService.PARAMETER_RESOURCE_PATH, resourcePath);
		// Query parameters are forwarded only when the helper returned some. Otherwise the
		// parameters entry is not set at all.
		if (parameters!=null) {
			encoding.setParameterValue(WebviewResourcesService.PARAMETER_PARAMETERS, parameters.toString());
		}
    }
}
