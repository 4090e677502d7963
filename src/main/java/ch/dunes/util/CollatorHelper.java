/*
 * Finds the first position where a substring occurs, ignoring case and accents. It compares each
 * same-length window of the text with a default-locale collator set to primary strength.
 */
package ch.dunes.util;

import java.text.Collator;
import java.text.RuleBasedCollator;

public class CollatorHelper
{
  public static int indexOfString(String aString, String subString)
  {
    if (subString.length() > aString.length())
      return -1;

    RuleBasedCollator collator = (RuleBasedCollator) Collator.getInstance();
    collator.setStrength(Collator.PRIMARY); // TERTIARY = case sensitive + accent sensitive, PRIMARY = only primary = no case no accent

    int sublen = subString.length();
    // Windows have exactly subString's char length and start at s while enough characters remain.
    // An empty subString matches at 0, unless aString is also empty, which returns -1.
    for (int s = 0; s < aString.length() && sublen <= (aString.length() - s);
                    s++)
    {
      String substring = aString.substring(s, s + sublen);
      if (collator.equals(substring, subString))
      {
        return s;
      }
    }

    return -1;
  }


  /**
   * Prints the index found for several sample pairs.
   */
  public static void main(String[] args)
  {
    logComparison("pete", "t\u00c3\u00a9");
    logComparison("p\u00c3\u00a9t\u00c3\u00a9", "te");
    logComparison("p\u00c3\u00a9t\u00c3\u00a9", "tE");
    logComparison("t\u00c3\u00aat\u00c3\u00aa", "tE");
    logComparison("t\u00c3\u00a9t\u00c3\u00a9po", "tE");
    logComparison("rien", "tE");
    logComparison("te", "tEte");
    logComparison("texxxxxxxxx", "tEte");
    logComparison("tetetepe", "t\u00c3\u00a9t\u00c3\u00a9");
  }

  private static void logComparison(String aString, String subString)
  {
    System.out.println("Compare : '" + aString + "' & '" + subString + "'");
    int index = indexOfString(aString, subString);
    System.out.println("    --> " + index);
  }
}
