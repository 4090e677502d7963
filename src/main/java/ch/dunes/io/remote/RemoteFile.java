/*
 * Describes a file on some host without opening it: host name, '/'-separated full path, length,
 * directory flag, access-rights bits and file-system type code. Instances are built from a local
 * File, from explicit values, or from one line of a Unix ls -l listing, and paths given to the
 * constructors have backslashes turned into '/'. They travel through Java externalization or
 * through ByteArrayHelper buffers, each with its own fixed field order. Instances are compared and
 * ordered by host first and then by path.
 */
package ch.dunes.io.remote;

import ch.dunes.io.ByteArrayEncoding;
import ch.dunes.io.ByteArrayHelper;
import ch.dunes.io.IOConstants;

import java.io.Externalizable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.InetAddress;
import java.util.Objects;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Remote file interface
 * 
 */
public class RemoteFile implements Externalizable, IOConstants, Comparable, ByteArrayEncoding
{
    public static final long serialVersionUID = 2L;
	private String fullPath = null;
    private long length = 0;
    private boolean isDir = false;
    private int accessRights = 0;
    private int fsType = 0;
    private String host = null;
    public static final String SEPARATOR = "/";
    public static final char SEPARATOR_CHAR = '/';
    /**
     * Regex character class. String.matches must match the whole path, so only a path made of
     * exactly one of these characters is rejected.
     */
    private static final String UNAUTHORIZED_STRING = "[;\"'*?<>|]";
    
    /**
     * Default constructor
     */
    public RemoteFile()
    {
    }
    
    /**
     * Construct a remote file object from local file
     * @param localFile Local file
     */
    public RemoteFile( File localFile)
    {
    	// A null host makes the next constructor look up the local host name.
    	this( localFile, null);
    }
    
    /**
     * Construct a remote file object from local file
     * @param localFile Local file
     * @param hostName Name of the host
     */
    public RemoteFile( File localFile, String hostName)
    {
        this.isDir = localFile.isDirectory();
        this.length = localFile.length();
        this.host = hostName;
        if ( host == null)
        {
            try
            {
                // Any lookup failure falls back to "localhost".
                host = InetAddress.getLocalHost().getCanonicalHostName();
            } catch (Exception e)
            {
                host = "localhost";
            }
        }
        // Starts at 0xf00f; readable adds 0x0f00 and writable adds 0x00f0, so a readable, writable
        // file gets 0xffff, the bits canRead and canWrite test.
        accessRights = 0xf00f;
        if ( localFile.canRead())
            accessRights |= 0xff0f;
        if ( localFile.canWrite())
            accessRights |= 0xf0ff;
        fsType = getLocalFileSystemType();
        
        // Absolute path with '\' turned into '/', e.g. C:\tmp\a.txt becomes C:/tmp/a.txt.
        String newPath = localFile.getAbsolutePath();        
        if ( newPath.indexOf("\\") != -1)
            newPath = newPath.replace('\\', '/');
        fullPath = newPath;
    }
    
    /**
     * Construct a file object remote without fetching it
     * @param hosName Host name of remote file
     * @param fullFilePath Full path of remote file
     */
    public RemoteFile( String hosName, String fullFilePath)
    {
        // Length, rights and file-system type start at 0, so canRead and canWrite return false.
        this( hosName, false, fullFilePath, 0, 0, 0);
    }
    
    /**
     * Construct a file object remote without fetching it
     * @param host Host name of remote file
     * @param isDir true if path correspond to a directory
     * @param fullFilePath Full path of remote file
     * @param length Length of file
     * @param accessRights
     * @param fsType
     */
    public RemoteFile( String host, boolean isDir, String fullFilePath,
            			long length, int accessRights, int fsType)
    {
        this.isDir = isDir;
        this.length = length;
        this.host = host;
        this.accessRights = accessRights;
        this.fsType = fsType;        
        // path cannot contains some characters
        
        if ( fullFilePath.matches(UNAUTHORIZED_STRING))
                throw new IllegalArgumentException("Path cannot contains " + UNAUTHORIZED_STRING );
        String newPath = fullFilePath;        
        if ( newPath.indexOf("\\") != -1)
            newPath = newPath.replace('\\', '/');
        fullPath = newPath;
    }
    
    /**
     * @param remoteHostName Name of the remote host
     * @param file Existing file
     * @param accessRights
     * @param fsType
     * @throws FileNotFoundException
     */
    public RemoteFile( String remoteHostName, File file, int accessRights, int fsType) throws FileNotFoundException
    {
        // Unlike the local-file constructor, rights and type come from the caller and the file
        // must exist.
        if ( !file.exists())
            throw new FileNotFoundException( file.getPath());
            
        isDir = file.isDirectory();
        length = file.length();
        host = remoteHostName;
        this.accessRights = accessRights;
        this.fsType = fsType;        
        
        String newPath = file.getAbsolutePath();        
        if ( newPath.indexOf("\\") != -1)
            newPath = newPath.replace('\\', '/');
        fullPath = newPath;        
    }
        
    /**
     * 
     * @param remoteHostName Name of the remote host
     * @param currentDirectory Current remote directory
     * @param line One line of ls command
     */
    public RemoteFile( String remoteHostName, String currentDirectory, String line)
    {
        host = remoteHostName;
        // accessRights and fsType stay 0 here; the canRead and canWrite flags parsed from the line
        // are not copied into them.
        Properties prop = parseListCommandLine( line);
        isDir = prop.getProperty("isDirectory") != null;
        fullPath = appendFullPath( currentDirectory, prop.getProperty("name"));
        try
        {
            // A missing or non-numeric size is ignored, and length stays 0.
            length = Long.parseLong( prop.getProperty("size"));
        } catch ( RuntimeException nfe)
        {
        }        
    }
    
    public Properties parseListCommandLine( String line) 
    						throws IllegalArgumentException
    {
        Properties result = new Properties();
        // Only lines starting with 'd' (directory) or '-' (plain file) are accepted; an empty line
        // throws StringIndexOutOfBoundsException.
        if ( line.charAt(0) != 'd' && line.charAt(0) != '-')
            throw new IllegalArgumentException("Bad line");
        int idx = 0;
        // Tokens split on spaces, with runs of spaces collapsed. Token 0 is the mode string, 2 the
        // user, 3 the group, 4 the size and 8 the name; the rest are skipped, so a name containing
        // spaces keeps only its first word. E.g. "-rw-r--r-- 1 user group 120 Jan 5 10:00 a.txt"
        // gives size 120 and name a.txt.
        StringTokenizer tokenizer = new StringTokenizer( line, " ");
        while ( tokenizer.hasMoreTokens())
        {
            String item = tokenizer.nextToken();
            switch ( idx)
            {
                case 0:
                    parseAttributs( result, item);
                    break;
                case 2:
                    result.setProperty("user", item);
                    break;
                case 3:
                    result.setProperty("group", item);
                    break;
                case 4:
                    result.setProperty("size", item);
                    break;
                case 8:
                    result.setProperty("name", item);
                    break;
            } 
            idx++;
        }
        return result;       
    }
    
    private void parseAttributs(Properties p, String value)
    {
        p.setProperty("attributs", value);
        // Mode strings shorter than three characters only set "attributs". Positions 0, 1 and 2
        // give directory, owner read and owner write.
        if ( value.length() < 3 )
            return;
        if ( value.charAt(0) == 'd')
            p.setProperty("isDirectory", "true");
        if ( value.charAt(1) == 'r')
            p.setProperty("canRead", "true");
        if ( value.charAt(2) == 'w')
            p.setProperty("canWrite", "true");        
    }
    
    /**
     * 
     * @param directory
     * @param child
     * @return Full path of the child in the directory
     */
    private String appendFullPath(String directory, String child)
    {
        // directory and child must be non-empty. E.g. "/home/user/" with "docs" gives
        // "/home/user/docs"; "." returns the directory, and ".." returns everything before its
        // last '/'.
        String newDirectory = directory.replace('\\', '/'); ;
        String newChild = child.replace('\\', '/');
        if ( newChild == null)
            newChild = "";
        if (newChild.equals("."))
            return newDirectory;
        if (newDirectory.charAt(newDirectory.length()-1)==SEPARATOR_CHAR)
            newDirectory = newDirectory.substring(0,newDirectory.length()-1);
        if ( newChild.equals(".."))
        {
            int idx = newDirectory.lastIndexOf(SEPARATOR_CHAR);
            if ( idx != -1)
                return newDirectory.substring(0, idx);
            return "";
        }
        if ( newChild.charAt(0) == SEPARATOR_CHAR)
            newChild = newChild.substring( 1, newChild.length());
	    // Returns the directory unchanged when the child is its last segment, e.g.
	    // "/home/docs" with "docs" gives "/home/docs".
	    int idx = newDirectory.lastIndexOf(SEPARATOR_CHAR);
	    if ( idx != -1 && newDirectory.substring(idx + 1).equals(newChild))
	        return newDirectory;            
        return newDirectory + SEPARATOR_CHAR + newChild;
    }
    
    /**
     * 
     * @return String full path
     */
    public String getFullPath()
    {
        return fullPath;
    }
    
    /**
     * 
     * @return true if the file is a directory
     */
    public boolean isDirectory()
    {
        return isDir;
    }
    
    /**
     * 
     * @return true if the file is a file
     */
    public boolean isFile()
    {
        return !isDir;
    }
    
   
    public int getAccessRights()
    {
        return accessRights;
    }
    
    /**
     * @return The file system type
     */
    public int getFileSystemType()
    {
        return fsType;
    }
    
    /**
     * Get remote host
     * @return String
     */
    public String getHost()
    {
        return host;
    }

    /**
     * @return The length, in bytes, of the file denoted by this abstract pathname, or 0L if the file does not exist
     */
    public long length()
    {
        return length;
    }
    
    /**
     * @return The abstract pathname's file name
     */
    public String getName()
    {
        // E.g. "/tmp/a.txt" gives "a.txt"; a path without '/' is its own name.
        int idx = fullPath.lastIndexOf(SEPARATOR);
        if ( idx != -1)
            return fullPath.substring( idx+1, fullPath.length() );
        return fullPath;
    }
    
    /**
     * @return The abstract pathname's parent
     */
    public String getParent()
    {
        // E.g. "/tmp/a.txt" gives "/tmp"; "/x" gives "", and so does a path without '/'.
        int idx = fullPath.lastIndexOf(SEPARATOR);
        if ( idx != -1)
            return fullPath.substring(0, idx );
        return "";        
    }
    
    /**
     * 
     * @param child
     * @return The full path with the child appended
     */
    public String pathByAppending( String child)
    {
        // Exactly one separator joins the parts: "/tmp/" with "/a" gives "/tmp/a". The full path
        // and the child must be non-empty, since their last and first characters are read.
        String parent = getFullPath();
        if ( child == null)
            child = "";
        if (parent.charAt(parent.length()-1)==SEPARATOR_CHAR)
            parent = parent.substring(0,parent.length()-1);
        if ( child.charAt(0) == SEPARATOR_CHAR)
            child = child.substring( 1, child.length());            
        return parent + SEPARATOR + child;        
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals( Object obj)
    {
        // Equality follows compareTo, host then path; length, type and rights are ignored.
        if ( obj != null && obj instanceof RemoteFile)
            return compareTo( (RemoteFile)obj) == 0;
        return false;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode()
    {
        // Built from host and path alone, so instances that are equal hash alike.
        return Objects.hash( getHost(), getFullPath());
    }

    /* (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(Object obj)
    {
        // Both hosts must be non-null, since getHost().compareTo is called directly. Any
        // non-RemoteFile argument makes this object sort first.
        if (obj == null || !(obj instanceof RemoteFile))
            return -1;
        RemoteFile rf = (RemoteFile)obj;
        int result = getHost().compareTo( rf.getHost() );
        if ( result == 0)
            result = getFullPath().compareTo( rf.getFullPath() );
        return result;        
    }
    
    /* (non-Javadoc)
     * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
     */
    public void writeExternal(ObjectOutput out) throws IOException
    {
        // readExternal reads in this exact order, so adding or moving a field must change both
        // methods.
        out.writeObject( fullPath);
        out.writeObject( host);        
        out.writeLong( length);
        out.writeBoolean( isDir);
        out.writeInt( accessRights);
        out.writeInt( fsType);
    }

    /* (non-Javadoc)
     * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        // Runs on an instance made by the public no-argument constructor, which Externalizable
        // requires.
        fullPath = (String)in.readObject();
        host = (String)in.readObject();
        length = in.readLong();
        isDir = in.readBoolean();
        accessRights = in.readInt();
        fsType = in.readInt();        
    }

    /**
     * Retrieve the file system type on local host
     * @return 1 on Windows, 0 otherwise
     */
    private static int getLocalFileSystemType()
    {
        boolean isWindows;
        // Compared in lower case, so an os.name such as "Windows" gives 1.
        String osName = System.getProperty("os.name").toLowerCase();
        if ((osName != null) &&
            (osName.startsWith("win")))
            isWindows = true;
        else
            isWindows = false;
        return !isWindows ? 0 : 1; 
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        if ( isDirectory())
            return "directory://" + host + ":" + getFullPath();
        return "file://" + host + ":"  + getFullPath() + " -- " + length() + " bytes";
    }

    /* (non-Javadoc)
     * @see ch.dunes.io.ByteArrayEncoding#getEncodedByteSize()
     */
    public int getEncodedByteSize()
    {
	    // Null host and path are replaced by "" on the object itself before the sum. Each string
	    // counts its length plus 4, the long 8, and three ints 4 each, e.g. path "/tmp" and host
	    // "h1" give 8 + 6 + 8 + 12 = 34.
	    if(host==null)
	        host="";
	    if(fullPath==null)
	        fullPath="";
	    return ((fullPath.length()+4)+(host.length()+4)+8+4+4+4);        
   }

    /* (non-Javadoc)
     * @see ch.dunes.io.ByteArrayEncoding#readByte(byte[], int)
     */
    public int readByte(byte[] buffer, int index)
    {
        // Types must follow writeByte's order: path, host, length, then fsType before accessRights
        // (the reverse of writeExternal), then isDir as 1 or 0.
        Class clazz[]= { String.class, String.class, Long.class, Integer.class, Integer.class, Integer.class};
        ByteArrayHelper.ListInfo info = ByteArrayHelper.read( buffer, index, clazz);
        fullPath = (String)info.list.get(0);
        host = (String)info.list.get(1);
        length = ((Long)info.list.get(2)).longValue();
        fsType = ((Integer)info.list.get(3)).intValue();
        accessRights= ((Integer)info.list.get(4)).intValue();
        isDir =((Integer)info.list.get(5)).intValue() == 1;
        // Returns the index just past the consumed bytes, so the next read can start there.
        return index + info.length;    
    }

    /* (non-Javadoc)
     * @see ch.dunes.io.ByteArrayEncoding#writeByte(byte[], int)
     */
    public int writeByte(byte[] buffer, int index)
    {
       // Null strings become "" on the object, matching what getEncodedByteSize counts.
       if(host==null){host="";}
       if(fullPath==null){fullPath="";}
       Vector objs = new Vector(6);
       objs.add(fullPath);
       objs.add(host);
       objs.add(new Long(length));
       objs.add(new Integer(fsType));
       objs.add(new Integer(accessRights));
       objs.add(new Integer(isDir?1:0));
       return ByteArrayHelper.write( buffer, index, objs);

    }    
    

    public boolean canWrite()
    {
        // Tests the bits the local-file constructor sets for writable files; rights given as 0
        // read as false.
        return (getAccessRights() & 0xf0) > 0;
    }
    
    public boolean canRead()
    {
        return (getAccessRights() & 0xf00) > 0;
    }    
}
