/*
 * Packs one resource element into an in-memory ZIP archive: first one entry for each metadata
 * attribute, then a single entry holding the raw content bytes. The archiver keeps the element and
 * the resulting bytes in fields. archiveResourceElment sets the element, runs archive, and returns
 * the bytes that archive stored.
 */
package ch.dunes.model.resource;

import ch.dunes.io.ByteArrayHelper;
import ch.dunes.util.DunesServerException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ResourceElementArchiver {

	private byte[] datas;
	private ResourceElement resourceElement;

	public ResourceElementArchiver() {

	}

	public byte[] archiveResourceElment(ResourceElement re) throws IOException, DunesServerException {
		this.resourceElement = re;
		archive();
		return this.datas;
	}

	public void archive() throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream(10000);

		ZipOutputStream zout = new ZipOutputStream(bout);

		// With no element set, the result is a ZIP with no entries.
		if (resourceElement != null) {
			appendEntry(zout);
			appendDatas(zout);
		}

		zout.flush();
		// Closing the ZIP stream finishes the archive. The bytes are taken only after that,
		// because taking them earlier would give an incomplete archive.
		zout.close();
		bout.close();

		this.datas = bout.toByteArray();
	}

	private void appendEntry(ZipOutputStream out) throws IOException {
		storeAttribute(out, "id", resourceElement.getId());
		storeAttribute(out, "name", resourceElement.getName());
		storeAttribute(out, "description", resourceElement.getDescription());
		storeAttribute(out, "version", resourceElement.getVersion());
		storeAttribute(out, "mimetype", resourceElement.getMimeType());
	}

	private void storeAttribute(ZipOutputStream out, String name, String value) throws IOException {
		// Entry names take the form VSO-RESOURCE-INF/attribute_ followed by the attribute name. A
		// null value still produces an entry, but an empty one.
		out.putNextEntry(new ZipEntry("VSO-RESOURCE-INF/attribute_" + name));
		if (value != null) {
			InputStream is = new ByteArrayInputStream(value.getBytes("UTF-8"));
			ByteArrayHelper.fillOutputStream(is, out, 1024);
		}
		out.flush();
	}

	private void appendDatas(ZipOutputStream out) throws IOException {
		out.putNextEntry(new ZipEntry("VSO-RESOURCE-INF/data"));
		// This may fetch the content from the server through the element's lazy loader; null bytes
		// leave the data entry empty.
		byte[] resourceElementData = this.resourceElement.getResourceElementContent().getContent();
		if (resourceElementData != null) {
			InputStream is = new ByteArrayInputStream(resourceElementData);
			ByteArrayHelper.fillOutputStream(is, out, 1024);
		}
		out.flush();
	}

}
