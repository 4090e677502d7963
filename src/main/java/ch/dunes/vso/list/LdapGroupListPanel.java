package ch.dunes.vso.list;

/**
 * Search list of the LDAP groups of the factory it is given.
 */
public class LdapGroupListPanel extends LdapElementListPanel {

	public LdapGroupListPanel() {
		super(null, GROUP);
	}
}
