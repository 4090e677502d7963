/*
 * Reads a password from the console without echoing it. Without a console (input redirected),
 * the line is read from standard input as it is.
 */
package ch.dunes.tools.util;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;

public class PasswordField
{
	/**
	 * @return the password typed, or null at end of input
	 */
	public static String getPassword(String prompt) throws IOException
	{
		Console console = System.console();
		if (console != null)
		{
			char[] password = console.readPassword("%s", prompt);
			return (password == null) ? null : new String(password);
		}

		System.out.print(prompt);
		System.out.flush();
		return new BufferedReader(new InputStreamReader(System.in)).readLine();
	}
}
