package ch.dunes.plugin.jcn;

import ch.dunes.jcn.SSLSocketFactory;

import java.io.IOException;
import java.net.SocketException;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.net.DefaultSocketFactory;
import org.apache.commons.net.pop3.POP3Client;
import org.apache.commons.net.pop3.POP3MessageInfo;

/**
 * This class is a wrapper of the commons net <code>POP3Client</code>
 * class.
 */
public class JPOP3Client {

    /**
     * Package-private, and passed by reference to every JPOP3Message built by listMessages. They
     * all share one session.
     */
    POP3Client client = null;

    /**
     * Creates a new instance of <code>JPOP3Client</code>.
     * 
     */
    public JPOP3Client() {
        client = new POP3Client();
    }

    /**
     * Creates a new instance of <code>JPOP3Client</code> and connect to the
     * POP3 server.
     * 
     * @param hostname
     *            the POP3 server
     * @throws IOException
     *             if the connect fails
     */
    public JPOP3Client(String hostname) throws IOException {
        client = new POP3Client();
        connect(hostname, null);
    }

    /**
     * Connect to the POP3 server.
     * 
     * @param host
     *            the POP3 server
     * @param port
     *            the port, if null, use 110 as default
     * @throws IOException
     *             if the connect fails
     */
    public void connect(String host, Number port) throws IOException {
        // A null port means the standard POP3 port 110.
        if (port == null) {
            port = 110;
        }
        // The server greeting is not checked here. Call getState or getOutput to see whether the
        // server accepted the connection.
        client.connect(host, port.intValue());
    }

    /**
     * Login to a POP3 server.
     * 
     * @param username
     *            the username
     * @param password
     *            the password
     * @return <code>true</code> if the authentication was successful
     * @throws IOException
     *             if the login fails
     */
    public boolean login(String username, String password) throws IOException {
        return client.login(username, password);
    }

    /**
     * Login to a POP3 server (APOP).
     * 
     * @param username
     *            the username
     * @param timestamp
     *            the timestamp (<A HREF="http://www.ietf.org/rfc/rfc1939.txt">RFC
     *            1939</A>)
     * @param secrets
     *            the secrets
     * @return <code>true</code> if the authentication was successful
     * @throws IOException
     *             if the login fails
     * @throws NoSuchAlgorithmException
     *             if the MD5 hashing algorithm could not be found.
     */
    public boolean loginWithSecret(String username, String timestamp,
            String secrets) throws IOException, NoSuchAlgorithmException {
        // APOP login: the timestamp is the one from the server greeting, and the secret is hashed
        // with MD5 rather than sent in clear text.
        return client.login(username, timestamp, secrets);
    }

    /**
     * Returns the state of the POP3 client.
     * 
     * @return the state of the client
     */
    public int getState() {
        return client.getState();
    }

    /**
     * Logout from a POP3 server (see RFC 1939).
     * 
     * @throws IOException
     *             if the logout fails.
     */
    public void logout() throws IOException {
        client.logout();
    }

    /**
     * Disconnect from the POP3 server).
     * 
     * @throws IOException
     *             if the disconnect fails.
     */
    public void disconnect() throws IOException {
        client.disconnect();
    }

    /**
     * Get the number of messages in the current mailbox.
     * 
     * @return the number of messages
     * @throws IOException
     *             if something goes wrong.
     */
    public int messageCount() throws IOException {
        // Uses the STAT command; number is the count of messages in the mailbox.
        POP3MessageInfo info = client.status();
        if (info == null) {
            throw new IOException("STAT command failed");
        }
        return info.number;
    }

    /**
     * List all messages in the current mailbox.
     * 
     * @return a list of <code>JPOP3Message</code>, <code>null</code> if the listing failed.
     * @throws IOException
     *             if something goes wrong.
     */
    public JPOP3Message[] listMessages() throws IOException {
        // null means the LIST command failed. An empty mailbox gives an empty array.
        POP3MessageInfo[] infos = client.listMessages();
        if (infos == null) {
        	return null;
        }
        JPOP3Message[] result = new JPOP3Message[infos.length];
        for (int i = 0; i < infos.length; i++) {
            POP3MessageInfo info = infos[i];
            // Each message constructor sends LIST, UIDL and TOP for its own number. A mailbox of
            // 50 messages therefore costs 150 more server commands.
            result[i] = new JPOP3Message(info.number, client);
        }
        return result;
    }

    /**
     * Get the response of the last POP3 request.
     * 
     * @return the response of the last POP3 request.
     */
    public String getOutput() {
    	// Returns null when the client holds no reply yet, rather than an empty string.
    	String[] lines = client.getReplyStrings();
    	if (lines == null) {
    		return null;
    	}
    	
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            result.append(line + "\n");
        }
        return result.toString();
    }

    /**
     * Performs the NOOP POP3 command.
     * 
     * @throws IOException
     *             if the command fails.
     */
    public void noop() throws IOException {
        client.noop();
    }

    /**
     * Performs the RSET POP3 command.
     * 
     * @throws IOException
     *             if the command fails.
     */
    public void reset() throws IOException {
        client.reset();
    }
    
    /**
     * Use the SSL socket factory for further communication. The method has
     * to be called before connect in order to work properly.
     * 
     * @param flag if true, use SSL, otherwise "normal" communication
     */
    public void enableSSL(boolean flag) {
    	// Only sockets created after this call use the new factory, so SSL is in effect only if
    	// this runs before connect.
    	if (flag) {
    		client.setSocketFactory(new SSLSocketFactory());
    	}
    	else {
    		client.setSocketFactory(new DefaultSocketFactory());    		
    	}
    }    
    
    /**
     * Sets the read timeout to a specified timeout, in milliseconds.
     * 
     * @param timeout
     *            - The timeout in milliseconds to use for the ServerSocket
     *            read operation.
     * @throws SocketException
     */
    public void setTimeout(int timeout) throws SocketException {
        // The socket option accessors throw an unchecked RuntimeException, not a SocketException,
        // when not connected.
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
     */
    public void setSoLinger(Integer value) throws SocketException {
        if (client.isConnected()) {
            // null turns lingering off; the 0 passed alongside it is not used.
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
     */
    public int getSoLinger() throws SocketException {
        if (client.isConnected()) {
            return client.getSoLinger();
        } else {
            throw new RuntimeException("Not connected");
        }
    }

    /**
     * For testing only.
     * 
     * @param args ignored.
     */
    public static void main(String[] args) {
        try {
        	JPOP3Client c = new JPOP3Client();
        	// SSL is enabled before connect so that the connection socket comes from the SSL
        	// factory.
        	c.enableSSL(true);
        	c.connect("mail.example", 110);    	
        } catch (IOException ex) {
            ex.printStackTrace();
        }            

    }
}
