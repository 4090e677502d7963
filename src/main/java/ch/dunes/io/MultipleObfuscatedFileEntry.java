package ch.dunes.io;

import java.io.UnsupportedEncodingException;
import java.util.Properties;

/**
 * One entry of a file written by MultipleObfuscatedFileManager: a type, an id and a content,
 * held as bytes (text in ObfuscatedFileManager.CHAR_SET), or as the string read from a legacy
 * file. The properties stay in memory only.
 */
public abstract class MultipleObfuscatedFileEntry {

	private final String type;
	private final String id;
	private byte[] content;
	private String legacyString;
	private final Properties properties = new Properties();

	protected MultipleObfuscatedFileEntry(String type, String id) {
		this.type = type;
		this.id = id;
	}

	/**
	 * The prefix of the archive entry names of this kind of entry.
	 */
	protected abstract String getEntryPrefix();

	public String getType() {
		return type;
	}

	public String getId() {
		return id;
	}

	/**
	 * The name of the archive entry holding the content: prefix/type/id.
	 */
	public String getContentEntryName() {
		return getEntryPrefix() + "/" + type + "/" + id;
	}

	/**
	 * The name of the archive entry holding the signature of the content.
	 */
	public String getSignatureEntryName() {
		return "SIGNATURE/" + getContentEntryName();
	}

	public byte[] getContentAsData() {
		return content;
	}

	public void setContentAsData(byte[] data) {
		this.content = data;
	}

	/**
	 * The legacy string when one was read, else the content as text.
	 */
	public String getContentAsString() {
		if (legacyString != null) {
			return legacyString;
		}
		if (content == null) {
			return null;
		}
		try {
			return new String(content, ObfuscatedFileManager.CHAR_SET);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	public void setContentAsString(String str) {
		if (str == null) {
			content = null;
			return;
		}
		try {
			content = str.getBytes(ObfuscatedFileManager.CHAR_SET);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	public String getLegacyString() {
		return legacyString;
	}

	public void setLegacyStringContent(String legacyString) {
		this.legacyString = legacyString;
	}

	public Properties getProperties() {
		return properties;
	}

	public void addProperties(Properties props) {
		if (props != null) {
			properties.putAll(props);
		}
	}

	public String getProperty(String key) {
		return properties.getProperty(key);
	}

	public void setProperty(String key, String value) {
		properties.setProperty(key, value);
	}

	public String toString() {
		return type + ":" + id;
	}
}
