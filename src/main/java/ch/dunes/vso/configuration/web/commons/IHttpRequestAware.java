package ch.dunes.vso.configuration.web.commons;

/**
 * An action that is told by the RequestTypeDetectorInterceptor how it was requested: the request
 * type (1 ajax/XML, 2 plain HTTP), the method (3 GET, 4 POST) and whether the POST is multipart.
 */
public interface IHttpRequestAware {

	int getRequestType();

	void setRequestType(int requestType);

	int getRequestMethod();

	void setRequestMethod(int requestMethod);

	void setMultipartRequest(boolean multipart_post_request);

	boolean isMultipartRequest();

	boolean isAjaxRequest();

	boolean isHttpRequest();
}
