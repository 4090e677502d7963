/*
 * A stored attachment record holding an owner id, a name and a MIME type, whose byte content lives
 * apart from it and is reached through the object's factory, which must be an
 * IFileAttachmentFactory. getContent fetches the bytes once and caches them, and invalidate drops
 * that cache so the next read fetches again. setContent writes straight to the factory and leaves
 * the cache as it was.
 */
package ch.dunes.model.fileattachment;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;

public class FileAttachment extends DunesObject
{
    private static final long serialVersionUID = 1L;
    public String ownerId;
    public String name;
    public String mimeType;
    /**
     * Being transient, the content and its loaded flag are not serialized, so a deserialized copy
     * fetches its bytes again.
     */
    private transient byte[] content;
    private transient boolean	contentLoaded = false;

    public FileAttachment (IObjectFactory zFactory, String zId)
    {
        super (zFactory, zId);
    }

    public FileAttachment (String zId)
    {
        super (zId);
    }

    public String getDunesObjectName ()
    {
        return "FileAttachment";
    }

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

    public String getOwnerId ()
    {
        return ownerId;
    }

    public void setOwnerId (String zOwnerId)
    {
        ownerId = zOwnerId;
    }

    public void invalidate ()
    {
        super.invalidate ();

        this.contentLoaded = false;
        this.content = null;
    }

    public void loadContent (IFileAttachmentFactory zFAF)
    {
        // The flag guards the fetch rather than a null check, so a null result from the factory is
        // cached as well.
        if (!this.contentLoaded)
        {
            try
            {
                this.content = zFAF.getFileAttachmentContent (this.getId ());
                this.contentLoaded = true;
            } catch (RemoteException e)
            {
                // On either failure the flag stays false and the next call retries; content keeps
                // its previous value, which is null after invalidate.
                e.printStackTrace ();
            } catch (DunesServerException e)
            {
                e.printStackTrace ();
            }
        }
    }

    public byte[] getContent ()
    {
        this.loadContent ((IFileAttachmentFactory)this.getFactory ());
        return this.content;
    }

    /**
     * Remote errors reach the caller wrapped in a DunesServerException; the
     * cached bytes are not replaced, so getContent can keep returning the old content until
     * invalidate is called.
     */
    public void setContent (byte[] zBA) throws DunesServerException
    {
        try
        {
            ((IFileAttachmentFactory)this.getFactory ()).putFileAttachmentContent (this.getId (), zBA);
        } catch (RemoteException e)
        {
            throw new DunesServerException (e);
        }
    }

}
