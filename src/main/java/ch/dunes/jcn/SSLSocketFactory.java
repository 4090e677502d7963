/*
 * Adapts the JVM's default SSL client and server socket factories to the commons-net SocketFactory
 * interface, so a commons-net client can open SSL connections. Both defaults are fetched once in
 * the constructor and kept for the object's life. Each create method passes its arguments
 * unchanged to one of them: client sockets to the client factory, server sockets to the server
 * factory.
 */
package ch.dunes.jcn;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLServerSocketFactory;

import org.apache.commons.net.SocketFactory;

public class SSLSocketFactory implements SocketFactory {

	/**
	 * Default client factory; it is qualified by package because this class shares its simple
	 * name.
	 */
	private javax.net.ssl.SSLSocketFactory originalClient; 

	private SSLServerSocketFactory originalServer; 
	
	public SSLSocketFactory() {
		super();
		// The cast is needed because getDefault is declared to return the plain
		// javax.net.SocketFactory.
		originalClient = (javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory.getDefault();
		// The cast is needed because getDefault is declared to return the plain
		// ServerSocketFactory.
		originalServer = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
	}

	/* (non-Javadoc)
	 * @see org.apache.commons.net.SocketFactory#createServerSocket(int)
	 */
	public ServerSocket createServerSocket(int port) throws IOException {
		// Any socket that this server socket accepts is an SSL socket.
		return originalServer.createServerSocket(port);
	}

	/* (non-Javadoc)
	 * @see org.apache.commons.net.SocketFactory#createServerSocket(int, int)
	 */
	public ServerSocket createServerSocket(int port, int backlog)
			throws IOException {
		return originalServer.createServerSocket(port, backlog);
	}

	/* (non-Javadoc)
	 * @see org.apache.commons.net.SocketFactory#createServerSocket(int, int, java.net.InetAddress)
	 */
	public ServerSocket createServerSocket(int port, int backlog,
			InetAddress bindAddr) throws IOException {
		return originalServer.createServerSocket(port, backlog, bindAddr);
	}

	/* (non-Javadoc)
	 * @see org.apache.commons.net.SocketFactory#createSocket(java.lang.String, int)
	 */
	public Socket createSocket(String host, int port)
			throws UnknownHostException, IOException {
		// The socket is already connected; the SSL handshake runs at the first read or write
		// unless started earlier.
		return originalClient.createSocket(host, port);
	}

	/* (non-Javadoc)
	 * @see org.apache.commons.net.SocketFactory#createSocket(java.net.InetAddress, int)
	 */
	public Socket createSocket(InetAddress address, int port)
			throws IOException {
		return originalClient.createSocket(address, port);
	}

	/* (non-Javadoc)
	 * @see org.apache.commons.net.SocketFactory#createSocket(java.lang.String, int, java.net.InetAddress, int)
	 */
	public Socket createSocket(String host, int port, InetAddress localAddr,
			int localPort) throws UnknownHostException, IOException {
		return originalClient.createSocket(host, port, localAddr, localPort);
	}

	/* (non-Javadoc)
	 * @see org.apache.commons.net.SocketFactory#createSocket(java.net.InetAddress, int, java.net.InetAddress, int)
	 */
	public Socket createSocket(InetAddress address, int port,
			InetAddress localAddr, int localPort) throws IOException {
		return originalClient.createSocket(address, port, localAddr, localPort);
	}
}
