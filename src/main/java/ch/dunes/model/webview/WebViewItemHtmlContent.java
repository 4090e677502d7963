/*
 * Holds an HTML page as a string: load decodes the whole stream and store encodes it back, both
 * with the platform default charset. The size is an estimate from the character count rather than
 * the encoded length.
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

public class WebViewItemHtmlContent extends WebViewItem implements IWebViewItemStringContent {


    public static final String TYPE = "text/html";
    public static final String[] EXT = new String[]{"html", "htm"};
    public String htmlContent;

    public WebViewItemHtmlContent(String path) {
        super(path);
    }

    public String getHtmlContent() {
        return htmlContent;
    }

    public void setHtmlContent(String htmlContent) {
        this.htmlContent = htmlContent;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public void store(OutputStream aOos) throws IOException {

        if (this.htmlContent != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(this.htmlContent.getBytes());

            // Copies the encoded page in 10240-byte chunks into the open output; null content
            // writes nothing.
            ByteArrayHelper.fillOutputStream(bais, aOos, 10240);
        }
    }

    @Override
    public void load(InputStream aIs) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ByteArrayHelper.fillOutputStream(aIs, bos, 10240);

        // Replaces any earlier content with the decoded stream.
        this.htmlContent = new String(bos.toByteArray());

    }

    @Override
    public String getSizeInfo() {

        if (this.htmlContent != null) {

            return SizeHelper.formatBytesSize(new BigDecimal(getSize()));
        }

        return "empty";

    }

    @Override
    public long getSize() {

        if (this.htmlContent == null) {
            return 0;
        }

        // Counts two bytes per character, so "abc" gives 6 whatever its encoded size would be.
        return this.htmlContent.length() * 2;

    }

    public String getStringValue() {
        // Returns the same value as getHtmlContent, for callers that only know string content.
        return getHtmlContent();
    }

    @Override
    public byte[] getContentAsBytes() {
        if (this.htmlContent == null) {
            return new byte[0];
        }
        return this.htmlContent.getBytes();
    }
}
