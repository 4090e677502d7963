/*
 * Three-way answer to whether a node has children, each constant carrying an integer code: 1 for
 * yes, -1 for no, and 0 when the check was skipped as too costly.
 */
package ch.dunes.vso.sdk.api;

import java.io.Serializable;

/**
 * Result code specifying whether or not a node has children.
 *
 */
public enum HasChildrenResult implements Serializable
{
    /** indicates that the source node has children */
    Yes(1),
    /** indicates that the source node has no children */
    No(-1),
    /** indicates that checking for child nodes is too expensive */
    Unknown(0);

    private static final long serialVersionUID = 1L;

    private int value;

    private HasChildrenResult(final int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return this.value;
    }
}
