/*
 * Stores one text content, plus an optional version history, in a zip file at a fixed path and
 * reads it back. writeContent writes a dunes-info entry of key=value properties, then the content
 * and the history as UTF-16 bytes. readContent, synchronized on the instance, reads the properties
 * and then picks one of two formats. When the properties name a charset, it copies the raw bytes;
 * otherwise it decodes through the inherited read, with a key derived from the owner's length.
 * Results land in fields exposed by the getters, and a caller-set legacy string takes precedence
 * in getContentAsString.
 */
package ch.dunes.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ObfuscatedFileManager extends AbstractObfuscatedFileManager {

	public static final String OWNER_KEY = "owner"; 
	public static final String X500_OWNER_KEY = "x500_owner"; 
	/**
	 * Encoding for content and history on write and in the charset-format read.
	 */
	public static final String CHAR_SET = "UTF-16"; 

	private File m_file;
	/**
	 * UTF-16 bytes of the content after readContent; null before.
	 */
	protected byte[] m_content;
	private String legacyString;
	protected String m_versionHistory;
	private String m_owner;
	private String m_version;
	private boolean contentRead;
	
	/**
	 * writeContent records this flag as the unicode property, so it is written as true unless
	 * changed.
	 */
	protected ObfuscatedFileManager() {
		super();
		this.writeUnicode = true;
	}
	
	public ObfuscatedFileManager(String file) {
		this();
		m_file = new File(file);
	}	

	public ObfuscatedFileManager(File file) {
		this();
		m_file = file;
	}
	//---------------------------------------------------------------

	protected String getContentName() { return "dunes"; }
	protected String getVersion() { return "2.0"; }
	

	public static void main(String[] args) {
		String content = "This is a simple text to store\nIn 2 lines";
		String testFile = "C:\\temp\\test.jar";
		String owner = "Ma commpagnie (SA)";
		
		ObfuscatedFileManager dofm = new ObfuscatedFileManager(testFile);
		
		try {
			dofm.writeContent(content, owner, null);
			
			dofm.readContent();
			
			String ret = new String(dofm.getContent(), "UTF-16");
			System.out.println("CONTENT : \n"+ret);
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("ERROR");
		}
		
		
	}
	
	
	private String getInfoEntryName() { 
		String base = getContentName();
		return base + "-info"; 
	}

	private String getContentEntryName() { 
		String base = getContentName();
		return base + "-content"; 
	}

	private String getVersionHistoryEntryName() { 
		String base = getContentName();
		return base + "-versionhistory"; 
	}

	private String getCertificateEntryName() { 
		String base = getContentName();
		return base + "-certificate"; 
	}

	
	public void writeContent(String content, String owner, String versionHistory) throws IOException {
		// Truncates any existing file at m_file.
		FileOutputStream out = new FileOutputStream(m_file, false);
		ZipOutputStream zout = new ZipOutputStream(out);
		ZipEntry ze = new ZipEntry(getInfoEntryName());
		zout.putNextEntry(ze);
		
		Properties chars = new Properties();	
		chars.setProperty("creator", "www.vendor.example");
		if (owner != null) {
			chars.setProperty(OWNER_KEY, owner);
		} else {
			// A null owner is stored as empty, which readContent treats as no owner, with key -1.
			chars.setProperty(OWNER_KEY, "");
		}
		chars.setProperty("type", getContentName());
		chars.setProperty("version", getVersion());
		chars.setProperty("unicode", "" + this.writeUnicode);
		// readContent takes the raw-bytes branch whenever charset is present, so every file
		// written here is read that way.
		chars.setProperty("charset", CHAR_SET);
		chars.store(zout, "");

		if (content != null) {
			new StringReader(content);
			ze = new ZipEntry(getContentEntryName());
			zout.putNextEntry(ze);
			
			int key = -1;
			if (owner != null) {
				key = owner.length() % 255;
			}
			
			// Content is written as plain UTF-16 bytes with no key applied.
			zout.write(content.getBytes(CHAR_SET));
		}
		
		if (versionHistory != null) {
			ze = new ZipEntry(getVersionHistoryEntryName());
			zout.putNextEntry(ze);
			zout.write(versionHistory.getBytes(CHAR_SET));
		}

		zout.close();
	}
	
	public synchronized void readContent() throws IOException {
		String version = null;
		ZipFile zipIn = null;
		try {
			zipIn = new ZipFile(m_file);
		} catch (ZipException e) {
			throw new InvalidObfuscatedFileException("Not a zip file");
		}	
		
		try {
		InputStream in = null;
		
		ZipEntry ze = zipIn.getEntry(getInfoEntryName());
		
		if (ze == null) {
			// Without the info entry the file is rejected, with its absolute path as the message.
			throw new InvalidObfuscatedFileException(m_file.getAbsolutePath());
		}
		
		Properties chars = new Properties();
		chars.load(zipIn.getInputStream(ze));
		String owner = chars.getProperty(OWNER_KEY);
		m_version = chars.getProperty("version");
		if (chars.getProperty("unicode") != null) {
			readUnicode = Boolean.valueOf(chars.getProperty("unicode"));
		}
		// Only the presence of charset matters here; decoding uses CHAR_SET whatever the stored
		// value.
		if (chars.getProperty("charset") != null) {
			version = chars.getProperty("charset");
		}

		// set the content
		if (version == null) {
			ZipEntry tmp = zipIn.getEntry(getContentEntryName());
			if (tmp == null) {
				throw new InvalidObfuscatedFileException(m_file.getAbsolutePath());
			}
			in = zipIn.getInputStream(tmp);

			// Owner "abc" gives key 3; an empty or missing owner keeps -1 and leaves m_owner
			// unchanged.
			int key = -1;
			if (owner != null && owner.length() > 0) {
				key = owner.length() % 255;
				m_owner = owner;
			}		
			StringWriter out = new StringWriter();		
			read(out, in, key);
			out.close();
			in.close();
			
			// The decoded text is re-encoded so m_content holds UTF-16 bytes in both branches.
			m_content = out.toString().getBytes(CHAR_SET);
		} else {
			ZipEntry tmp = zipIn.getEntry(getContentEntryName());
			if (tmp == null) {
				throw new InvalidObfuscatedFileException(m_file.getAbsolutePath());
			}
			in = zipIn.getInputStream(tmp);

			// getSize returns -1 when the size is unknown; the value only sets the starting
			// capacity of the buffer, which grows as needed.
			int size = (int) tmp.getSize();
			if (size == -1) {
				size = 1024;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream(size);
			ByteArrayHelper.fillOutputStream(in, out, 1024);
			
			out.flush();
			in.close();
			m_content = out.toByteArray();
		}
		
		// set the version history
		if (version == null) {
			ZipEntry tmp = zipIn.getEntry(getVersionHistoryEntryName());
			if (tmp != null) {
				in = zipIn.getInputStream(tmp);
				StringWriter out = new StringWriter();		
				// The older-format version history is read with key -1, whatever the owner.
				read(out, in, -1);
				out.close();
				in.close();
				
				m_versionHistory = out.toString();
			}
		} else {
			ZipEntry tmp = zipIn.getEntry(getVersionHistoryEntryName());
			if (tmp != null) {
				in = zipIn.getInputStream(tmp);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[128];
				int c = in.read(buffer);
				while (c != -1) {
					out.write(buffer, 0, c);
					c = in.read(buffer);
				}
				out.flush();
				in.close();
				
				// The newer history is copied in 128-byte chunks and decoded as UTF-16.
				m_versionHistory = new String( out.toByteArray(), CHAR_SET);
			}
		}
		
		// Set only after every entry was read without error.
		contentRead = true;
		} finally {
			// Closing in finally also releases the file when a format check throws.
			zipIn.close();
		}
	}
	
	public String getOwner() {
		return m_owner;
	}
	
	public byte[] getContent() {
		return m_content;
	}

	public String getContentAsString() {
		// A caller-set legacy string overrides the decoded content.
		if (this.legacyString != null) {
			return this.legacyString;
		}
		
		try {
			return new String(m_content, CHAR_SET);
		} catch (UnsupportedEncodingException e) {
			// UTF-16 is a charset every Java platform must support.
			e.printStackTrace();
		}
		return null;
	}
	
	public File getfile() {
		return m_file;
	}
	
	public String getContentVersion() {
		return m_version;
	}
	
	public String getVersionHistoryContent() {
		return m_versionHistory;
	}
	
	/**
	 * @return the legacyString
	 */
	public String getLegacyString() {
		return legacyString;
	}

	/**
	 * @param legacyString the legacyString to set
	 */
	public void setLegacyString(String legacyString) {
		this.legacyString = legacyString;
	}

	

	
}
