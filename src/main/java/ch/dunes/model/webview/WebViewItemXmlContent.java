/*
 * Holds an XML-like text item, used for the xml, xsl, jwc and page extensions, as one String.
 * store encodes it with the platform default charset, and load decodes the full stream with the
 * same charset, which keeps round trips on one platform consistent. getHtmlContent and
 * getStringValue both return the raw String, and a null String stores nothing and reports size 0
 * and "empty".
 */
package ch.dunes.model.webview;

import ch.dunes.io.ByteArrayHelper;
import ch.dunes.util.SizeHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;

public class WebViewItemXmlContent
	extends WebViewItem
	implements IWebViewItemStringContent
{

	public static final String TYPE = "text/xml";
	public static final String[] EXT = { "xml", "xsl", "jwc", "page" };

	public String xmlContent;

	public WebViewItemXmlContent(String name) {
		super(name);
	}

	public String getHtmlContent() {
		return xmlContent;
	}

	public void setHtmlContent(String xmlContent) {
		this.xmlContent = xmlContent;
	}

	public String getType() {
		return TYPE;
	}

	public void store(OutputStream out) throws IOException {
		if (xmlContent != null) {

			ByteArrayInputStream in = new ByteArrayInputStream(xmlContent.getBytes());
			ByteArrayHelper.fillOutputStream(in, out, 10 * 1024 /* 10k */);
		}
	}

	public void load(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayHelper.fillOutputStream(in, out, 10 * 1024 /* 10k */);
		// Any earlier content is replaced. An empty stream leaves an empty String here, not null.
		xmlContent = new String(out.toByteArray());
	}

	public String getSizeInfo() {
		if (xmlContent != null) {
			BigDecimal size = new BigDecimal(getSize());
			return SizeHelper.formatBytesSize(size);
		} else {
			return "empty";
		}

	}

	public long getSize() {
		if (xmlContent == null) {
			return 0L;
		} else {
			// The size counts two bytes per char, so a 10-char document reports 20. This is not
			// the length of the encoded bytes written by store.
			return xmlContent.length() * 2;
		}
	}

	public String getStringValue() {
		return getHtmlContent();
	}

	public byte[] getContentAsBytes() {
		if (xmlContent == null) {
			return new byte[0];
		}
		return xmlContent.getBytes();
	}

}
