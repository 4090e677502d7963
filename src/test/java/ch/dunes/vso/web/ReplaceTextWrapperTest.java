/*
 * Drives the wrapper over a fake response built with a dynamic proxy. The proxy hands out an
 * output stream that records each byte in sent, and it stores the last content length in length.
 * Closing the wrapper's output stream is the step after which the rewritten page is checked.
 */
package ch.dunes.vso.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

/**
 * The response wrapper of the proxy filter rewrites the links to the application once the page is
 * written, whether the page was written as text or as bytes.
 */
class ReplaceTextWrapperTest {

	private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
	/**
	 * A one-element array so the proxy's lambda can store into it; -1 means setContentLength was
	 * never called.
	 */
	private final int[] length = { -1 };

	private HttpServletResponse response() {
		final ServletOutputStream out = new ServletOutputStream() {
			public void write(int b) {
				sent.write(b);
			}
		};
		// Any method other than the three handled returns null.
		return (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { HttpServletResponse.class },
				(proxy, m, args) -> {
					switch (m.getName()) {
					case "getOutputStream": return out;
					case "getCharacterEncoding": return "UTF-8";
					case "setContentLength": length[0] = (Integer) args[0]; return null;
					default: return null;
					}
				});
	}

	private ReplaceTextWrapper wrapper() {
		// Patterns and replacements pair up by index: the absolute link and the relative one both
		// map to the same proxy address.
		return new ReplaceTextWrapper(response(), new String[] { "http://h:8280/vmo/app", "/vmo/app" },
				new String[] { "https://proxy/shop/app", "https://proxy/shop/app" });
	}

	@Test
	void linksWrittenAsTextPointAtTheProxy() throws Exception {
		ReplaceTextWrapper w = wrapper();
		PrintWriter writer = w.getWriter();
		writer.print("<a href=\"http://h:8280/vmo/app?page=a\">a</a> <a href=\"/vmo/app?page=b\">b</a> é");
		w.getOutputStream().close();

		String page = sent.toString("UTF-8");
		assertEquals("<a href=\"https://proxy/shop/app?page=a\">a</a> <a href=\"https://proxy/shop/app?page=b\">b</a> é", page);
		// The content length given to the response equals the bytes sent, which counts é as two
		// UTF-8 bytes.
		assertEquals(sent.size(), length[0]);
	}

	@Test
	void bytesOtherThanTheLinksPassUnchanged() throws Exception {
		ReplaceTextWrapper w = wrapper();
		byte[] data = { (byte) 0xff, 0, 1, (byte) 0x89, 'P', 'N', 'G' };
		w.getOutputStream().write(data);
		w.setContentLength(1);
		w.getOutputStream().close();
		// The stream is closed twice, and the exact byte comparison below shows the data reached
		// the response unchanged.
		w.getOutputStream().close();

		assertEquals(java.util.Arrays.toString(data), java.util.Arrays.toString(sent.toByteArray()));
	}
}
