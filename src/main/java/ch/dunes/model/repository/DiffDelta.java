package ch.dunes.model.repository;

import java.io.Serializable;

/**
 * Differences of a versioned element against a base revision: the content at the base revision
 * and the current content.
 */
public class DiffDelta implements Serializable
{
    private static final long serialVersionUID = 1L;

    public long baseRevision;

    public String baseContent;

    public String currentContent;

    public DiffDelta (long baseRevision, String baseContent, String currentContent)
    {
        this.baseRevision = baseRevision;
        this.baseContent = baseContent;
        this.currentContent = currentContent;
    }
}
