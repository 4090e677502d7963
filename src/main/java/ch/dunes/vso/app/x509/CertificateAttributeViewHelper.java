/*
 * Fills a two-column attribute view with details of an X.509 certificate. getInformationKeys gives
 * eight localized labels, and getInformationValues gives eight values in the same order. setupView
 * passes the two arrays together. The name fields come from the certificate's subject, the serial
 * is shown as hex bytes, validity uses a localized pattern, and the MD5 fingerprint is included.
 */
package ch.dunes.vso.app.x509;

import ch.dunes.crypto.KeyStoreManager;
import ch.dunes.gui.SimpleAttributeView;
import ch.dunes.util.Localizator;

import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.MessageFormat;

import sun.security.x509.X500Name;

public class CertificateAttributeViewHelper {
	
	/**
	 * localizator used by this class.
	 */
	protected static Localizator _localizator = new Localizator(
			CertificateAccessory.class.getClassLoader(),
			"ch/dunes/vso/app/x509/CertificatePanel");
	
	public static void setupView(SimpleAttributeView view, X509Certificate obj) {
		// Keys and values are matched by index, so adding a row means changing both arrays at the
		// same position.
		view.setAttributes(getInformationKeys(), getInformationValues(obj));
	}
	
	public static String[] getInformationKeys() {
		String[] keys = new String[8];
		keys[0] = _localizator.getResourceString("CN");
		keys[1] = _localizator.getResourceString("O");
		keys[2] = _localizator.getResourceString("OU");
		keys[3] = _localizator.getResourceString("COUNTRY");
		keys[4] = _localizator.getResourceString("PUBLIC_KEY");
		keys[5] = _localizator.getResourceString("SERIAL_NUMBER");
		keys[6] = _localizator.getResourceString("VALIDITY");
		keys[7] = _localizator.getResourceString("MD5_FINGERPRINT");

		return keys;
	}
	
	public static String[] getInformationValues(Object obj) {
		X509Certificate cert = (X509Certificate) obj;

		String cn = "";
		String o = "";
		String ou = "";
		String country = "";
		String algorithm = "";
		String serialNo = "";
		String validity = "";
		String md5FingerPrint = "";
		try {
			// getX500Name returns null if parsing fails. The next call then throws, and the outer
			// catch blanks every field.
			X500Name x500Name = getX500Name(cert);
			// Common Name
			cn = x500Name.getCommonName();
			// Organization
			o = x500Name.getOrganization();
			// Organization Unit
			ou = x500Name.getOrganizationalUnit();
			// Country
			country = x500Name.getCountry();
			// Public Key : Algorithm
			algorithm = cert.getPublicKey().getAlgorithm();
			// Serial Number
			StringBuffer serialNoBuffer = new StringBuffer();
			// A failure while formatting the serial puts the exception message in that field
			// instead of aborting the whole row.
			try {
				serialNoBuffer.append(toHexSerial(cert.getSerialNumber()));
			} catch (Exception e) {
				serialNoBuffer.append(e.getMessage());
			}
			serialNo = serialNoBuffer.toString();

			// Validity
			String notBefore = DateFormat.getDateInstance().format(
					cert.getNotBefore());
			String notAfter = DateFormat.getDateInstance().format(
					cert.getNotAfter());
			String[] args = { notBefore, notAfter };
			String pattern = _localizator.getResourceString("VALIDITY_PATTERN");
			// The pattern receives the two formatted dates as arguments {0} and {1}. The Object[]
			// cast passes the array as the varargs list rather than as one argument.
			validity = MessageFormat.format(pattern, (Object[]) args);

			// MD5 fingerprint
			md5FingerPrint = KeyStoreManager.getCertFingerPrint("MD5", cert);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure returns eight empty strings, so the result always has as many entries as
			// the keys.
			return new String[] { "", "", "", "", "", "", "", "" };
		}
		return new String[] { cn, o, ou, country, algorithm, serialNo,
				validity, md5FingerPrint };
	}
	
	/**
	 * Only the low four bytes are shown. The least significant byte is taken first and inserted at
	 * the front, so the output reads most significant first. For example, 0x0102030405 gives "02
	 * 03 04 05", and 0x1A gives "00 00 00 1A".
	 */
	public static String toHexSerial(BigInteger serial) {
		StringBuffer buff = new StringBuffer();
		BigInteger biTmp = serial;
		for (int l = 0; l < 4; l++) {
			buff.insert(0, byte2hex(biTmp.byteValue()));
			biTmp = biTmp.shiftRight(8);
			if (l < 3) {
				buff.insert(0, " ");
			}
		}
		return buff.toString();
	}
	
	private static String byte2hex(byte b) {
		StringBuffer buf = new StringBuffer();
		char[] hexChar = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'A', 'B', 'C', 'D', 'E', 'F' };
		// Masking with 0xf0 before shifting avoids sign extension: b = -1 gives high 15 and low
		// 15, so the result is "FF".
		int high = ((b & 0xf0) >> 4);
		int low = (b & 0x0f);
		buf.append(hexChar[high]);
		buf.append(hexChar[low]);
		return buf.toString();
	}
	
	/**
	 * retrieve the subject name of the passed certificate
	 */
	protected static X500Name getX500Name(X509Certificate cert) {
		X500Name name = null;
		try {
			// An IOException while parsing the subject name leaves the result null.
			name = new X500Name(cert.getSubjectX500Principal().getName());
		} catch (IOException e) {
		}
		return name;
	}
}
