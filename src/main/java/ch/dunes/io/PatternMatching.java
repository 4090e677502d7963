/*
 * Matches a whole text against a wildcard pattern in which '*' matches any run of characters, '?'
 * any single character, and a bracketed class one character from a list or range. Every other
 * pattern character must equal the text character exactly, case included. isMatching walks the
 * text one character at a time with a second cursor into the pattern, and on '*' it recurses on
 * each remaining text suffix. main prints two sample checks.
 */
package ch.dunes.io;

public class PatternMatching
{

    public static void main(String[] args)
    {
        // Prints true: the leading '*' lets the recursion restart at the suffix ".svn/test", which
        // matches ".svn/" and then the trailing '*'.
        System.out.println("::" + new PatternMatching().isMatching("/test/.svn/test", "*.svn/*"));
        // Prints false, because no suffix of the text has "/" right after ".svn".
        System.out.println("::" + new PatternMatching().isMatching("/test/.svntest", "*.svn/*"));
    }
   
    
    /**
     * Check a text against a wildcard pattern supporting '*', '?' and
     * character classes such as [abc] or [a-z].
     *  
     * @param text Text to check
     * @param pattern Wildcard pattern
     * @return true if the text matches the pattern
     */
    public boolean isMatching(String text, String pattern)
    {
        // Cursor into the pattern; it moves on once per consumed text character, or jumps to the
        // closing ']' of a class before that step.
        int posTxt = 0;
        for (int wIdx = 0; wIdx < text.length(); wIdx++)
        {
            // Text remains but the pattern is used up, so the text is too long to match.
            if (posTxt >= pattern.length())
                return false;
            char wc = pattern.charAt(posTxt);
            char w = text.charAt(wIdx);
            switch (wc)
            {
                case '*':
                    // A '*' that ends the pattern swallows all remaining text.
                    if (posTxt >= pattern.length() - 1)
                        return true;                    
                    // Tries every suffix from the current character against the rest of the
                    // pattern, and the recursion alone decides the result, hence the return false
                    // after the loop. Several stars multiply the number of tries.
                    for (int n = wIdx; n < text.length(); n++)
                    {
                        if (isMatching(text.substring(n), pattern.substring(posTxt + 1)))
                            return true;                        
                    }                  
                    return false;
                case '[':
                    // A '[' as the last pattern character cannot open a class and fails the match.
                    if (posTxt >= pattern.length() - 1)
                        return false;
                    int elm = posTxt + 1;
                    // l keeps the previous class character as the lower bound of a range, starting
                    // at 0. For "[a-c]" and text 'b': 'a' does not match and becomes l, then '-'
                    // reads 'c', and 'b' lies between 'a' and 'c', so the loop breaks.
                    char c = ' ', l = 0;
                    int i;
                    for (i = elm; i < pattern.length(); i++)
                    {
                        c = pattern.charAt(i);
                        // Reaching ']' means no class member matched this text character.
                        if (c == ']')
                            return false;                        
                        if (c == '-')
                        {
                            i++;
                            if (i == pattern.length())
                                return false;                            
                            c = pattern.charAt(i);
                            if (c == ']')
                                return false;
                            // range from the previous class character up to c
                            if (w >= l && w <= c)
                                break;
                        }
                        else if (w == c)
                        {
                            break;
                        }
                        l = c;
                    }
                    elm = i;
                    // After a hit, skip ahead to the closing ']' so that the posTxt++ below lands
                    // just after the class.
                    int j = elm;
                    while (j < pattern.length())
                    {
                        if (pattern.charAt(j) != ']')
                            j++;
                        else
                            break;
                    }
                    posTxt = j;
                    break;
                case '?':
                    break;
                default:
                    if (w != wc)
                        return false;
            }
            posTxt++;
        }
        // The text is consumed, so the match holds only if the rest of the pattern is empty or
        // only '*'s, e.g. "abc" against "abc**". An empty text therefore matches only an empty or
        // all-star pattern.
        int j = posTxt;
        while (j < pattern.length() && pattern.charAt(j) == '*')
            j++;
        if (j == pattern.length())
            return true;
        else
            return false;
    }

}
