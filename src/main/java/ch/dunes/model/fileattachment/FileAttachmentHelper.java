/*
 * Static routines that move attachment content between the local file system and an
 * IFileAttachmentFactory. uploadFile reads a file into an attachment, downloadFile writes an
 * attachment's content to a file under a base folder, and duplicateFileAttachment copies an
 * attachment into a new record. Upload and duplicate both insert a record first when one has no
 * id, then store the bytes under the id the factory returned. checkInsideFolder is the guard that
 * keeps a written file inside its base directory.
 */
package ch.dunes.model.fileattachment;

import ch.dunes.io.ByteArrayHelper;
import ch.dunes.io.FileHelper;
import ch.dunes.util.DunesServerException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileAttachmentHelper
{
    /**
     * The class holds only static methods and is never instantiated.
     */
    private FileAttachmentHelper ()
    {
    }

    /**
     * Upload a file's content on a file Attachment.
     * If the attachment has no id yet, it is inserted first.
     * If no factory is given, the attachment's own factory is used.
     * @throws IOException
     * @throws DunesServerException
     */
    public static void uploadFile (File zFile, FileAttachment zFARef, IFileAttachmentFactory zFAF) throws IOException, DunesServerException
    {
        // Check if the file exist
        if (zFile.exists () && zFile.isFile ())
        {

            // Check that we have a file attachment
            if (zFARef == null)
            {
                throw new IOException ("FileAttachment cannot be null");
            }

            // Getting the mime type from the file
            String lExt = FileHelper.getExtension (zFile);

            String lMimeType = MimeTypeHelper.getSharedHelper ().getMimeTypeForFileExtension (lExt);
            // An attachment that already has a type only accepts a file whose extension maps to
            // the same type, ignoring case; for example an attachment typed "image/png" rejects a
            // .jpg file before anything is read or stored. An unknown extension maps to
            // application/octet-stream.
            if (zFARef.getMimeType () != null && !zFARef.getMimeType ().equalsIgnoreCase (lMimeType))
            {
                throw new IOException ("Incompatible Mime Type, FileAttachment has already defined its mime type");
            }
            zFARef.setMimeType (lMimeType);

            // An existing name is kept; a name is taken from the file only when none is set.
            if (zFARef.getName () == null)
            {
                zFARef.setName (FileHelper.getFileName (zFile.getAbsolutePath ()));
            }

            FileInputStream lFIS = null;
            try
            {
                lFIS = new FileInputStream (zFile);

                // Representation en memoire du fichier
                int lFileSize = (int) zFile.length ();
                // The file length is only the starting capacity; the buffer grows if the stream
                // yields more bytes.
                ByteArrayOutputStream lBAOS = new ByteArrayOutputStream (lFileSize);

                // write the InputStream to the ByteArrayOutputStream
                ByteArrayHelper.fillOutputStream (lFIS, lBAOS, 10 * 1024);

                byte[] lFileBA = lBAOS.toByteArray ();

                // Checking the factory
                if (zFAF == null)
                {
                    zFAF = (IFileAttachmentFactory)zFARef.getFactory ();
                }

                // if this attachment doesn't have an id, we insert it
                if (zFARef.getId () == null)
                {
                    // The local reference now points to the inserted record, so the content is
                    // stored under the id the factory assigned; the caller's own variable is not
                    // reassigned by this method.
                    zFARef = zFAF.insertFileAttachment (zFARef);
                }
                zFAF.putFileAttachmentContent (zFARef.getId (), lFileBA);

            } finally
            {
                if (lFIS != null)
                {
                    // Runs in finally so the file handle is released even when reading or storing
                    // fails.
                    lFIS.close ();
                }
            }

        } else
        {
            throw new IOException ("File doesn't exist or it is a Directory.");
        }

    }

    public static File downloadFile (String zPath, String zFileName, FileAttachment zFARef) throws IOException
    {
        // If we have a filename, we use it else we try to get one from the fileattachment
        if (zFileName == null)
        {
            zFileName = zFARef.getName ();
        }

        // First we check the path and file name
        String lFullPath = FileHelper.appendToPath (zPath, zFileName);
        // The check runs before any directory is created or file opened, so a name that resolves
        // outside zPath, such as "../x", fails with an IOException and nothing is written.
        checkInsideFolder (zPath, lFullPath);
        String lDirPath = FileHelper.getDirectory (lFullPath);

        // We create it if it doesn't exist
        if (!new File (lDirPath).exists ())
        {
            FileHelper.createDirectoryStructure (lDirPath);
        }

        // we get the content
        FileOutputStream lFOS = new FileOutputStream (lFullPath);
        try
        {
            byte[] lFileAttachmentContent = zFARef.getContent ();

            lFOS.write (lFileAttachmentContent);
            lFOS.flush ();
        } finally
        {
            lFOS.close ();
        }

        return new File (lFullPath);
    }

    private static void checkInsideFolder (String zPath, String zFullPath) throws IOException
    {
        // Canonical paths resolve ".." segments, and a null base becomes the working directory.
        // Example: base "/data" and name "../etc/x" give target "/etc/x", which lacks the prefix
        // "/data/", so the method throws. The separator is added so that "/data2/x" does not pass
        // for base "/data".
        String lBase = new File (zPath == null ? "" : zPath).getCanonicalPath ();
        String lTarget = new File (zFullPath).getCanonicalPath ();
        String lPrefix = lBase.endsWith (File.separator) ? lBase : lBase + File.separator;
        if (!lTarget.startsWith (lPrefix))
        {
            throw new IOException ("File name leads outside of the target directory.");
        }
    }

    public static FileAttachment duplicateFileAttachment (FileAttachment zFA, String zUserId, IFileAttachmentFactory zFAF) throws IOException, DunesServerException
    {
        if (zFAF == null)
        {
            zFAF = (IFileAttachmentFactory)zFA.getFactory ();
        }

        String lFileAttachmentName = zFA.getName ();
        String lNewOwnerId = zUserId;

        // Without a new owner, the copy stays with the same owner under another name
        if (zUserId == null)
        {
            lNewOwnerId = zFA.getOwnerId ();
            lFileAttachmentName = "Copy of " + lFileAttachmentName;
        }

        // The copy starts with no id so insertFileAttachment creates a new record; the source
        // record is only read.
        FileAttachment lNewFileAttachment = new FileAttachment (null);
        lNewFileAttachment.setMimeType (zFA.getMimeType ());
        lNewFileAttachment.setName (lFileAttachmentName);
        lNewFileAttachment.setOwnerId (lNewOwnerId);

        FileAttachment lFA = zFAF.insertFileAttachment (lNewFileAttachment);
        // The bytes are read from the factory under the source id rather than from the source
        // object's cache.
        byte[] lFileAttachmentContent = zFAF.getFileAttachmentContent (zFA.getId ());
        zFAF.putFileAttachmentContent (lFA.getId (), lFileAttachmentContent);

        return lFA;

    }
}
