package ch.dunes.plugin.jcn;

import ch.dunes.jcn.SSLSocketFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.Vector;

import org.apache.commons.net.DefaultSocketFactory;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * This class is a wrapper of the commons net <code>FTPClient</code> class.
 */
public class JFTPClient {

    /**
     * Every method delegates to this one instance. It is created in the constructor and never
     * replaced.
     */
    private FTPClient client = null;

    private String fileType = "ASCII";

    /**
     * Creates a newly instantiated <code>JFTPClient</code>.
     *
     */
    public JFTPClient() {
    	client = new FTPClient();
    }

    /**
     * Creates a newly instantiated connected <code>JFTPClient</code>.
     * 
     * @param host
     *            the hostname of the FTP server.
     * @throws IOException
     *             if the connection fails.
     */
    public JFTPClient(String host) throws IOException {
        client = new FTPClient();
        connect(host, null);
    }

    /**
     * Opens a connection to an FTP server.
     * 
     * @param host
     *            the hostname of the FTP server.
     * @param port
     *            the port to use.
     * @throws IOException
     *             if the connection fails.
     */
    public void connect(String host, Number port) throws IOException {
        // A null port means the standard FTP port 21.
        if (port == null) {
            port = 21;
        }
        client.connect(host, port.intValue());
        int reply = client.getReplyCode();
        // The server can accept the TCP connection and still refuse service in its greeting. Any
        // reply outside 2xx closes the socket and surfaces as an IOException, so a returned
        // connect always means the greeting was accepted.
        if (!FTPReply.isPositiveCompletion(reply)) {
            client.disconnect();
            throw new IOException("FTP server connection refused.");
        }
    }

    /**
     * Returns the last FTP reply code.
     * 
     * @return the last FTP reply code.
     */
    public int getReplyCode() {
        return client.getReplyCode();
    }

    /**
     * Returns the last FTP reply string.
     * 
     * @return the last FTP reply string.
     */
    public String getOutput() {
        // Each reply line is followed by "\n", including the last; for example {"211-a", "211 b"}
        // gives "211-a\n211 b\n".
        StringBuffer result = new StringBuffer();
        String[] lines = client.getReplyStrings();
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            result.append(line + "\n");
        }
        return result.toString();
    }

    /**
     * Returns the status of the FTP client.
     * 
     * @return the status of the FTP client.
     * @throws IOException if something goes wrong
     */
    public String getState() throws IOException {
    	return client.getStatus();
    }
    
    /**
     * Changes the current working directory.
     * 
     * @param dir
     *            the new working directory.
     * @throws IOException
     *             if the command fails.
     */
    public void setCwd(String dir) throws IOException {
        client.cwd(dir);
    }

    /**
     * Returns the current working directory.
     * 
     * @return the current working directory.
     * @throws IOException
     *             if the operation fails.
     */
    public String getCwd() throws IOException {
        return client.printWorkingDirectory();
    }

    /**
     * Logs in to the FTP server.
     * 
     * @param username
     *            the username to use.
     * @param password
     *            the password to use.
     * @param account
     *            the account to use.
     * @return <code>true</code> if successful.
     * @throws IOException
     *             if the operation fails.
     */
    public boolean login(String username, String password, String account)
            throws IOException {
        return client.login(username, password, account);
    }

    /**
     * Set the default file type.
     * 
     * @param value
     *            "bin" for binary, anything else for ASCII
     * @throws IOException
     *             if the operation fails.
     */
    public void setFileType(String value) throws IOException {
        // The match ignores case, so "bin" and "Bin" select binary. Any other value, including
        // null, selects ASCII. The choice applies to all later transfers on this connection.
        if ("BIN".equalsIgnoreCase(value)) {
            client.setFileType(FTPClient.BINARY_FILE_TYPE);
            fileType = "BIN";
        } else {
            client.setFileType(FTPClient.ASCII_FILE_TYPE);
            fileType = "ASCII";
        }
    }

    /**
     * Writes a local to a file to the remote FTP server.
     * 
     * @param localFile
     *            name of the local file.
     * @param remoteFile
     *            name of the remote file.
     * @return reply code if successful, -1 otherwise.
     * @throws IOException
     *             if the operation fails,
     */
    public int putFile(String localFile, String remoteFile) throws IOException {
        boolean result = false;
        // Checking before opening gives distinct errors: FileNotFoundException for a missing path
        // and a plain IOException for a directory.
        File f = new File(localFile);
        if (!f.exists()) {
            throw new FileNotFoundException(localFile);
        }
        if (!f.isFile()) {
            throw new IOException(localFile + " is not a file");
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(f);
            // appendFile adds to the end of an existing remote file rather than replacing it.
            result = client.appendFile(remoteFile, in);
        } finally {
            // A failure while closing the local input is ignored, so it cannot hide the transfer
            // result.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ex) {
                }
            }
        }
        // A reply code is returned only after a successful transfer; otherwise -1 is returned, and
        // the server's reason is still available through getReplyCode and getOutput.
        if (result) {
            return client.getReplyCode();
        } else {
            return -1;
        }
    }

    /**
     * Writes a byte array to the remote FTP server.
     * 
     * @param bin
     *            the byte array.
     * @param remoteFile
     *            name of the remote file.
     * @return the reply code.
     * @throws IOException
     *             if the operation fails,
     */
    public int putBinary(Number[] bin, String remoteFile) throws IOException {
        OutputStream out = null;
        try {
            // The data goes to the end of the remote file, as in putFile.
            out = client.appendFileStream(remoteFile);
            if (out == null) {
                return client.getReplyCode();
            }
            for (int i = 0; i < bin.length; i++) {
                // OutputStream.write(int) keeps only the low 8 bits of each value; for example 256
                // writes 0 and -1 writes 255.
                out.write(bin[i].intValue());
            }
        } finally {
            if (out != null) {
                try {
                    out.flush();
                    out.close();
                } catch (Exception ex) {
                }
            }
        }
        if (out != null) {
            client.completePendingCommand();
        }
        // This is whatever reply the client read last. There is no -1 failure value as in the
        // other put methods.
        return client.getReplyCode();
    }

    /**
     * Writes a String to the remote FTP server.
     * 
     * @param content
     *            the content to write.
     * @param remoteFile
     *            name of the remote file.
     * @return reply code if successful, -1 otherwise.
     * @throws IOException
     *             if the operation fails.
     */
    public int putString(String content, String remoteFile) throws IOException {
        boolean result = false;
        ByteArrayInputStream in = null;
        try {
            in = new ByteArrayInputStream(content.getBytes());
            result = client.appendFile(remoteFile, in);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ex) {
                }
            }
        }
        if (result) {
            return client.getReplyCode();
        } else {
            return -1;
        }
    }

    /**
     * Gets a remote file and store it locally.
     * 
     * @param remoteFile
     *            the remote file.
     * @param localFile
     *            the local file.
     * @return the reply code if successful, -1 otherwise.
     * @throws IOException
     *             if the operation fails.
     */
    public int getFile(String remoteFile, String localFile) throws IOException {
        boolean result = false;
        FileOutputStream out = null;
        try {
            // false truncates an existing local file before the download starts. If the retrieval
            // fails, the file is left empty or partial.
            out = new FileOutputStream(localFile, false);
            result = client.retrieveFile(remoteFile, out);
        } finally {
            if (out != null) {
                try {
                    out.flush();
                    out.close();
                } catch (Exception ex) {
                }
            }
        }
        if (result) {
            return client.getReplyCode();
        } else {
            return -1;
        }
    }

    /**
     * Gets a remote file and returns its content.
     * 
     * @param remoteFile
     *            the remote file.
     * @return the content of the remote file, <code>null</code> if the transfer failed.
     * @throws IOException
     *             if the operation fails.
     */
    public String getString(String remoteFile) throws IOException {
        boolean result = false;
        ByteArrayOutputStream out = null;
        try {
            // The remote content is buffered fully in memory.
            out = new ByteArrayOutputStream();
            result = client.retrieveFile(remoteFile, out);
        } finally {
            if (out != null) {
                try {
                    out.flush();
                    out.close();
                } catch (Exception ex) {
                }
            }
        }
        if (result) {
            // Decoded with the platform default charset. An empty remote file gives "", while a
            // failed transfer gives null.
            return out.toString();
        } else {
            return null;
        }
    }

    /**
     * Lists all files and directories of a particular directory.
     * 
     * @param base
     *            the base directory.
     * @return the list of all files and directories.
     * @throws IOException
     *             if the operation fails.
     */
    public String[] listAll(String base) throws IOException {
        // Type mask 3 means files and directories together (bit 1 plus bit 2).
        return list(base, 3);
    }

    /**
     * Lists all files of a particular directory.
     * 
     * @param base
     *            the base directory.
     * @return the list of all files.
     * @throws IOException
     *             if the operation fails.
     */
    public String[] listFile(String base) throws IOException {
        return list(base, 1);
    }

    /**
     * Lists all directories of a particular directory.
     * 
     * @param base
     *            the base directory.
     * @return the list of all directories.
     * @throws IOException
     *             if the operation fails.
     */
    public String[] listDir(String base) throws IOException {
        return list(base, 2);
    }

    /**
     * Lists files and directories of a particular directory.
     * 
     * @param base
     *            the base directory.
     * @param type
     *            the type to look for: bit 1 for files, bit 2 for directories.
     * @return the list of all requested files and directories.
     * @throws IOException
     *             if the operation fails.
     */
    private String[] list(String base, int type) throws IOException {
        // The type value is a bit mask: 1 selects plain files, 2 selects directories, and 3
        // selects both. Entries of any other FTPFile type, such as symbolic links, are never
        // returned.
        Vector result = new Vector();
        FTPFile[] files = client.listFiles(base);
        for (int i = 0; i < files.length; i++) {
            FTPFile file = files[i];
            boolean addIt = false;
            if ((type & 1) > 0) {
                // In commons-net, type 0 is FTPFile.FILE_TYPE and type 1 is
                // FTPFile.DIRECTORY_TYPE.
                if (file.getType() == 0) {
                    addIt = true;
                }
            }
            if ((type & 2) > 0) {
                if (file.getType() == 1) {
                    addIt = true;
                }
            }
            if (addIt) {
                // Only the bare entry name is collected, not a path joined with base.
                result.add(file.getName());
            }
        }
        // Returns an empty array, not null, when nothing matches.
        String[] ret = new String[result.size()];
        result.toArray(ret);
        return ret;
    }

    /**
     * Deletes a remote file.
     * 
     * @param filename
     *            the file to delete.
     * @return <code>true</code> if successful.
     * @throws IOException
     *             if the operation fails.
     */
    public boolean deleteRemoteFile(String filename) throws IOException {
        return client.deleteFile(filename);
    }

    /**
     * Creates a new remote directory.
     * 
     * @param filename
     *            the new directory.
     * @return <code>true</code> if successful.
     * @throws IOException
     *             if the operation fails.
     */
    public boolean makeRemoteDirectory(String filename) throws IOException {
        return client.makeDirectory(filename);
    }

    /**
     * Executes a command on the remote server.
     * 
     * @param cmd
     *            the command to execute.
     * @param args
     *            the argument of the command.
     * @return the reply code.
     * @throws IOException
     *             if the operation fails.
     */
    public int executeCommand(String cmd, String args) throws IOException {
        client.sendCommand(cmd, args);
        return client.getReplyCode();
    }

    /**
     * Disconnect from the FTP server.
     */
    public void disconnect() {
        // Logs out before closing the socket. Any IOException is swallowed, so this method never
        // reports a failure.
        try {
            client.logout();
        } catch (IOException ex) {
        }
        try {
            client.disconnect();
        } catch (IOException ex) {
        }
    }

    /**
     * Sets the read timeout to a specified timeout, in milliseconds.
     * 
     * @param timeout
     *            - The timeout in milliseconds to use for the ServerSocket
     *            read operation.
     * @throws SocketException
     *             In case not connected or so
     */
    public void setTimeout(int timeout) throws SocketException {
        // All socket option accessors below throw an unchecked RuntimeException, not a
        // SocketException, when there is no connection.
        if (client.isConnected()) {
            client.setSoTimeout(timeout);
        } else {
            throw new RuntimeException("Not connected");
        }
    }

    /**
     * Retrieves setting for SO_TIMEOUT.
     * 
     * @return the current SO_TIMEOUT value.
     * @throws SocketException
     */
    public int getTimeout() throws SocketException {
        if (client.isConnected()) {
            return client.getSoTimeout();
        } else {
            throw new RuntimeException("Not connected");
        }
    }

    /**
     * Set the TCP_NODELAY option.
     * 
     * @param flag -
     *            true to set TCP_NODELAY, false to clear it.
     * @exception SocketException
     *            In case the protocol doesn't support the operation or the
     *            socket is not connected
     */
    public void setTcpNoDelay(boolean flag) throws SocketException {
        if (client.isConnected()) {
            client.setTcpNoDelay(flag);
        } else {
            throw new RuntimeException("Not connected");
        }
    }

    /**
     * Obtain the state of TCP_NODELAY (tcpNoDelay state).
     * 
     * @return A boolean indicating the state of TCP_NODELAY.
     * @throws SocketException
     *             In case not connected or so
     */
    public boolean getTcpNoDelay() throws SocketException {
        if (client.isConnected()) {
            return client.getTcpNoDelay();
        } else {
            throw new RuntimeException("Not connected");
        }
    }

    /**
     * Set the SO_LINGER timeout.
     * 
     * @param value -
     *            value to set, <code>null</code> for no lingering.
     * @throws SocketException
     *             In case not connected and so
     */
    public void setSoLinger(Integer value) throws SocketException {
        if (client.isConnected()) {
            // null turns lingering off; the 0 passed alongside it is then not used as a timeout.
            client.setSoLinger(value != null, value != null ? value.intValue()
                    : 0);
        } else {
            throw new RuntimeException("Not connected");
        }
    }

    /**
     * Retrieve the current SO_LINGER timeout.
     * 
     * @return The current SO_LINGER timeout.
     * @throws SocketException
     *             In case not connected and so
     */
    public int getSoLinger() throws SocketException {
        if (client.isConnected()) {
            return client.getSoLinger();
        } else {
            throw new RuntimeException("Not connected");
        }
    }
    
    /**
     * Use the SSL socket factory for further communication.
     * 
     * @param flag if true, use SSL, otherwise "normal" communication
     */
    public void enableSSL(boolean flag) {
    	// Only sockets created after this call use the new factory. To protect the control
    	// connection, call this before connect.
    	if (flag) {
    		client.setSocketFactory(new SSLSocketFactory());
    	}
    	else {
    		client.setSocketFactory(new DefaultSocketFactory());    		
    	}
    }    
}
