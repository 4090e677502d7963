package ch.dunes.web.webview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;

import org.apache.tapestry.engine.ServiceEncoding;
import org.junit.jupiter.api.Test;

/**
 * Which webview a page belongs to, the conversions the webview pages rest on, and the web
 * application they share.
 */
class WebviewHelperTest {

	@Test
	void theFirstFolderOfAPageNameIsItsWebview() {
		assertEquals("shop", WebviewHelper.getWebviewFolder("shop/admin/Home"));
		assertEquals("shop", WebviewHelper.getWebviewFolder("vmo:shop/Message"));
		assertEquals("Home", WebviewHelper.getWebviewFolder("Home"));
		assertNull(WebviewHelper.getWebviewFolder((String) null));
	}

	@Test
	void typeAndStateMakeACamelCaseClassName() {
		assertEquals("vmPoweredOn", WebviewHelper.transformToCamelFormat("Vm_poweredOn"));
		assertEquals("vcVirtualMachine", WebviewHelper.transformToCamelFormat("vc:VirtualMachine"));
		assertNull(WebviewHelper.transformToCamelFormat(null));
	}

	@Test
	void templatesAreReadAsUtf8() throws Exception {
		byte[] bytes = "<p>été</p>".getBytes("UTF-8");
		assertEquals("<p>été</p>", WebviewHelper.asString(new ByteArrayInputStream(bytes)));
	}

	@Test
	void queryParameterValuesAreUrlEncoded() {
		ServiceEncoding encoding = (ServiceEncoding) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ServiceEncoding.class }, (proxy, method, args) -> "getParameterNames".equals(method.getName())
						? new String[] { "service", "k" } : new String[] { "a&b=c d" });
		assertEquals("k=a%26b%3Dc+d", WebviewHelper.getParameters(encoding).toString());
	}

	/** Built before the server is ready, when no shared factory can be reached yet, the web application still comes up. */
	@Test
	void webApplicationComesUpBeforeTheServerIsReady() {
		new WebApplicationFactory().initializeWebApplication();
		assertNotNull(WebApplication.getWebApplication());
	}
}
