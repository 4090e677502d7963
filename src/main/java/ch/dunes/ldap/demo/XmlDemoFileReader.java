/*
 * Parses the demo XML with SAX and turns each element into calls on the factory. A ldap-demo
 * element sets the base DN, so it must come before the elements that use it. A user, user-pattern
 * or group creates directory entries, and a domain creates the root domain. The member-of children
 * of each user, user-pattern or group are collected in memberOfTable and resolved only after the
 * whole document has been read.
 */
package ch.dunes.ldap.demo;

import ch.dunes.login.ldap.LdapElement;
import ch.dunes.login.ldap.LdapGroup;
import ch.dunes.login.ldap.LdapUser;
import ch.dunes.util.xml.BasicXmlReader;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class XmlDemoFileReader extends BasicXmlReader {

	/**
	 * Base DN from the ldap-demo element, appended to every DN created afterwards; it is null
	 * until that element is read.
	 */
	private String rootDC;

	private DemoLdapFactory factory;

	/**
	 * Pending member-of cn lists per created user or group. It is also the only place getLdapGroup
	 * searches for groups.
	 */
	private Hashtable<LdapElement, Vector<String>> memberOfTable = new Hashtable<LdapElement, Vector<String>>();

	/**
	 * Set at the start of a user, user-pattern or group and cleared at its end, so member-of must
	 * be nested in one of them.
	 */
	private Vector<String> currentMemberOfList;

	public XmlDemoFileReader(DemoLdapFactory f) {
		factory = f;
	}

	@Override
	protected void processStartElement(String elm, Attributes att) throws SAXException {
		if ("ldap-demo".equals(elm)) {
			String base = att.getValue("base");
			rootDC = base;
		} else if ("user".equals(elm)) {
			String cn = att.getValue("cn");
			String username = att.getValue("username");
			String password = att.getValue("password");
			String displayName = att.getValue("display-name");
			LdapElement le = factory.createUser(cn, username, displayName, rootDC);
			factory.registerPassword(cn, password);
			currentMemberOfList = new Vector<String>();
			memberOfTable.put(le, currentMemberOfList);
		} else if ("user-pattern".equals(elm)) {
			String _cn = att.getValue("cn");
			String _username = att.getValue("username");
			String password = att.getValue("password");
			String _displayName = att.getValue("display-name");
			String count = att.getValue("count");
			// A missing or non-numeric count makes parseInt throw, and the exception leaves the
			// handler.
			int cnt = Integer.parseInt(count);
			// One list is shared by every generated user, so each member-of inside the pattern
			// applies to all of them.
			currentMemberOfList = new Vector<String>();
			for (int i = 0; i < cnt; i++) {
				String nb = "" + new Integer(i).toString();
				// Each "%c" is replaced by the index. For example, cn "user%c" with count 3 gives
				// user0, user1 and user2, all with the same password.
				String cn = _cn.replace("%c", nb);
				String username = _username.replace("%c", nb);
				String displayName = _displayName.replace("%c", nb);
				LdapElement le = factory.createUser(cn, username, displayName, rootDC);
				factory.registerPassword(cn, password);
				memberOfTable.put(le, currentMemberOfList);
			}
		} else if ("group".equals(elm)) {
			String cn = att.getValue("cn");
			String name = att.getValue("name");
			LdapElement le = factory.createGroup(cn, name, rootDC);
			currentMemberOfList = new Vector<String>();
			memberOfTable.put(le, currentMemberOfList);
		} else if ("domain".equals(elm)) {
			String cn = att.getValue("cn");
			String name = att.getValue("name");
			factory.createDomain(cn, name, rootDC);

		} else if ("member-of".equals(elm)) {
			String name = att.getValue("cn");
			currentMemberOfList.add(name);
		}

	}

	@Override
	protected void processEndElement(String elm) throws SAXException {
		if ("user".equals(elm)) {
			currentMemberOfList = null;
		} else if ("user-pattern".equals(elm)) {
			currentMemberOfList = null;
		} else if ("group".equals(elm)) {
			currentMemberOfList = null;
		}
	}

	@Override
	protected void postProcessDocument() throws SAXException {
		// now process memberOf table
		Enumeration<LdapElement> els = memberOfTable.keys();
		while (els.hasMoreElements()) {
			LdapElement element = els.nextElement();
			Vector<String> cns = memberOfTable.get(element);
			for (String cn : cns) {
				LdapGroup memberOf = getLdapGroup(cn);
				if (memberOf != null) {
					LdapGroup lg = memberOf;
					if (element instanceof LdapUser) {
						LdapUser user = (LdapUser) element;
						lg.addUser(user);
						user.addGroup(lg);
					} else if (element instanceof LdapGroup) {
						lg.addSubgroup((LdapGroup) element);
					}
				} else {
					throw new SAXException("Error in XML file, cannot find a 'member-of' element with CN=" + cn);
				}
			}
		}

	}

	/**
	 * Matches on the group's common name, which createGroup fills from the cn attribute, not from
	 * name. A null cn returns null.
	 */
	protected LdapGroup getLdapGroup(String cn) {
		if (cn != null) {
			Enumeration<LdapElement> els = memberOfTable.keys();
			while (els.hasMoreElements()) {
				LdapElement element = els.nextElement();
				if (element instanceof LdapGroup && element.getCommonName().equals(cn)) {
					return (LdapGroup) element;
				}
			}
		}
		return null;
	}

	@Override
	protected void preProcessDocument() throws SAXException {
		// Fails early when no factory was supplied, since every element is built through it.
		if (factory == null) {
			throw new SAXException("Demo factory is null !");
		}
	}

}
