/*
 * Deletes a directory tree bottom-up, root included, and records each file or directory that could
 * not be deleted. clean runs deleteDirectoryStructure on the root and returns the instance's own
 * notDeleted list, so a second clean on the same instance adds to the earlier results.
 */
package ch.dunes.vso.configuration.web.commons.troubleshooting;

import java.io.File;
import java.util.Vector;

public class DirectoryCleaner
{
    private File root;
    private Vector<File> notDeleted = new Vector<File>();
    
    public DirectoryCleaner(File r)
    {
        root = r;
    }
    
    public Vector<File> clean()
    {
        // The boolean outcome is dropped; callers see failures only through the returned list.
        deleteDirectoryStructure(root);
        return notDeleted;
    }
    
    protected boolean deleteDirectoryStructure(File dir)
    {        
        boolean ok = true;
        
        // A missing root or a plain file is ignored: nothing is deleted, the list stays empty and
        // true is returned.
        if( dir.exists() && dir.isDirectory())
        {
            File[] content = dir.listFiles();
            // listFiles() returns null if the directory cannot be read
            if (content == null)
                content = new File[0];
            for (int i = 0; i < content.length; i++)
            {
                // Entries that are neither directories nor files are skipped, so they stay in the
                // parent, whose own deletion then fails and is recorded.
                if (content[i].isDirectory())
                {
                    // Later subdirectories are still visited and recorded after a deletion has failed,
                    // as files are.
                    ok = deleteDirectoryStructure(content[i]) && ok;
                }
                else if (content[i].isFile() )
                {
                    boolean deleted = content[i].delete();
                    if( !deleted )
                        notDeleted.add(content[i]);
                    
                    ok = ok && deleted;
                }
            }

            // Children are removed first because a non-empty directory cannot be deleted; if a
            // child failed, this deletion fails too and both end up in the list.
            boolean deleted = dir.delete();
            if( !deleted )
                notDeleted.add(dir);
            
            ok = ok && deleted;
        }            
        return ok;
    }

}
