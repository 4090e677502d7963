package ch.dunes.login;

import ch.dunes.util.ByteHelper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Utility class to handle password encryption.
 * 
 */
public class MD5PasswordHelper {

    /**
     * Encrypts password and name with MD5. Both name and password are chars !
     * 
     * @param name
     *            name
     * @param password
     *            password
     * @return encrypted byte array
     */
    public static byte[] encryptPassword(String name, char[] password) {
        byte[] digest = null;

        byte[] data = new byte[name.length() + password.length];

        int index = 0;

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");

            // add name
            for (int i = 0; i < name.length(); i++) {
                data[index] = (byte) (name.charAt(i) & 0xff);
                index++;
            }

            // add password
            for (int i = 0; i < password.length; i++) {
                data[index] = (byte) (password[i] & 0xff);
                index++;
            }

            digest = md.digest(data);
        } catch (NoSuchAlgorithmException e) {
            System.err.println("MD5 algorithme not found !");
        }

        return digest;
    }

    /**
     * Checks, if password is same.
     * 
     * @param name
     *            name
     * @param password
     *            password
     * @param digest
     *            old digest to check against
     * @return true, if digests were equal
     */
    public static boolean isSamePassword(String name, char[] password, byte[] digest) {
        byte[] enc = encryptPassword(name, password);

        // equal ??
        return MessageDigest.isEqual(enc, digest);

    }

    public static void main1(String[] args) {
        String name = "system";
        char pwd[] = { 'd', 'u', 'n', 'e', 's' };
        char pwdWrong[] = { 't', 'e', 's', 't', '0', '2' };

        byte[] digest = encryptPassword(name, pwd);

        if (isSamePassword(name, pwd, digest)) {
            System.out.println("First test ok !");
        }

        if (!isSamePassword(name, pwdWrong, digest)) {
            System.out.println("Second test ok !");
        }

        if (!isSamePassword("gogo", pwd, digest)) {
            System.out.println("Third test ok !");
        }

        if (!isSamePassword("test", pwd, digest)) {
            System.out.println("Fourth test ok !");
        }

        String hexOfPassword = ByteHelper.hex2string(digest);
        System.out.println("password : '" + hexOfPassword + "'");
    }
}
