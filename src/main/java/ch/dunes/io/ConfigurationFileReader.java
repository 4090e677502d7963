/*
 * Loads a properties-format file once, at construction, and exposes the result as a Dictionary
 * with String get and put. Before a successful load the properties are null. In that state get
 * returns null and put does nothing. Changes made through put are never written back to the file.
 */
package ch.dunes.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Properties;

/**  
 * Reads a configuration file in the properties format
 * and gives access to its keys and values.
 */
public class ConfigurationFileReader
{
	/**
	 * The path where is written the data file. Default is null.
	 */
	protected File filePath = null;
	protected Properties properties = null;

	public ConfigurationFileReader()
	{
	}

	public ConfigurationFileReader(File file)
	{
		this();
		// A null file leaves the reader empty without any load attempt.
		if (file != null)
		{
			this.filePath = file;
			this.readFile();
		}
	}

	public Dictionary dictionary()
	{
		// Returns the Properties object itself, so changes made through it show up in get.
		return this.properties;
	}

	public String get(String key)
	{
		if (this.dictionary() == null)
			return null;
		else
			return (String) this.dictionary().get(key);
	}

	public void put(String key, String value)
	{
		if (this.dictionary() != null)
			this.dictionary().put(key, value);
	}

	public Enumeration getKeysEnumeration()
	{
		return this.dictionary().keys();
	}

	public static void main(String[] args)
	{
		Dictionary dico = null;
		ConfigurationFileReader cdfReader =
			null;

		cdfReader = new ConfigurationFileReader(new File("C:\\Temp\\Test.conf"));
		dico = cdfReader.dictionary();

		Enumeration ennum = dico.keys();
		while (ennum.hasMoreElements())
		{
			String key = (String) ennum.nextElement();
			System.out.println(key + " = " + dico.get(key));
		}

		System.out.println("RESULT :\n" + cdfReader.dictionary());
	}

	private void readFile()
	{
		this.loadFile(this.filePath);
	}

	/**
	 * Loads the given file into new properties if it exists.
	 */
	protected void loadFile(File file)
	{
		FileInputStream in = null;
		try
		{
			// A missing file only prints a message and keeps any earlier properties; a new
			// Properties object replaces them only when the file exists.
			if (file.exists())
			{
				in = new FileInputStream(file);
				this.properties = new Properties();
				this.properties.load(in);
			}
			else
			{
				System.out.println("Cannot find file" + this.filePath);
			}
		}
		catch (IOException ex)
		{
			System.out.println(
				"Error while reading file "
					+ this.filePath
					+ " Reason "
					+ ex);
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException ex)
				{
				}
			}
		}
	}
}
