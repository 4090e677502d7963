/*
 * Turns an X.509 certificate into two parallel eight-entry string arrays for display: localized
 * header labels from getInformationKeys and matching values from getInformationValues. Both use
 * the same order: subject CN, O, OU, country, key algorithm, serial, validity range and MD5
 * fingerprint. Any failure while reading the certificate yields eight empty strings, so callers
 * can still pair labels and values by index.
 */
package ch.dunes.vso.configuration.web.commons.keystore;

import ch.dunes.crypto.KeyStoreManager;
import ch.dunes.util.Localizator;

import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.MessageFormat;

import org.apache.log4j.Logger;

import sun.security.x509.X500Name;

/**
 * Helper pour la manipulation des entêtes de certificat.
 */
public class CertificateAttributeViewHelper {

	/**
	 * Shared localizer for the label texts and the validity pattern; the bundle path is resolved
	 * through this class's class loader.
	 */
	static Localizator _localizator = 
		new Localizator(
				CertificateAttributeViewHelper.class.getClassLoader(), 
				"ch/dunes/vso/configuration/web/commons/resources/Configuration");

	/**
	 * @return keys
	 */
	public static String[] getInformationKeys(){
		String[] keys = {
			_localizator.getResourceString("CN"),
			_localizator.getResourceString("O"),
			_localizator.getResourceString("OU"),
			_localizator.getResourceString("COUNTRY"),
			_localizator.getResourceString("PUBLIC_KEY"),
			_localizator.getResourceString("SERIAL_NUMBER"),
			_localizator.getResourceString("VALIDITY"),
			_localizator.getResourceString("MD5_FINGERPRINT")
		};
		return keys;
	}
	
	/**
	 * Expects an X509Certificate; any other type throws ClassCastException before the try block,
	 * so that case is not caught here.
	 */
	public static String[] getInformationValues(Object value){
		X509Certificate cert = (X509Certificate)value;
		try {
			// getX500Name returns null when the subject cannot be parsed; the first getter call on
			// it then throws, and the catch below returns the empty row.
			X500Name x500Name = getX500Name(cert);
			StringBuffer serial = new StringBuffer();
			// Serial errors are handled here so the rest of the row still fills, with the
			// exception message shown in the serial column.
			try {
				BigInteger bi = cert.getSerialNumber();
				serial.append(toHexSerial(bi));
			} catch (Exception e){
				serial.append(e.getMessage());
			}
			String key = cert.getPublicKey().getAlgorithm();
			
			String start = DateFormat.getDateInstance().format(cert.getNotBefore());
			String end = DateFormat.getDateInstance().format(cert.getNotAfter());
			// Start and end dates are formatted in the default locale and passed as arguments {0}
			// and {1} of the localized pattern.
			String validity = MessageFormat.format(
					_localizator.getResourceString("VALIDITY_PATTERN"), 
					start,
					end); 
			
			String fingerprint = KeyStoreManager.getCertFingerPrint("MD5", cert);
			
			String[] values = {
					x500Name.getCommonName(),
					x500Name.getOrganization(),
					x500Name.getOrganizationalUnit(),
					x500Name.getCountry(),
					key,
					serial.toString(),
					validity,
					fingerprint
			};
			return values;
		} catch (Exception e){
			Logger.getLogger(CertificateAttributeViewHelper.class).error(e);
		}
		// Eight empty strings keep the length equal to getInformationKeys, so index pairing by
		// callers still works.
		return new String[]{"","","","","","","",""};
	}
	
	/**
	 * Only the low 32 bits are shown: each pass takes the lowest byte, prepends its two hex
	 * digits, then shifts right by 8. For 0x1A2B3C4D5E the passes give 5E, 4D, 3C, 2B, producing
	 * "2B 3C 4D 5E". A space is prepended only after the first three groups, so there is no
	 * leading space.
	 */
	public static String toHexSerial(BigInteger serial){
		StringBuffer buffer = new StringBuffer();
		BigInteger bi = serial;
        for(int i = 0; i <4; i++)
        {
        	String xx = byte2hex(bi.byteValue());
            buffer.insert(0, xx);
            bi = bi.shiftRight(8);
            if (i < 3)
                buffer.insert(0, " ");
        }
        return buffer.toString();
    }
	
	private static String byte2hex(byte byte0)
    {
		StringBuffer buff = new StringBuffer();
        char ac[] = {
        	    '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 
        	    'A', 'B', 'C', 'D', 'E', 'F' };
        // Masking after the int promotion drops the sign extension, so a negative byte such as -1
        // gives nibbles 15 and 15, that is "FF".
        int i = (byte0 & 0xf0) >> 4;
        int j = byte0 & 0xf;
        buff.append(ac[i]);
        buff.append(ac[j]);
        return buff.toString();
    }
	
	protected static X500Name getX500Name(X509Certificate cert){
		X500Name x500Name = null;
		try {
            x500Name = new X500Name(cert.getSubjectX500Principal().getName());
		}catch (IOException e) {
			Logger.getLogger(CertificateAttributeViewHelper.class).error(e);
		}
		return x500Name;
			
	}
	
}
