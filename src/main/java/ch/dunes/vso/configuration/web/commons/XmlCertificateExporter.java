/*
 * Writes the SSL trust certificates of the server keystore as an XML certificates-list, where each
 * certificate element holds the MIME Base64 of one encoded certificate. exportJSSECACERTS loads
 * the keystore, falling back to the Java runtime's jssecacerts when the configured file is absent,
 * and writes the XML built by getXmlForCertificateForKeyStore. getXmlForCertificateList builds the
 * same format from a given collection.
 */
package ch.dunes.vso.configuration.web.commons;

import ch.dunes.security.DunesSecurityCache;
import ch.dunes.util.VSOPathConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Enumeration;


public class XmlCertificateExporter {

	public static void exportJSSECACERTS(OutputStream out) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException
	{
		String ksName = VSOPathConstants.getKeystoreFile(); 

		if(!new File(ksName).exists())
		{
			ksName = System.getProperty("java.home") + "/lib/security/jssecacerts"; 
		}
			 
			// The configured file and the fallback are both opened with the same password from
			// DunesSecurityCache.
			char[] ksPassword = DunesSecurityCache.KEYSTORE_PASSWORD.toCharArray();
		
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType() );
			FileInputStream ksis = new FileInputStream(  ksName );
			try {
				keyStore.load( ksis, ksPassword );
			} finally {
				ksis.close();
			}
			
			//export only alias starting with ssl:
			String xml = getXmlForCertificateForKeyStore(keyStore);
			
			// getBytes uses the platform default charset, as does the String that
			// XmlCertificateImporter builds from these bytes.
			out.write(xml.getBytes());
		
	}
	public static String getXmlForCertificateForKeyStore(KeyStore keyStore) throws KeyStoreException, CertificateEncodingException 
	{
		
		Enumeration<String> aliases = keyStore.aliases();
		StringBuffer buffer = new StringBuffer("<certificates-list>");
		while(aliases.hasMoreElements())
		{
			String a = aliases.nextElement();
			
			Certificate cert = keyStore.getCertificate(a);
			// Only X.509 certificates whose alias starts with "ssl:", in any case, are written;
			// "SSL:host" qualifies, "mykey" does not.
			if(cert instanceof X509Certificate && a.toLowerCase().startsWith("ssl:"))
			{
				X509Certificate x509cert = (X509Certificate) cert;
				appendCertificate(x509cert, buffer);
			}
			
			
		}
		
		buffer.append("</certificates-list>");
		return buffer.toString();
	}

	public static String getXmlForCertificateList(Collection<X509Certificate> certificates) throws CertificateEncodingException
	{
		StringBuffer buffer = new StringBuffer("<certificates-list>");
		
		for(X509Certificate certificate : certificates)
		{
			appendCertificate(certificate, buffer);
		}
		
		buffer.append("</certificates-list>");
		return buffer.toString();
	}
	/**
	 * Wraps the DER bytes in CDATA. The MIME encoder breaks the Base64 into 76-character lines
	 * joined by '\n', which the MIME decoder in XmlCertificateReader skips.
	 */
	private static void appendCertificate(X509Certificate certificate, StringBuffer buffer) throws CertificateEncodingException
	{
		buffer.append("<certificate><![CDATA[");
		java.util.Base64.Encoder base64encoder = java.util.Base64.getMimeEncoder(76, new byte[] { '\n' });
		buffer.append(base64encoder.encodeToString(certificate.getEncoded()));
		buffer.append("]]></certificate>");
	}
	
}
