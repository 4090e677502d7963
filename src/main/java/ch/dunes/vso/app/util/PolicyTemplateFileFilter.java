/*
 * Swing file filter and static helpers for choosing policy template files. accept keeps
 * directories so the chooser can navigate, and the statics give patterns, labels and a title.
 */
package ch.dunes.vso.app.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class PolicyTemplateFileFilter extends FileFilter 
{
	public static final String FILE_EXTENSION = "policy";	
	
	public PolicyTemplateFileFilter() {
		
	}

	@Override
	public boolean accept(File file) 
	{
		if(file.isDirectory())
			return true;
		
		// The test is case-sensitive and needs the dot, so "x.POLICY" and a file named just
		// "policy" are both rejected.
		if(file.getName().endsWith("." + FILE_EXTENSION))
			return true;
		
		return false;
	}
	
	/**
	 * Index 0 pairs with the first description below and index 1 with "All (*.*)".
	 */
	public static String[] getExtensions() {
		return new String[] { "*." + FILE_EXTENSION,"*" };
	}
	
	public static String[] getExtensionsDescription() {
		String desc = _getDescription() + " (**." + FILE_EXTENSION + ") ";
		return new String[] { desc,"All (*.*)" };
	}
	
	public static String getOpenTitle() {
		return "Open Policy Template";
	}
	
	public static String _getDescription() {
		return "Policy Template files";
	}

	@Override
	public String getDescription() {
		return _getDescription();
	}
	
	public static String getUserHomePath() {
		return null;
	}
}
