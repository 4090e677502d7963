/*
 * Exposes the keystore password as a readable and writable management attribute.
 */
package ch.dunes.crypto.mbean.warden;

public interface IKeystoreWarden
{
  String getKeystorePassword();

  void setKeystorePassword(String keystorePassword);

}
