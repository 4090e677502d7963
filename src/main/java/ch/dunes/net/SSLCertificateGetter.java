/*
 * Fetches the certificate chain an HTTPS server presents at a URL, without validating it.
 * getPeerCertificates opens a connection whose trust manager accepts any chain and whose host name
 * verifier is this object. verify stores the session's peer certificates in result; if the
 * handshake did not call it, the chain is read from the connection. The method is synchronized
 * because both share result.
 */
package ch.dunes.net;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SSLCertificateGetter implements HostnameVerifier {
    private String serverUrl;
    /**
     * Written by verify during connect and read back by getPeerCertificates; reset at the start of
     * each call.
     */
    private Certificate[] result;
    
    public SSLCertificateGetter(String serverUrl) {
        this.serverUrl = serverUrl;
    }
     
    public synchronized Certificate[] getPeerCertificates() throws IOException,
    NoSuchAlgorithmException, KeyManagementException {
    	
         // Clearing this first lets the later null test tell whether verify ran for this
         // connection.
         result = null;
         URLConnection connection = null;
         try {
              // accepts any certificate, so the peer certificates can be read from any server
              final TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager()
              {
                  public X509Certificate[] getAcceptedIssuers()
                  {
                      return null;
                  }
                  public void checkClientTrusted(X509Certificate[] a, String b)
                  {
                  }
                  public void checkServerTrusted(X509Certificate[] a, String b)
                  {
                  }
              } };
              // The context is built for each call and set only on this connection, so the socket
              // factory of other connections is left alone.
              final SSLContext sslcontext = SSLContext.getInstance("SSL");
              sslcontext.init(null, trustAllCerts, new SecureRandom());
              final SSLSocketFactory factory = sslcontext.getSocketFactory();
              URL url = new URL(serverUrl);
              // The casts below need an https URL; any other scheme yields a connection that is
              // not an HttpsURLConnection, and the cast throws ClassCastException.
              connection = url.openConnection();
             ((HttpsURLConnection) connection).setHostnameVerifier(this);
             ((HttpsURLConnection) connection).setSSLSocketFactory(factory);
             connection.connect();
             // the host name verifier is asked only when the certificate does not name the host
             if (result == null)
                 result = ((HttpsURLConnection) connection).getServerCertificates();
         }
         finally {
             if(connection != null)
             ((HttpsURLConnection) connection).disconnect();
         }
         return result;
    }
     
    /**
     * Accepts every host name. If the peer is unverified, the stack trace is printed and result
     * keeps its value.
     */
    public boolean verify(String hostname, SSLSession session) {
         try {
            this.result = session.getPeerCertificates();
        } catch (SSLPeerUnverifiedException e) {
            e.printStackTrace();
        }
        return true;
    }
    
    public static void main(String[] args) {
		try {
			SSLCertificateGetter scg = new SSLCertificateGetter("https://vcenter.example:443");
			Certificate[] peerCertificates = scg.getPeerCertificates();
			// Prints each certificate of the chain, separated by blank lines.
			for (Certificate certificate : peerCertificates) {
				System.out.println("\n\n" + certificate);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
