/*
 * Lists LDAP users, groups, domains and organizational units found by prefix search through an
 * IUserManagementFactory, using the debounced finder behaviour of its parent. The bit mask
 * queryType picks which kinds are searched; computeQuery turns the typed text into a wildcard
 * QueryExpressionLdap capped at the application fetch size, and findElements sends it to the
 * factory. Rows show an icon and name, a description and a localized type, and local matching is
 * done on the distinguished name. A main method opens a demo window backed by TestFactory, which
 * queries a directory directly through LdapFactory.
 */
package ch.dunes.vso.list;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.login.ldap.ILdapFactory;
import ch.dunes.login.ldap.LdapAuthenticationException;
import ch.dunes.login.ldap.LdapDomain;
import ch.dunes.login.ldap.LdapElement;
import ch.dunes.login.ldap.LdapFactory;
import ch.dunes.login.ldap.LdapGroup;
import ch.dunes.login.ldap.LdapOrganizationalUnit;
import ch.dunes.login.ldap.LdapUser;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.users.IUserManagementFactory;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.query.QueryExpression;
import ch.dunes.query.QueryExpressionLdap;
import ch.dunes.util.DunesServerException;

import java.awt.BorderLayout;
import java.rmi.RemoteException;
import java.util.Properties;

import javax.naming.NamingException;
import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.WindowConstants;

public class LdapElementListPanel extends FinderGenericListPanel implements ListPanelWithFactory {

	/**
	 * Flags for queryType, combined with |: USER_AND_GROUP is 0x03, and USER_AND_GROUP|OU, as used
	 * in main, is 0x07.
	 */
	public static final int GROUP = 0x01;

	public static final int USER = 0x02;

	public static final int OU = 0x04;
	
	public static final int DOMAIN = 0x08;

	public static final int USER_AND_GROUP = GROUP | USER;
	
	public static final int DOMAIN_AND_OU = DOMAIN | OU;
	
	private Icon userIcon;

	private Icon groupIcon;

	private Icon ouIcon;

	private Icon domainIcon;

	private IUserManagementFactory factory;
	
	/**
	 * Mask passed unchanged to QueryExpressionLdap in computeQuery.
	 */
	private int queryType = USER_AND_GROUP;

	public LdapElementListPanel() {
		super();
		queryType = USER_AND_GROUP;
	}

	/**
	 * modeMask is any combination of the flags above.
	 */
	public LdapElementListPanel(IUserManagementFactory factory, int modeMask) {
		super();
		setFactory(factory);
		queryType = modeMask;
	}

	protected void setFactory(IUserManagementFactory f) {
		factory = f;
	}

	/**
	 * Domains and organizational units load the same container image.
	 */
	protected void initialize() {
		super.initialize();
		userIcon = UIUtils.getIconImage(this, VCOIcons.ACCESSRIGHT.USER);
		groupIcon = UIUtils.getIconImage(this, VCOIcons.ACCESSRIGHT.GROUP);
		ouIcon = UIUtils.getIconImage(this, "/ch/dunes/vso/app/resources/images/LdapContainer-16x16.png");
		domainIcon = UIUtils.getIconImage(this, "/ch/dunes/vso/app/resources/images/LdapContainer-16x16.png");
	}

	protected String[] getInformationKeys(Object value) {
		String[] keys = { "DN" };
		return keys;
	}

	protected String[] getInformationValues(Object value) {
		LdapElement elm = (LdapElement) value;
		String[] values = { elm.getDistinguishedName() };
		return values;
	}
	
	public void setVSOFactory(IVSOFactoryClient factory) {
		setFactory(factory);
	}

	/**
	 * Column 2 sorts by the localized type name; any other column compares as empty text.
	 */
	protected Comparable getComparisonValue(int column, Object object) {
		LdapElement elm = (LdapElement) object;
		switch (column) {
		case 0:
			return elm.getCommonName();
		case 1:
			return elm.getDisplayInfo();
		case 2:
			return getElementType(elm);
		default:
			return "";
		}
	}

	protected String[] getColumnsTitle() {
		String[] values = { _localizator.getResourceString("NAME_COLUMN"),
				_localizator.getResourceString("DESCRIPTION") };
		return values;
	}

	/**
	 * Returns an icon and label pair for the name column. Domains and units are labelled by their
	 * domain name or name, falling back to the distinguished name when that is null, with a
	 * '-[domain]' or '-[ou]' suffix. Other element kinds keep the common name and get no icon.
	 */
	private Object[] getElementNameCell(LdapElement elm) {
		Icon i = null;
		String text = elm.getCommonName();
		if (elm instanceof LdapUser) {
			i = userIcon;
		} else if (elm instanceof LdapGroup) {
			i = groupIcon;
		} else if ((Object) elm instanceof LdapDomain) {
			if(((LdapDomain) (Object) elm).getDomainName()==null)
				text = ((LdapDomain) (Object) elm).getDistinguishedName() + "-[domain]";
			else
				text = ((LdapDomain) (Object) elm).getDomainName() + "-[domain]";
			i = domainIcon;
		} else if ((Object) elm instanceof LdapOrganizationalUnit) {
			if(((LdapOrganizationalUnit) (Object) elm).getName()==null)
				text = ((LdapOrganizationalUnit) (Object) elm).getDistinguishedName() + "-[ou]";
			else
				text = ((LdapOrganizationalUnit) (Object) elm).getName() + "-[ou]";
			i = ouIcon;
		}

		return new Object[] { i, text };
	}

	protected Object getObjectValue(Object value, int column) {
		LdapElement elm = (LdapElement) value;
		switch (column) {
		case 0:
			return getElementNameCell(elm);
		case 1:
			return elm.getDisplayInfo();
		case 2:
			return getElementType(elm);
		default:
			return "";
		}
	}

	/**
	 * Only the distinguished name is tested, not the common name shown in the first column.
	 */
	protected boolean matchSearch(Object value, String string) {
		LdapElement elm = (LdapElement) value;
		if (matchInputString(elm.getDistinguishedName(), string))
			return true;
		return false;
	}

	/**
	 * Feeds column 2 and its sort order; element kinds not listed give empty text.
	 */
	private String getElementType(LdapElement elm) {
		if (elm instanceof LdapUser)
			return _localizator.getResourceString("USER");
		else if (elm instanceof LdapGroup)
			return _localizator.getResourceString("GROUP");
		else if ((Object) elm instanceof LdapDomain)
			return _localizator.getResourceString("DOMAIN");
		else if ((Object) elm instanceof LdapOrganizationalUnit)
			return _localizator.getResourceString("ORGANIZATIONAL_UNIT");
		return "";
	}

	/**
	 * Demo entry point: a failed connect is only printed, and the window opens anyway.
	 */
	public static void main(String[] args) {
		UIUtils.setDunesLookAndFeel();
		JFrame f = new JFrame("LdapElements");
		f.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		f.getContentPane().setLayout(new BorderLayout());
		TestFactory factory = new TestFactory();
		try {
			factory.connect();
		} catch (NamingException e) {
			e.printStackTrace();
		} catch (LdapAuthenticationException e) {
			e.printStackTrace();
		}
		LdapElementListPanel view = new LdapElementListPanel(factory, USER_AND_GROUP|OU);
		f.getContentPane().add(view, BorderLayout.CENTER);
		f.setBounds(100, 100, 640, 480);
		f.setVisible(true);
	}

	/**
	 * Reaches the directory through LdapFactory instead of a server, turning each NamingException
	 * into a DunesServerException whose message starts with 'LDAP ERROR : '.
	 */
	public static class TestFactory implements IUserManagementFactory {
		
		ILdapFactory _factory;
		
		/**
		 * Builds the connection properties, creates the factory and connects it; if
		 * LdapFactory.connect throws, _factory stays unset.
		 */
		public void connect() throws NamingException, LdapAuthenticationException {
			// test LDAP
			Properties prop = new Properties();
			prop.setProperty("ch.dunes.ldap.group-search", "ou=Employees,%base");
			prop.setProperty("ch.dunes.ldap.user-search", "ou=Employees,%base");
			prop.setProperty("ch.dunes.ldap.principal", "admin@corp.example");
			prop.setProperty("ch.dunes.ldap.password", "<PASSWORD>");
			prop.setProperty("ch.dunes.ldap.url", "ldap://ldap.example/dc=corp,dc=example");
			
			_factory = LdapFactory.connect(prop);
			_factory.connect();
		}

		/* (non-Javadoc)
		 * @see ch.dunes.model.users.IUserManagementFactory#searchLdapElements(ch.dunes.query.DunesQuery)
		 */
		public DunesQueryResult searchLdapElements(DunesQuery query) throws RemoteException, DunesServerException {
			try {
				return _factory.searchElements(query);
			} catch (NamingException e) {
				throw new DunesServerException("LDAP ERROR : " + e.getMessage());
			}
		}

		/* (non-Javadoc)
		 * @see ch.dunes.model.users.IUserManagementFactory#getLdapElement(java.lang.String)
		 */
		public LdapElement getLdapElement(String dn) throws RemoteException, DunesServerException {
			try {
				return _factory.findElement(dn);
			} catch (NamingException e) {
				throw new DunesServerException("LDAP ERROR : " + e.getMessage());
			}
		}
		
	}

	/**
	 * Any failure, including the NullPointerException from a missing factory, is wrapped in
	 * FinderGenericException, which the parent shows as a loading error.
	 */
	protected DunesQueryResult findElements(DunesQuery query) throws InterruptedException, FinderGenericException {
		try {
			return factory.searchLdapElements(query);
		} catch (Exception e) {
			throw new FinderGenericException("Cannot fetch Ldap element, reason : " + e.getMessage(), e);
		}
	}

	/**
	 * Builds a prefix search: 'smi' becomes 'smi*', and null or empty text becomes '*' on its own.
	 */
	protected DunesQuery computeQuery(String inputText) {
		DunesQuery result = null;
		if (inputText != null && inputText.length() > 0) {
			inputText = inputText + "*";
		} else {
			inputText = "*";
		}
		result = new DunesQuery(new QueryExpressionLdap(queryType, inputText), getApplcationDefaultFetchSize());
		return result;
	}

	/**
	 * The cast needs the factory to be an IVSOFactoryClient, as set through setVSOFactory; a plain
	 * IUserManagementFactory such as TestFactory makes it throw ClassCastException.
	 */
	public IVSOFactoryClient getVSOFactory() {
		return (IVSOFactoryClient) factory;
	}
	
	private class LdapQueryExpression extends QueryExpression {

		private String q;
		
		public LdapQueryExpression(String val) {
			super("name", val);
			q = val;
		}

		public String getOperand() {
			return  "==";
		}

		public String getQueryString() {
			return q;
		}
		
	}
	 
}
