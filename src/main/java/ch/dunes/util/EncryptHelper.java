/*
 * Converts strings to and from an encrypted text form. The one-argument methods delegate to
 * UserToken and pass null through as null. The two-argument pair Base64-encodes the text, encrypts
 * it with a passphrase cipher from KeyStoreManager, Base64-encodes the result and strips the '='
 * characters. Decryption reverses these steps in the opposite order.
 */
package ch.dunes.util;

import ch.dunes.crypto.KeyStoreManager;

import javax.crypto.Cipher;


public class EncryptHelper {

	public static String encrypt(String clearText) {
		if(clearText !=null) {
			return UserToken.encodePassword(clearText);
		}
		return null;
	}

	public static String decrypt(String encryptedText) {
		if(encryptedText !=null) {
			return UserToken.decodePassword(encryptedText);
		}
		return null;
	}



	private static String getPassphrase()
	{
		return "Error while running the server";	
	}

	public static String encrypt(String clearText, boolean useKeystoreFile) throws Exception {
		Cipher cipher = KeyStoreManager.createPasswordSymetricCipher(getPassphrase(),Cipher.ENCRYPT_MODE);
		// The text bytes use the platform default charset, and the MIME encoder wraps lines at 76
		// characters. A null clearText throws NullPointerException here.
		byte[] cipherText = cipher.doFinal(java.util.Base64.getMimeEncoder(76, new byte[] { '\n' }).encodeToString(clearText.getBytes()).getBytes());
		// The '=' characters are removed from the output; decrypt relies on the JDK decoder not
		// requiring padding.
		return java.util.Base64.getMimeEncoder(76, new byte[] { '\n' }).encodeToString(cipherText).replace("=","");
	}

	public static String decrypt(String cipherText, boolean useKeystoreFile) throws Exception {

		while (cipherText.length()%8 != 0) {
			cipherText+="=";
		}
		// The padding added above counts the line breaks of a long text; the JDK decoder needs none.
		byte[] encodedClearText = java.util.Base64.getMimeDecoder().decode(cipherText.replace("=", ""));
		Cipher cipher = KeyStoreManager.createPasswordSymetricCipher(getPassphrase(),Cipher.DECRYPT_MODE);
		byte[] decodedClearText = cipher.doFinal(encodedClearText);
		// The decrypted bytes are themselves Base64 text, produced by the inner encoding step in
		// encrypt.
		byte[] clearText = java.util.Base64.getMimeDecoder().decode(new String(decodedClearText));	
		return new String(clearText);
	}


	/**
	 * Round-trips one sample string through both method pairs and prints each result.
	 */
	public static void main(String[] args) {
		try {
			String passwd = "Hello it's me Mario !!";


			String cryptedPass = encrypt(passwd,false);
			System.out.println("Encoded : " + cryptedPass);
			String newPass = decrypt(cryptedPass,false);
			System.out.println("decoded : " + newPass);
			
			cryptedPass = encrypt(passwd);
			System.out.println("Encoded : " + cryptedPass);
			newPass = decrypt(cryptedPass);
			System.out.println("decoded : " + newPass);

		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}

}
