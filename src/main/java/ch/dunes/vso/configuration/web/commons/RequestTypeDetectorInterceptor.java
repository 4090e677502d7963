/*
 * A Struts2 interceptor that, for actions implementing IHttpRequestAware, records on the action
 * whether the request is GET or POST, whether it is multipart, and whether it is an XML request.
 * It also stores a timestamp-based "uid" attribute on the request. Other actions pass through
 * untouched, and the invocation always continues afterwards.
 */
package ch.dunes.vso.configuration.web.commons;

import com.opensymphony.xwork2.ActionContext;
import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.interceptor.AbstractInterceptor;

import java.util.Date;

import org.apache.log4j.Logger;
import org.apache.struts2.StrutsStatics;
import org.apache.struts2.dispatcher.StrutsRequestWrapper;
import org.apache.struts2.dispatcher.multipart.MultiPartRequestWrapper;

public class RequestTypeDetectorInterceptor extends AbstractInterceptor {

    public static final int XML_REQUEST = 1;
    public static final int HTTP_REQUEST = 2;

    public static final int GET_METHOD = 3;
    public static final int POST_METHOD = 4;

    private static final long serialVersionUID = 6733938714275632250L;
    private static Logger log = Logger.getLogger(RequestTypeDetectorInterceptor.class);

    @Override
    public String intercept(ActionInvocation invocation) throws Exception {
        // do a simple XMLHTTP request detection
        if (invocation.getAction() instanceof IHttpRequestAware) {

            IHttpRequestAware action = (IHttpRequestAware) invocation.getAction();
            // Assumes the request is a StrutsRequestWrapper; any other type makes this cast throw
            // ClassCastException.
            StrutsRequestWrapper request = (StrutsRequestWrapper) ActionContext.getContext().get(
                    StrutsStatics.HTTP_REQUEST);
            /* it is possible to pass the parameter "requestType" as a request parameter : 1 = XML request */

            String accept = request.getHeader("Accept");
            String requestTypeParameter = request.getParameter("requestType");
            // Milliseconds since the epoch, stored as a string, e.g. "1700000000000".
            long uid = new Date().getTime();
            request.setAttribute("uid", String.valueOf(uid));

            // Check HTTP method
            if ("GET".equals(request.getMethod())) {
                log.debug("Request Type: GET_METHOD");
                action.setRequestMethod(GET_METHOD);
            } else {
                log.debug("Request Type: POST_METHOD");
                action.setRequestMethod(POST_METHOD);
                if (request instanceof MultiPartRequestWrapper) {
                    action.setMultipartRequest(true);
                }
            }

            // Check request type
            if ((accept != null && accept.contains("text/javascript") && accept.contains("application/xml"))
                    || (requestTypeParameter != null && isXmlRequestTypeParameter(requestTypeParameter))) {
                log.debug("Request Type: XML_REQUEST");
                action.setRequestType(XML_REQUEST);
            } else {
                log.debug("Request Type: HTTP_REQUEST");
                action.setRequestType(HTTP_REQUEST);
            }
        }

        // Runs for every action, whether it was classified or not.
        return invocation.invoke();
    }

    /**
     * True only when the value parses to the integer 1, so "1" and "01" match while "xml" or "2"
     * do not.
     */
    private static boolean isXmlRequestTypeParameter(String value) {
        try {
            return Integer.parseInt(value) == 1;
        } catch (NumberFormatException e) {
            return false;
        }
    }

}
