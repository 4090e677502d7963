package ch.dunes.model.pkg.impexp;

import java.io.Serializable;
import java.math.BigDecimal;

import ch.dunes.util.SizeHelper;

/**
 * What is known of a package file before it is imported: its name, owner (the signer, or "public"),
 * file and size in bytes.
 */
public class PackageInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	private String owner;

	private String filename;

	private long size;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public Long getSize() {
		return Long.valueOf(size);
	}

	public void setSize(long size) {
		this.size = size;
	}

	/**
	 * The size with a KB/MB/GB suffix.
	 */
	public String getReadableSize() {
		return SizeHelper.formatBytesSize(BigDecimal.valueOf(size));
	}

	@Override
	public String toString() {
		return name;
	}
}
