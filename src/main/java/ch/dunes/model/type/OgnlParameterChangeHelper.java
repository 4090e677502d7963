/*
 * Rewrites references to a renamed parameter inside expression text, matching only whole names,
 * optionally with a leading '#'.
 */
package ch.dunes.model.type;

import ch.dunes.model.IParameter;

public class OgnlParameterChangeHelper
{
    /**
     * Recomputes the OGNL references in the input when a parameter is renamed.
     */
    public static String computeStringForParameterChange(String input, IParameter oldParam, IParameter newParam, boolean hashPrefixed)
    {
        String ret = input;
        // Identical names leave the input untouched; the search itself is case-sensitive.
        if (!oldParam.getName().equals(newParam.getName()))
        {
            int curpos = 0;
            int index = positionForReference(ret, oldParam.getName(), curpos, hashPrefixed);
            while (index != -1)
            {
                StringBuffer newStr = new StringBuffer(ret);
                String replacement = "";
                if (hashPrefixed)
                    replacement = "#" + newParam.getName();
                else
                    replacement = newParam.getName();

                newStr.replace(index, index + oldParam.getName().length() + ((hashPrefixed) ? 1 : 0),
                                replacement);
                ret = newStr.toString();
                // Resumes the search inside the replacement so it is not matched again: renaming
                // "#a" to "#abc" in "#a+#a" gives "#abc+#a" and resumes at 0+2+1=3, and the second
                // reference is then found at 5.
                curpos = index + (newParam.getName().length() - oldParam.getName().length()) + 1;
                index = positionForReference(ret, oldParam.getName(), curpos, hashPrefixed);
            }
        }
        return ret;

    }

    private static int positionForReference(String input, String searchValue, int curpos, boolean hashPrefixed)
    {
        int ret = -1;
        String searchStr;
        // search for #*.Name.*
        if (hashPrefixed)
            searchStr = "#" + searchValue;
        else
            searchStr = searchValue;
        int index = input.indexOf(searchStr, curpos);

        // A hit counts only if the next character is not a word character and the previous one is
        // neither a word character nor '.': in "x.old + old2 + old" with hashPrefixed false, only
        // the last "old" matches, so member accesses and longer names stay as they are.
        while (index > -1)
        {
            boolean isRightBound = true; // right bound
            int right = index + searchStr.length();
            int left = index - 1;
            if (input.length() > right)
            { // check for right bound
                String trailing = input.substring(right, right + 1);
                isRightBound = !trailing.matches("\\w");
            }
            boolean isLeftBound = true; // left bound
            if (left > -1)
            { // check for trailing with "."
                String trailing = input.substring(left, left + 1);
                isLeftBound = !trailing.matches("[\\w.]");
            }
            // if both we got it
            if (isLeftBound && isRightBound)
            {
                ret = index;
                break;
            }
            // Otherwise searches again after the rejected hit; -1 means no whole-name reference
            // remains.
            index = input.indexOf(searchStr, right);
        }
        return ret;
    }
}
