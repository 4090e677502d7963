/*
 * Formats IP addresses, with or without a port, as text, and compares two addresses by their raw
 * bytes. Four-byte addresses are written as dotted decimal; any other length falls back to the
 * platform's host address text.
 */
package ch.dunes.util;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public class AddressHelper
{

  public static String getStringFor(InetAddress address)
  {
    StringBuffer addressString = new StringBuffer(15);
    byte addrByte[] = address.getAddress();
    // Only four-byte addresses take the dotted path below; a sixteen-byte address returns
    // getHostAddress() unchanged.
    if (addrByte.length != 4)
      return address.getHostAddress();

    // add first byte
    addressString.append(addrByte[0] & 0xFF);
    addressString.append('.');
    // Masking with 0xFF turns each signed byte into 0 to 255, so a stored byte of -64 prints as
    // 192.
    addressString.append(addrByte[1] & 0xFF);
    addressString.append('.');
    addressString.append(addrByte[2] & 0xFF);
    addressString.append('.');
    addressString.append(addrByte[3] & 0xFF);

    return addressString.toString();
  }

  public static String getStringFor(InetSocketAddress address)
  {
    StringBuffer addressString = new StringBuffer(20);
    byte addrByte[] = address.getAddress().getAddress();
    // Longer addresses are wrapped in brackets, giving [address]:port, so the colon before the
    // port stays apart from the colons inside the address.
    if (addrByte.length != 4)
      return "[" + address.getAddress().getHostAddress() + "]:" + address.getPort();

    // add first byte
    addressString.append(addrByte[0] & 0xFF);
    addressString.append('.');
    addressString.append(addrByte[1] & 0xFF);
    addressString.append('.');
    addressString.append(addrByte[2] & 0xFF);
    addressString.append('.');

    addressString.append(addrByte[3] & 0xFF);
    addressString.append(':');
    addressString.append(address.getPort());

    return addressString.toString();
  }

  /**
   * Return true if same address, false otherwise
   */
  static public boolean areAddressEqual(InetAddress address1, InetAddress address2)
  {
    // both null are considered equal, only one null is not
    if (address1 == null && address2 == null)
      return true;

    if (address1 == null)
      return false;

    if (address2 == null)
      return false;

    // Equality depends only on the byte arrays matching in length and at every position, so a
    // four-byte and a sixteen-byte address never compare equal.
    byte addrByte1[] = address1.getAddress();
    byte addrByte2[] = address2.getAddress();

    // if different lengh return false
    if (addrByte1.length != addrByte2.length)
      return false;

    for (int i = 0; i < addrByte1.length; i++)
    {
      if (addrByte1[i] != addrByte2[i])
      {
        return false;
      }
    }

    return true; // equal
  }
}
