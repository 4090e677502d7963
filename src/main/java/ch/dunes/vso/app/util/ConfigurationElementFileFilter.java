/*
 * Swing file filter and static helpers for choosing vsoconf files. accept also keeps directories
 * so the chooser can navigate, and the statics supply patterns, labels and a title.
 */
package ch.dunes.vso.app.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class ConfigurationElementFileFilter extends FileFilter 
{
	public static final String FILE_EXTENSION = "vsoconf";	
	
	public ConfigurationElementFileFilter() {
		
	}

	@Override
	public boolean accept(File file) 
	{
		if(file.isDirectory())
			return true;
		
		// The match is case-sensitive and needs the dot, so a file named ".VSOCONF" or one named
		// only "vsoconf" is rejected.
		if(file.getName().endsWith("." + FILE_EXTENSION))
			return true;
		
		return false;
	}
	
	/**
	 * Parallel to getExtensionsDescription: index 0 is the vsoconf pattern, index 1 matches
	 * everything.
	 */
	public static String[] getExtensions() {
		return new String[] { "*." + FILE_EXTENSION,"*" };
	}
	
	public static String[] getExtensionsDescription() {
		// Yields "Configuration Element files (**.vsoconf) ", with a trailing space.
		String desc = _getDescription() + " (**." + FILE_EXTENSION + ") ";
		return new String[] { desc,"All (*.*)" };
	}
	
	public static String getOpenTitle() {
		return "Open Configuration Element";
	}
	
	public static String _getDescription() {
		return "Configuration Element files";
	}

	@Override
	public String getDescription() {
		return _getDescription();
	}
	
	public static String getUserHomePath() {
		return null;
	}
}
