package ch.dunes.vso.configuration.web.commons.network;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Retrieves the local IPs
 *
 */
public class IPHelper {

	private static Logger log = Logger.getLogger(IPHelper.class);
	
	public IPHelper() {
		
	}
	
	/**
	 * Get all the local IPv4 addresses, plus the loopback address
	 * and 0.0.0.0.
	 *  
	 * @return the addresses as strings
	 */
	public static String[] getIPAddresses() {
		Vector<String> result = new Vector<String>();
		
		// Adding each IP address to the vector
		try {
			// Iterate over the network interfaces
			Enumeration<NetworkInterface> loop = NetworkInterface.getNetworkInterfaces();
			while (loop.hasMoreElements()) {
				NetworkInterface ni = loop.nextElement();
				// Iterates over the ip addresses of the network interfaces
				Enumeration<InetAddress> ips = ni.getInetAddresses();
				while (ips.hasMoreElements()) {
					try {
						// The cast throws ClassCastException for any non-IPv4 address, and the
						// catch below skips it, so only IPv4 addresses reach the result.
						InetAddress ip = (Inet4Address) ips.nextElement();
						
						String ipStr = ip.getHostAddress();
						result.add(ipStr);
					}
					catch (ClassCastException e) {
						log.debug("Filtered out a non Inet4Address address");
					}
				}
			}
		}
		catch (SocketException e) {
			log.debug("Error : no network available... use localhost only.", e);
			result.add("127.0.0.1");
		}
		
		// Add the loopback address if it was not already present
		if (!result.contains("127.0.0.1")) {
			result.add("127.0.0.1");
		}
		
		// always add 0.0.0.0
		result.add("0.0.0.0");
		
		// Returns the list as an array of String
		String[] ips = new String[result.size()];
		result.toArray(ips);
		
		return ips;
	}
	

	/**
	 * Returns a DNS name for the given IP
	 * 
	 * @return the canonical host name, or an empty string on error
	 */
	public static String getDNSNameForIP(String mainIp) {
		String defaultName = null;
		try {
			// An empty string comes back only when the lookup throws; both catch blocks give the
			// same result.
			defaultName = InetAddress.getByName(mainIp).getCanonicalHostName();
		}
		catch (UnknownHostException e) {
			defaultName = "";
			log.debug("Error while searching DNS name por ip address : " + mainIp, e);
		}
		catch (Exception e) {
			defaultName = "";
			log.debug("Error while searching DNS name por ip address : " + mainIp, e);
		}
		
		return defaultName;
	}
	
	public static void main(String[] args) {
		String [] ip = getIPAddresses();
		for (int i=0;i<ip.length;i++) {
			System.out.println(ip[i]);
			System.out.println("\n-------");
		}
	}
}
