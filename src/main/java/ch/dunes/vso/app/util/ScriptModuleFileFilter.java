/*
 * Swing file filter and static helpers for choosing files with the action extension. accept keeps
 * directories for navigation, and the statics supply patterns, labels and a title.
 */
package ch.dunes.vso.app.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class ScriptModuleFileFilter extends FileFilter{
	
	public static final String FILE_EXTENSION = "action";	
	
	public ScriptModuleFileFilter() {
		
	}

	@Override
	public boolean accept(File file) 
	{
		if(file.isDirectory())
			return true;
		
		// Case-sensitive suffix test with the dot, so "run.ACTION" is rejected.
		if(file.getName().endsWith("." + FILE_EXTENSION))
			return true;
		
		return false;
	}
	
	public static String[] getExtensions() {
		return new String[] { "*." + FILE_EXTENSION,"*" };
	}
	
	public static String[] getExtensionsDescription() {
		// Yields "Dunes Policies Action files (**.action) ", paired by index with the patterns
		// from getExtensions.
		String desc = _getDescription() + " (**." + FILE_EXTENSION + ") ";
		return new String[] { desc,"All (*.*)" };
	}
	
	public static String getOpenTitle() {
		return "Open Policy Action";
	}
	
	public static String _getDescription() {
		return "Dunes Policies Action files";
	}

	@Override
	public String getDescription() {
		return _getDescription();
	}
	
	public static String getUserHomePath() {
		return null;
	}
}
