package ch.dunes.ldap.demo;

import ch.dunes.login.ldap.ILdapFactory;
import ch.dunes.login.ldap.LdapAuthenticationException;
import ch.dunes.login.ldap.LdapDomain;
import ch.dunes.login.ldap.LdapElement;
import ch.dunes.login.ldap.LdapGroup;
import ch.dunes.login.ldap.LdapUser;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.util.ThreadHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.naming.NamingException;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapName;

import org.jboss.logging.Logger;

import sun.security.x509.X500Name;

public class DemoLdapFactory implements ILdapFactory {

	protected Logger log = Logger.getLogger(getClass());

	/**
	 * Created on the first call to getSharedFactory and returned on every later call.
	 */
	private static DemoLdapFactory s_shared;

	private Vector<LdapUser> m_allUsers = new Vector<LdapUser>();

	private Vector<LdapGroup> m_allGroup = new Vector<LdapGroup>();

	private LdapDomain m_domain;

	/**
	 * Maps each cn attribute from the demo file to its password; registerPassword fills it during
	 * parsing and loginUser reads it.
	 */
	private Hashtable<String, String> passwordTable = new Hashtable<String, String>();

	/**
	 * Upper bound handed to ThreadHelper.randomSleep before each lookup; zero or a negative value
	 * turns the delay off.
	 */
	private long latency = 0;

	public static DemoLdapFactory getSharedFactory() {
		if (s_shared == null)
			s_shared = new DemoLdapFactory();
		return s_shared;
	}

	public DemoLdapFactory() {
		initialize();
	}

	/**
	 * The reader collects parse errors instead of throwing them, so the single catch below logs
	 * every failure as fatal and swallows it. The factory then keeps whatever users and groups
	 * were created before the error.
	 */
	private void initialize() {
		XmlDemoFileReader reader = new XmlDemoFileReader(this);
		InputStream is = null;
		try {
			if (System.getProperty("ch.dunes.ldap.demo-config-path") != null) {
				String path = System.getProperty("ch.dunes.ldap.demo-config-path");
				// A configured path is used only if the file exists; otherwise the classpath
				// resource below is used.
				if (new File(path).exists()) {
					is = new FileInputStream(path);
				} else {
					Logger.getLogger(this.getClass()).error("Unable to find ldap demo file : " + path + ", use default one !");
				}
			}
			if (is == null)
				is = getClass().getClassLoader().getResourceAsStream("demo-ldap.xml");

			String sLatency = System.getProperty("ch.dunes.ldap.demo-latency");
			if (sLatency != null) {
				try {
					// An unparsable value is printed, and latency keeps its previous value, zero
					// on a fresh instance.
					latency = Long.parseLong(sLatency);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			reader.parseFromInputStream(is, "UTF-8");
			if (reader.hasError()) {
				throw reader.getError();
			}
		} catch (Exception e) {
			Logger.getLogger(this.getClass()).fatal("Unable to read ldap demo file, reason : " + e.getMessage() + "\n SYSTEM WON'T WORK AT ALL !!!", e);
		}
	}

	/**
	 * The DN uses the cn argument, but the cn property holds fullName, so the common name and the
	 * DN's CN can differ. For example, cn "jdoe", fullName "John Doe" and base "dc=demo" give the
	 * DN "CN=jdoe,dc=demo" and the common name "John Doe".
	 */
	protected LdapUser createUser(String cn, String username, String fullName, String base) {
		Properties prop = new Properties();
		prop.setProperty("dn", "CN=" + cn + "," + base);
		prop.setProperty("givenName", fullName);
		prop.setProperty("userPrincipalName", username);
		prop.setProperty("sAMAccountName", username);
		prop.setProperty("displayName", fullName);
		prop.setProperty("cn", fullName); // this is mapped on common name
		LdapUser user = new LdapUser(this);

		user.initWithProperties(prop);
		// Registering the user here makes it visible to findElement, loginUser, searchElements and
		// getInfo.
		m_allUsers.add(user);

		return user;
	}

	protected LdapGroup createGroup(String cn, String groupname, String base) {
		Properties prop = new Properties();
		prop.setProperty("dn", "CN=" + cn + "," + base);
		prop.setProperty("cn", cn);
		prop.setProperty("name", groupname);
		LdapGroup group = new LdapGroup(this);
		group.initWithProperties(prop);
		m_allGroup.add(group);
		return group;
	}

	/**
	 * Replaces any earlier domain, so only the last domain element of the file is kept.
	 */
	protected void createDomain(String cn, String name, String base) {
		m_domain = new LdapDomain(this);
		Properties prop = new Properties();
		prop.setProperty("dn", "CN=" + cn + "," + base);
		prop.setProperty("name", name);
		m_domain.initWithProperties(prop);
	}

	public URI[] getLdapUri() {
		URI[] ret = null;
		try {
			ret = new URI[1];
			ret[0] = new URI("ldap://localhost:777/dc=demo,dc=example");
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return ret;
	}

	public String getFormattedNamesapce(String basePattern) {
		return basePattern;
	}

	public void reloadElement(LdapElement element) throws NamingException {
		// nothing
	}

	@Override
	public LdapElement findElement(String fullName) throws NamingException {
		doLatency();
		Vector<LdapElement> all = new Vector<LdapElement>();
		all.addAll(m_allGroup);
		all.addAll(m_allUsers);

		try {
			X500Name toSerachName = new X500Name(fullName);
			Iterator<LdapElement> iter = all.iterator();
			while (iter.hasNext()) {
				LdapElement element = iter.next();
				X500Name elementName = new X500Name(element.getDistinguishedName());
				if (elementName.equals(toSerachName)) {
					return element;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;

	}

	public LdapUser findUser(String fullName) throws NamingException {
		// A null result from findElement passes through as null.
		return (LdapUser) findElement(fullName);
	}

	public LdapGroup findGroup(String fullName) throws NamingException {
		return (LdapGroup) findElement(fullName);

	}

	@Override
	public LdapUser loginUser(String username, char[] password) throws NamingException, LdapAuthenticationException {
		doLatency();
		Iterator<LdapUser> iter = m_allUsers.iterator();
		while (iter.hasNext()) {
			LdapUser user = iter.next();
			if (user.isMatchingLoginName(username)) {
				// Passwords are stored in plain text, keyed by the cn of the demo file, and compared
				// as strings. That cn is the one in the DN; the common name holds the full name.
				LdapName dn = new LdapName(user.getDistinguishedName());
				// LdapName indexes RDNs from right to left, so size()-1 is the leftmost one. For
				// "CN=jdoe,dc=demo,dc=example" this gives "jdoe".
				String cn = (String) dn.getRdn(dn.size() - 1).getValue();
				String internalPwd = passwordTable.get(cn);
				String thisPwd = new String(password);
				if (internalPwd.equals(thisPwd)) {
					return user;
				}
				throw new LdapAuthenticationException("Bad password");
			}
		}
		throw new LdapAuthenticationException("Unknown username");
	}

	public ILdapFactory connect() throws NamingException, LdapAuthenticationException {
		return this;

	}

	@Override
	public void disconnect() throws NamingException {
		// nothing
	}

	@Override
	public LdapDomain getRootDomain() throws NamingException {
		return m_domain;
	}

	public Object getAttribute(LdapElement element, String key, InitialLdapContext context) throws NamingException {
		return null;
	}

	public void setAttribute(LdapElement element, String key, Object value, InitialLdapContext context) throws NamingException {
		// nothing
	}

	public void invalidate() throws NamingException {
		// nothing
	}

	public boolean hasUsers() {
		return true;
	}

	@Override
	public DunesQueryResult searchElements(DunesQuery query) throws NamingException {
		doLatency();
		Vector<Serializable> result = new Vector<Serializable>();
		String matchingString = query.getQueryElement().toString();
		Iterator userIter = m_allUsers.iterator();
		while (userIter.hasNext()) {
			LdapElement user = (LdapUser) userIter.next();
			if (isMatchingQuery(user, matchingString))
				result.add(user);
		}
		Iterator groupIter = m_allGroup.iterator();
		while (groupIter.hasNext()) {
			LdapElement group = (LdapGroup) groupIter.next();
			if (isMatchingQuery(group, matchingString))
				result.add(group);
		}
		return new DunesQueryResult(result, result.size());
	}

	/**
	 * Filter hook for searchElements; here it accepts every element, and subclasses may override
	 * it.
	 */
	protected boolean isMatchingQuery(LdapElement element, String query) {
		return true;
	}

	protected void registerPassword(String cn, String password) {
		// A cn registered again replaces its earlier password.
		passwordTable.put(cn, password);
	}

	public String getInfo() {
		StringBuffer buffer = new StringBuffer("LDAP DEMO Information");
		buffer.append("- Domain -\n\t" + m_domain + "\n");
		buffer.append("- Users - \n");
		for (LdapUser user : m_allUsers) {
			buffer.append("\t" + user.toString() + "\n");
		}
		buffer.append("- Groups -\n");
		for (LdapGroup group : m_allGroup) {
			buffer.append("\t" + group.toString() + "\n");
		}
		return buffer.toString();
	}

	@Override
	public void setRequestTimeout(int requestTimeout) {
	}

	public int getRequestTimeout() {
		return 0;
	}

	public LdapElement findLdapElement(InitialLdapContext context, String fullName) throws NamingException {
		// The context argument is ignored; the lookup goes to the in-memory vectors.
		return findElement(fullName);
	}

	protected void doLatency() {
		if (latency > 0) {
			try {
				// An interruption is printed, and the calling lookup goes on without finishing the
				// delay.
				ThreadHelper.randomSleep(latency);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}

	public long getLatency() {
		return latency;
	}

	public void setLatency(long latency) {
		this.latency = latency;
	}

}
