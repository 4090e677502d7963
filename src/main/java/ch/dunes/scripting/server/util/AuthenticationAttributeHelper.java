/*
 * Builds a UserToken from an MBean attribute name, parsed by MBeanAttributeHelper and then split
 * on colons into a user name and a password.
 */
package ch.dunes.scripting.server.util;

import ch.dunes.mbean.util.MBeanAttributeHelper;
import ch.dunes.util.UserToken;

import java.util.StringTokenizer;

/**
 * Helper class to convert a MBean attribute name to the DUNES authentication
 */
public class AuthenticationAttributeHelper {
	
	public static UserToken getUserTokenForAttributeName(String attributeName){
		String parsedAttribute = MBeanAttributeHelper.parseMBeanAttribute(attributeName);
		
		StringTokenizer tokenizer = new StringTokenizer(parsedAttribute, ":");
		// Colon runs collapse, so "a::b" passes, but a password holding a colon gives three tokens
		// and is rejected.
		if(tokenizer.countTokens()!= 2){
			//throw a illegal argument exception
			throw new IllegalArgumentException("authentication format : username:password");
		}
		
		String username = tokenizer.nextToken();
		String password = tokenizer.nextToken();
		
		return new UserToken(username, password.toCharArray());
	}
}
