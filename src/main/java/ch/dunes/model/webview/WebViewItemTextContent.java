/*
 * Holds a plain-text web-view item, registered for the txt and js extensions, as a single String.
 * It converts that String to and from bytes with the platform default charset. store pushes the
 * encoded bytes through ByteArrayHelper, and load reads the whole stream back into a new String,
 * so a round trip on one platform keeps the text. While the content is null, nothing is stored,
 * the size is 0 and the size info is "empty".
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

public class WebViewItemTextContent
	extends WebViewItem
	implements IWebViewItemStringContent
{

	public static final String TYPE = "text/plain";
	public static final String[] EXT = { "txt", "js" };

	public String textContent;

	public WebViewItemTextContent(String name) {
		super(name);
	}

	public String getHtmlContent() {
		return textContent;
	}

	public void setHtmlContent(String textContent) {
		this.textContent = textContent;
	}

	public String getType() {
		return TYPE;
	}

	public void store(OutputStream out) throws IOException {
		if (textContent != null) {

			ByteArrayInputStream in = new ByteArrayInputStream(textContent.getBytes());
			ByteArrayHelper.fillOutputStream(in, out, 10 * 1024 /* 10k */);
		}
	}

	public void load(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayHelper.fillOutputStream(in, out, 10 * 1024 /* 10k */);
		// Replaces any earlier content. An empty stream gives an empty String, not null, so the
		// size info is then formatted rather than "empty".
		textContent = new String(out.toByteArray());
	}

	public String getSizeInfo() {
		if (textContent != null) {
			BigDecimal size = new BigDecimal(getSize());
			return SizeHelper.formatBytesSize(size);
		} else {
			return "empty";
		}

	}

	public long getSize() {
		if (textContent == null) {
			return 0L;
		} else {
			// The size is estimated at two bytes per char, so "abc" gives 6. This can differ from
			// the number of bytes store actually writes.
			return textContent.length() * 2;
		}
	}

	public String getStringValue() {
		return getHtmlContent();
	}

	public byte[] getContentAsBytes() {
		if (textContent == null) {
			return new byte[0];
		}
		return textContent.getBytes();
	}

}
