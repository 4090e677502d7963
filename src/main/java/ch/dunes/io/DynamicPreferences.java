/*
 * Serves typed values from a properties file, checking the file's modification time on every
 * getter call and reloading the file when that time has changed. Each getter calls checkAndLoad
 * first, then parses the raw text and falls back to the caller's default when the key is missing
 * or does not parse. A warning for a missing, unreadable or failing file is printed once, and not
 * again until a later load succeeds.
 */
package ch.dunes.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

/**
 * This class is to manage dynamic preferences. <br/>
 * The property file is reread whenever it has been modified, so values can be changed on the fly.
 */
public class DynamicPreferences
{
	private Properties prop = new Properties();
	/**
	 * -1 differs from the modification time of an existing file, so the first check loads it.
	 */
	private long fileDate = -1;
	/**
	 * Set after any warning and cleared by a successful load, so repeated getter calls do not
	 * flood stderr.
	 */
	private boolean alreadyWarn = false;
	private String m_path = null;

	public DynamicPreferences(String path)
	{
		m_path = path;
	}

	/**
	 * @return the path where is the fetch file for getting preferences.
	 */
	public String getConfigurationFilePath()
	{
		return m_path;
	}

	/**
	 * Check if the file has been changed and if it is necessary to reread it.
	 */
	private void checkAndLoad()
	{
		File file = new File(getConfigurationFilePath());
		if (!file.exists())
		{
			if (!alreadyWarn)
			{
				System.err.println("Property file : " + getConfigurationFilePath() + " not found !");
				alreadyWarn = true;
			}
			return;
		}
		if (!file.canRead())
		{
			if (!alreadyWarn)
			{
				System.err.println("Property file : " + getConfigurationFilePath() + " cannot read !");
				alreadyWarn = true;
			}
			return;
		}

		if (file.lastModified() != fileDate)
		{
			try
			{
				// Properties.load adds to the existing table, so keys removed from the file keep
				// their last loaded values.
				FileInputStream in = new FileInputStream(file);
				try
				{
					prop.load(in);
				}
				finally
				{
					in.close();
				}
				fileDate = file.lastModified();
				alreadyWarn = false;
			}
			catch (FileNotFoundException e)
			{
				// existence already checked above
			}
			catch (IOException e)
			{
				if (!alreadyWarn)
				{
					e.printStackTrace();
					alreadyWarn = true;
				}
			}
		}
	}
	
	/**
	 * get an integer from property file. 
	 */
	public int getInteger(String key, int defaultVal)
	{
		checkAndLoad();
		String value = prop.getProperty(key);
		int ent = defaultVal;
		try
		{
			// Integer.parseInt throws for null or for text like 12x, so both cases return
			// defaultVal.
			ent = Integer.parseInt(value); 
		}
		catch (Exception e)
		{
			//do nothing use defaultValue
		}
		return ent;
	}
	
	/**
	 * get a long from property file.
	 */
	public long getLong(String key, long defaultVal)
	{
		checkAndLoad();
		String value = prop.getProperty(key);
		long ent = defaultVal;
		try
		{
			ent = Long.parseLong(value); 
		}
		catch (Exception e)
		{
			//do nothing use defaultValue
		}
		return ent;
	}
	
	/**
	 * get a double from property file.
	 */
	public double getDouble(String key, double defaultVal)
	{
		checkAndLoad();
		String value = prop.getProperty(key);
		double ent = defaultVal;
		try
		{
			ent = Double.parseDouble(value);
		}
		catch (Exception e)
		{
			//do nothing use defaultValue
		}
		return ent;
	}

	/**
	 * get a String from property file.
	 */
	public String getString(String key, String defaultVal)
	{
		checkAndLoad();
		String value = prop.getProperty(key);
		if (value == null)
		{
			return defaultVal;
		}
		return value;
	}

	/**
	 * get a boolean from property file.
	 */
	public boolean getBoolean(String key, boolean defaultVal)
	{
		checkAndLoad();
		String value = prop.getProperty(key);
		boolean ent = defaultVal;
		try
		{
			// Only the text true, in any letter case, gives true; any other string gives false.
			if (value != null)
			{
				ent = Boolean.valueOf(value).booleanValue();
			}
		}
		catch (Exception e)
		{
			//do nothing use defaultValue
		}
		return ent;
	}
}
