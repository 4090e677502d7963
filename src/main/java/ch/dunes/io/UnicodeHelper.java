/*
 * Moves characters over streams as 16-bit values written as two bytes, low byte first. It also
 * turns strings into four hex digits per character and back. decodeString reverses encodeString.
 * hasSpecialCharacters reports whether text holds CDATA delimiters or
 * anything XmlEncodingHelper rejects, and main runs an encode and decode round trip.
 */
package ch.dunes.io;

import ch.dunes.util.xml.XmlEncodingHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Unicode utility input/output
 */
public class UnicodeHelper {
	
	/**
	 * @param in InputStream to read
	 * @return The Unicode character read or -1 if the end of the stream has been reached
	 * @throws java.io.IOException If an I/O error occurs.
	 */
	public static int readUnicode (InputStream in)
		throws java.io.IOException {
		// Low byte comes first: bytes 0xAC then 0x20 give 0x20AC. A stream that ends after one
		// byte returns -1, and that byte is lost.
		int c1 = in.read ();
		if (c1 == -1) { return -1; }
		int c2 = in.read ();
		if (c2 == -1) { return -1; }
		return (c1 & 0xFF) | ((c2 & 0xFF) << 8);
	}
	
	/**
	 * @param out OutputStream to write
	 * @param c Unicode character to write
	 * @throws java.io.IOException If an I/O error occurs.
	 */
	public static void writeUnicode (OutputStream out, int c) throws IOException {
		// Writes the low byte, then the high byte, the order readUnicode expects; bits above 16
		// are dropped.
		out.write(c >>> 0 & 0xFF);
        out.write(c >>> 8 & 0xFF);
	}
      
    /**
     * Encode a String
     * @param str String to encode
     * @return String encoded
     */
    static public String encodeString( String str)
    {     
        if (str == null)
            return null;
        StringBuffer result = new StringBuffer();        
        for ( int idx=0; idx < str.length(); idx++)
        {
            // Lower-case hex, left-padded with zeros to four digits, e.g. 'A' (0x41) becomes
            // "0041".
            String tempStr = java.lang.Integer.toString( str.charAt(idx), 16);           
            for ( int idx2=0;idx2 < (4 - tempStr.length());idx2++)
                result.append("0");
            result.append(tempStr);
        }
        return result.toString();
    }
    
    /**
     * Decode an encoded String
     * @param encoded String to decode
     * @return String decoded
     * @throws IOException 
     */
    static public String decodeString( String encoded ) throws IOException
    {        
        if (encoded == null)
            return null;
        StringBuffer strBuff = new StringBuffer();
        try
        {
	        for ( int idx=0; idx < encoded.length(); idx+=4)
	        {
	            // Each group of four hex digits is one char, as encodeString wrote it. Non-hex
	            // text throws NumberFormatException, which is not caught.
	            Integer val = java.lang.Integer.parseInt(encoded.substring( idx, idx+4), 16);
	            strBuff.append( (char) val.intValue());
	        }          
        } catch (StringIndexOutOfBoundsException e) {}
        return strBuff.toString();        
    }
    
    /**
     * @param text Text to check
     * @return true if the parameter contains special character
     */
    public static boolean hasSpecialCharacters( String text)
    {
    	if (text == null)
    		return false;
    	// Either CDATA delimiter counts as special, as does any text the XML helper reports as not
    	// valid.
    	if (text.indexOf("<![CDATA[") != -1)
    		return true;
    	if (text.indexOf("]]>") != -1)
    		return true;
    	if (!XmlEncodingHelper.isValideXmlString( text))
    		return true;        	
    	return false;
    }
    
    public static void main(String[] args) {
        try
        {
            // The sample mixes CDATA delimiters with two chars below U+0100, so the decoded result
            // equals the input.
            String str = "<![CDATA[\u00c3\u00a0]]>";
            System.out.println("BEFORE : " + str);
            String test = encodeString(str);
            System.out.println("TEST : " + test);        
            test = decodeString( test );
            System.out.println("RESULT : " + test);
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
