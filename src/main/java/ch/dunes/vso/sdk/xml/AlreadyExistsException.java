/*
 * Signals that an element cannot be registered because its name is already taken.
 */
package ch.dunes.vso.sdk.xml;

/**
 * Exception thrown when trying to register
 * an element with a name that already exists
 */
public class AlreadyExistsException extends Exception {

  public AlreadyExistsException(String message) {
    super(message);
  }

}
