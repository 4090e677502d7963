/*
 * Rewrites a string by substituting a fixed set of characters, one xreplace pass per character,
 * and main prints a sample before and after.
 */
package ch.dunes.util;

public class CharacterHelper
{

  /**
   * Method replace any invalid character available by valid one
   */
  public static String substituteInvalidCharacters(String input)
  {
    String result = null;

    // Colon and double quote become hyphens, the asterisk becomes a plus, and every other listed
    // character, space included, becomes an underscore.
    result = xreplace(input,':', '-'); // dblpoint -> hyphen
    result = xreplace(result,'\\', '_');
    result = xreplace(result,'/', '_');
    result = xreplace(result,'*', '+');
    result = xreplace(result,'?', '_');
    result = xreplace(result,'"', '-');
    result = xreplace(result,'<', '_');
    result = xreplace(result,'>', '_');
    result = xreplace(result,'|', '_');
    result = xreplace(result,' ', '_');

    return result;

  }
  /**
   * String.replace already swaps every occurrence, so the loop ends after one pass. A null input
   * throws NullPointerException when the String is copied.
   */
  private static String xreplace(String input,char src, char dest)
  {
    String result = new String(input);
    int index = result.indexOf(src);
    while (index > -1)
    {
      result = result.replace(src, dest);
      index = result.indexOf(src);
    }

    return result;
  }


  public static void main(String[] args)
  {
    try
    {
      String chaine = "un long repor ( tres : long -> ) \\ encore * la & suite ??";

      System.out.println("'"+chaine+"'");

      chaine = substituteInvalidCharacters(chaine);

      System.out.println("'"+chaine+"'");


    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
