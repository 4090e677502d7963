package ch.dunes.model.repository;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.dunes.DunesObject;

/**
 * A repository the versioned elements are committed to: its name (the name a Revision carries)
 * and its URL.
 */
public class RepositoryLocation extends DunesObject
{
    private static final long serialVersionUID = 1L;

    public String name;

    public String url;

    public RepositoryLocation (String id)
    {
        super (id);
    }

    public RepositoryLocation (IObjectFactory factory, String id)
    {
        super (factory, id);
    }

    public String getDunesObjectName ()
    {
        return "RepositoryLocation";
    }

    public String getName ()
    {
        return name;
    }

    public void setName (String name)
    {
        this.name = name;
    }

    public String getUrl ()
    {
        return url;
    }

    public void setUrl (String url)
    {
        this.url = url;
    }
}
