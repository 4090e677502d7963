package ch.dunes.net;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * Class to test, if we can reach a host on a given port
 *
 */
public class InetAddressChecker {
	
	public static final int socketTimeout=5000;
	
	/**
	 * Detests if the given host is reachable on a given port. This function throws a SocketTimeoutException,
	 * if the host has timed out. If the host cannot be reached or no application is listening
	 * on the gieven port on the host, the ConnectException is thrown.
	 * @param host The host / InetAddress to reach
	 * @param port The port to reach the host at
	 * @return true, if we can reach the host. 
	 * @throws IOExeption is thrown, if the host is not reachable on the given port
	 */
	public static boolean isReachable(InetAddress host, int port) throws IOException{
		return isReachable(host, port, false, socketTimeout);
	}

	/**
	 * Detests if the given host is reachable on a given port. This function throws a SocketTimeoutException,
	 * if the host has timed out. If the host cannot be reached or no application is listening
	 * on the kiven port on the host, the ConnectException is thrown.
	 * @param host The host / InetAddress to reach
	 * @param port The port to reach the host at
	 * @param secure If we should use SSL to connect
	 * @return true, if we can reach the host. 
	 * @throws IOExeption is thrown, if the host is not reachable on the given port
	 */
	public static boolean isReachable(InetAddress host, int port, boolean secure) throws IOException{
		return isReachable(host, port, secure, socketTimeout);
	}
	
	
	/**
	 * Detests if the given host is reachable on a given port. This function throws a SocketTimeoutException,
	 * if the host has timed out. If the host cannot be reached or no application is listening
	 * on the kiven port on the host, the ConnectException is thrown.
	 * @param host The host / InetAddress to reach
	 * @param port The port to reach the host at
	 * @param secure If we should use SSL to connect
	 * @param timeout The timeout for the detection
	 * @return true, if we can reach the host. 
	 * @throws IOExeption is thrown, if the host is not reachable on the given port
	 */
	public static boolean isReachable(InetAddress host, int port, boolean secure, int timeout) throws IOException{
		Socket socket=null;
		try{
			if(secure){
				socket=SSLSocketFactory.getDefault().createSocket();
			}else{
				 socket=SocketFactory.getDefault().createSocket();
			}
			socket.connect(new InetSocketAddress(host, port),timeout);
		}catch (ConnectException e){
			throw new ConnectException("Error when connecting to host "+host+", port "+port+": "+e.getMessage());
		}catch (SocketTimeoutException e){
			throw new SocketTimeoutException("Error when connecting to host "+host+", port "+port+": "+e.getMessage());
		}finally{
			if(socket!=null){
				socket.close();
			}
		}		
		return true;
	}
}
