/*
 * Wraps a JSSE socket factory whose SSL context trusts servers only through DunesTrustManager, so
 * every socket made here has its server certificates checked against the DunesSecurityCache
 * keystore. The constructor builds the inner factory once, and each createSocket and cipher-suite
 * method passes its arguments straight to it.
 */
package ch.dunes.security;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * SSL socket factory.
 */
public class DunesSSLSocketFactory extends SSLSocketFactory {
	
	private SSLSocketFactory factory;
	
	public DunesSSLSocketFactory() {
		try {
			SSLContext sslcontext = SSLContext.getInstance("SSL");
            // Null key managers leave that choice to the installed providers' defaults; the single
            // trust manager decides server trust for every socket this context creates.
            sslcontext.init(null, new TrustManager[] {new DunesTrustManager()}, new SecureRandom());
			factory = sslcontext.getSocketFactory();
		} catch(Exception exception) {
			// On failure only the stack trace is printed, so the constructor still returns with
			// factory null; every method below relies on factory being set.
			exception.printStackTrace();
		} 
	}
	
	/**
	 * Get SSL socket factory.
	 *
	 * @return SSL socket factory
	 */
	public static SSLSocketFactory getDefault() {
		// Each call builds a new instance with its own SSLContext rather than sharing one.
		return new DunesSSLSocketFactory();
	}
	
	public Socket createSocket(Socket socket, String s, int i, boolean flag) throws IOException {
		// Layers SSL over an already connected socket; the boolean says whether closing the
		// returned socket also closes the underlying one.
		return factory.createSocket(socket, s, i, flag);
	}
	
	public Socket createSocket(InetAddress inaddr, int i, InetAddress inaddr1,int j) throws IOException {
		return factory.createSocket(inaddr, i, inaddr1, j);
	}
	
	public Socket createSocket(InetAddress inaddr, int i) throws IOException {
		return factory.createSocket(inaddr, i);
	}
	
	public Socket createSocket(String s, int i, InetAddress inaddr,int j) throws IOException {
		return factory.createSocket(s, i, inaddr, j);
	}
	
	public Socket createSocket(String s, int i) throws IOException {
		return factory.createSocket(s, i);
	}
	
	public String[] getDefaultCipherSuites() {
		return factory.getDefaultCipherSuites();
	}
	
	public String[] getSupportedCipherSuites() {
		return factory.getSupportedCipherSuites();
	}
}
