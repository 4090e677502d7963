/*
 * Packs a product code, an expiry day, three numbers and a hash-derived validator into a
 * 27-character base-36 licence string, and unpacks it again. toAlphaString writes every field as a
 * length character followed by the value and random padding. stringDigitToLong reads it back and
 * uses the length character to skip the padding. azrael writes the fields in the order set by the
 * position constants, appends a checksum over everything before it and groups the result in fives.
 * unazrael strips the hyphens, checks the product code, decodes the fields, then verifies the
 * validator and the checksum.
 */
package ch.dunes.util;

import java.security.InvalidKeyException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

/**
 * Key generator encoding a product code, a date, two numbers and an edition
 * into an alphanumeric (base 36) licence string, with a validator computed
 * from a hash string and a checksum.
 */
public class Azrael
{
  private static int magicNumber = 10;
  private static int rdx = 36;
  /**
   * Supplies the random padding characters; azrael reseeds it from the clock, so two keys for the
   * same data differ only in their padding and decode alike.
   */
  private static Random rnd = new Random(Integer.parseInt("vso", rdx));
  private static long timeFactor = 1000 * 60 * 60 * 24;
  private static int PRODUCT_CODE = 2;

  /**
   * Each width includes its length character, so a width of 4 holds at most three base-36 digits
   * (INT_MAX_VALUE is 36^3 - 1). The positions add up the widths to give offsets 0, 5, 10, 14, 16,
   * 18 and 23, for 27 characters in all.
   */
  private static int
      PRODUCT_ENCODE_LENGTH = 5,
      DATE_ENCODE_LENGTH = 5,
      INT_ENCODE_LENGTH = 4,
      INT_MAX_VALUE = 46655,
      VERSION_ENCODE_LENGTH = 2,
      EDITION_ENCODE_LENGTH = 2,
      VALIDATOR_ENCODE_LENGTH = 5,
      CHKSUM_ENCODE_LENGTH = 4,
      NB_OBJECTS = 7,
      PRODUCT_POSITION = 0,
      DATE_POSITION = PRODUCT_POSITION + PRODUCT_ENCODE_LENGTH,
      VMS_POSITION = DATE_POSITION + DATE_ENCODE_LENGTH,
      VERSION_POSITION = VMS_POSITION + INT_ENCODE_LENGTH,
      EDITION_POSITION = VERSION_POSITION + VERSION_ENCODE_LENGTH,
      VALIDATOR_POSITION = EDITION_POSITION + EDITION_ENCODE_LENGTH,
      CHKSUM_POSITION = VALIDATOR_POSITION + VALIDATOR_ENCODE_LENGTH;

  public static Object[] unazrael(String key, String magichash) throws
      InvalidKeyException
  {
    key = key.trim();
    magichash = magichash.trim();

    // Only indices 0 to 3 are filled, with the date and then the three numbers; the last slot
    // stays null.
    Object[] servermsg = new Object[NB_OBJECTS - 2];
    StringBuffer keyz = new StringBuffer("");

    // strip the group separators
    for (int i = 0; i < key.length(); i++)
    {
      char c = key.charAt(i);
      if (c != '-')
      {
        keyz.append(c);
      }
    }

    try
    {
    // A key too short for any field throws StringIndexOutOfBoundsException here or below, which
    // the catch turns into InvalidKeyException.
    if (stringDigitToLong(keyz.substring(PRODUCT_POSITION,
                                         PRODUCT_POSITION +
                                         PRODUCT_ENCODE_LENGTH)) !=
        PRODUCT_CODE)
    {
      throw new InvalidKeyException("Invalid product!");
    }

    long jd = stringDigitToLong(keyz.substring(DATE_POSITION
                                               , DATE_POSITION +
                                               DATE_ENCODE_LENGTH));
    int timezone = TimeZone.getDefault().getRawOffset();

    // Turns the stored day count back into milliseconds since the epoch, shifted by the default
    // zone's raw offset.
    long t1 = (long) ( (timeFactor * jd) + 0.5) - timezone;

    servermsg[0] = new java.util.Date(t1);

    long n1 = stringDigitToLong(keyz.substring(VMS_POSITION,
                                   VMS_POSITION + INT_ENCODE_LENGTH));
    servermsg[1] = new Long(n1);

    long v1 = stringDigitToLong(keyz.substring(VERSION_POSITION,
                                   VERSION_POSITION + VERSION_ENCODE_LENGTH));
    servermsg[2] = new Long(v1);

    long e1 = stringDigitToLong(keyz.substring(EDITION_POSITION
                                   , EDITION_POSITION + EDITION_ENCODE_LENGTH));
    servermsg[3] = new Long(e1);

    // The validator must equal getValidatorValue of the same hash. The two are compared as decoded
    // numbers because each encoding has random padding.
    if (magichash != null)
    {
      long v = stringDigitToLong(keyz.substring(VALIDATOR_POSITION,
                                     VALIDATOR_POSITION +
                                     VALIDATOR_ENCODE_LENGTH));
      if (!validateValidator(v, magichash, 3))
      {
        throw new InvalidKeyException("Bad key !");
      }
    }

    long chksum = stringDigitToLong(keyz.substring(CHKSUM_POSITION,
                                       CHKSUM_POSITION + CHKSUM_ENCODE_LENGTH));
    // The checksum covers the first 23 characters as they appear in the key, padding included.
    // Changing any of them changes the digit sum the check recomputes.
    if (! (validateValidator(chksum,
                             keyz.substring(0, CHKSUM_POSITION),
                             CHKSUM_ENCODE_LENGTH)))
    {
      throw new InvalidKeyException("Bad Checksum !");
    }

    return servermsg;
    }
    catch(java.lang.StringIndexOutOfBoundsException e)
    {
      throw new InvalidKeyException("Bad Licence String !");
    }
  }

  public static String azrael(Object[] dataArray, String magichash)
  {
    StringBuffer keyw = new StringBuffer("");
    magichash = magichash.trim();
    Date jd = (Date) dataArray[0];
    int n = ((Number)dataArray[1]).intValue();
    int v = ((Number)dataArray[2]).intValue();
    int e = ((Number)dataArray[3]).intValue();

    // Only a future date is accepted. A number too wide for its field is rejected later by
    // toAlphaString with "Value too high", for example a v of 36 or more, since the version field
    // keeps one value digit.
    if (jd.getTime()  < System.currentTimeMillis())
    {
      throw new IllegalArgumentException("Date in the past");
    }

    if (n < 0 && n > INT_MAX_VALUE)
    {
      throw new IllegalArgumentException("Index value 1 must be (0-" + (rdx *
          rdx * rdx) + ")");
    }

    if (v > (rdx * rdx))
    {
      throw new IllegalArgumentException("Index value 2 must be (0-" + (rdx *
          rdx) + ")");
    }

    rnd = new Random(System.currentTimeMillis());
    int timezone = TimeZone.getDefault().getOffset(jd.getTime());
    // number of days since the epoch
    int julian = (int) Math.floor( (jd.getTime() - timezone) / timeFactor) + 1;

    String nums =
        toAlphaString(PRODUCT_CODE, PRODUCT_ENCODE_LENGTH)
        + toAlphaString(julian, DATE_ENCODE_LENGTH)
        + toAlphaString(n, INT_ENCODE_LENGTH)
        + toAlphaString(v, VERSION_ENCODE_LENGTH)
        + toAlphaString(e, EDITION_ENCODE_LENGTH)
        + getValidatorValue(magichash, VALIDATOR_ENCODE_LENGTH);

    // Character.digit ignores case, so unazrael gets the same digit sum when it recomputes the
    // checksum from the uppercased key.
    String chkSum = getValidatorValue(nums, CHKSUM_ENCODE_LENGTH);

    nums += chkSum;
    // groups of 5 characters separated by '-'
    for(int i = 0; i< nums.length(); i++)
    {
        keyw.append(nums.charAt(i));
        // A hyphen follows every fifth character except the last, so 27 characters become five
        // groups of five and one group of two.
        if( (i % 5 == 4) && i < nums.length()-1) keyw.append("-");
    };

    return keyw.toString().toUpperCase();
  }

  public static void main(String[] args)
  {
    DateFormat jdf = new SimpleDateFormat("dd/MM/yyyy");
    Date jd;

    try
    {
      // Round-trips a sample key: encodes it, prints it, decodes it with the same hash and prints
      // each decoded slot.
      jd = jdf.parse("24/12/2013");
      System.out.println("Date : " + jd);

      Object[] o = new Object[NB_OBJECTS];

      o[0] = jd;
      o[1] = new Integer(101);
      o[2] = new Integer(2);
      o[3] = new Integer(1);

      String s = Azrael.azrael(o, "vso");
      System.out.println("KEY : '" + s + "'");

      o = Azrael.unazrael(s, "vso");
      for(int i=0; i<o.length;i++)
      {
        System.out.println(i+" : " + o[i]);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Encode a value in base 36: first char gives the length of the value
   * (plus magicNumber), the rest is the value padded with random chars.
   */
  private static String toAlphaString(long y, int digi)
  {
    String ss = Long.toString(y, rdx);
    if (digi > 9)
    {
      throw new IllegalArgumentException("Too many digits");
    }

    // Example: y = 2 and digi = 5 give ss "2" and rompre 11, written "b", then three random
    // padding characters.
    int rompre = ss.length() + magicNumber;

    // The value must leave room for the length character, so at most digi - 1 base-36 digits fit.
    if (ss.length() > digi - 1)
    {
      throw new IllegalArgumentException("Value too high");
    }

    while (ss.length() < (digi - 1))
    {
      ss += getChar();
    }

    return (Long.toString(rompre, rdx) + ss).toUpperCase();
  }

  private static String getValidatorValue(String magichash, int digit)
  {
    int p = 0;
    if (digit > 9)
    {
      throw new IllegalArgumentException("Too many digits");
    }

    for (int i = 0; i < magichash.length(); i++)
    {
      if (i < magichash.length())
      {
          // Adds the base-36 value of each character; Character.digit returns -1 for anything that
          // is not a letter or digit, so such a character lowers the sum by one.
          p += Character.digit(magichash.charAt(i), rdx);
      }
    }

    // largest value encodable on the given number of digits
    String nomb = Long.toString( (digit - 1) + magicNumber, rdx);
    for (int i = 0; i < (digit - 1); i++)
    {
      nomb = nomb + "Z";
    }

    // For digit 5 the limit string is "e" followed by four Z, which decodes to 36^4 - 1 = 1679615.
    // Reducing the sum modulo this keeps it within four value digits.
    p = p % (int) stringDigitToLong(nomb);
    return toAlphaString(p, digit);
  }

  private static boolean validateValidator(long d,
                                           String hash,
                                           int digits)
  {
    if (digits > 9)
    {
      throw new IllegalArgumentException("Too many digits");
    }

    return (d == stringDigitToLong(getValidatorValue(hash, digits)));
  }

  private static long stringDigitToLong(String msg)
  {
    // Reads the first character as length plus magicNumber and parses only that many following
    // characters, so the padding is skipped; "B2K7Q" gives length 1 and value 2.
    return Long.parseLong(msg.substring(1,
        1 + (Character.digit(msg.charAt(0), rdx) - magicNumber)), rdx);
  }

  private static char getChar()
  {
    return Character.forDigit( rnd.nextInt(rdx), rdx);
  }
}
