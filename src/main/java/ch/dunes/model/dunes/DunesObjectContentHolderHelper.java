package ch.dunes.model.dunes;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import ch.dunes.model.IObjectFactory;

/**
 * Helpers around the contents of model objects.
 */
public class DunesObjectContentHolderHelper {

	private DunesObjectContentHolderHelper() {
	}

	/**
	 * Title of the owner of the content's signature: the common name (CN) of the signature
	 * owner's X.500 name, or the whole name when it has none; an empty string when the content is
	 * not signed. The signature is loaded through the factory when it is not loaded yet.
	 */
	public static String getOwnerTitle(IObjectFactory factory, IContentApproval contentApproval) {
		if (contentApproval == null) {
			return "";
		}
		if (!contentApproval.hasContentSignature()) {
			if (factory == null) {
				return "";
			}
			contentApproval.loadContentSignature(factory);
		}
		ContentSignature signature = contentApproval.getContentSignature();
		if (signature == null || signature.getSignatureOwner() == null) {
			return "";
		}
		String owner = signature.getSignatureOwner();
		try {
			for (Rdn rdn : new LdapName(owner).getRdns()) {
				if ("CN".equalsIgnoreCase(rdn.getType())) {
					return String.valueOf(rdn.getValue());
				}
			}
		} catch (InvalidNameException e) {
			// not an X.500 name: shown as it is
		}
		return owner;
	}
}
