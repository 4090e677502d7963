package ch.dunes.vso.list;

/**
 * Search list of the LDAP users of the factory it is given.
 */
public class LdapUserListPanel extends LdapElementListPanel {

	public LdapUserListPanel() {
		super(null, USER);
	}
}
