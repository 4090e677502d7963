/*
 * Identifies one revision by a repository name and a numeric id, with a text form of name, colon
 * and id that fromString parses and toRevisionString produces. The class is Serializable and
 * exposes public fields. main runs fromString on four sample strings and prints each result or
 * stack trace.
 */
package ch.dunes.model.repository;

import java.io.Serializable;

public class Revision implements Serializable
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Name of the repository in which this revision is done
     */
    public String repositoryName;
    
    /**
     * The revision ID
     */
    public long revisionId;
    
    /**
     * Get a valid revision from a string.
     * 
     * This methods get a string in parameter and return a valid Revision.
     * If the string is not well-formatted, the method throws an
     * IllegalArgumentException.
     * 
     * The format of a valid string is: <name>:<revision-id>.
     * 
     * @param rev The string to be passed to the revision
     * @return The corresponding revision
     * @throws IllegalArgumentException String is badly formatted.
     */
    public static Revision fromString (String rev)
    {
        if (rev == null)
        {
            throw new IllegalArgumentException ("Revision is null");
        }
        
        // split drops trailing empty parts, so vso: gives one part and is rejected. A name
        // containing a colon, as in a:b:3, gives three parts and is rejected too, so a Revision
        // built with such a name cannot be parsed back from its own toRevisionString.
        String[] strRev = rev.split (":");
        if (strRev.length != 2)
        {
            throw new IllegalArgumentException ("Revision '" + rev + "' is bad formatted");
        }
        
        String  repositoryName  =  strRev [0];
        // -1 is never returned, because parsing either assigns the real id or the catch throws.
        long    revisionId      =  -1;

        try
        {
            // Long.parseLong accepts a leading sign, so vso:-4 yields id -4; a non-numeric part is
            // rethrown as IllegalArgumentException.
            revisionId  =  Long.parseLong (strRev [1]);
        }
        catch (NumberFormatException e)
        {
            throw new IllegalArgumentException ("Revision '" + rev + "' is bad formatted (revision id is not a number)");
        }
        
        return new Revision (repositoryName, revisionId);
    }
    
    public Revision (String repositoryName, long revisionId)
    {
        super ();
        this.repositoryName = repositoryName;
        this.revisionId = revisionId;
    }
    
    public String toRevisionString ()
    {
        return repositoryName + ":" + revisionId;
    }
    
    public String toString ()
    {
        return toRevisionString ();
    }  
    
    public static void main (String[] args)
    {
        try
        {
            // Parses to name vso2 and id 8190 and prints Rev1 : 'vso2:8190'.
            Revision r = fromString ("vso2:8190");
            System.out.println ("Rev1 : '" + r.toRevisionString () + "'");
        }
        catch (Exception e)
        {
            e.printStackTrace ();
        }

        try
        {
            Revision r = fromString ("__local__:2");
            System.out.println ("Rev2 : '" + r.toRevisionString () + "'");
        }
        catch (Exception e)
        {
            e.printStackTrace ();
        }

        try
        {
            // lop is not a number, so this prints the stack trace of an IllegalArgumentException.
            Revision r = fromString ("vso:lop");
            System.out.println ("Rev3 : '" + r.toRevisionString () + "'");
        }
        catch (Exception e)
        {
            e.printStackTrace ();
        }

        try
        {
            // With no colon, split returns a single part, so the length check throws.
            Revision r = fromString ("vso/1209");
            System.out.println ("Rev4 : '" + r.toRevisionString () + "'");
        }
        catch (Exception e)
        {
            e.printStackTrace ();
        }
        
    }
}
