/*
 * Holds a stylesheet as raw bytes: store writes them as they are, load reads the whole stream, and
 * getStringValue decodes them for text use. It is the item type for files ending in css, which the
 * factory matches case-insensitively.
 */
package ch.dunes.model.webview;

import ch.dunes.io.ByteArrayHelper;
import ch.dunes.util.SizeHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;

public class WebViewItemCss extends WebViewItem implements IWebViewItemStringContent {

    public static final String TYPE = "text/css";
    public static final String[] EXT = new String[]{"css"};
    public byte[] css;

    public WebViewItemCss(String path) {
        super(path);
    }

    public byte[] getCss() {
        return css;
    }

    public void setCss(byte[] css) {
        this.css = css;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public void store(OutputStream aOut) throws IOException {

        if (this.css != null) {
            aOut.write(this.css);
        }
    }

    @Override
    public void load(InputStream aIs) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        // Reads to the end of the stream in 1024-byte chunks, replacing any earlier bytes.
        ByteArrayHelper.fillOutputStream(aIs, bout, 1024);
        this.css = bout.toByteArray();
    }

    @Override
    public String getSizeInfo() {

        // Only null content reports "empty"; an empty array is still formatted as a size.
        if (this.css != null) {
            return SizeHelper.formatBytesSize(new BigDecimal(getSize()));
        }

        return "empty";
    }

    @Override
    public long getSize() {

        if (this.css == null) {
            return 0;
        }

        return this.css.length;
    }

    public String getStringValue() {

        if (this.css != null) {
            // Decodes with the platform default charset; null content gives null rather than an
            // empty string.
            return new String(this.css);
        }

        return null;
    }

    @Override
    public byte[] getContentAsBytes() {
        return css;
    }
}
