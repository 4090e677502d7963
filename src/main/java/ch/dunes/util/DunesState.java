package ch.dunes.util;

/**
 * Marks a class that shows one of the dunes states (none, error, warning, paused, running,
 * init, waiting, user-input, success, canceled, disabled).
 */
public interface DunesState {
}
