/*
 * Converts a MimeAttachment to and from a single text value and gives a short display summary. The
 * text is a header "[name,mimeType,size]" built by headerFormat, a newline, then the content in
 * Base64. toObject splits at the first newline, parses the header and decodes the rest, while
 * toDisplayValue reads only the header. Example: name "a.png", type "image/png" and 3 bytes give
 * "[a.png,image/png,3]" followed by the Base64 of those bytes.
 */
package ch.dunes.model.fileattachment;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.type.Convertor;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.Displayable;
import ch.dunes.util.SizeHelper;

import java.math.BigDecimal;
import java.text.MessageFormat;

import org.jboss.security.Base64Utils;

public class MimeAttachmentConverter implements Convertor, Displayable
{
    /**
     * The "#" pattern writes the size as a bare integer with no grouping, so parse can read the
     * same digits back.
     */
    private static MessageFormat headerFormat = new MessageFormat ("[{0},{1},{2,number,#}]");

    public Object toObject (String zValue, IObjectFactory zFactory, ConvertorContext zContext) throws ConvertorException
    {
        try
        {
            // Null or empty text converts to null.
            if (zValue == null || zValue.length () <= 0)
            {
                return null;
            }

            // the first line is the headerFormat
            int lLineFeedChar = zValue.indexOf ('\n');
            // With no newline, indexOf returns -1 and substring throws; the catch below then
            // returns "?".
            Object[] lValues = parseHeader (zValue.substring (0, lLineFeedChar));

            // take the content in b64
            String lContentBase64 = zValue.substring (lLineFeedChar + 1);
            byte[] lContent = Base64Utils.fromb64 (lContentBase64);

            String lName = (String) lValues[0];
            String lMimeType = (String) lValues[1];
            long lSize = ((Number) lValues[2]).longValue ();

            // A size that does not match the decoded bytes is only reported on standard output;
            // the attachment is still built.
            if (lContent.length != lSize)
            {
                System.out.println ("Not good size");
            }

            MimeAttachment lMA = new MimeAttachment ();
            lMA.setName (lName);
            lMA.setMimeType (lMimeType);
            lMA.setContent (lContent);

            return lMA;

        } catch (Exception e)
        {
            e.printStackTrace ();
        }

        // Any failure returns the string "?" instead of an attachment, so callers must check the
        // type of the result.
        return "?";
    }

    public void toString (StringBuffer zSB, Object zValue, ConvertorContext zContext) throws ConvertorException
    {
        if (zValue instanceof MimeAttachment)
        {
            MimeAttachment lMA = (MimeAttachment) zValue;

            byte[] lContent = lMA.getContent ();
            // Content must not be null, since its length goes into the header.
            String lHeader = headerFormat.format (new Object[] { lMA.getName (), lMA.getMimeType (), lContent.length });
            zSB.append (lHeader + "\n" + Base64Utils.tob64 (lContent));
        } else
        {
            // Anything that is not a MimeAttachment writes "__NULL__"; toObject would find no
            // newline in it and return "?".
            zSB.append ("__NULL__");
        }
    }

    public String toDisplayValue (String zValue)
    {
        int lLineFeedChar = zValue.indexOf ('\n');
        try
        {
            Object[] lValues = parseHeader (zValue.substring (0, lLineFeedChar));
            // The size is rebuilt as a BigDecimal from its text form before formatting.
            return lValues[0] + " (" + lValues[1] + ") " + SizeHelper.formatBitsSize (new BigDecimal (lValues[2].toString ()));
        } catch (Exception e)
        {
            e.printStackTrace ();
        }
        return "?";
    }

    /**
     * Reads a header written by headerFormat, taking the size and mime type from the last two
     * commas so that the name may itself contain commas.
     */
    private static Object[] parseHeader (String zHeader)
    {
        int lSizeComma = zHeader.lastIndexOf (',');
        int lTypeComma = lSizeComma > 0 ? zHeader.lastIndexOf (',', lSizeComma - 1) : -1;
        if (lTypeComma < 1 || !zHeader.startsWith ("[") || !zHeader.endsWith ("]"))
        {
            throw new IllegalArgumentException (zHeader);
        }
        return new Object[] { zHeader.substring (1, lTypeComma), zHeader.substring (lTypeComma + 1, lSizeComma),
                Long.valueOf (zHeader.substring (lSizeComma + 1, zHeader.length () - 1)) };
    }

    public String toDisplayValue (Object zValue)
    {
        if (zValue instanceof MimeAttachment)
        {
            MimeAttachment lMA = (MimeAttachment) zValue;
            return lMA.getName () + " (" + lMA.getMimeType () + ") " + SizeHelper.formatBitsSize (new BigDecimal (lMA.getContent ().length));
        }
        return null;
    }
}
