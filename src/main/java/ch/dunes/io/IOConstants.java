package ch.dunes.io;

/**
 * Marks the classes of the remote file system.
 */
public interface IOConstants {
}
