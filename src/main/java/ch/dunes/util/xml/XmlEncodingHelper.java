/*
 * Checks and filters text against the XML 1.0 character ranges: isValideXmlCharacter holds the
 * range test, and the three string helpers read their input one character (surrogate pairs
 * combined) at a time through a
 * StringReader and either stop at the first bad character, drop bad characters, or drop them and
 * report each to standard error.
 */
package ch.dunes.util.xml;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

/**
 * Helps to detect invalid XML characters and strings, and strips them.
 *
 */
public class XmlEncodingHelper
{    
    /**
     * Returns true if the String xml representation is valide and do not have invalide XML characters
     * @param xml
     * @return True = okay
     */
    public static boolean isValideXmlString(String xml)
    {
        // A null xml makes the StringReader constructor throw NullPointerException; an empty
        // string returns true.
        StringReader srr = new StringReader(xml);
        int aChar;
        try
        {
            aChar = readCodePoint(srr);
            while(aChar != -1)
            {
                if (isValideXmlCharacter(aChar) == false)
                {
                    return(false);
                }
                aChar = readCodePoint(srr);
            }
        } 
        catch (IOException e)
        {
            // Any IOException is printed and the method then reports true.
            e.printStackTrace();
        }
        
        return(true);
    }
    
    /**
     * Checks if character is valide or not, according to XML 1.0. Valid characters are
     * x9, xA, xD, x20-xD7FF, xE000-xFFFD and x10000-x10FFFF.
     * @param cChar Character to be checked
     * @return true if character is valide otherwise false
     */
    public static boolean isValideXmlCharacter(int  cChar)
    {
        // Takes an int code; for example 0x1F fails every branch and is rejected, while space 0x20
        // and tab 0x9 pass.
        if ((cChar >= 0x20) && (cChar <= 0xD7FF)) 
        {
            // Space is okay 
            return(true);
        }
        else if (cChar == 0x9)
        {
            return(true);
        }
        else if (cChar == 0xA)
        {
            return(true);
        }
        else if (cChar == 0xD)
        {
            return(true);
        }
        else if ((cChar >= 0xE000) && (cChar <= 0xFFFD)) 
        {
            return(true);
        }
        else if ((cChar >= 0x10000) && (cChar <= 0x10FFFF)) 
        {
            return(true);
        }
        else
        {
            return(false);
        }
    }
    
    /**
     * Scrubb converts given string to a valide XML/XMLRPC String, by removing all none valide characters.
     * @param xml
     * @return valide xml string
     */
    public static String convertToValideXmlString(String xml)
    {
        StringReader srr = new StringReader(xml);
        StringWriter swr = new StringWriter();
        int aChar;
        try
        {
            
            aChar = readCodePoint(srr);
            while(aChar != -1)
            {
                // Invalid characters are skipped silently, so a, then 0x1, then b yields ab.
                if (isValideXmlCharacter(aChar) == true)
                {
                    swr.write(Character.toChars(aChar));
                }
                aChar = readCodePoint(srr);
            }
        } 
        catch (IOException e)
        {
            e.printStackTrace();
        }
        // An empty or fully invalid input returns an empty string.
        return(swr.getBuffer().toString());
    }
    
    /**
     * Append a valide CDATA portion to a buffer.
     * @param buffer
     * @param cdata
     */
    public static void appendValideCDATA(StringBuffer buffer, String cdata)
    {
        StringReader srr = new StringReader(cdata);
        StringWriter swr = new StringWriter();
        int aChar;
        try
        {
            
            aChar = readCodePoint(srr);
            while(aChar != -1)
            {
                // Unlike the other helpers this logs each
                // dropped character in hex, for example 0x1 prints as 1.
                if (isValideXmlCharacter(aChar) == true)
                {
                    swr.write(Character.toChars(aChar));
                }
                else
                {
                    System.err.println("Found invalide xml character : "+Integer.toString(aChar,16));
                }
                aChar = readCodePoint(srr);
            }
        } 
        catch (IOException e)
        {
            e.printStackTrace();
        }   
        
        // Only the filtered text is appended; no CDATA delimiters are added, so the caller writes
        // them around this call.
        buffer.append(swr.getBuffer());
    }

    private static int readCodePoint(StringReader srr) throws IOException
    {
        int aChar = srr.read();
        if (aChar != -1 && Character.isHighSurrogate((char)aChar))
        {
            srr.mark(1);
            int next = srr.read();
            if (next != -1 && Character.isLowSurrogate((char)next))
            {
                return(Character.toCodePoint((char)aChar, (char)next));
            }
            srr.reset();
        }
        return(aChar);
    }
}
