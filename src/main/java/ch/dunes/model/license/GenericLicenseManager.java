/*
 * Encrypts and decrypts license payloads with DES in ECB mode with PKCS5 padding. The key is built
 * in the constructor. Payloads move between raw bytes, Base64 text and Properties. An instance
 * holds one ciphertext buffer: the init methods or setLicenseData/setProperties fill it, and
 * getLicenseData/getProperties decrypt it again, building a fresh Cipher for each call. The static
 * writeLicenseString and readLicenseString wrap this for a LicenseElement: writing merges owner,
 * target and extra properties, encrypts them and stores the Base64 string plus a generated
 * description, while reading decrypts the string and strips the two internal keys back out. main
 * runs a round trip through these paths and the XML writer and reader.
 */
package ch.dunes.model.license;

import ch.dunes.login.Base64;
import ch.dunes.util.LicenseException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 
 * Default license manager for encrypting or decrypting the license data
 * 
 *
 */
@Deprecated
public class GenericLicenseManager {
	
	/**
	 * Properties key used to store the owner of the license
	 */
	public static final String KEY_OWNER = "_DunesOwner";
	
	/**
	 * This value allow you to set the plugin for which this key is targeted
	 */
	public static final String KEY_PLUGIN = "_DunesPlugin";
	
	public static final String SECTION_START = "LICENSE";
	public static final String SECTION_KEY_START = "-----BEGIN LICENSE KEY-----";
	public static final String SECTION_KEY_END = "-----END LICENSE KEY-----";
	public static final String SECTION_INFO_START = "-----BEGIN LICENSE INFO-----";
	public static final String SECTION_INFO_END = "-----END LICENSE INFO-----";
	public static final byte LF = (byte) 10;
	
	protected static final Pattern BASE64_REGEXP = Pattern.compile("[A-Za-z0-9+/=]");
	
	/**
	 * Ciphertext buffer shared by the instance methods; while it is null, getEncryptedData,
	 * getBase64EncryptedData and getLicenseData all return null.
	 */
	private byte[] encryptedDatas;
	
	/**
	 * Key material handed to DESKeySpec on every createCipher call; DESKeySpec reads only its
	 * first 8 bytes.
	 */
	private byte[] password;
	
	
	public GenericLicenseManager() {
		// DES needs a key of at least 8 bytes
		String pwd = "CHANGEME";
		// Pads the text with underscores up to 8 characters, the minimum DESKeySpec accepts;
		// shorter key material would make it throw InvalidKeyException.
		while (pwd.length() < 8) {
			pwd += "_";
		}
		this.password = pwd.getBytes();
	}
	
	/**
	 * Stores the caller's array itself, not a copy, so later changes to that array show through
	 * here.
	 */
	public void initWithEncryptedData(byte[] encryptedDatas) {
		this.encryptedDatas = encryptedDatas;
	}

	
	/**
	 * Null input clears the buffer instead of failing, so a later getLicenseData returns null.
	 */
	public void initWithBase64EncryptedData(String b64Encoded) {
		if (b64Encoded != null) {
			this.encryptedDatas = Base64.decode(b64Encoded.toCharArray());
		} else {
			this.encryptedDatas = null;
		}
	}
	
	public byte[] getEncryptedData() {
		return this.encryptedDatas;
	}
	
	/**
	 * Inverse of initWithBase64EncryptedData; passing the result back there restores the same
	 * bytes, which is how license strings travel through LicenseElement.
	 */
	public String getBase64EncryptedData() {
		if (this.encryptedDatas != null) {
			return new String(Base64.encode(this.encryptedDatas));
		} else {
			return null;
		}
	}
	
	/**
	 * Encrypts in one doFinal call; PKCS5 padding always adds 1 to 8 bytes, so 20 input bytes
	 * become 24 and 16 also become 24. Null input leaves any earlier ciphertext in place, and
	 * every cipher failure is rewrapped as LicenseException keeping only the message.
	 */
	public void setLicenseData(byte[] src) throws LicenseException {
		if (src != null) {
			try {
				Cipher cipher = createCipher(Cipher.ENCRYPT_MODE);
				this.encryptedDatas = cipher.doFinal(src);
			} catch (Exception ex) {
				throw new LicenseException("Unable to decode license datas, reason : " + ex.getMessage());
			}
		} 
	}
	

	/**
	 * A wrong key usually shows as BadPaddingException, because the padding of the last block no
	 * longer checks out; ciphertext whose length is not a multiple of 8 gives
	 * IllegalBlockSizeException, and the two get distinct messages.
	 */
	public byte[] getLicenseData() throws LicenseException {
		if (this.encryptedDatas != null) {
			try {
				Cipher cipher = createCipher(Cipher.DECRYPT_MODE);
				return cipher.doFinal(this.encryptedDatas);
			} catch (BadPaddingException bpex) {
				throw new LicenseException("Bad decoder password");
			} catch (IllegalBlockSizeException ibx) {
				throw new LicenseException("Bad license data");
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new LicenseException("Unable to decode license datas, reason : " + ex.getMessage());
			}
		} else {
			return null;
		}
	}
	
	/**
	 * A new key and Cipher are built on each call, so no cipher state is shared between calls. ECB
	 * uses no IV, so equal plaintext under this key always yields equal ciphertext.
	 */
	private Cipher createCipher(int mode) throws InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
		SecretKeyFactory sf = SecretKeyFactory.getInstance("DES");
		DESKeySpec keySpec = new DESKeySpec(this.password);
		SecretKey key = sf.generateSecret(keySpec);
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(mode, key);
		return cipher;
	}
	
	/**
	 * Store the properties in the license
	 */
	public void setProperties(Properties prop) throws LicenseException, IOException {
		// Null properties are ignored. Properties.store writes escaped ISO 8859-1 text with a
		// timestamp comment line, so the same properties encrypted at different times give
		// different ciphertext.
		if (prop != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			prop.store(out, (String) null);
			setLicenseData(out.toByteArray());
		}
	}
	
	/**
	 * Read the property stored by the license
	 */
	public Properties getProperties() throws LicenseException, IOException {
		// The buffer must be set first: with no data, getLicenseData returns null and the
		// ByteArrayInputStream constructor then throws NullPointerException.
		ByteArrayInputStream in = new ByteArrayInputStream(getLicenseData());
		Properties prop = new Properties();
		// Properties.load skips the comment line written by store, so only the stored key/value
		// pairs come back.
		prop.load(in);
		return prop;
	}
	
	
	/**
	 * Store some information in the character serial field and as a description of the license 
	 */
	public static void writeLicenseString(LicenseElement license) throws LicenseException, IOException {
		
		// A license string can be written only once. An owner is required because
		// Properties.setProperty rejects a null value.
		if(license.getLicenseString() != null) throw new LicenseException("License String already set !");
		if(license.getOwner() == null) throw new LicenseException("Owner nor set !");
		
		Properties generatorProperties = new Properties();
		generatorProperties.setProperty(KEY_OWNER, license.getOwner());
		if (license.getPluginTarget() != null) {
			generatorProperties.setProperty(KEY_PLUGIN, license.getPluginTarget());
		}
		// Put the specified properties at the end to let them override the previous keys
		Properties localProperties = license.getProperties();
		if (localProperties != null) {
			// Keys are cast to String, so the local Properties must hold only String keys.
			Enumeration e = localProperties.keys();
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				generatorProperties.put(key, localProperties.getProperty(key));
			}
		}
		
		// A fresh manager encrypts under the constructor's key, which is the same key
		// readLicenseString uses to read it back.
		GenericLicenseManager lm = new GenericLicenseManager();
		lm.setProperties(generatorProperties);
		String b64EncryptedData = lm.getBase64EncryptedData();
		license.setLicenseString(b64EncryptedData);
		// The description is built from the element's own properties, not from the merged set, so
		// the internal keys show only as the owner and target lines.
		generateDescriprion(license);
	}
	
	
	/**
	 * Appends newline-separated 'key : value' lines after the owner and optional target, in
	 * Hashtable enumeration order, unsorted; owner SampleOwner, target X and max-vm=55 give
	 * 'License owner : SampleOwner\nTarget : X\nmax-vm : 55'.
	 */
	public static void generateDescriprion(LicenseElement license) {
		StringBuffer desc = new StringBuffer("License owner : " + license.getOwner() + "");
		if (license.getPluginTarget() != null) {
			desc.append("\nTarget : " + license.getPluginTarget());
		}
		Properties props = license.getProperties();
		
		if (props != null) {
			Enumeration e = props.keys();
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				String value = props.getProperty(key);
				desc.append("\n" + key + " : " + value);
			}
		}
		license.setLicenseDescription(desc.toString());
	}
	
	/**
	 * Get the serial number field and recreate the license
	 */
	public static void readLicenseString(LicenseElement license) throws LicenseException, IOException {
		// Decrypts the string and copies the result into a new Properties so the two internal keys
		// can be removed; only the element's properties are set from it, not its owner or target.
		if(license.getLicenseString() == null) throw new LicenseException("License String not set !");
		
		GenericLicenseManager lm = new GenericLicenseManager();
		lm.initWithBase64EncryptedData(license.getLicenseString());	
		Properties props = lm.getProperties();
		Properties noInternalProps = new Properties();
		noInternalProps.putAll(props);
		noInternalProps.remove(KEY_OWNER);
		noInternalProps.remove(KEY_PLUGIN);
		license.setProperties(noInternalProps);
		// A description that is already present, such as one read from an XML file, is kept; only
		// a missing one is rebuilt.
		if (license.getLicenseDescription() == null) {
			generateDescriprion(license);
		}
	}
	
	
	public static void main(String[] args) {
		
		try {
			
			
			try {
				// The provider is looked up by name through reflection, so its class is needed
				// only at run time; if it is missing, a message is printed and the test continues
				// with the default providers.
				Class aClass = Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider");
				if (aClass != null) {
					Provider p = (Provider) aClass.newInstance();
					Security.addProvider(p);
				}
			} catch (Exception ex) {
				System.err.println("Unable to add class 'org.bouncycastle.jce.provider.BouncyCastleProvider' as a Security provider, reason : " + ex.getMessage());
			}
			
			
			
			String test = "simple test with a large value of elements";
			String encodedBase64 = new String(Base64.encode(test.getBytes()));
			test = new String(Base64.decode(encodedBase64.toCharArray()));
			System.out.println(test);
			
			
			 
			
			GenericLicenseManager encGen = new GenericLicenseManager();
			encGen.setLicenseData("this is a simple string encoded with a cipher and more".getBytes());
			test = encGen.getBase64EncryptedData();
			
			System.out.println("1) " + test);
			
			GenericLicenseManager decGen = new GenericLicenseManager();
			decGen.initWithBase64EncryptedData(test);
			
			System.out.println("" + new String(decGen.getLicenseData()));
			
			Properties props = new Properties();
			props.setProperty("max-cpu", "100");
			props.setProperty("use-wsx", "true");
			
			encGen = new GenericLicenseManager();
			encGen.setProperties(props);
			test = encGen.getBase64EncryptedData();
			
			System.out.println("2) " + test);
			
			decGen = new GenericLicenseManager();
			decGen.initWithBase64EncryptedData(test);
			
			props = decGen.getProperties();
			Enumeration e = props.keys();
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				String value = props.getProperty(key); 
				System.out.println(key + "==" + value);
			}
			
			Collection elements = new Vector();
			
			System.out.println("License element test (WRITE)");
			
			LicenseElement license = new LicenseElement();
			license.setOwner("SampleOwner");
			license.setPluginTarget("VMware");
			props = new Properties();
			props.setProperty("max-vm", "55");
			props.setProperty("test", "true");
			license.setProperties(props);
			elements.add(license);
			

			LicenseElement serverLicense = new LicenseElement();
			serverLicense.setOwner("SampleOwner");
			serverLicense.setPluginTarget("VSO Server");
			serverLicense.setProperties(System.getProperties());
			
			// serverLicense takes all JVM system properties as its license properties and gets a
			// string and description, but only license is in the collection passed to the writer.
			GenericLicenseManager.writeLicenseString(serverLicense);
			GenericLicenseManager.writeLicenseString(license);
			
			
			XmlLicenseFileWriter writer = new XmlLicenseFileWriter(elements);
			writer.saveToFile(new File("C:/temp/zlicense.xml"));
			
			System.out.println("License element test (READ)");
			
			XmlLicenseFileReader reader = new XmlLicenseFileReader();
			
			// The written license-string tags carry the DunesGen1 decoder, so parsing decrypts
			// each string again and checks the whole write and read path.
			reader.parseWithPath("C:/temp/zlicense.xml");
			elements = reader.getLicenseElements();
			
			System.out.println("Found " + elements.size() + " license(s)");
			
		} catch (LicenseException lex) {
			lex.printStackTrace(); 
		} catch (IOException iox) {
			iox.printStackTrace(); 
		}
	}
}
