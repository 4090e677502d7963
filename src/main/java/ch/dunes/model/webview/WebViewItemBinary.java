/*
 * Holds an arbitrary file as raw bytes. store writes them unchanged and load reads the whole
 * stream into a new array, so a store followed by a load gives back the same bytes. It is the
 * fallback type the item factory returns when no other item class claims a file.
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

public class WebViewItemBinary extends WebViewItem {

    public static final String TYPE = "Binary";
    /**
     * The factory compares this entry case-insensitively with a file's extension, so it only
     * claims files whose extension is literally *; other unclaimed files still end up here through
     * the factory's fallback.
     */
    public static final String[] EXT = new String[]{"*"};
    public byte[] datas;

    public WebViewItemBinary(String path) {
        super(path);
    }

    public byte[] getDatas() {
        return datas;
    }

    public void setDatas(byte[] datas) {
        this.datas = datas;
    }

    private byte[] createDatas(Image anImage) throws IOException {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        String ext = FileHelper.getExtension(getPath());

        RenderedImage renderedImg = null;
        
        if (anImage instanceof RenderedImage) {
            renderedImg = (RenderedImage) anImage;
        }
        else if (anImage instanceof ToolkitImage) {
            ToolkitImage ti = (ToolkitImage) anImage;
            renderedImg = ti.getBufferedImage();
        }
        
        if(renderedImg != null) {
            ImageIO.write(renderedImg, ext, bos);
        }

        return bos.toByteArray();
    }

    private Image createImage(byte[] imageData) {
        
        if (imageData != null) {
            return Toolkit.getDefaultToolkit().createImage(imageData);
        }
        
        return new BufferedImage(0,0, BufferedImage.TYPE_3BYTE_BGR);
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public void store(OutputStream aOos) throws IOException {

        if (this.datas != null) {
            // Nothing is written for null data, which leaves the zip entry empty.
            aOos.write(this.datas);
        }
    }

    @Override
    public void load(InputStream aIs) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Reads to the end of the stream in 10240-byte chunks; the new array replaces any earlier
        // data.
        ByteArrayHelper.fillOutputStream(aIs, bos, 10240);
        this.datas = bos.toByteArray();
    }

    @Override
    public String getSizeInfo() {

        // A zero-length array is still formatted as a size; only null data reports "empty".
        if (this.datas != null) {
            return SizeHelper.formatBytesSize(new BigDecimal(getSize()));
        }

        return "empty";
    }

    @Override
    public long getSize() {

        if (this.datas == null) {
            return 0;
        }

        return this.datas.length;
    }

    @Override
    public byte[] getContentAsBytes() {
        // Returns the stored array itself, so changes made through it change this item.
        return this.datas;
    }
}
