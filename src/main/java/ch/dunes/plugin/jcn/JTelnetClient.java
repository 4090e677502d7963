package ch.dunes.plugin.jcn;

import ch.dunes.jcn.SSLSocketFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;

import org.apache.commons.net.DefaultSocketFactory;
import org.apache.commons.net.telnet.TelnetClient;

/**
 * This class is a wrapper of the commons net <code>TelnetClient</code>
 * class.
 */
public class JTelnetClient {

    TelnetClient client = null;

    /**
     * Creates a new instance of <code>JTelnetClient</code>.
     */
    public JTelnetClient() {
        // A single TelnetClient is used for the life of this wrapper.
        client = new TelnetClient();

    }

    /**
     * Creates a new instance of <code>JTelnetClient</code>.
     *
     * @param terminal - the terminal type
     */
    public JTelnetClient(String terminal) {
        client = new TelnetClient(terminal);
    }

    /**
     * Connect to a telnet server.
     * 
     * @param host
     *            the host to use.
     * @param port
     *            the port to use, if null, use 23
     * @throws IOException
     *             if the connect fails
     */
    public void connect(String host, Number port) throws IOException {
        // A null port means the standard telnet port 23.
        if (port == null) {
            port = 23;
        }
        client.connect(host, port.intValue());
    }

    /**
     * Disconnect from the telnet server.
     * 
     * @throws IOException
     *             if the disconnect fails
     */
    public void disconnect() throws IOException {
        client.disconnect();
    }

    /**
     * Send a list of bytes to the server.
     * 
     * @param bytes
     *            the list of bytes to send.
     * @throws IOException if something goes wrong
     */
    public void sendBinary(Number[] bytes) throws IOException {
        byte[] toSend = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            Number n = bytes[i];
            // byteValue keeps only the low 8 bits; for example 300 is sent as 44 and 255 as -1.
            toSend[i] = n.byteValue();
        }
        client.getOutputStream().write(toSend);
        // Flushing sends the bytes right away instead of leaving them in the stream buffer.
        client.getOutputStream().flush();
    }

    /**
     * Send a String to the server.
     * 
     * @param text the text to send
     * @throws IOException if something goes wrong
     */
    public void sendString(String text) throws IOException {
        // Only "\n" is appended, with no carriage return. The bytes use the platform default
        // charset.
        String realString = text + "\n";
        client.getOutputStream().write(realString.getBytes());
        client.getOutputStream().flush();
    }

    /**
     * Receive the data of the server as String.
     * 
     * @return the data.
     * @throws IOException if something goes wrong
     */
    public String receiveAsString() throws IOException {
        InputStream in = client.getInputStream();
        // available() does not block. Only bytes already buffered are read, and null is returned
        // when there are none, rather than waiting.
        int cnt = in.available();
        if (cnt > 0) {
            byte[] b = new byte[cnt];
            in.read(b);
            return new String(b);
        }
        // null, not an empty string, means nothing was waiting.
        return null;
    }

    /**
     * Receive the data of the server as byte array.
     * 
     * @return the data
     * @throws IOException if something goes wrong
     */
    public byte[] receiveAsBinary() throws IOException {
        InputStream in = client.getInputStream();
        // The same non-blocking read as receiveAsString, with null when nothing is buffered.
        int cnt = in.available();
        if (cnt > 0) {
            byte[] b = new byte[cnt];
            in.read(b);
            return b;
        }
        return null;
    }

    /**
     * Waits until data is available from the server.
     * 
     * @param timeout the time the data is awaited
     * @return true, if data is available.
     * @throws IOException if something goes wrong
     * @throws InterruptedException if the waiting was interrupted
     */
    public boolean waitForData(long timeout) throws IOException, InterruptedException {
    	// Polls every 100 ms until data arrives or the timeout passes, so the wait is rounded up
    	// to the next poll. For example, a timeout of 250 gives up after about 300 ms.
    	long start = System.currentTimeMillis();
    	boolean ok = client.getInputStream().available() > 0;
    	while (!ok) {
    		Thread.sleep(100);
    		if (System.currentTimeMillis() - start > timeout) {
    			break;
    		}
        	ok = client.getInputStream().available() > 0;
    	}
    	// Checks once more, so data that arrived during the last sleep still counts as available.
    	return client.getInputStream().available() > 0;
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
     * Use the SSL socket factory for further communication. The method has
     * to be called before connect in order to work properly.
     * 
     * @param flag if true, use SSL, otherwise "normal" communication
     */
    public void enableSSL(boolean flag) {
    	// Only a connection opened after this call uses the chosen factory.
    	if (flag) {
    		client.setSocketFactory(new SSLSocketFactory());
    	}
    	else {
    		client.setSocketFactory(new DefaultSocketFactory());    		
    	}
    }
}
