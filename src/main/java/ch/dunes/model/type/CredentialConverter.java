/*
 * Converts UserToken credentials to and from the text "username:encodedPassword", with the
 * password passed through UserToken's encodePassword and decodePassword. Values that are not
 * tokens are written as "__NULL__", while null or empty text reads back as null. Both display
 * methods show only the user name, from the string form or the token.
 */
package ch.dunes.model.type;

import ch.dunes.model.IObjectFactory;
import ch.dunes.util.UserToken;

public class CredentialConverter implements Convertor, Displayable {
	/**
	 * @see ch.dunes.model.type.Convertor#toObject(java.lang.String,
	 *      ch.dunes.model.IObjectFactory,
	 *      ch.dunes.model.type.ConvertorContext)
	 */
	public Object toObject(String strValue, IObjectFactory factory, ConvertorContext context)
			throws ConvertorException {
		if (strValue != null && strValue.length() > 0 && !"__NULL__".equals(strValue)) {
			// Splits at the first colon, so the user name cannot contain one while the encoded
			// password may.
			int separatorIdx = strValue.indexOf(':');
			if (separatorIdx != -1) {

				try {
					String username = strValue.substring(0, separatorIdx);
					String encodedPwd = strValue.substring(separatorIdx + 1);
					String pwd = UserToken.decodePassword(encodedPwd);

					return new UserToken(username, pwd);
				} catch (RuntimeException e) {
					throw new ConvertorException("Bad credential value : " + e.getMessage());
				}
			} else {
				// Text with no colon, other than the "__NULL__" marker handled above, is not a
				// valid credential and throws.
				throw new ConvertorException("Bad credential value");
			}
		} else {
			return null;
		}
	}

	/**
	 * @see ch.dunes.model.type.Convertor#toString(java.lang.StringBuffer,
	 *      java.lang.Object, ch.dunes.model.type.ConvertorContext)
	 */
	public void toString(StringBuffer strBuffer, Object objValue, ConvertorContext context)
			throws ConvertorException {
		if (objValue instanceof UserToken) {
			// The password from getPassword is turned into a String before it is encoded.
			String pwd = UserToken.encodePassword(new String(((UserToken) objValue).getPassword()));
			String username = ((UserToken) objValue).getUserName();

			strBuffer.append(username + ":" + pwd);
		} else {
			strBuffer.append("__NULL__");
		}
	}

	/**
	 * @see ch.dunes.model.type.Displayable#toDisplayValue(java.lang.String)
	 */
	public String toDisplayValue(String objValue) {
		if (objValue != null) {
			int separatorIdx = objValue.indexOf(':');
			if (separatorIdx != -1) {
				// Returns the text before the first colon, so "u:p" displays as "u"; text with no
				// colon gives null.
				return objValue.substring(0, separatorIdx);
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	public String toDisplayValue(Object objValue) {
		if (objValue instanceof UserToken) {
			return ((UserToken) objValue).getUserName();
		} else {
			return "";
		}
	}

	/**
	 * Round-trips a sample token through toString and toObject, printing the encoded text and the
	 * recovered user name and password.
	 */
	public static void main(String[] args) {
		CredentialConverter cc = new CredentialConverter();
		UserToken token = new UserToken("moi", "testme");

		try {
			StringBuffer result = new StringBuffer();
			cc.toString(result, token, new ConvertorContext());
			String encoded = result.toString();
			System.out.println("ENCODED\n" + encoded);
			UserToken out = (UserToken) cc.toObject(encoded, null, new ConvertorContext());
			System.out.println("Result\n" + out.getUserName() + " / " + new String(out.getPassword()));
		} catch (ConvertorException e) {
			e.printStackTrace();
		}
	}
}
