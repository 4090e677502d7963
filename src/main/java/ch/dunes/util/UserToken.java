/*
 * Holds a user name and password as a serializable credential and compares two such credentials.
 * It also offers a static, reversible text encoding of a password string: a three-digit decimal
 * length, then two hex digits per position, padded with random filler.
 */
package ch.dunes.util;

import java.io.Serializable;
import java.util.Random;

public class UserToken implements Serializable
{
    private String uName;

    private char[] password;

    private static final long serialVersionUID = 2L;

    public UserToken( String pUserName, char[] pPassword )
    {
        super();
        this.uName = null;
        this.password = null;
        this.uName = pUserName;
        this.password = pPassword;
    }

    /**
     * A null password becomes an empty array, so tokens built here never hold a null password.
     */
    public UserToken( String pUserName, String password )
    {
        this.uName = null;
        this.password = null;
        this.uName = pUserName;
        if( password != null )
            this.password = password.toCharArray();
        else
            this.password = new char[0];
    }

    public String getUserName()
    {
        return uName;
    }

    public char[] getPassword()
    {
        return password;
    }

    /**
     * Each character is shifted by its index before hex conversion; for "ab" the output is "002",
     * then "61" (97+0) and "63" (98+1), then 30 random pairs, 67 characters in all.
     */
    public static String encodePassword( String pass )
    {
        StringBuffer encoded;
        Random random;
        int size;
        int i;
        encoded = new StringBuffer();
        random = new Random( System.currentTimeMillis() );
        size = pass.length();
        // Short passwords are padded so the output always carries at least 32 character positions.
        if( size < 0x20 )
            size = 0x20;
        if( pass.length() < 10 )
            encoded.append( "00" + pass.length() );
        else
        if( size < 100 )
            encoded.append( "0" + pass.length() );
        else
            encoded.append( pass.length() );
        for( i = 0; i < size; i++ )
        {
            int ch = 0;
            if( i < pass.length() )
                ch = pass.charAt( i );
            else
                ch = Math.abs( random.nextInt() % 100 );
            String tmp;
            for( tmp = Integer.toHexString( ch + i ); tmp.length() < 2; tmp = "0" + tmp );
            encoded.append( tmp );
        }

        return encoded.toString();
    }

    public static String decodePassword( String encoded )
    {
        StringBuffer decoded;
        int pos;
        int length;
        decoded = new StringBuffer();
        if( encoded.length() < 32 )
            throw new IllegalArgumentException( "String too short !" );
        // The first three characters give the decimal length; each following hex pair minus its
        // index is one character, so "002" then "61","63" decodes to "ab" and the random filler is
        // ignored.
        pos = 3;
        length = Integer.parseInt( encoded.substring( 0, 3 ) );
        for( int i = 0; i < length; i++ )
        {
            int ch = Integer.parseInt( encoded.substring( pos, pos + 2 ), 16 ) - i;
            decoded.append( (char)ch );
            if( pos < encoded.length() )
                pos += 2;
            else
                break;
        }

        return decoded.toString();
    }

    /**
     * Both arrays must be non-null; they match only with equal length and identical characters at
     * every index.
     */
    public static boolean samePassword( char pass1[], char pass2[] )
    {
        if( pass1.length == pass2.length )
        {
            for( int i = 0; i < pass1.length; i++ )
                if( pass1[i] != pass2[i] )
                    return false;

            return true;
        } else
        {
            return false;
        }
    }

    /**
     * User names match case-insensitively and a null name on either side means no match; the
     * passwords must then both be null or hold the same characters.
     */
    public boolean sameUser( UserToken usr )
    {
        boolean isEqual = false;
        String uName1 = getUserName();
        String uName2 = usr.getUserName();
        if( uName1 != null && uName2 != null )
            isEqual = uName1.equalsIgnoreCase( uName2 );
        if( isEqual )
            if( getPassword() != null && usr.getPassword() != null )
                isEqual = samePassword( getPassword(), usr.getPassword() );
            else
            if( getPassword() == null && usr.getPassword() == null )
                isEqual = true;
            else
                isEqual = false;
        return isEqual;
    }

    public String toString()
    {
        return super.toString() + " user : " + uName;
    }

}
