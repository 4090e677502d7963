/*
 * Holds a war archive item as raw bytes and copies them between streams unchanged, with no charset
 * conversion. load buffers the whole input into a new array, and store writes that array back in a
 * single write. While the array is null, nothing is stored, the size is 0 and the size info is
 * "empty".
 */
package ch.dunes.model.webview;

import ch.dunes.io.ByteArrayHelper;
import ch.dunes.util.SizeHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;

public class WebViewItemWar
	extends WebViewItem
{

	public static final String TYPE = "War";
	public static final String[] EXT = { "war" };

	public byte[] datas;

	public WebViewItemWar(String name) {
		super(name);

	}

	public byte[] getDatas() {
		return datas;
	}

	public void setDatas(byte[] datas) {
		this.datas = datas;
	}

	public String getType() {
		return TYPE;
	}

	public void store(OutputStream out) throws IOException {
		if (datas != null) {
			out.write(datas);
		}
	}

	public void load(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayHelper.fillOutputStream(in, out, 10 * 1024 /* 10k */);
		// Replaces the earlier array. An empty stream gives a zero-length array, which reports
		// size 0 but is formatted by SizeHelper instead of shown as "empty".
		datas = out.toByteArray();
	}

	public String getSizeInfo() {
		if (datas != null) {
			BigDecimal size = new BigDecimal(getSize());
			return SizeHelper.formatBytesSize(size);
		} else {
			return "empty";
		}

	}

	public long getSize() {
		if (datas == null) {
			return 0L;
		} else {
			return datas.length;
		}
	}

	public byte[] getContentAsBytes() {
		// Returns the held array itself, so a caller that changes it also changes this item.
		return datas;
	}

}
