/*
 * A serializable attachment that carries its name, MIME type and bytes itself instead of fetching
 * them through a factory. loadFromFile builds one from a disk file, taking the MIME type from the
 * file extension through MimeTypeHelper. writeToFile writes the bytes back under a base folder and
 * refuses names that resolve outside it. main times a round trip: it loads a file, converts it to
 * text with MimeAttachmentConverter, parses that text back and writes the result to a new file.
 */
package ch.dunes.model.fileattachment;

import ch.dunes.io.ByteArrayHelper;
import ch.dunes.io.FileHelper;
import ch.dunes.model.type.ConvertorContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;

public class MimeAttachment implements Serializable
{

    private static final long serialVersionUID = 1L;
    /**
     * Both thresholds are byte counts: 256 × 1024 = 262144 and 2048 × 1024 = 2097152. Static
     * fields are never serialized, with or without transient, and none of the code shown reads
     * these values.
     */
    static public transient long MAXIMUM_FILE_SIZE_WARNING = 256 * 1024; // 256K 
    static public transient long MAXIMUM_FILE_SIZE_ERROR = 2048 * 1024; // 2Mo 
    private String name;
    private String mimeType;
    /**
     * The array is stored and handed out by reference by setContent and getContent, not copied.
     */
    private byte[] content;

    public String getMimeType ()
    {
        return mimeType;
    }

    public void setMimeType (String zMimeType)
    {
        mimeType = zMimeType;
    }

    public String getName ()
    {
        return name;
    }

    public void setName (String zName)
    {
        name = zName;
    }

    public byte[] getContent ()
    {
        return content;
    }

    public void setContent (byte[] zBA)
    {
        content = zBA;
    }

    public File writeToFile (String zPath, String zFileName) throws IOException
    {
        // If we have a filename, we use it else we try to get one from the attachment
        if (zFileName == null)
        {
            // Without a name argument the attachment's own name is used.
            zFileName = this.getName ();
        }

        // First we check the path and file name
        String lFullPath = FileHelper.appendToPath (zPath, zFileName);
        // The check runs before directories are created; for example, base "C:/temp/" and name
        // "AA_wow16pe4xw.jpg" from main resolve to a target inside C:/temp, so the write goes
        // ahead.
        checkInsideFolder (zPath, lFullPath);
        String lDirPath = FileHelper.getDirectory (lFullPath);

        // We create it if it doesn't exist
        if (!new File (lDirPath).exists ())
        {
            FileHelper.createDirectoryStructure (lDirPath);
        }

        // write the content into the file
        FileOutputStream lFOS = new FileOutputStream (lFullPath);
        try
        {
            // Null content makes write throw after the file has already been created empty.
            lFOS.write (this.getContent ());
            lFOS.flush ();
        } finally
        {
            lFOS.close ();
        }

        return new File (lFullPath);
    }

    private static void checkInsideFolder (String zPath, String zFullPath) throws IOException
    {
        String lBase = new File (zPath == null ? "" : zPath).getCanonicalPath ();
        String lTarget = new File (zFullPath).getCanonicalPath ();
        String lPrefix = lBase.endsWith (File.separator) ? lBase : lBase + File.separator;
        if (!lTarget.startsWith (lPrefix))
        {
            throw new IOException ("File name leads outside of the target directory.");
        }
    }

    public static MimeAttachment loadFromFile (File zFile) throws IOException
    {
        FileInputStream lFIS = null;
        try
        {
            // Getting the mime type from the file
            String lExt = FileHelper.getExtension (zFile);
            String lMimeType = MimeTypeHelper.getSharedHelper ().getMimeTypeForFileExtension (lExt);
            String lFileName = FileHelper.getFileName (zFile.getAbsolutePath ());

            // Representation en memoire du fichier
            int lFileSize = (int) zFile.length ();
            ByteArrayOutputStream lBAOS = new ByteArrayOutputStream (lFileSize);

            // write the InputStream to the ByteArrayOutputStream
            lFIS = new FileInputStream (zFile);
            ByteArrayHelper.fillOutputStream (lFIS, lBAOS, 10 * 1024);
            byte[] lFileBA = lBAOS.toByteArray ();

            MimeAttachment lMA = new MimeAttachment ();
            lMA.setName (lFileName);
            lMA.setMimeType (lMimeType);
            lMA.setContent (lFileBA);

            return lMA;

        } finally
        {
            if (lFIS != null)
            {
                lFIS.close ();
            }
        }

    }

    public static void main (String[] args)
    {
        try
        {
            long lT0 = System.currentTimeMillis ();

            MimeAttachment lMA = loadFromFile (new File ("C:/temp/wow16pe4xw.jpg"));

            long lT1 = System.currentTimeMillis ();
            System.out.println ("Load : " + (lT1 - lT0) + "ms");

            long lT2 = System.currentTimeMillis ();
            MimeAttachmentConverter lMAC = new MimeAttachmentConverter ();
            StringBuffer lSB = new StringBuffer ();
            // toString writes the header line and the Base64 body into lSB, and toObject below
            // parses that same text back into a new attachment.
            lMAC.toString (lSB, lMA, new ConvertorContext ());
            String lStr = lSB.toString ();
            long lT3 = System.currentTimeMillis ();
            System.out.println ("To B64 : " + (lT3 - lT2) + "ms");

            long lT4 = System.currentTimeMillis ();
            MimeAttachment lMA2 = (MimeAttachment) lMAC.toObject (lStr, null, new ConvertorContext ());
            long lT5 = System.currentTimeMillis ();
            System.out.println ("From B64 : " + (lT5 - lT4) + "ms");

            long lT6 = System.currentTimeMillis ();
            lMA2.writeToFile ("C:/temp/", "AA_wow16pe4xw.jpg");
            long lT7 = System.currentTimeMillis ();
            System.out.println ("To File : " + (lT7 - lT6) + "ms");

            System.out.println ("OK !");

        } catch (Exception e)
        {
            e.printStackTrace ();
        }
    }

}
