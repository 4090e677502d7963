package ch.dunes.model.repository;

import java.io.Serializable;

/**
 * State of a versioned element against its repository: the revision it was last synchronized
 * with and whether it was modified locally since.
 */
public class Status implements Serializable
{
    private static final long serialVersionUID = 1L;

    public Revision baseRevision;

    public boolean locallyModified;

    public Status (Revision baseRevision, boolean locallyModified)
    {
        this.baseRevision = baseRevision;
        this.locallyModified = locallyModified;
    }
}
