package ch.dunes.net;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Utility class to execute a url in the default browser 
 * of the user on the system were the class is executed.
 * Supported operating systems are Windows32/64, 
 * Mac OS X and Linux
 *
 */
public class BrowserOpener {
	
	/**
	 * This will call the default browser on the system and 
	 * open the given url.
	 * @param url The url to call.
	 */
	public static void openUrl(String url){
		String osName=System.getProperty("os.name");
		if(osName.toLowerCase().contains("windows")){
			openUrl_Win32(url);
		}else if(osName.toLowerCase().contains("linux")){
			openUrl_linux(url);
		}else if(osName.toLowerCase().contains("mac os")){
			openUrl_macosx(url);		
		}else{
			throw new RuntimeException("OS '"+osName+"', not supported for open URL");
		}
	}

	
	
	/**
	 * This will open the default e-mail programm on 
	 * the host and enter the given address.
	 * @param address The e-mail address to send a mail to
	 * @param parms Additional parameters to use in the e-mail
	 *        Here you may add, mail CC, subject and so on
	 */
	public static void mailTo(String address, Properties parms){
		String osName=System.getProperty("os.name");
		if(osName.toLowerCase().contains("windows")){
			mailTo_Win32(address,parms);
		}else if(osName.toLowerCase().contains("linux")){
			mailTo_linux(address,parms);
		}else if(osName.toLowerCase().contains("mac os")){
			mailTo_macos(address,parms);		
		}
		else{
			throw new RuntimeException("OS '"+osName+"', not supported for open URL");
		}
	}

	
	private static void openUrl_macosx(String url) {
		try {
			// encode spaces and drop line breaks
			url = url.replace(" ", "%20");
			url = url.replace("\n", "");
			String command = "open "+url;
			Runtime.getRuntime().exec(command);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}



	private static void openUrl_linux(String url) {
		try {
			// encode spaces and drop line breaks
			url = url.replace(" ", "%20");
			url = url.replace("\n", "");
			String command = "xdg-open "+url;
			Runtime.getRuntime().exec(command);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}



	private static void openUrl_Win32(String url) {
		try {
			// encode spaces and drop line breaks
			url = url.replace(" ", "%20");
			url = url.replace("\n", "");
			String command = "cmd.exe /c start "+url;
			Runtime.getRuntime().exec(command);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	private static void mailTo_Win32(String address, Properties parms){
		StringBuffer sb=new StringBuffer("mailto:"+address);
		if (parms != null && parms.size()>0){
			Enumeration e=parms.keys();
			sb.append("\"?\"");
			while(e.hasMoreElements()){
				String curKey=(String)e.nextElement();
				String attr=curKey+"="+parms.getProperty(curKey);
				sb.append(attr);
				if(e.hasMoreElements()){
					sb.append("\"&\"");
				}
			}
		}
		try {
			String mailString = sb.toString();
			mailString = mailString.replace(" ", "%20");
			String command = "cmd.exe /c start "+mailString;
			Runtime.getRuntime().exec(command);
		}
		catch (IOException e1) {
			e1.printStackTrace();
		}
	
	
	}
	
	private static void mailTo_linux(String address, Properties parms){
		StringBuffer sb=new StringBuffer("mailto:"+address);
		if (parms != null && parms.size()>0){
			Enumeration e=parms.keys();
			sb.append("?");
			while(e.hasMoreElements()){
				String curKey=(String)e.nextElement();
				String attr=curKey+"="+parms.getProperty(curKey);
				sb.append(attr);
				if(e.hasMoreElements()){
					sb.append("&");
				}
			}
		}
		try {
			String mailString = sb.toString();
			mailString = mailString.replace(" ", "%20");
			String command = "xdg-open "+mailString;
			Runtime.getRuntime().exec(command);
		}
		catch (IOException e1) {
			e1.printStackTrace();
		}
	
	
	}
	

	private static void mailTo_macos(String address, Properties parms){
		StringBuffer sb=new StringBuffer("mailto:"+address);
		if (parms != null && parms.size()>0){
			Enumeration e=parms.keys();
			sb.append("?");
			while(e.hasMoreElements()){
				String curKey=(String)e.nextElement();
				String attr=curKey+"="+parms.getProperty(curKey);
				sb.append(attr);
				if(e.hasMoreElements()){
					sb.append("&");
				}
			}
		}
		try {
			String mailString = sb.toString();
			mailString = mailString.replace(" ", "%20");
			String[] cmdArgs = new String[] {
				"open",
				mailString
			};
			
			Runtime.getRuntime().exec(cmdArgs);
		}
		catch (IOException e1) {
			e1.printStackTrace();
		}
	
	
	}

}
