/*
 * Holds a script file as a string, stored and loaded with the platform default charset like the
 * HTML item. getHtmlContent and setHtmlContent read and write that script text. It is the item
 * type for files ending in js.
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

public class WebViewItemJavascript extends WebViewItem implements IWebViewItemStringContent {

    public static final String TYPE = "application/x-javascript";
    public static final String[] EXT = new String[]{"js"};
    public String textContent;

    public WebViewItemJavascript(String path) {
        super(path);
    }

    public String getHtmlContent() {
        return textContent;
    }

    public void setHtmlContent(String htmlContent) {
        this.textContent = htmlContent;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public void store(OutputStream aOos) throws IOException {
        if (this.textContent != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(this.textContent.getBytes());
            // Null text writes nothing, leaving the zip entry empty.
            ByteArrayHelper.fillOutputStream(bais, aOos, 10240);
        }
    }

    @Override
    public void load(InputStream aIs) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ByteArrayHelper.fillOutputStream(aIs, bos, 10240);

        // The whole stream is decoded with the default charset, replacing any earlier text.
        this.textContent = new String(bos.toByteArray());

    }

    @Override
    public String getSizeInfo() {

        if (this.textContent != null) {
            return SizeHelper.formatBytesSize(new BigDecimal(getSize()));
        }

        return "empty";
    }

    @Override
    public long getSize() {
        if (this.textContent == null) {
            return 0;
        }

        // Counts two bytes per character, e.g. a 10-character script reports 20.
        return this.textContent.length() * 2;
    }

    public String getStringValue() {
        // Returns the script text through the same accessor as getHtmlContent.
        return getHtmlContent();
    }

    @Override
    public byte[] getContentAsBytes() {
        if (this.textContent == null) {
            return new byte[0];
        }
        return this.textContent.getBytes();
    }
}
