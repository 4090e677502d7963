/*
 * Checked exception that carries only a message describing a notification failure.
 */
package ch.dunes.vso.sdk.xml;

public class SDKNotificationException extends Exception {

  public SDKNotificationException(String message) {
    super(message);
  }

}
