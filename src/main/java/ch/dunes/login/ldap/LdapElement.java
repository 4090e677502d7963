package ch.dunes.login.ldap;

import com.sun.jndi.ldap.LdapName;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Properties;

import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.ldap.InitialLdapContext;

import org.apache.log4j.Logger;

public abstract class LdapElement implements Serializable {
	static protected Logger log = Logger.getLogger(LdapElement.class);

	private static final boolean DEBUG = false;

	private static final long serialVersionUID = 2L;

	private static final String MEMBER_ATTR = "member";

	/** Parent factory */
	private transient ILdapFactory m_factory;

	/** full distinct name of object */
	private String m_distinguishedName;

	/** simple name */
	private String m_cnName = null;

	/** additional info only for displaying purposes */
	protected String m_info = null;

	public LdapElement(ILdapFactory factory) {
		m_factory = factory;
	}

	/** Initializes the concrete attributes of the ldap entry. */
	public abstract void init(InitialLdapContext ctx, Attributes attributes)
			throws NamingException;

	protected String getStringAttribute(Attributes attributes, String attrName)
			throws NamingException {
		Attribute tmp = attributes.get(attrName);
		return (tmp != null) ? tmp.get().toString() : null;
	}

	/** Checks if this element is a member of the given group. */
	public abstract boolean isMemberOfGroup(LdapGroup group);

	private void dumpAttributes(Attributes attrs) throws NamingException {
		System.out.println("********* " + getDistinguishedName()
				+ " ***************");

		for (NamingEnumeration<?> n = attrs.getAll(); n != null
				&& n.hasMore();) {
			BasicAttribute b = (BasicAttribute) n.nextElement();
			System.out.println("\t" + b);
		}
		System.out.println("****************************************************");
	}

	public ILdapFactory getFactory() {
		return m_factory;
	}

	/**
	 * returns full distinct name of object e.g.
	 * "CN=Some User,OU=WS,OU=Dunes,DC=example,DC=local"
	 */
	public String getDn() {
		return m_distinguishedName;
	}

	/**
	 * returns full distinct name of object e.g.
	 * "CN=Some User,OU=WS,OU=Dunes,DC=example,DC=local"
	 */
	public String getDistinguishedName() {
		return m_distinguishedName;
	}

	public void reload() throws NamingException {
		getFactory().reloadElement(this);
	}

	public URI[] getLdapUri() {
		URI[] origUri = getFactory().getLdapUri();
		URI[] resultUri = null;

		try {
			resultUri = new URI[Math.min(2, origUri.length)];
			for (int i = 0; i < resultUri.length && i < origUri.length; i++) {
				resultUri[i] = new URI(origUri[i].getScheme(), origUri[i]
						.getUserInfo(), origUri[i].getHost(), origUri[i]
						.getPort(), "/" + getDistinguishedName(), null, null);
			}
		} catch (URISyntaxException e) {
			// ignored
		}
		return resultUri;
	}

	/**
	 * Initializes the the general attributes of the ldap entry.
	 * 
	 * @param ctx
	 *            ldap-lookup-context
	 * @param attributes
	 *            attributes of the entry
	 * @param dn
	 *            dn-name
	 * @param returnedDnOnly
	 *            dn only returned
	 * @throws NamingException
	 *             naming error
	 */
	void initElement(InitialLdapContext ctx, Attributes attributes, Name dn,
			boolean returnedDnOnly) throws NamingException {
		m_distinguishedName = dn.toString();

		m_cnName = getStringAttribute(attributes, "cn");
		if (m_cnName == null) {
			m_cnName = getAttributeFromName(m_distinguishedName, "cn");
		}
		m_info = getStringAttribute(attributes, "description");

		// init concrete attributes
		init(ctx, attributes);
	}

	/**
	 * Tries to get the value of the attributeName from the dn. Follows the
	 * scheme: attributeName=value,
	 * 
	 * for example: "ou=dunes, o=ch.dunes"
	 * 
	 * @param dn
	 *            distinguished name
	 * @param attributeName
	 *            name of the attribute
	 * @return the attribute value, or null if not found
	 */
	protected String getAttributeFromName(String dn, String attributeName) {
		String result = null;
		if (dn != null) {
			int from = indexOfIgnoreCase(dn, attributeName + "=") + 1
					+ attributeName.length();
			if (from > attributeName.length()) {
				int to = dn.indexOf(",", from);
				if (to > -1) {
					result = dn.substring(from, to);
				}
			}
		}
		return result;
	}

	private static int indexOfIgnoreCase(String s, String sub) {
		for (int i = 0; i + sub.length() <= s.length(); i++) {
			if (s.regionMatches(true, i, sub, 0, sub.length())) {
				return i;
			}
		}
		return -1;
	}

	protected void initWithProperties(Properties environment) {
		m_distinguishedName = environment.getProperty("dn");
		m_cnName = environment.getProperty("cn");
		m_info = environment.getProperty("description");
	}

	/**
	 * returns simple name e.g. "Some User"
	 */
	public String getCommonName() {
		return m_cnName;
	}

	/**
	 * returns additional info for displaying purposes
	 */
	public String getDisplayInfo() {
		return m_info;
	}

	/**
	 * compares two elements (without respecting the upper/lower case of the
	 * distinguished names)
	 * 
	 * @param elementB
	 *            element to compare with
	 * @return true if both elements have the same distinguished name
	 */
	public boolean same(LdapElement elementB) {
		boolean result = false;

		if (elementB != null) {
			try {
				Name a = new LdapName(getDistinguishedName());
				Name b = new LdapName(elementB.getDistinguishedName());
				result = a.compareTo(b) == 0;
			} catch (InvalidNameException e) {
				e.printStackTrace();
				result = false;
			}
		}

		return result;
	}

	/**
	 * Verifies if param name may be found in lookup for the given elements
	 * object.
	 * 
	 * @param name
	 *            name to check
	 * @return true if this element is part of name, otherwise false
	 */
	public abstract boolean isInLookupBase(Name name);
}
