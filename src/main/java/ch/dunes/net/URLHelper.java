/*
 * Builds and lists URLs. appendPath joins a path segment onto a URL's path and keeps its protocol,
 * host and port. subUrl lists the file entries under a directory inside a jar URL, or the children
 * of a file directory URL. The two static methods are independent and share no state.
 */
package ch.dunes.net;

import ch.dunes.io.FileHelper;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipFile;

public class URLHelper {

    /**
     * Concatenate a URL and a path segment into a new URL.
     * 
     * @param in The input URL.
     * @param path A path segment to be added to the base path.
     * @return The new URL.
     */
    public static URL appendPath(URL in, String path) throws MalformedURLException {
        // The join itself is done by FileHelper.appendToPath. Only the protocol, host, port and
        // the new path go into the result, so any query or fragment of the input URL is dropped.
        String newPath = FileHelper.appendToPath(in.getPath(), path);
        
        return new URL(in.getProtocol(), in.getHost(), in.getPort(), newPath);
    }

    /**
     * Get the sub url file or resource. Process archives and directories. URL must be either a valid
     * URL to a jar file or a file directory. Otherwize no sub URL is returned.
     * 
     * @param u URL to a jar file or a file directory. 
     * @return Sub URL contained in jar file or in directory.
     */
    public static URL[] subUrl(URL u) throws IOException {
        URL[] urls = null;
        if (u.getProtocol().equals("jar")) {
            // For a URL such as jar:file:/a/b.jar!/dir, getFile gives file:/a/b.jar!/dir, and
            // parsing that again gives /a/b.jar!/dir. The split then yields jarName /a/b.jar and,
            // after skipping "!/", mainDir dir.
            String path = new URL(u.getFile()).getFile();
            int sepMark = path.indexOf('!');
            String jarName = path.substring(0, sepMark);
            String mainDir = path.substring(sepMark + 2);
            // The jar is opened read-only and without signature verification, because only the
            // entry names are needed.
            JarFile jarFile = new JarFile(new File(jarName), false, // No verification.
                    ZipFile.OPEN_READ);
            Vector aSubURL = new Vector();
            try {
                Enumeration entries = jarFile.entries();
                while (entries.hasMoreElements()) {
                    JarEntry entry = (JarEntry) entries.nextElement();
                    // store the entry name
                    if (entry.getName().startsWith(mainDir + '/') && !entry.getName().endsWith("/")) {
                        aSubURL.add(new URL("jar:file:" + jarName + "!/" + entry.getName()));
                    }
                }
            } finally {
                jarFile.close();
            }
            urls = new URL[aSubURL.size()];
            aSubURL.toArray(urls);
        } else if (u.getProtocol().equals("file")) {
            String path = u.getFile();
            File f = new File(path);
            if (f.isDirectory()) {
                Vector aSubURL = new Vector();
                File[] files = f.listFiles();
                for (int i = 0; i < files.length; i++) {
                    File file = files[i];                
                    // Each child is rebuilt from its absolute path with the original protocol,
                    // host and port. The order follows listFiles and is not sorted here.
                    aSubURL.add(new URL(u.getProtocol(), u.getHost(), u.getPort(), file.getAbsolutePath()));
                }
                urls = new URL[aSubURL.size()];
                aSubURL.toArray(urls);
            }
        }
        return urls;
    }
}
