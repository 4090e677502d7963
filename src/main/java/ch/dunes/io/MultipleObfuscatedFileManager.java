/*
 * Packs a list of typed entries into a zip archive and reads such archives back. writeContent
 * first stores a metadata entry of XML properties, holding creator, cipher, owner and caller
 * properties. It then writes each entry's bytes, encrypted when writerCipher is set and followed
 * by a signature entry, and finally the signer's certificate, when a KeyStoreManager is present.
 * readContent loads every zip entry into memory, parses the metadata and picks a decrypting
 * cipher. It then loads the certificate and rebuilds entries by name prefix, checking and
 * decrypting them through fillEntry. Ciphers, owner and properties are shared instance state, so
 * set them before writing; a read resets the properties, owner, certificate and entry list.
 */
package ch.dunes.io;

import ch.dunes.crypto.KeyStoreManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;

public class MultipleObfuscatedFileManager extends AbstractObfuscatedFileManager {

	/**
	 * Metadata key whose value, when non-empty, makes readContent derive the key passed to the
	 * inherited read for ENTRY and INFO entries.
	 */
	public static final String OWNER_KEY = "owner"; 
	
	
	/**
	 * Filled by readContent and returned both by it and by getEntries; null until the first read.
	 */
	private List<MultipleObfuscatedFileEntry> m_entries;
	/**
	 * Caller properties merged into the written metadata; after a read it holds every metadata
	 * property of the archive.
	 */
	private Properties m_properties = new Properties();
	private String m_owner;
	private String m_version;
	/**
	 * Loaded from owner.cer during readContent; fillEntry checks signatures against it.
	 */
	private X509Certificate readerCertificate;
	
	/**
	 * When non-null, writing signs each entry and appends the certificate, and reading demands a
	 * signature for each DUNES entry and supplies the decrypting cipher.
	 */
	private KeyStoreManager keyStoreManager;
	/**
	 * setPassword sets both ciphers together; setTargetOwner clears this one and replaces the
	 * writer; readContent may replace this one from the metadata.
	 */
	private Cipher readerCipher;
	private Cipher writerCipher;
	/**
	 * Issuer name of the target certificate, written as the target-owner property.
	 */
	private String targetName;
	

	protected MultipleObfuscatedFileManager() {
		super();
	}

	/**
	 * The KeyStoreManager may be null, which turns off signing, the certificate entry and
	 * signature checks.
	 */
	public MultipleObfuscatedFileManager(KeyStoreManager keyStoreManager) {
		this();
		this.keyStoreManager = keyStoreManager;
	}
	
	//---------------------------------------------------------------
	
	public void setPassword(String pass) throws Exception {
		// Rejects null or empty passwords before any key is derived.
		if (pass == null || pass.length() == 0) {
			throw new IllegalArgumentException("Password null or too short");
		}	
		// Both ciphers come from keys derived from the same password; readContent still replaces
		// readerCipher whenever the archive metadata names a cipher-algorithm.
		this.writerCipher = KeyStoreManager.createSecretKeyCipher(Cipher.ENCRYPT_MODE, KeyStoreManager.createSecretKey(pass));
		this.readerCipher = KeyStoreManager.createSecretKeyCipher(Cipher.DECRYPT_MODE, KeyStoreManager.createSecretKey(pass));
	}
	
	
	public void setTargetOwner(X509Certificate certificate) throws Exception {
		// The reader cipher is dropped here; a null certificate also turns encryption and the
		// target-owner property off.
		this.readerCipher = null;
		if (certificate != null) {
			this.writerCipher = KeyStoreManager.createPublicKeyCipherEncrypter(certificate.getPublicKey());
			this.targetName = certificate.getIssuerDN().getName();
		} else {
			this.writerCipher = null;
			this.targetName = null;
		}
	}
	
	public void setProperty(String key, String value) {
		this.m_properties.setProperty(key, value);
	}
	
	public String getProperty(String key) {
		return this.m_properties.getProperty(key);
	}
	
	
	//---------------------------------------------------------------

	protected String getContentName() { return "dunes"; }
	protected String getVersion() { return "1.0"; }
	
	/**
	 * true stores owner "true" in the metadata; on read its length 4 gives key 4 % 255 = 4 for the
	 * ENTRY and INFO decoding.
	 */
	public void setObfuscate(boolean obfuscate) {
		if (obfuscate) {
			m_owner = "true";
		} else {
			m_owner = null;
		}
	}
		
	/**
	 * Demo round trip: writes two entries and one property to a file, reads them back with a fresh
	 * manager without a KeyStoreManager, and prints them.
	 */
	public static void main(String[] args) {
		String content = "This is a simple text to store\nIn 2 lines";
		String testFile = "C:\\temp\\test.jar";
		String owner = "Ma commpagnie (SA)";
		
		MultipleObfuscatedFileManager dofm = new MultipleObfuscatedFileManager(null);
		Vector<MultipleObfuscatedFileEntry> v = new Vector<MultipleObfuscatedFileEntry>();
		X509Certificate cert = null;
		
		MultipleObfuscatedFileEntry e1 = new MultipleObfuscatedFileEntryElement("Workflow", "1E8080808080808080808080808080808080808001097593283089723a662753a");
		e1.setContentAsString("This is a simple content !");
		v.add(e1);
		
		MultipleObfuscatedFileEntry e2 = new MultipleObfuscatedFileEntryElement("PolicyTemplate", "1E8080808080808080808080808080808080808001097593283089723a662753b");
		e2.setContentAsString("This is another content with another value!");
		v.add(e2);
		
		
		dofm.setProperty("TESTME", "This is a value");
		
		try {
			dofm.writeContent(new FileOutputStream(testFile), v);

			MultipleObfuscatedFileManager dofmr = new MultipleObfuscatedFileManager(null);
			// The writer had no cipher, so the metadata has no cipher-algorithm and the fresh
			// reader returns the content as written.
			List ret = dofmr.readContent(new FileInputStream(testFile));
			System.out.println("PROP :"+dofmr.getProperty("TESTME"));
			
			for (Iterator<MultipleObfuscatedFileEntry> iter = ret.iterator(); iter.hasNext();) {
				MultipleObfuscatedFileEntry elm = iter.next();
				
				System.out.println(elm.getType()+":"+elm.getId());
				System.out.println(elm.getContentAsString());
			}
			
			
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("ERROR");
		}
		
		
	}
	
	
	/**
	 * Name of the older metadata entry, parsed as key=value text; readContent looks for it before
	 * the XML one.
	 */
	private String getInfoEntryNameOld() { 
		String base = getContentName();
		return base + "-info"; 
	}

	/**
	 * Name of the current metadata entry, stored as XML properties.
	 */
	private String getInfoEntryName() { 
		String base = getContentName();
		return base + "-meta-inf"; 
	}

	
	private String getContentEntryName() { 
		String base = getContentName();
		return base + "-content"; 
	}

	private String getOwnerCertificateName() { 
		return "owner.cer"; 
	}

	
	/**
	 * The archive holds the metadata first, then for each entry its content and its signature,
	 * then the certificate; closing zout in finally also closes out.
	 */
	protected void writeContent(OutputStream out, List<MultipleObfuscatedFileEntry> entries) throws IOException {
		// first open the archive
		ZipOutputStream zout = new ZipOutputStream(out);  
		
		try {
			ZipEntry ze = new ZipEntry(getInfoEntryName());
			zout.putNextEntry(ze);
			
			Properties chars = new Properties();	
			// creator and certificate-type are recorded only when signing is possible; a key store
			// lookup failure writes Unknown instead of aborting.
			if (keyStoreManager != null) {
				try {
					chars.setProperty("creator", keyStoreManager.getSelfName());
				} catch (KeyStoreException e) {
					chars.setProperty("creator", "Unknown");
				}
				chars.setProperty("certificate-type", "" + KeyStoreManager.KEY_ALGORITHME);
			}
			if (m_owner != null) {
				chars.setProperty(OWNER_KEY, m_owner);
			} else {
				chars.remove(OWNER_KEY);
			}
			chars.setProperty("type", getContentName());
			chars.setProperty("version", getVersion());
			// signed is true exactly when a KeyStoreManager is present, matching the signature
			// entries written below.
			chars.setProperty("signed", ""+(this.keyStoreManager != null));
			// cipher-algorithm tells readContent to build a decrypter: the value DES selects the
			// secret-key decrypter, any other the private-key one.
			if (this.writerCipher != null) {
				chars.setProperty("cipher-algorithm", writerCipher.getAlgorithm());
			}
			if (this.targetName != null) {
				chars.setProperty("target-owner", this.targetName);
			}

			// Caller properties are copied last, so a caller key such as type or version
			// overwrites the value set above.
			for (Enumeration key = this.m_properties.keys();key.hasMoreElements();) {
				String k = (String) key.nextElement();
				chars.setProperty(k, this.m_properties.getProperty(k));
			}
			
			// Written as XML so readContent can parse it with loadFromXML.
			chars.storeToXML(zout, "UTF-16");
	
			// store the structure
			if (entries != null) {
				for (Iterator<MultipleObfuscatedFileEntry> iter = entries.iterator(); iter.hasNext();) {
					MultipleObfuscatedFileEntry element = iter.next();
					ze = new ZipEntry(element.getContentEntryName());
					zout.putNextEntry(ze);
					byte[] data = element.getContentAsData();		
					// Each entry is encrypted with its own doFinal call, so fillEntry can decrypt
					// every entry independently.
					if (writerCipher != null) {
						try {
							data = this.writerCipher.doFinal(data);
						}catch (Exception e) {
							throw new IOException("Unable to crypt data, reason : "+e.getMessage());
						}
					}
					zout.write(data);
		
					if (keyStoreManager != null) {
						try {
							// The signature covers the encrypted bytes, so a reader must check it
							// before decrypting, as fillEntry does.
							byte[] sign = keyStoreManager.createSignature(data);
							ze = new ZipEntry(element.getSignatureEntryName());
							zout.putNextEntry(ze);
							zout.write(sign);
						} catch(IOException e) {
							throw e;
						} catch (Exception e) {
							throw new IOException("Unable to create Signature file.");
						}
					}
				}
			}
			
			// The certificate goes into owner.cer so readContent can load it before checking entry
			// signatures.
			if (keyStoreManager != null) {
				try {
					ByteArrayOutputStream bout = new ByteArrayOutputStream();
					ze = new ZipEntry(getOwnerCertificateName());
					zout.putNextEntry(ze);
					keyStoreManager.exportSelfCertificate(bout, false);
					zout.write(bout.toByteArray());
				} catch(Exception e) {
					throw new IOException("Unable to write certificate to file, reason : "+e.getMessage());
				}
			}
			
		} finally {
			zout.close();
		}
	}
		
	/**
	 * Loads every entry into memory before any parsing, keyed by its ZipEntry, so the whole
	 * archive must fit in memory.
	 */
	private static Hashtable<ZipEntry, byte[]> readEntries(ZipInputStream zin) throws IOException {
		Hashtable<ZipEntry, byte[]> ret = new Hashtable<ZipEntry, byte[]>();
		for (ZipEntry zes = zin.getNextEntry(); zes != null; zes = zin.getNextEntry()) {
			ret.put(zes, readInputStream(zin));
		}
		return ret;
	}

	/**
	 * Linear, case-insensitive search by name; if two names differ only in case, whichever is
	 * enumerated first is returned.
	 */
	private static ZipEntry findEntry(Hashtable<ZipEntry, byte[]> data, String name) {
		if (data == null) return null;
		for (Enumeration e = data.keys(); e.hasMoreElements();) {
			ZipEntry zes = (ZipEntry) e.nextElement();
			if (zes.getName().equalsIgnoreCase(name)) {
				return zes;
			}
		}
		return null;
	}
	
	private static byte[] findData(Hashtable<ZipEntry, byte[]> data, String name) {
		if (data == null) return null;
		for (Enumeration<ZipEntry> e = data.keys(); e.hasMoreElements();) {
			ZipEntry zes = e.nextElement();
			if (zes.getName().equalsIgnoreCase(name)) {
				return data.get(zes);
			}
		}
		return null;
	}
	
	/**
	 * Matches by name rather than by the ZipEntry object, case-insensitively like the name
	 * overload.
	 */
	private static byte[] findData(Hashtable<ZipEntry, byte[]> data, ZipEntry zes) {
		if (data == null) return null;
		for (Enumeration<ZipEntry> e = data.keys(); e.hasMoreElements();) {
			ZipEntry lzes = e.nextElement();
			if (lzes.getName().equalsIgnoreCase(zes.getName())) {
				return data.get(lzes);
			}
		}
		return null;
	}
	
	public List<MultipleObfuscatedFileEntry> readContent(InputStream in) throws IOException {
		String tmp = null;
		int code = 0;
		// Clears state from any earlier read so properties, owner, certificate and entries reflect
		// only this archive.
		m_properties.clear();
		readerCertificate = null;
		m_owner = null;
		m_entries = new Vector<MultipleObfuscatedFileEntry>();
		Hashtable<ZipEntry, byte[]> entries = new Hashtable<ZipEntry, byte[]>();
		boolean legacy = true;
		
		ZipInputStream zin = new ZipInputStream(in);
		entries = readEntries(zin);
		
		Properties chars = null;
		// The older dunes-info entry wins when both exist; with neither, the archive is rejected.
		ZipEntry zes = findEntry(entries, getInfoEntryNameOld());
		if (zes == null) {
			zes = findEntry(entries, getInfoEntryName());
			if (zes == null) {
				throw new InvalidObfuscatedFileException("Missing dunes-info informations");
			}
			InputStream tmpZin = new ByteArrayInputStream(findData(entries, zes));
			chars = new Properties();
			chars.loadFromXML(tmpZin);
			legacy = false;
			tmpZin.close();
		} else {
			InputStream tmpZin = new ByteArrayInputStream(findData(entries, zes));			
			chars = new Properties();
			chars.load(tmpZin);
			tmpZin.close();
		}
		
		// Without cipher-algorithm, the reader cipher left by setPassword or an earlier read stays
		// in use.
		if (chars.getProperty("cipher-algorithm") != null) {
			try {
				if (chars.getProperty("cipher-algorithm").equals("DES")) {
					// Any failure here, a null KeyStoreManager included, reaches the caller as an
					// IOException.
					this.readerCipher = this.keyStoreManager.createSelfSecretCipherDecrypter();
				} else {
					this.readerCipher = this.keyStoreManager.createSelfPrivateCipherDecrypter();
				}
			} catch (Exception e) {
				throw new IOException("Unable to created Decrypter Cipher, reason :  "+e.getMessage());
			}
		}
		
		String owner = chars.getProperty(OWNER_KEY);
		m_version = chars.getProperty("version");
		// The inherited readUnicode flag changes only when unicode is present; otherwise its
		// previous value stays.
		if (chars.getProperty("unicode") != null) {
			readUnicode = Boolean.valueOf(chars.getProperty("unicode"));
		}
		// getProperty then returns the archive metadata, including fixed keys such as type and
		// version.
		m_properties.putAll(chars);

		try {
			// Loaded before the entry loop because fillEntry checks signatures against
			// readerCertificate.
			zes = findEntry(entries, getOwnerCertificateName());
			if (zes != null) {
				InputStream tmpZin = new ByteArrayInputStream(findData(entries, zes));
				
				readerCertificate = KeyStoreManager.loadCertificate(tmpZin);
				tmpZin.close();
			}
		} catch(Exception e) {
			throw new IOException("Unable to write certificate to file, reason : "+e.getMessage());
		}
		

		// -1 means no owner; an owner of length 300 gives key 300 % 255 = 45.
		int key = -1;
		
		if (owner != null && owner.length() > 0) {
			key = owner.length() % 255;
			m_owner = owner;
		}		
				
		// Entries are dispatched by name prefix: ENTRY and INFO are decoded with the inherited
		// read and key, DUNES-ENTRY and DUNES-INFO go through fillEntry, and other names such as
		// the metadata and owner.cer are skipped.
		for (Enumeration<ZipEntry> e = entries.keys(); e.hasMoreElements();) {
			zes = e.nextElement();
			String entry = zes.getName();
			// The name is split on '/' into prefix, type and id; a name missing type or id is
			// logged and skipped.
			if (entry.startsWith("ENTRY")) {
				StringTokenizer st = new StringTokenizer(entry, "/");
				st.nextElement();
				try {
					InputStream tmpZin = new ByteArrayInputStream(findData(entries, zes));
					String type = st.nextToken();
					String id = st.nextToken();
					StringWriter out = new StringWriter();
					read(out, tmpZin, key);
					out.close();
					tmpZin.close();
					MultipleObfuscatedFileEntry element = new MultipleObfuscatedFileEntryElement(type, id);
					// These entries arrive as decoded strings rather than bytes.
					element.setLegacyStringContent(out.toString());
					m_entries.add(element);
					
				} catch (NoSuchElementException ex) {
					ex.printStackTrace();
				}
				continue;
			}
			
			// Same handling as ENTRY, but builds an info entry.
			if (entry.startsWith("INFO")) {
				StringTokenizer st = new StringTokenizer(entry, "/");
				st.nextElement();

				
				try {
					InputStream tmpZin = new ByteArrayInputStream(findData(entries, zes));

					String type = st.nextToken();
					String id = st.nextToken();
					StringWriter out = new StringWriter();
					read(out, tmpZin, key);
					out.close();
					tmpZin.close();
					MultipleObfuscatedFileEntry element = new MultipleObfuscatedFileEntryInfo(type, id);
					element.setLegacyStringContent(out.toString());
					m_entries.add(element);
				} catch (NoSuchElementException ex) {
					ex.printStackTrace();
				}
				continue;
			}
			
			// Tokens are read outside any try here, so a DUNES name without type and id throws
			// NoSuchElementException out of readContent.
			if (entry.startsWith("DUNES-ENTRY")) {
				StringTokenizer st = new StringTokenizer(entry, "/");
				// skip the prefix
				st.nextElement();
				
				String type = st.nextToken();
				String id = st.nextToken();
				MultipleObfuscatedFileEntry element = new MultipleObfuscatedFileEntryElement(type, id);

				// fillEntry checks, decrypts and adds the element to m_entries itself.
				fillEntry(entries, zes, element);
				continue;
			}			

			if (entry.startsWith("DUNES-INFO")) {
				StringTokenizer st = new StringTokenizer(entry, "/");
				// skip the prefix
				st.nextElement();
				
				String type = st.nextToken();
				String id = st.nextToken();
				MultipleObfuscatedFileEntry element = new MultipleObfuscatedFileEntryInfo(type, id);
				
				fillEntry(entries, zes, element);
				continue;
			}	
			
		}

		// Entry order follows Hashtable enumeration, not the order of entries in the archive.
		return m_entries;
	}
	
	
	/**
	 * Read the content of an input stream and return the read datas.
	 * 
	 * @param in input stream used to read datas.
	 * @return a byte array corresponding to the defined input stream.
	 * @throws IOException if an input/output error occurs
	 */
	public static byte[] readInputStream(InputStream in) throws IOException {
		// Copies everything from in into memory through ByteArrayHelper.fillOutputStream, called
		// with 10240.
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		ByteArrayHelper.fillOutputStream(in, bout, 10240);
		return bout.toByteArray();
	}

	/**
	 * Checks the stored bytes first and decrypts second, matching writeContent, which signs after
	 * encrypting; a missing or failing signature aborts the whole read.
	 */
	private void fillEntry(Hashtable<ZipEntry, byte[]> entries, ZipEntry zes, MultipleObfuscatedFileEntry element) throws IOException {
		try {
			byte[] content = findData(entries, zes);				
			if (keyStoreManager != null) {
				// With a KeyStoreManager, every DUNES entry must have its signature entry.
				ZipEntry zesig = findEntry(entries, element.getSignatureEntryName());				
				if (zesig == null) {
					throw new IOException("Unable to find signature for entry : "+element.getType()+" : "+element.getId());
				}				
				byte[] signature = findData(entries, zesig);
				
				try {
					// The IOException thrown on a false result is caught just below and rethrown
					// with its message in brackets, so both failures reach the caller as
					// IOException.
					if (!KeyStoreManager.verifySignature(this.readerCertificate, signature, content)) {
						throw new IOException("Unable to verify signature for entry : "+element.getType()+" : "+element.getId());
					}
				} catch (Exception e1) {
					throw new IOException("Unable to verify signature for entry : "+element.getType()+" : "+element.getId()
						+" ["+e1.getMessage()+"]");
				}
			}
			try {
				// A null reader cipher leaves the content as stored; doFinal failures become
				// IOException.
				if (this.readerCipher != null) {
					content = readerCipher.doFinal(content);
				}
				element.setContentAsData(content);
				m_entries.add(element);
			} catch(Exception e) {
				throw new IOException("Unable to decrypt data entry, reason : "+e.getMessage());
			}			

		} catch (NoSuchElementException ex) {
			ex.printStackTrace();
		}		
	}
	
	public String getOwner() {
		return m_owner;
	}
	
	public List getEntries() {
		return m_entries;
	}
	
	public String getContentVersion() {
		return m_version;
	}

	/**
	 * @return the readerCertificate
	 */
	public X509Certificate getReaderCertificate() {
		return readerCertificate;
	}
		
}
