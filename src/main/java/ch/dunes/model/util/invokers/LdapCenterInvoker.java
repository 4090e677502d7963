/*
 * Forwards LDAP searches, single-entry lookups and user login to the MBean registered as
 * dunes:name=LdapConnection on the server that MBeanServerFactory.findMBeanServer(null) lists
 * first at construction. Each method builds the ObjectName from the shared constant, passes one
 * argument with a one-entry signature, and casts the result. The four checked JMX exceptions map
 * to DunesMBeanException with the same codes DebuggerInvoker uses. Only the server reference is
 * stored, so calls can be made in any order.
 */
package ch.dunes.model.util.invokers;

import ch.dunes.login.ldap.LdapElement;
import ch.dunes.login.ldap.LdapUser;
import ch.dunes.mbean.util.DunesMBeanException;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.util.UserToken;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

/**
 *  Invokes the MBean LdapConnection.
 */
public class LdapCenterInvoker {

	//======================= Fields =========================

	private MBeanServer mbeanServer = null;

    /**
     * Every method here targets this one name, so changing it redirects all calls together.
     */
    private static final String OBJECTNAME_LDAPCENTER = "dunes:name=LdapConnection";

    //======================= Ctors ==========================

	public LdapCenterInvoker() {

		//getting active MBeanServer
        mbeanServer = MBeanServerFactory.findMBeanServer(null).iterator().next();

	}

	//======================= Methods ========================

	public DunesQueryResult searchLdapUsers(DunesQuery query) throws DunesMBeanException {

        // The three search methods differ only in the operation name they send. Each takes a
        // DunesQuery and casts the result to DunesQueryResult.
        try {
            ObjectName objName = new ObjectName(OBJECTNAME_LDAPCENTER);
            // DunesQuery.class.getName() gives the fully qualified class name, which must equal
            // the operation's declared parameter type. An instance of a subclass in params is
            // still matched through this declared name.
            String[] sign = new String[] { DunesQuery.class.getName() };
            Object[] params = new Object[] {query};
            return (DunesQueryResult) mbeanServer.invoke(objName, "searchLdapUsers", params, sign);
        } catch (MalformedObjectNameException ex) {
			throw new DunesMBeanException(3L, ex);
        } catch (InstanceNotFoundException ex) {
			throw new DunesMBeanException(2L, ex);
        } catch (MBeanException ex) {
			throw new DunesMBeanException(4L, ex);
        } catch (ReflectionException ex) {
			throw new DunesMBeanException(5L, ex);
        }
	}

	/**
	 * Searches groups using the same query type and result type as searchLdapUsers.
	 */
	public DunesQueryResult searchLdapGroups(DunesQuery query) throws DunesMBeanException {

        try {
            ObjectName objName = new ObjectName(OBJECTNAME_LDAPCENTER);
            String[] sign = new String[] { DunesQuery.class.getName() };
            Object[] params = new Object[] {query};
            return (DunesQueryResult) mbeanServer.invoke(objName, "searchLdapGroups", params, sign);
        } catch (MalformedObjectNameException ex) {
			throw new DunesMBeanException(3L, ex);
        } catch (InstanceNotFoundException ex) {
			throw new DunesMBeanException(2L, ex);
        } catch (MBeanException ex) {
			throw new DunesMBeanException(4L, ex);
        } catch (ReflectionException ex) {
			throw new DunesMBeanException(5L, ex);
        }
	}

	/**
	 * Searches across all element kinds, following the same layout as the two searches above.
	 */
	public DunesQueryResult searchLdapElements(DunesQuery query) throws DunesMBeanException {

        try {
            ObjectName objName = new ObjectName(OBJECTNAME_LDAPCENTER);
            String[] sign = new String[] { DunesQuery.class.getName() };
            Object[] params = new Object[] {query};
            return (DunesQueryResult) mbeanServer.invoke(objName, "searchLdapElements", params, sign);
        } catch (MalformedObjectNameException ex) {
			throw new DunesMBeanException(3L, ex);
        } catch (InstanceNotFoundException ex) {
			throw new DunesMBeanException(2L, ex);
        } catch (MBeanException ex) {
			throw new DunesMBeanException(4L, ex);
        } catch (ReflectionException ex) {
			throw new DunesMBeanException(5L, ex);
        }
	}

    /**
     * The Java method is named getLdapElement, but the operation it invokes is findLdapElement.
     * Renaming either one needs the string below kept in step.
     */
    public LdapElement getLdapElement(String dn) throws DunesMBeanException {

        try {
            ObjectName objName = new ObjectName(OBJECTNAME_LDAPCENTER);
            Object[] params = new Object[] { dn };
            String[] sig = new String[] { "java.lang.String" };
            return (LdapElement) mbeanServer.invoke(objName, "findLdapElement", params, sig);
        } catch (MalformedObjectNameException ex) {
            throw new DunesMBeanException(3L, ex);
        } catch (InstanceNotFoundException ex) {
            throw new DunesMBeanException(2L, ex);
        } catch (MBeanException ex) {
            throw new DunesMBeanException(4L, ex);
        } catch (ReflectionException ex) {
            throw new DunesMBeanException(5L, ex);
        }
    }

    public LdapUser loginUser(UserToken userToken) throws DunesMBeanException {

        try {
            ObjectName objName = new ObjectName(OBJECTNAME_LDAPCENTER);
            Object[] params = new Object[] { userToken };
            // Unlike the search methods, the type here is a string literal. If UserToken is moved
            // or renamed, this signature silently stops matching.
            String[] sig = new String[] { "ch.dunes.util.UserToken" };
            return (LdapUser) mbeanServer.invoke(objName, "loginUser", params, sig);
        } catch (MalformedObjectNameException ex) {
            throw new DunesMBeanException(3L, ex);
        } catch (InstanceNotFoundException ex) {
            throw new DunesMBeanException(2L, ex);
        } catch (MBeanException ex) {
            // Any checked exception thrown by loginUser on the MBean side arrives wrapped in
            // MBeanException and is mapped to this code, as in every other method here.
            throw new DunesMBeanException(4L, ex);
        } catch (ReflectionException ex) {
            throw new DunesMBeanException(5L, ex);
        }
    }

}
