/*
 * Adds certificates from the XML written by XmlCertificateExporter to the server keystore and
 * saves it. importJSSECACERTS loads the keystore, or the runtime jssecacerts when the configured
 * file is missing. It reads the whole input into memory, passes it to importInKeyStore and writes
 * the keystore back to the same file.
 */
package ch.dunes.vso.configuration.web.commons;

import ch.dunes.security.DunesSecurityCache;
import ch.dunes.io.ByteArrayHelper;
import ch.dunes.util.VSOPathConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Vector;

import org.apache.log4j.Logger;

public class XmlCertificateImporter {
	
	public static void importJSSECACERTS(InputStream in) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException 
	{
		
		String ksName = VSOPathConstants.getKeystoreFile();
		
		if(!new File(ksName).exists())
		{
			ksName = System.getProperty("java.home") + "/lib/security/jssecacerts"; 
		}
			 
			char[] ksPassword = DunesSecurityCache.KEYSTORE_PASSWORD.toCharArray();
		
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType() );
			
			FileInputStream ksis = new FileInputStream(  ksName );
			try {
				keyStore.load( ksis, ksPassword );
			} finally {
				ksis.close();
			}
			

			ByteArrayOutputStream out = new ByteArrayOutputStream(128);
			ByteArrayHelper.fillOutputStream(in, out, 128);
			
			// The bytes are decoded with the platform default charset, matching the exporter's
			// getBytes.
			importInKeyStore(new String(out.toByteArray()), keyStore);

			
			// The keystore is serialized to memory before the file is opened, because opening it
			// with append false truncates it; a failure in store leaves the file as it was.
			ByteArrayOutputStream ksBuf = new ByteArrayOutputStream();
			keyStore.store(ksBuf,ksPassword);
			FileOutputStream ksOs = new FileOutputStream(ksName,false);
			try {
				ksOs.write(ksBuf.toByteArray());
				ksOs.flush();
			} finally {
				ksOs.close();
			}
	}
	
	
	
	/**
	 * Certificates the keystore already holds under any alias are only logged. New ones are added
	 * under an "ssl:" alias, so a later export includes them.
	 */
	public static void importInKeyStore(String xml, KeyStore keyStore) throws KeyStoreException
	{
		XmlCertificateReader reader = new XmlCertificateReader();
		// An unreadable certificate fails the import before any certificate is added
		if(reader.parseWithContent(xml) != 0)
			throw new KeyStoreException("Unable to read certificate datas !", reader.getError());
		Vector<X509Certificate> certificates = reader.getCertificates(); 
		for(X509Certificate certificate : certificates)
		{
			if(keyStore.getCertificateAlias(certificate) == null)
			{			
				String alias = "ssl:" + certificate.getIssuerDN().getName();
				// An alias already taken grows by underscores until free: if "ssl:CN=A" exists,
				// the next try is "ssl:CN=A_", then "ssl:CN=A__".
				while(keyStore.getCertificate(alias) != null)
				{
					alias = alias + "_";
				}
				keyStore.setCertificateEntry(alias, certificate);
				Logger.getLogger(XmlCertificateImporter.class).info("Import certificate with CN : " + certificate.getIssuerDN().getName());
			}
			else
			{
				Logger.getLogger(XmlCertificateImporter.class).info("Certificate already exists  : " + certificate.getIssuerDN().getName());
			}
		}
	}
	
}
