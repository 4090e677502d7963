/*
 * The arguments of a command line as keywords ("-url") and the values that follow them
 * ("-url jdbc:..."). Keywords are matched exactly.
 */
package ch.dunes.tools.util;

import java.util.StringTokenizer;

public class CommandLine
{
	private String[]	args;

	public CommandLine(String[] args)
	{
		this.args = (args == null) ? new String[0] : args;
	}

	public boolean containsKeyword(String keyword)
	{
		return indexOf(keyword) >= 0;
	}

	/**
	 * @param keywords a comma-separated list, such as "-h,-help"
	 * @return true if any of them is given
	 */
	public boolean containsKeywordFrom(String keywords)
	{
		StringTokenizer tokens = new StringTokenizer(keywords, ",");
		while (tokens.hasMoreTokens())
		{
			if (containsKeyword(tokens.nextToken().trim()))
				return true;
		}
		return false;
	}

	/**
	 * @return the argument after the keyword, or defaultValue when the keyword is absent or last
	 */
	public String getKeywordValue(String keyword, String defaultValue)
	{
		int index = indexOf(keyword);
		if (index < 0 || index + 1 >= args.length)
			return defaultValue;
		return args[index + 1];
	}

	private int indexOf(String keyword)
	{
		for (int i = 0; i < args.length; i++)
		{
			if (args[i].equals(keyword))
				return i;
		}
		return -1;
	}
}
