/*
 * Holds an image file both as its encoded bytes and as a lazily built, transient AWT Image.
 * getImage decodes imageData on first use and keeps the result. setImage works the other way,
 * storing the given image and re-encoding it with ImageIO in the format named by the path's
 * extension. store and load move the encoded bytes only, so the zip holds exactly imageData.
 */
package ch.dunes.model.webview;

import ch.dunes.io.ByteArrayHelper;
import ch.dunes.io.FileHelper;
import ch.dunes.util.SizeHelper;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;

import javax.imageio.ImageIO;

import sun.awt.image.ToolkitImage;

public class WebViewItemImage extends WebViewItem {

    public static final String TYPE = "image";
    public static final String[] EXT = new String[]{"gif", "jpg", "png"};
    public byte[] imageData;
    public transient Image cachedImage;

    public WebViewItemImage(String pathInPackage) {
        super(pathInPackage);
    }

    public Image getImage() {

        if (this.cachedImage == null) {
            // Built once; later calls return the same Image until setImage replaces it.
            this.cachedImage = createImage(this.imageData);
        }

        return this.cachedImage;
    }

    public void setImage(Image image) {

        this.cachedImage = image;

        try {
            // An encoding failure leaves no data at all rather than the previous bytes.
            this.imageData = createDatas(this.cachedImage);
        } catch (IOException ioe) {
            this.imageData = null;
        }

    }

    private byte[] createDatas(Image anImage) throws IOException {

        // The extension picks the ImageIO format, e.g. the path logo.png writes PNG.
        String ext = FileHelper.getExtension(getPath());

        RenderedImage renderedImg = null;
        if (anImage instanceof RenderedImage) {
            renderedImg = (RenderedImage) anImage;
        } else if (anImage instanceof ToolkitImage) {
            ToolkitImage ti = (ToolkitImage) anImage;
            // Toolkit images are converted through their buffered form before encoding.
            renderedImg = ti.getBufferedImage();
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if (renderedImg != null) {
            ImageIO.write(renderedImg, ext, bos);
        }

        // If the image is of neither kind, or ImageIO has no writer for the extension, the array
        // is empty.
        return bos.toByteArray();
    }

    private Image createImage(byte[] imageData) {
        if (imageData != null) {
            return Toolkit.getDefaultToolkit().createImage(imageData);
        } else {
            // BufferedImage rejects zero dimensions, so the placeholder is a single pixel
            return new BufferedImage(1, 1, BufferedImage.TYPE_3BYTE_BGR);
        }
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public void store(OutputStream aOos) throws IOException {

        if (this.imageData != null) {
            // Writes the encoded bytes unchanged; null data leaves the zip entry empty.
            aOos.write(this.imageData);
        }
    }

    @Override
    public void load(InputStream aIs) throws IOException {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Reads to the end of the stream in 10240-byte chunks and replaces the stored bytes.
        ByteArrayHelper.fillOutputStream(aIs, bos, 10240);
        this.imageData = bos.toByteArray();

    }

    @Override
    public String getSizeInfo() {

        if (this.imageData != null) {

            return SizeHelper.formatBytesSize(new BigDecimal(getSize()));

        }

        return "empty";

    }

    @Override
    public long getSize() {

        if (this.imageData == null) {
            return 0;
        }

        return this.imageData.length;

    }

    @Override
    public byte[] getContentAsBytes() {
        return this.imageData;
    }
}
