/*
 * Filters a file chooser for workflow files. It accepts directories, so the user can browse into
 * them, and files whose name ends in ".workflow". Static helpers return the extension patterns
 * with matching descriptions, the workflow pattern first and a catch-all second, plus the title
 * for the open dialog.
 */
package ch.dunes.gui.workflow.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class WorkflowFileFilter extends FileFilter
{
    public final static String FILE_EXTENSION = "workflow" ;

    public boolean accept(File f)
    {
        if (f.isDirectory())
            return true ;

        String s = f.getName();

        // The match is case sensitive, so "a.WORKFLOW" is rejected.
        if (s.endsWith("."+FILE_EXTENSION) == true)
            return true ;
        return false;
    }

    public static String[] getExtensions()
    {
        return new String[] {"*."+FILE_EXTENSION,"*"} ;
    }

    public static String[] getExtensionsDescription()
    {
        return new String[]{_getDescription()+" (**."+FILE_EXTENSION+") ","All (*.*)"} ; 
    }

    /**
     * Titre de la FileView
     */
    public static String getOpenTitle()
    {
        return "Open Workflow" ;
    }

    /**
     * Description du filtre
     */
    public static String _getDescription()
    {
        return "Workflow files";
    }

    /**
     * Description du filtre
     */
    public String getDescription()
    {
        return _getDescription();
    }

    public static String getUserHomePath()
    {
        return null ;
    }

}
